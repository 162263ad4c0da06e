/*
 * Holds one cart entry as plain mutable data: the goods and chosen spec, the quantity and several
 * price figures, with no behaviour of its own.
 */
package com.callezo.qixianmi.bean

data class Cart(
    var specId: String,
    var goods_image: String,
    var quantity: Int,
    var goodsId: Int,
    var price: Double,
    var trade_price: Double,
    var discount_price: Double,
    var save: Int,
    var goods_descript: String,
    var id: Int,
    var spec_value: String,
    var goodsName: String,
    var preferential_price: Double,
    var presell: Int
)
