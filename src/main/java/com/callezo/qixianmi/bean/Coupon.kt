/*
 * Immutable record of one coupon's goods: price, counts, text fields, and nested GoodsArgs and
 * Spec lists.
 */
package com.callezo.qixianmi.bean

/**
 * As a data class, its equality and copy cover every property, nested lists included.
 */
data class Coupon(
    val classifyName: String,
    val couponPrice: Int,
    val goodsArgsList: List<GoodsArgs>,
    val goodsBuyNum: Int,
    val goodsDescript: String,
    val goodsFavorites: Int,
    val goodsImage: String,
    val goodsName: String,
    val goodsNumber: String,
    val goodsPictureList: List<Any>,
    val goodsQuery: Int,
    val goodsReviews: Int,
    val goodsSaveInfo: Int,
    val goodsViewNum: Int,
    val id: Int,
    val spec: String,
    val specList: List<Spec>
)
