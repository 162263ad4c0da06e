/*
 * Holds one user account record; as a data class, its equals, hashCode, copy and toString use all
 * twenty-three properties.
 */
package com.callezo.qixianmi.bean

/**
 * No property is nullable or has a default, so every construction must supply all values, and
 * flags like isVip are plain Int.
 */
data class User(
    var avatar: String,
    var balance: Double,
    var childNum: String,
    var city: String,
    var createTime: String,
    var id: Int,
    var inviteCode: String,
    var isCompany: Int,
    var isDel: Int,
    var isRemind: Int,
    var isVip: Int,
    var nickName: String,
    var password: String,
    var payword: String,
    var phone: String,
    var pid: Int,
    var province: String,
    var remindDays: Int,
    var salt: String,
    var sex: String,
    var status: Int,
    var updateTime: String,
    var username: String
)
