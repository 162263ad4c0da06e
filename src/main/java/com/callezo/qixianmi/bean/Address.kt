/*
 * Mutable data class for one address, pairing each province, city, county and street name with its
 * numeric id.
 */
package com.callezo.qixianmi.bean

data class Address(
    var address: String,
    var city: String,
    var county: String,
    var id: Int,
    var isDefault: Int,
    var phone: String,
    var province: String,
    var street: String,
    var userId: Int,
    var provinceId: Int,
    var cityId: Int,
    var countyId: Int,
    var streetId: Int,
    var userName: String
)
