/*
 * Holds one picture record: goodsId, its own id, picImage, isDel, a uuid and two time strings.
 */
package com.callezo.qixianmi.bean

data class ProductPicture(
    var createTime: String,
    var goodsId: Int,
    var id: Int,
    var isDel: Int,
    var picImage: String,
    var updateTime: String,
    var uuid: String
) {
   
}
