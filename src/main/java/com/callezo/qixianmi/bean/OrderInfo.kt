/*
 * One order line item, held in Order.orderInfoList; price and goodsPrice are stored separately.
 */
package com.callezo.qixianmi.bean

data class OrderInfo (
        var specName:String,
        var price: Double,
        var goodsDescript: String,
        var goodsId: Int,//商品id
        var goodsPrice: Double,
        var goodsImage: String,
        var goodsName: String,
        var goodsNum: Int)
