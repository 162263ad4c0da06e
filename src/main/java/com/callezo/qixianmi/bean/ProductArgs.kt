/*
 * Mutable data class with ten properties; equals, hashCode and copy compare or copy them all.
 */
package com.callezo.qixianmi.bean

data class ProductArgs(
    var argAttr: String,
    var argInfo: String,
    var createTime: String,
    var goodsId: Int,
    var id: Int,
    var isDel: Int,
    var sortNum: Int,
    var status: Int,
    var updateTime: String,
    var uuid: String
)
