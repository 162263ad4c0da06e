/*
 * Holds one content record as mutable properties; the generated equality and copy cover all twelve
 * values.
 */
package com.callezo.qixianmi.bean

data class Information(
    var commentNum: Int,
    var content: String,
    var createTime: String,
    var id: Int,
    var image: String,
    var isDel: Int,
    var isZan: Int,
    var releaseTime: String,
    var status: Int,
    var title: String,
    var visitNum: Int,
    var zanNum: Int
)
