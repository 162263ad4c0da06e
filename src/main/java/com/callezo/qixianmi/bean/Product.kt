/*
 * Carries one goods item: name, number, image, description, classifyName, integer view, review,
 * purchase and favorite counts, and its specification list.
 */
package com.callezo.qixianmi.bean

/**
 * specList is a MutableList, so its items can change after construction; equality compares all
 * thirteen fields.
 */
data class Product(
        var goodsSaveInfo: Int,
        var goodsQuery: Int,
        var goodsDescript: String,
        var goodsViewNum: Int,
        var goodsReviews: Int,
        var goodsBuyNum: Int,
        var specList: MutableList<Specification>,
        var goodsFavorites: Int,
        var goodsNumber: String,
        var goodsImage: String,
        var id: Int,
        var goodsName: String,
        var classifyName: String
)
