/*
 * Mutable data holder for a message; equality compares all five properties.
 */
package com.callezo.qixianmi.bean

data class Message(
    var releaseTime: String,
    var id: Int,
    var is_read: Int,
    var title: String,
    var content: String
)
