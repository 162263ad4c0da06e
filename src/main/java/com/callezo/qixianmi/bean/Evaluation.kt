/*
 * Mutable data holder whose five properties can all be reassigned after construction.
 */
package com.callezo.qixianmi.bean

data class Evaluation(
    var avatar: String,
    var createTime: String,
    var level: Int,
    var nickName: String,
    var content: String
)
