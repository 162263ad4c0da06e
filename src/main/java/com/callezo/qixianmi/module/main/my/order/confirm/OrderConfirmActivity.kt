/*
 * Shows an order confirmation screen for goods passed in as JSON, lets the user choose courier
 * delivery or a pickup point, and submits the order. initView parses the "cartData" extra into
 * carts and into comma-joined id, quantity and spec strings, then addressDefault loads the user's
 * default address. Later address or pickup choices arrive as "tag|json" strings through accept,
 * which set addressID and isAddress. For a courier address getFreight asks the server for freight,
 * and only a zero freight leads on to shipTimes, which decides whether the batch-delivery row is
 * shown. orderAdd sends this shared state and, on success, opens the payment screen and posts a
 * cart-delete message over RxBus.
 */
package com.callezo.qixianmi.module.main.my.order.confirm

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Address
import com.callezo.qixianmi.bean.Adr
import com.callezo.qixianmi.bean.Cart
import com.callezo.qixianmi.module.main.my.address.ChooseAddressActivity
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

/**
 * The fields below are shared by the click handler, accept and the network callbacks, and together
 * form the request that orderAdd submits.
 */
class OrderConfirmActivity : BaseActivity(), View.OnClickListener {

    /**
     * True when several items come from the cart (read-only counts); false for a single product
     * whose count can be changed on this screen.
     */
    private var isCart: Boolean = false
    private var shipTimes: Int = 0      //0不分批配送，1分批配送
    private var isAddress: Boolean = true   //是否收货地址：true收货地址，false自提
    /**
     * Holds either a delivery address id or a pickup point id, depending on isAddress; it stays -1
     * until one is set, and orderAdd does nothing while it is negative.
     */
    private var addressID: Int = -1
    /**
     * productIDs, quantities and specifications are parallel comma-joined lists in item order,
     * e.g. goods 5 and 7 give "5,7".
     */
    private var productIDs: String = ""
    private var quantities: String = ""
    private var specifications: String = ""
    /**
     * Added to the goods total in calculateAmount; set from the server for a courier address and
     * forced to 0 for a pickup point.
     */
    private var freight: Double = 0.00
    /**
     * In single-product mode only carts[0] exists, and its quantity is edited in place by the add
     * and reduce buttons.
     */
    private val carts = ArrayList<Cart>()
    /**
     * Cart row ids to remove from the cart once the order is placed.
     */
    private val cartIDs = ArrayList<Int>()

    override fun onClick(v: View) {
        when (v.id) {
            //返回
            R.id.ivBack -> finish()
            //收货地址
            R.id.llAddress -> startActivity(Intent(ctx, ChooseAddressActivity::class.java))
            //是否分批配送
            R.id.ivShipTimes -> {
                // Toggles the batch-delivery flag and its check icon; the value is sent as
                // isYuntime when the order is submitted.
                if (shipTimes == 0) {
                    shipTimes = 1
                    findViewById<ImageView>(R.id.ivShipTimes).setImageResource(R.mipmap.ic_selected)
                } else{
                    shipTimes = 0
                    findViewById<ImageView>(R.id.ivShipTimes).setImageResource(R.mipmap.ic_unselected)
                }
            }
            //增加
            R.id.tvAdd -> {
                // The count controls are visible only in single-product mode, so carts[0] is the
                // only item here.
                carts[0].quantity = carts[0].quantity + 1
                findViewById<TextView>(R.id.tvCount).text = carts[0].quantity.toString()
                calculateAmount()
                // Crossing from 1 to 2 re-enables the reduce button visually by switching it to
                // the normal text colour.
                if (carts[0].quantity == 2) {
                    findViewById<TextView>(R.id.tvReduce)
                            .setTextColor(resources.getColor(R.color.text_1))
                }
                // A pickup point has no freight (see accept), so only a courier address asks again.
                if (isAddress) getFreight()
            }
            //减少
            R.id.tvReduce -> {
                // Quantity never drops below 1; at 1 a press only refreshes the colour below.
                if (carts[0].quantity > 1) {
                    carts[0].quantity = carts[0].quantity - 1
                    findViewById<TextView>(R.id.tvCount).text = carts[0].quantity.toString()
                    calculateAmount()
                    if (isAddress) getFreight()
                }
                // At quantity 1 the reduce button is greyed to show it cannot go lower.
                if (carts[0].quantity == 1) {
                    findViewById<TextView>(R.id.tvReduce)
                            .setTextColor(resources.getColor(R.color.text_3))
                }
            }
            //提交
            R.id.tvSubmit -> orderAdd()
        }
    }

    /**
     * Handles string events: "addressChoose|<Address JSON>" selects courier delivery and
     * "adrChoose|<Adr JSON>" selects a pickup point; any other string is ignored.
     */
    override fun accept(t: String) {
        if (t.contains("addressChoose")) {
            isAddress = true
            findViewById<TextView>(R.id.tvPickup).text = "快递"
            findViewById<LinearLayout>(R.id.llPickUpInfo).visibility = View.GONE
            // The JSON payload is the part after the first '|' of the event string.
            val address = Gson().fromJson(t.split("|")[1], Address::class.java)

            // Clearing the prompt text, since the recipient fields now show the chosen address.
            findViewById<TextView>(R.id.tvChoose).text = ""
            addressID = address.id
            findViewById<TextView>(R.id.tvName).text = address.userName
            // Masks the middle of the phone number, e.g. "12345678901" becomes "123*****901";
            // numbers of 8 characters or fewer are shown unmasked.
            if (address.phone.length > 8) {
                findViewById<TextView>(R.id.tvPhone).text = address.phone.substring(0, 3) +
                        "*****${address.phone.substring(8, address.phone.length)}"
            } else {
                findViewById<TextView>(R.id.tvPhone).text = address.phone
            }
            findViewById<TextView>(R.id.tvAddress).text = StringBuilder(address.province)
                    .append(address.city)
                    .append(address.county)
                    .append(address.address).toString()
            // A new address can change the freight, so it is fetched again and the totals follow
            // when it returns.
            getFreight()
        } else if (t.contains("adrChoose")) {
            isAddress = false
            findViewById<TextView>(R.id.tvPickup).text = "自提"
            findViewById<LinearLayout>(R.id.llPickUpInfo).visibility = View.VISIBLE
            // For a pickup point, addressID takes the point's id and is sent as dispatchId like an
            // address id.
            val adr = Gson().fromJson(t.split("|")[1], Adr::class.java)

            addressID = adr.id
            // Recipient fields are cleared because the pickup location is shown in tvChoose
            // instead.
            findViewById<TextView>(R.id.tvName).text = ""
            findViewById<TextView>(R.id.tvPhone).text = ""
            findViewById<TextView>(R.id.tvAddress).text = ""

            findViewById<TextView>(R.id.tvChoose).text = adr.address

            // Pickup has no freight, so it is reset locally without a server call and the totals
            // are recomputed.
            freight = 0.00
            findViewById<TextView>(R.id.tvFreight).text = "（含运费：￥$freight）"
            calculateAmount()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirm)
        // initView looks views up, so it must run after the layout is set.
        initView()
    }

    private fun initView() {
        isCart = intent.getBooleanExtra("isCart", false)

        Log.i(TAG, getSpf("userData", "").toString())

        // cartData is a JSON array of Cart objects built by the calling screen.
        val cart = Gson().fromJson<List<Cart>>(intent.getStringExtra("cartData"),
                object : TypeToken<List<Cart>>() {}.type)

        // Cart mode: one product row per item, and the screen's own count control is hidden.
        if (isCart) {
            findViewById<LinearLayout>(R.id.llCount).visibility = View.GONE

            if (cart.isNotEmpty()) {
                for (c in cart) {
                    // Rows are inflated without a parent and added to llProducts at the end of
                    // each pass.
                    val view = layoutInflater.inflate(R.layout.item_order_detail_product, null)
                    Glide.with(ctx).load(c.goods_image).into(view.findViewById<ImageView>(R.id.ivImage))
                    view.findViewById<TextView>(R.id.tvProduct).text = c.goodsName
                    view.findViewById<TextView>(R.id.tvDescription).text = c.goods_descript
                    view.findViewById<TextView>(R.id.tvPrice).text = c.discount_price.toString()
                    view.findViewById<TextView>(R.id.tvMarket).text = c.price.toString()
                    view.findViewById<TextView>(R.id.tvSpecification).text = c.spec_value
                    view.findViewById<TextView>(R.id.tvCount).text = c.quantity.toString()
                    // Each value gets a trailing comma that is trimmed after the loop, e.g.
                    // quantities 2 and 3 build "2,3," and then "2,3".
                    productIDs += c.goodsId.toString() + ","
                    quantities += c.quantity.toString() + ","
                    specifications += c.specId + ","
                    // Only items with a positive id are recorded for deletion from the cart after
                    // ordering.
                    if (c.id > 0) {
                        cartIDs.add(c.id)
                    }
                    findViewById<LinearLayout>(R.id.llProducts).addView(view)
                }

                // Trimming runs only inside the non-empty check, so the strings always hold at
                // least one value plus a comma here.
                productIDs = productIDs.substring(0, productIDs.length - 1)
                quantities = quantities.substring(0, quantities.length - 1)
                specifications = specifications.substring(0, specifications.length - 1)

                carts.addAll(cart)
                calculateAmount()
            }
        } else {
            // Single mode: the row's own count is hidden and the screen-level tvCount shows the
            // editable quantity.
            findViewById<LinearLayout>(R.id.llCount).visibility = View.VISIBLE
            if (cart.size>0) {
                val view = layoutInflater.inflate(R.layout.item_order_detail_product, null)
                Glide.with(ctx).load(cart[0].goods_image).into(view.findViewById<ImageView>(R.id.ivImage))
                view.findViewById<TextView>(R.id.tvProduct).text = cart[0].goodsName
                view.findViewById<TextView>(R.id.tvDescription).text = cart[0].goods_descript
                view.findViewById<TextView>(R.id.tvPrice).text = cart[0].discount_price.toString()
                view.findViewById<TextView>(R.id.tvMarket).text = cart[0].price.toString()
                view.findViewById<TextView>(R.id.tvSpecification).text = cart[0].spec_value
                view.findViewById<TextView>(R.id.tvCount).visibility = View.GONE
                findViewById<TextView>(R.id.tvCount).text = cart[0].quantity.toString()

                // A single item needs no comma joining; quantities is set once here and not
                // updated by the add and reduce buttons.
                productIDs = cart[0].goodsId.toString()
                quantities = cart[0].quantity.toString()
                specifications = cart[0].specId

                findViewById<LinearLayout>(R.id.llProducts).addView(view)

                carts.add(cart[0])
                calculateAmount()
            }

        }

        // The prompt is shown until a default address arrives, and addressDefault clears it on
        // success.
        findViewById<TextView>(R.id.tvChoose).text = "选择收货地址"
        addressDefault()
    }

    /**
     * 計算總金額
     */
    private fun calculateAmount() {
        // Sums discount_price times quantity, e.g. 12.5×2 plus 10×1 gives 35; with freight 8 the
        // screen shows "￥35" and "￥43".
        var amount = 0.00
        for (cart in carts) {
            amount += cart.discount_price * cart.quantity.toDouble()
        }
        // The "0.##" pattern drops trailing zeros and keeps at most two decimals, so 35.0 shows as
        // "35" and 35.5 as "35.5".
        findViewById<TextView>(R.id.tvAmount).text = "￥${DecimalFormat("0.##").format(amount)}"
        findViewById<TextView>(R.id.tvAmount1).text = "￥${DecimalFormat("0.##").format(amount + freight)}"

        Log.d(TAG, "Amount:$amount|Freight:$freight")
    }

    /**
     * 獲取默認地址
     */
    private fun addressDefault() {
        // Without a login no request is made and the user must pick an address by hand.
        if (!Constants.isLogin) {
            findViewById<TextView>(R.id.tvChoose).text = "选择收货地址"
            return
        }

        // The request runs on the IO scheduler and its result is handled on the main thread, where
        // views are updated.
        RetrofitUtils.getService().addressDefault(Constants.user?.id as Int)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (t.isJsonNull) {
                            toast(this@OrderConfirmActivity, R.string.return_empty_data)
                            return
                        }
                        when {
                            // Code 1000 means success; an "info" serialized as "{}" means the user
                            // has no default address.
                            t.asJsonObject["code"].asInt == 1000 -> {
                                if (t.asJsonObject["info"].toString() != "{}") {
                                    val address = Gson().fromJson(t.asJsonObject["info"], Address::class.java)
                                    addressID = address.id
                                    findViewById<TextView>(R.id.tvName).text = address.userName
                                    if (address.phone.length > 8) {
                                        findViewById<TextView>(R.id.tvPhone).text = address.phone.substring(0, 3) +
                                                "*****${address.phone.substring(8, address.phone.length)}"
                                    } else {
                                        findViewById<TextView>(R.id.tvPhone).text = address.phone
                                    }
                                    findViewById<TextView>(R.id.tvAddress).text = StringBuilder(address.province)
                                            .append(address.city)
                                            .append(address.county)
                                            .append(address.address).toString()

                                    findViewById<TextView>(R.id.tvChoose).text = ""
                                    // Freight depends on the address, so it is fetched once the
                                    // default address is applied.
                                    getFreight()
                                } else {
                                    findViewById<TextView>(R.id.tvChoose).text = "选择收货地址"
                                }
                            }
                            // On failure the server's message is shown when present, otherwise a
                            // generic failure text.
                            !t.asJsonObject["message"].isJsonNull -> {
                                findViewById<TextView>(R.id.tvChoose).text = "选择收货地址"
                                toast(this@OrderConfirmActivity, t.asJsonObject["message"].asString)
                            }
                            else -> {
                                findViewById<TextView>(R.id.tvChoose).text = "选择收货地址"
                                toast(this@OrderConfirmActivity, R.string.add_failed)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Restores the prompt so the user knows to choose an address manually.
                        findViewById<TextView>(R.id.tvChoose).text = "选择收货地址"
                        super.onError(e)
                        toast(this@OrderConfirmActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 獲取運費
     */
    private fun getFreight() {
        val map = HashMap<String, String>()
        map["dispatchId"] = addressID.toString()
        map["goodsIds"] = productIDs
        // In single mode the live carts[0].quantity is used, because quantities is not updated
        // when the count changes.
        map["quantitys"] = if (isCart) quantities else carts[0].quantity.toString()
        map["specIds"] = specifications
        Log.i(TAG, map.toString())

        RetrofitUtils.getService().getFreight(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (t.isJsonNull) {
                            toast(this@OrderConfirmActivity, R.string.return_empty_data)
                            return
                        }
                        // Only code 1000 is handled; any other code leaves freight and the totals
                        // unchanged.
                        when (t.asJsonObject["code"].asInt) {
                            1000 -> {
                                freight = t.asJsonObject["info"].asDouble
                                findViewById<TextView>(R.id.tvFreight).text = "（含运费：￥$freight）"
                                calculateAmount()
                                // Batch delivery is offered only when freight is zero; otherwise
                                // the flag is cleared and the row hidden, so isYuntime is
                                // submitted as 0.
                                if (freight == 0.00) {
                                    shipTimes()
                                } else {
                                    shipTimes = 0
                                    findViewById<ImageView>(R.id.ivShipTimes).setImageResource(R.mipmap.ic_unselected)
                                    findViewById<LinearLayout>(R.id.llShipTimes).visibility= View.GONE
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@OrderConfirmActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 判斷是否顯示配送頻次
     */
    private fun shipTimes() {
        val map = HashMap<String, String>()
        // Uses the same quantity rule as getFreight so both requests see the same counts.
        map["quantitys"] = if (isCart) quantities else carts[0].quantity.toString()
        map["specIds"] = specifications
        Log.i(TAG, map.toString())

        RetrofitUtils.getService().shipTimes(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (t.isJsonNull) {
                            toast(this@OrderConfirmActivity, R.string.return_empty_data)
                            return
                        }
                        when (t.asJsonObject["code"].asInt) {
                            1000 -> {
                                // This local value shadows the field, which is why the field is
                                // qualified with this@OrderConfirmActivity below.
                                val shipTimes = t.asJsonObject["info"].asInt
                                // A count above 1 shows the batch row with that number of
                                // deliveries, leaving the user's toggle in place; otherwise the
                                // flag is reset and the row hidden.
                                if (shipTimes>1) {
                                    findViewById<LinearLayout>(R.id.llShipTimes).visibility= View.VISIBLE
                                    findViewById<TextView>(R.id.tvShipTimes).text = "是否选择分批配送" +
                                            "（为了保证大米新鲜度，我们将分为${shipTimes}次配送）"
                                }else{
                                    this@OrderConfirmActivity.shipTimes = 0
                                    findViewById<ImageView>(R.id.ivShipTimes).setImageResource(R.mipmap.ic_unselected)
                                    findViewById<LinearLayout>(R.id.llShipTimes).visibility= View.GONE
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@OrderConfirmActivity, R.string.network_error)
                    }
                })
    }

    /**
     * 提交訂單
     */
    private fun orderAdd() {
        val sendName = findViewById<EditText>(R.id.etSendName).text.toString()
        val sendPhone = findViewById<EditText>(R.id.etSendPhone).text.toString()
        // The "userDetail" event is posted before any check, so it goes out even when the method
        // returns early.
        RxBus.instance.post("userDetail")
        // With no address or pickup point chosen, submission stops without any message.
        if (addressID < 0) {
            return
        } else {
            val map = HashMap<String, String>()
            map["userId"] = Constants.user?.id.toString()
            // Courier orders send the sender fields as typed, possibly empty; pickup orders
            // require both and stop with a toast if either is blank.
            if (isAddress) {
                map["isPickup"] = "0"
                map["sendName"] = sendName
                map["sendPhone"] = sendPhone
            } else {
                if (sendName.isEmpty() || sendPhone.isEmpty()) {
                    toast(this, "请输入完整的自提信息!")
                    return
                }
                map["sendName"] = sendName
                map["sendPhone"] = sendPhone
                map["isPickup"] = "1"
            }
            // Shared order fields follow; dispatchId carries the address or pickup id and
            // quantities follow the same rule as getFreight.
            map["dispatchId"] = addressID.toString()
            map["goodsIds"] = productIDs
            if (isCart) {
                map["quantitys"] = quantities
            } else {
                map["quantitys"] = carts[0].quantity.toString()
            }
            map["specIds"] = specifications
            // The "type" flag mirrors the boolean "isCent" extra as "1" or "0".
            map["type"] = if (intent.getBooleanExtra("isCent", false)) {
                "1"
            } else {
                "0"
            }
            map["message"] = ""
            map["isYuntime"] = shipTimes.toString()

            // The optional "code" extra and the remark are added only when non-empty.
            val code = intent.getStringExtra("code")
            if (!TextUtils.isEmpty(code))
                map["code"] = code

            val remark = findViewById<EditText>(R.id.etRemark).text.toString()
            if (!TextUtils.isEmpty(remark))
                map["remark"] = remark

            // The presell flag is taken from the first item only, even when several items are
            // ordered.
            map["presell"] = carts[0].presell.toString()
            Log.i(TAG, map.toString())

            RetrofitUtils.getService().orderAdd(map).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<JsonElement>() {
                        override fun onNext(t: JsonElement) {
                            super.onNext(t)
                            if (t.isJsonNull) {
                                toast(this@OrderConfirmActivity, R.string.return_empty_data)
                                return
                            }
                            when {
                                t.asJsonObject["code"].asInt == 1000 -> {
                                    // On success the returned order id and total amount are handed
                                    // to the payment screen.
                                    val id = t.asJsonObject["info"].asJsonObject["id"].asInt
                                    val totalMoney = t.asJsonObject["info"].asJsonObject["totalMoney"].asDouble
                                    startActivity(Intent(ctx, OrderPayActivity::class.java)
                                            .putExtra("orderID", id)
                                            .putExtra("amount", totalMoney))
                                    // Cart ids are joined with commas, e.g. [4, 9] posts
                                    // "cartDelete|4,9".
                                    if (cartIDs.isNotEmpty()) {
                                        var ids = ""
                                        for (cartID in cartIDs) {
                                            ids += "$cartID,"
                                        }
                                        RxBus.instance.post("cartDelete|${ids.substring(0, ids.length - 1)}")
                                    }
                                    toast(this@OrderConfirmActivity, R.string.submit_success)
                                    // Closing this screen after starting the payment screen means
                                    // going back does not return to it.
                                    finish()
                                }
                                // On failure the server's message is shown when present, otherwise
                                // a generic submit-failed text.
                                !t.asJsonObject["message"].isJsonNull -> {
                                    toast(this@OrderConfirmActivity, t.asJsonObject["message"].asString)
                                }
                                else -> {
                                    toast(this@OrderConfirmActivity, R.string.submit_failed)
                                }
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            toast(this@OrderConfirmActivity, R.string.network_error)
                        }
                    })
        }
    }
}
