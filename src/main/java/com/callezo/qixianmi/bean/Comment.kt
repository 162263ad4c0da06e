/*
 * Holds one comment with its author's nickname, avatar, time and text, and no logic.
 */
package com.callezo.qixianmi.bean

data class Comment(
    var createTime: String,
    var nickName: String,
    var id: Int,
    var avatar: String,
    var content: String
)
