/*
 * Mutable data class pairing a name with an Int id; equality compares both.
 */
package com.callezo.qixianmi.bean

data class Area(
    var name: String,
    var id: Int
)
