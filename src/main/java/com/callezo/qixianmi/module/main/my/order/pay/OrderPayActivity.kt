/*
 * Pays for an existing order. The user can turn balance deduction on or off and pick WeChat or
 * Alipay, and the choice is posted to the backend pay endpoint. The order total comes from the
 * "amount" intent extra and the order id from "orderID". The server reply decides the next step:
 * the order is settled at once, or the returned data goes to Alipay's PayTask on a worker thread,
 * or it is sent as a WeChat PayReq through msgApi. The screen closes on success or when accept
 * receives "paySuccess", and every destroy posts "userDetail" on RxBus.
 */
package com.callezo.qixianmi.module.main.my.order.pay

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.alipay.sdk.app.PayTask
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.callezo.qixianmi.utils.other.PayResult
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.activity_order_pay.*

class OrderPayActivity : BaseActivity(), View.OnClickListener {

    // Created and registered in initView, which onCreate calls, so wechat can use it only after
    // onCreate has run.
    private lateinit var msgApi: IWXAPI
    // Order total from the intent extra, 0.0 when the extra is missing.
    private var amount: Double = 0.0
    private var useBalance = true
    // Selected payment method: 0 for none, 1 for Alipay, 2 for WeChat. pay sends it as the server
    // "type", and 0 becomes "3".
    private var payWay = 0

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBalance -> {
                // Each tap flips the flag and rebuilds the label. For example, with amount 50 and
                // balance 20, rest is 30, so the label reads a deduction of 20.0 and 30 to pay.
                // With balance 80, rest is -30 and is clamped to 0.
                useBalance = !useBalance
                findViewById<ImageView>(R.id.ivBalance).setImageResource(if (useBalance) R.mipmap.ic_selected else R.mipmap.ic_unselected)
                if (!useBalance) {
                    tvAmount.text = "您需支付：￥${DecimalFormat("0.##").format(amount)}（含运费）"
                } else {
                    // Constants.user is force-unwrapped here and in pay, so both throw if no user
                    // is set.
                    if (Constants.user!!.balance > 0.0) {
                        if (amount > 0.0) {
                            val rest = amount - Constants.user!!.balance
                            val toPay = if (rest > 0.0) rest else 0.0
                            tvAmount.text = "余额抵扣：￥${Constants.user!!.balance}" + " 您需支付：￥" +
                                    DecimalFormat("0.##").format(toPay) + "（含运费）"
                        } else {
                            tvAmount.text = "余额抵扣：￥" + DecimalFormat("0.##").format(Constants.user!!.balance) +
                                    " 您需支付：￥0.0（含运费）"
                        }
                    } else {
                        tvAmount.text = "余额抵扣：￥0.0 您需支付：￥" +
                                DecimalFormat("0.##").format(amount) + "（含运费）"
                    }
                }
            }
            R.id.llWechat -> {
                // Tapping the selected method again clears it back to 0. Picking WeChat also
                // clears the Alipay icon.
                if (payWay != 2) {
                    payWay = 2
                    findViewById<ImageView>(R.id.ivWechat).setImageResource(R.mipmap.ic_selected)
                    findViewById<ImageView>(R.id.ivAlipay).setImageResource(R.mipmap.ic_unselected)
                } else {
                    payWay = 0
                    findViewById<ImageView>(R.id.ivWechat).setImageResource(R.mipmap.ic_unselected)
                }
            }
            R.id.llAlipay -> {
                // This mirrors the WeChat branch: picking Alipay clears the WeChat icon, and
                // tapping Alipay again resets payWay to 0.
                if (payWay != 1) {
                    payWay = 1
                    findViewById<ImageView>(R.id.ivWechat).setImageResource(R.mipmap.ic_unselected)
                    findViewById<ImageView>(R.id.ivAlipay).setImageResource(R.mipmap.ic_selected)
                } else {
                    payWay = 0
                    findViewById<ImageView>(R.id.ivAlipay).setImageResource(R.mipmap.ic_unselected)
                }
            }
            R.id.tvPay -> pay()
            R.id.ivBack -> finish()
        }
    }

    // Only the exact string "paySuccess" closes the screen. Any other value is ignored.
    override fun accept(t: String) {
        if (t == "paySuccess") {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_pay)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted after every destroy, whether or not a payment went through.
        RxBus.instance.post("userDetail")
    }

    private fun initView() {
        Log.i(TAG, getSpf("userData", "").toString())
        msgApi = WXAPIFactory.createWXAPI(ctx, null)
        msgApi.registerApp(Constants.APP_ID)
        tvBalance.text = "余额：${Constants.user?.balance}"

        amount = intent.getDoubleExtra("amount", 0.0)
        tvAmount.text = "您需支付${amount}（含运费）"
    }

    private fun pay() {
        // With balance on, a method is required only when the balance is below the amount. With
        // balance off, a method is always required.
        if (useBalance) {
            if (Constants.user!!.balance < amount) {
                if (payWay == 0) {
                    toast(this, "余额不足，请选择支付方式")
                    return
                }
            }
        } else {
            if (payWay == 0) {
                toast(this, R.string.hint_enter_choose_pay_way)
                return
            }
        }
        val params = HashMap<String, String>()
        params["userId"] = Constants.user?.id.toString()
        // A missing "orderID" extra is sent as "-1".
        params["orderId"] = intent.getIntExtra("orderID", -1).toString()
        // "3" marks a balance-only payment, which is reachable only when the balance covers the
        // whole amount.
        params["type"] = if (payWay == 0) "3" else payWay.toString()
        params["isBalance"] = if (useBalance) "1" else "2"
        RetrofitUtils.getService().pay(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {

            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    // Code 1000 means success. An isAlipay of 0 means the server settled the order
                    // without an external payment. Any other value means "data" must be passed to
                    // the method chosen in payWay.
                    if (t.asJsonObject["code"].asInt == 1000) {
                        val jo = t.asJsonObject["json"].asJsonObject
                        if (jo["isAlipay"].asInt == 0) {
                            toast(this@OrderPayActivity, "订单支付成功")
                            finish()
                        } else {
                            when (payWay) {
                                // With no method chosen, the balance paid for everything, so the
                                // order is treated as settled.
                                0 -> {
                                    toast(this@OrderPayActivity, "订单支付成功")
                                    finish()
                                }
                                1 -> {
                                    alipay(t.asJsonObject["json"].asJsonObject["data"].asString)
                                }
                                2 -> {
                                    wechat(t.asJsonObject["json"].asJsonObject["data"].asJsonObject)
                                }
                            }
                        }
                    } else {
                        // Shows the server message when one is present and otherwise falls back to
                        // a generic failure string.
                        if (!t.asJsonObject["message"].isJsonNull) {
                            val message = t.asJsonObject["message"].asString
                            toast(this@OrderPayActivity, message)
                        }else{
                            toast(this@OrderPayActivity, R.string.pay_failed)
                        }
                    }
                } else {
                    toast(this@OrderPayActivity, R.string.return_empty_data)
                }
            }

            // A transport or parsing failure only shows a toast. The screen stays open so the user
            // can retry.
            override fun onError(e: Throwable) {
                super.onError(e)
                toast(this@OrderPayActivity, R.string.network_error)
            }
        })
    }

    private fun wechat(jo: JsonObject) {
        val req = PayReq()
        // The appid is taken from the server reply, not from Constants.APP_ID, so the two must
        // match for the request to be accepted.
        req.appId = jo["appid"].asString
        req.partnerId = jo["mch_id"].asString
        req.prepayId = jo["prepay_id"].asString
        req.packageValue = jo["package"].asString
        req.nonceStr = jo["nonce_str"].asString
        req.timeStamp = jo["timeStamp"].asString
        req.sign = jo["sign"].asString
        // sendReq only launches WeChat. The payment outcome arrives outside this method, and the
        // screen is not closed here.
        msgApi.sendReq(req)
    }

    private fun alipay(orderInfo: String) {
        val runnable = Runnable {
            // payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its second
            // argument, true, asks the SDK to show its loading UI.
            val alipay = PayTask(this@OrderPayActivity)
            val result = PayResult(alipay.payV2(orderInfo, true))
            // The toasts and finish must run on the main thread, so the result is switched back
            // before they are shown.
            runOnUiThread {
                // Only "9000" closes the screen. The uncertain codes "8000" and "6004" just tell
                // the user to check the order status.
                when (result.resultStatus) {
                    "9000" -> {
                        toast(this@OrderPayActivity, "订单支付成功")
                        finish()
                    }
                    "8000" -> toast(this@OrderPayActivity, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态")
                    "4000" -> toast(this@OrderPayActivity, "订单支付失败")
                    "5000" -> toast(this@OrderPayActivity, "重复请求")
                    "6001" -> toast(this@OrderPayActivity, "取消支付")
                    "6002" -> toast(this@OrderPayActivity, "网络连接出错")
                    "6004" -> toast(this@OrderPayActivity, "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态")
                    else -> toast(this@OrderPayActivity, "其它支付错误")
                }
            }
        }
        Thread(runnable).start()
    }
}
