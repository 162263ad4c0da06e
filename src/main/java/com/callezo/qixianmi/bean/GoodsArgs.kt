/*
 * Carries one immutable goods-argument record. All ten val properties feed equals and hashCode, so
 * a change needs copy().
 */
package com.callezo.qixianmi.bean

data class GoodsArgs(

                val argAttr: String,
                val argInfo: String,
                val createTime: String,
                val goodsId: Int,
                val id: Int,
                val isDel: Int,
                val sortNum: Int,
                val status: Int,
                val updateTime: String,
                val uuid: String)
