/*
 * Mutable data holder for one record: time as text, prices, type code, goods name and points.
 */
package com.callezo.qixianmi.bean

data class Record(var createTime:String,var totalPrice:Double,var payPrice:Double,var type:Int,var goodsName:String,var points:Double)
