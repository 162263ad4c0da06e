/*
 * Holds one order's shipping record: recipient name and telephone, an address split into province,
 * city, county, district and street, and logistics with logisticsNum, linked to its order through
 * orderId.
 */
package com.callezo.qixianmi.bean

/**
 * All sixteen fields are non-null vars without defaults, so each must be supplied; equals and copy
 * cover every field.
 */
data class OrderShip(
        var address: String,
        var city: String,
        var createTime: String,
        var districtName: String,
        var id: Int,
        var isDel: Int,
        var logistics: String,
        var logisticsNum: String,
        var orderId: Int,
        var province: String,
        var county: String,
        var street: String,
        var telephone: String,
        var updateTime: String,
        var userName: String,
        var uuid: String
)
