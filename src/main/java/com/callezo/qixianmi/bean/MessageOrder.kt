/*
 * Mutable holder for an order message; is_read and isRead are separate Int fields, and equality
 * compares all twelve properties.
 */
package com.callezo.qixianmi.bean

data class MessageOrder(
    var is_read: Int,
    var goodsDescript: String,
    var orderNo: String,
    var createTime: String,
    var goodsPrice: Double,
    var isRead: Int,
    var goodsImage: String,
    var id: Int,
    var goodsNum: Int,
    var goodsName: String,
    var content: String,
    var spec: String
)
