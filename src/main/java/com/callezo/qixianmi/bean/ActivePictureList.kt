/*
 * Immutable data class holding one picture entry, keyed by id and activeId.
 */
package com.callezo.qixianmi.bean

data class ActivePictureList(
    val activeId: Int,
    val createTime: String,
    val id: Int,
    val isDel: Int,
    val picImage: String
)
