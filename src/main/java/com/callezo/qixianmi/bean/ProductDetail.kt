/*
 * Holds one product's detail as plain mutable properties: integer counts and flags, text fields,
 * and nested lists of ProductPicture, Specification and ProductArgs values.
 */
package com.callezo.qixianmi.bean

/**
 * As a data class, its equality, hashCode, toString and copy use all nineteen constructor
 * properties.
 */
data class ProductDetail(
    var goodsSaveInfo: Int,
    var goodsQuery: Int,
    var goodsDescript: String,
    var goodsViewNum: Int,
    var goodsReviews: Int,
    var goodsPictureList: List<ProductPicture>,
    var goodsBuyNum:Int,
    var specList: List<Specification>,
    var isCollect: Int,
    var goodsFavorites: Int,
    var presell: Int,
    var goodsArgsList: List<ProductArgs>,
    var goodsNumber: String,
    var goodsImage: String,
    var id: Int,
    var goodsName: String,
    var classifyName: String,
    var beginTime:String,
    var endTime:String
) {
}
