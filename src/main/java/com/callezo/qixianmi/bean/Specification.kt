/*
 * Mutable specification with id, value text and five Double amounts, including freight but no
 * weight.
 */
package com.callezo.qixianmi.bean

data class Specification(var specId: Int,var specValue:String,var price:Double,var freight:Double,var discountPrice:Double,var preferentialPrice:Double,var tradePrice:Double)
