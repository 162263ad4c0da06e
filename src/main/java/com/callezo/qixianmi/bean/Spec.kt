/*
 * Immutable specification values: id, value text, several prices, freight, weight, plus an integer
 * save field.
 */
package com.callezo.qixianmi.bean

data class Spec(val discountPrice: Double, val freight: Double, val preferentialPrice: Double, val price: Double, val save: Int, val specId: Int, val specValue: String, val tradePrice: Double, val weight: Double)
