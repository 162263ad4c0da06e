/*
 * Shows one order, fetched by the "orderID" intent extra, and offers the actions that fit its
 * state. onCreate calls orderDetail, which requests the order, parses the "info" object with Gson
 * when the code is 1000, then fills the status, the two action buttons tv3/tv4, the address, one
 * row per product and the money totals. The cancel, refund and confirm-receipt handlers each post
 * the order id and the current user id. On code 1000 they call orderDetail again, so the screen
 * redraws with the order's new state. orderNumber is the only field kept between callbacks; the
 * copy button reads it.
 */
package com.callezo.qixianmi.module.main.my.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Order
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationAddActivity
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_order_detail.*
import java.text.DecimalFormat

/**
 * Handles its own clicks only for back and copy; the state-dependent buttons tv3/tv4 get lambdas
 * assigned inside orderDetail instead.
 */
class OrderDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Dispatches on view id; any id not listed is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                finish()
            }
            R.id.tvCopy -> {
                // Before the first successful load orderNumber is still empty, so a tap copies
                // nothing and shows no toast.
                if (!TextUtils.isEmpty(orderNumber)){
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Label",orderNumber))
                    toast(R.string.content_has_been_copied)
                }
            }
        }
    }

    /**
     * Set from order_number on each successful load; empty until then.
     */
    private var orderNumber: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // The request starts at creation, so the views keep their layout defaults until the
        // response arrives.
        orderDetail()
    }

    private fun orderDetail() {
        // A missing extra yields -1, which is sent to the server unchanged.
        RetrofitUtils.getService().orderDetail(intent.getIntExtra("orderID", -1))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    // A JSON null body goes to the return_empty_data toast; a non-null body is
                    // checked for code 1000.
                    if (!t.isJsonNull) {
                        // Only code 1000 counts as success; any other code shows the server's
                        // message, or add_failed when that message is JSON null.
                        if (t.asJsonObject["code"].asInt == 1000) {
                            val order = Gson().fromJson(t.asJsonObject["info"], Order::class.java)
                            orderNumber = order.order_number
                            // Maps order_state to the label and buttons: 0 pending payment (cancel
                            // plus pay), 1 pending shipment (refund), 2 pending receipt (confirm),
                            // 3 pending review (review), 4 completed (plain label). Any other
                            // value leaves tvState, tv3 and tv4 as they were. This matters because
                            // the screen reloads in place after each action.
                            when (order.order_state) {
                                0 -> {
                                    tvState.text = "待支付"
                                    tv3.visibility = View.VISIBLE
                                    tv3.text = "取消订单"
                                    tv3.setOnClickListener {
                                        revOrderInfo(order.id)
                                    }
                                    tv4.visibility = View.VISIBLE
                                    tv4.text = "去付款"
                                    tv4.setOnClickListener {
                                        // Hands the order id and total_money to the payment
                                        // screen; the advance deduction shown below is not passed
                                        // along.
                                        startActivity(Intent(ctx,OrderPayActivity::class.java)
                                                .putExtra("orderID",order.id)
                                                .putExtra("amount",order.total_money))
                                    }
                                }
                                1 -> {
                                    tvState.text = "待发货"
                                    tv3.visibility = View.VISIBLE
                                    tv3.text = "退款"
                                    tv3.setOnClickListener {
                                        refOrderInfo(order.id)
                                    }
                                    // Hiding tv4 also makes the pay or confirm listener from an
                                    // earlier state unreachable after a reload.
                                    tv4.visibility = View.GONE
                                }
                                2 -> {
                                    tvState.text = "待收货"
                                    tv3.visibility = View.GONE
                                    tv4.visibility = View.VISIBLE
                                    tv4.text = "确认收货"
                                    tv4.setOnClickListener {
                                        orderConfirm(order.id)
                                    }
                                }
                                3 -> {
                                    tvState.text = "待评价"
                                    tv3.visibility = View.VISIBLE
                                    tv4.visibility = View.GONE
                                    tv3.text = "去评价"
                                    tv3.setOnClickListener {
                                        // Only the first product's goodsId is passed, so a
                                        // multi-product order opens the review for item 0.
                                        startActivity(Intent(ctx,EvaluationAddActivity::class.java).putExtra("productID",order.orderInfoList[0].goodsId).putExtra("orderID",order.id))
                                    }
                                }
                                4 -> {
                                    tvState.text = "已完成"
                                    tv3.visibility = View.VISIBLE
                                    tv4.visibility = View.GONE
                                    tv3.text = "已完成"
                                    // tv3 stays visible as a status label, so its old cancel,
                                    // refund or review listener must be cleared or it would still
                                    // fire after a reload.
                                    tv3.setOnClickListener(null)
                                }
                            }
                            tvName.text = order.orderShip.userName
                            // Masks characters 3 to 7. For example, "13812345678" becomes "138" +
                            // "*****" + "678". A number of 8 characters or fewer leaves tvPhone
                            // untouched.
                            if (order.orderShip.telephone.length > 8) {
                                val phone = order.orderShip.telephone.substring(0, 3) + "*****" + order.orderShip.telephone.substring(8, order.orderShip.telephone.length)
                                tvPhone.text = phone
                            }
                            // The address parts are appended with no separator between them.
                            tvAddress.text = StringBuilder(order.orderShip.province).append(order.orderShip.city).append(order.orderShip.county).append(order.orderShip.street).append(order.orderShip.address)
                            // Clears old rows so that a reload after an action does not duplicate
                            // the products.
                            llProducts.removeAllViews()
                            if (order.orderInfoList.isNotEmpty()) {
                                order.orderInfoList.forEach {
                                    val productView = layoutInflater.inflate(R.layout.item_order_detail_product, null)
                                    // The image loads only when the URL is non-empty; otherwise
                                    // the row keeps the layout's image.
                                    if (!TextUtils.isEmpty(it.goodsImage)) {
                                        Glide.with(ctx)
                                            .load(it.goodsImage)
                                            .into(productView.findViewById<ImageView>(R.id.ivImage))
                                    }
                                    productView.findViewById<TextView>(R.id.tvProduct).text = it.goodsName
                                    productView.findViewById<TextView>(R.id.tvSpecification).text = it.specName
                                    // Shows the quantity with an "x" prefix: goodsNum 2 gives
                                    // "x2".
                                    productView.findViewById<TextView>(R.id.tvCount).text = StringBuilder().append("x").append(it.goodsNum.toString())
                                    // Shows goodsPrice in tvPrice and price in tvMarket; both are
                                    // unformatted toString output.
                                    productView.findViewById<TextView>(R.id.tvPrice).text = it.goodsPrice.toString()
                                    productView.findViewById<TextView>(R.id.tvMarket).text = it.price.toString()
                                    llProducts.addView(productView)
                                }
                            }
                            // The goods subtotal excludes freight. "0.##" keeps at most two
                            // decimals and drops trailing zeros: 105.5 - 10 gives "95.5", and 110
                            // - 10 gives "100".
                            val amount = DecimalFormat("0.##").format(order.total_money - order.freight)
                            tvAmount.text = StringBuilder().append("￥").append(amount)
                            tvBalance.text = StringBuilder().append("- ￥").append(order.advance_money) //余额抵扣
                            // Freight and the total below are appended raw, without the "0.##"
                            // formatting used for the subtotal.
                            tvFreight.text = StringBuilder().append("￥").append(order.freight)
                            tvAmount1.text = StringBuilder().append("￥").append(order.total_money)
                            // The amount payable is total minus advance. Total 50 with advance
                            // 20.25 shows "￥30.75", while total 50 with advance 60 would be -10
                            // and shows "￥0.0" instead.
                            if (order.total_money - order.advance_money > 0) {
                                val total = DecimalFormat("0.##").format(order.total_money - order.advance_money)
                                tvAmount2.text = StringBuilder().append("￥").append(total)
                            } else {
                                tvAmount2.text = StringBuilder().append("￥0.0")
                            }
                            tvOrderNumber.text = order.order_number
                            tvOrderDate.text = order.order_date
                            // The payment label is fixed text ("online method") and is not read
                            // from the order.
                            tvPayment.text = "在线方式"
                            tvRemark.text = order.remark
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(t.asJsonObject.get("message").asString)
                            } else {
                                toast(R.string.add_failed)
                            }
                        }
                    } else {
                        toast(R.string.return_empty_data)
                    }
                }

                // Network or conversion failures reach here and show only a generic toast; the
                // screen keeps what it last showed.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(R.string.network_error)
                }
            })
    }

    /**
     * Confirms receipt for state 2 via tv4. Unlike the other two actions, it keys the order as
     * "orderId" rather than "id". On success it reloads without a toast, and the new state shows
     * the change.
     */
    private fun orderConfirm(orderID: Int) {
        val map = hashMapOf<String, Int>()
        map["orderId"] = orderID
        // The user id comes from the global Constants.user; the cast requires it to be present
        // when the button is tapped.
        map["userId"] = Constants.user?.id as Int
        RetrofitUtils.getService().orderConfirm(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                orderDetail()
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    toast(t.asJsonObject["message"].asString)
                                } else {
                                    toast(R.string.add_failed)
                                }
                            }
                        } else {
                            toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
    /**
     * Cancels an unpaid order (state 0, via tv3). On code 1000 it shows "order cancelled
     * successfully" and reloads the detail.
     */
    private fun revOrderInfo(orderID: Int) {
        val map = hashMapOf<String, Int>()
        map["id"] = orderID
        map["userId"] = Constants.user?.id as Int
        RetrofitUtils.getService().revOrderInfo(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            // The toast comes before orderDetail, so it appears while the reload
                            // request is still in flight.
                            toast("取消订单成功")
                            orderDetail()
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(t.asJsonObject["message"].asString)
                            } else {
                                toast(R.string.add_failed)
                            }
                        }
                    } else {
                        toast(R.string.return_empty_data)
                    }
                }
                // Same fallback as the detail request: a toast, with no change to the screen.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(R.string.network_error)
                }
            })
    }
    /**
     * Requests a refund for an order awaiting shipment (state 1, via tv3). On code 1000 it shows
     * "refund successful" and reloads the detail.
     */
    private fun refOrderInfo(orderID: Int) {
        val map = hashMapOf<String, Int>()
        map["id"] = orderID
        map["userId"] = Constants.user?.id as Int
        RetrofitUtils.getService().refOrderInfo(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            // The reload that follows picks up the state the server now reports
                            // and rebuilds the buttons to match.
                            toast("退款成功")
                            orderDetail()
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(t.asJsonObject["message"].asString)
                            } else {
                                toast(R.string.add_failed)
                            }
                        }
                    } else {
                        toast(R.string.return_empty_data)
                    }
                }

                // Network failure leaves the order and buttons as they were, so the user can tap
                // refund again.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(R.string.network_error)
                }
            })
    }
}
