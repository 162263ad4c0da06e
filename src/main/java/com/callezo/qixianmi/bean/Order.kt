/*
 * Mutable data holder for one order: scalar fields, a nested OrderShip and an orderInfoList of
 * OrderInfo line items, with no validation or logic.
 */
package com.callezo.qixianmi.bean

data class Order (
        var orderShip:OrderShip,
        var create_time:String,
        var send_type:Int,
        var order_number:String,
        var address_id: Int,
        var user_message:String,
        var remark:String,
        var advance_money: Double,
        var goods_count: Int,
        var order_date:String,
        var pay_status:Int,
        var account_id: Int,
        var send_time: Int,
        var is_del:Int,
        var pay_type:Int,
        var id: Int,//订单id
        var total_money:Double,
        var freight:Double,
        var orderInfoList:List<OrderInfo>,
        var order_state:Int)
