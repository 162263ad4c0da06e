/*
 * Mutable data class for one banner; sortNum and both time fields are held as Strings.
 */
package com.callezo.qixianmi.bean

data class Banner(
    var createTime: String,
    var id: Int,
    var isDel: Int,
    var link: String,
    var picImage: String,
    var sortNum: String,
    var status: Int,
    var updateTime: String,
    var uuid: String
)
