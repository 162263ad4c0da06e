/*
 * Shows the signed-in user's orders in a paged list, with five tabs that filter by order status.
 * Tab clicks, pull-to-refresh and pull-up all set the shared `status` and `page` fields and then
 * call `orderList`. `orderList` fills the one `orders` list that the adapter displays. `accept`
 * receives "|"-separated action strings and either opens another screen or calls the confirm,
 * cancel or refund endpoint. Each of those endpoints reloads page 1 when it succeeds, so the list
 * shows the new order state.
 */
package com.callezo.qixianmi.module.main.my.order

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Order
import com.callezo.qixianmi.module.main.my.order.evaluation.EvaluationAddActivity
import com.callezo.qixianmi.module.main.my.order.pay.OrderPayActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OrderActivity : BaseActivity(), View.OnClickListener {

    /**
     * Status filter: -1 sends no filter, and 0 to 3 match tabs tv1 to tv4 and are sent as the
     * "status" request parameter.
     */
    private var status = -1
    /**
     * This same instance is handed to OrderAdapter, so changing it and then calling
     * notifyDataSetChanged is how the list view updates.
     */
    private val orders = ArrayList<Order>()
    /**
     * Tabs are added in tv0 to tv4 order by initView, and switchTab only restyles views held here.
     */
    private val tvs = ArrayList<TextView>()

    override fun onClick(v: View) {
        // Every tab sets its status and sets page back to 1, so orderList clears the old rows
        // before it fetches the new filter.
        when (v.id) {
            R.id.btnBack -> finish()
            R.id.tv0 -> {
                status = -1
                page = 1
                orderList()
                switchTab(findViewById(R.id.tv0))
            }
            R.id.tv1 -> {
                status = 0
                page = 1
                orderList()
                switchTab(findViewById(R.id.tv1))
            }
            R.id.tv2 -> {
                status = 1
                page = 1
                orderList()
                switchTab(findViewById(R.id.tv2))
            }
            R.id.tv3 -> {
                status = 2
                page = 1
                orderList()
                switchTab(findViewById(R.id.tv3))
            }
            R.id.tv4 -> {
                status = 3
                page = 1
                orderList()
                switchTab(findViewById(R.id.tv4))
            }
        }
    }

    // The order ID is the second "|"-separated field; amount or product ID is the third
    override fun accept(t: String) {
        // The checks run in order and the first matching keyword wins. For example,
        // "orderPay|12|30.5" opens OrderPayActivity with orderID 12 and amount 30.5. A missing or
        // non-numeric field throws.
        if (t.contains("orderDetail")) {
            startActivity(Intent(ctx, OrderDetailActivity::class.java).putExtra("orderID", t.split("|")[1].toInt()))
        } else if (t.contains("orderPay")) {
            startActivity(Intent(ctx, OrderPayActivity::class.java).putExtra("orderID", t.split("|")[1].toInt()).putExtra("amount", t.split("|")[2].toDouble()))
        } else if (t.contains("orderCancel")) {
            // Cancel, refund and confirm call the server straight away, and each reloads page 1
            // when it succeeds.
            revOrderInfo(t.split("|")[1].toInt())
        } else if (t.contains("orderRefund")) {
            refOrderInfo(t.split("|")[1].toInt())
        } else if (t.contains("orderConfirm")) {
            orderConfirm(t.split("|")[1].toInt())
        } else if (t.contains("orderEvaluation")) {
            // For an evaluation, the third field is read as an integer product ID, not as an
            // amount.
            startActivity(Intent(ctx, EvaluationAddActivity::class.java).putExtra("orderID", t.split("|")[1].toInt())
                    .putExtra("productID", t.split("|")[2].toInt()))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        initView()
    }

    private fun initView() {
        // The starting filter comes from the launching intent and defaults to -1, which means all
        // orders.
        status = intent.getIntExtra("status", -1)
        tvs.add(findViewById(R.id.tv0))
        tvs.add(findViewById(R.id.tv1))
        tvs.add(findViewById(R.id.tv2))
        tvs.add(findViewById(R.id.tv3))
        tvs.add(findViewById(R.id.tv4))
        // This when has no else branch. A status outside -1..3 highlights no tab, but it is still
        // sent as the filter.
        when (status) {
            -1 -> {
                switchTab(findViewById(R.id.tv0))
            }
            0 -> {
                switchTab(findViewById(R.id.tv1))
            }
            1 -> {
                switchTab(findViewById(R.id.tv2))
            }
            2 -> {
                switchTab(findViewById(R.id.tv3))
            }
            3 -> {
                switchTab(findViewById(R.id.tv4))
            }
        }

        findViewById<RecyclerView>(R.id.rvOrder).layoutManager = LinearLayoutManager(ctx)
        // The adapter is created once, here, and always reads the shared `orders` list.
        findViewById<RecyclerView>(R.id.rvOrder).adapter = OrderAdapter(ctx, orders)
        findViewById<SmartRefreshLayout>(R.id.srl).setRefreshHeader(ClassicsHeader(this).setEnableLastTime(false).apply {
            setBackgroundColor(resColor(R.color.background_1))
        })
        findViewById<SmartRefreshLayout>(R.id.srl).setRefreshFooter(ClassicsFooter(this).apply {
            setBackgroundColor(resColor(R.color.background_1))
        })
        // Pull-to-refresh always starts again from the first page of the current filter.
        findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener {
            page = 1
            orderList()
        }
        findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener {
            // Pull-up asks for the next page; orderList rolls page back if that page comes back
            // empty or the request fails.
            page++
            orderList()
        }

        // The first load uses the status that came from the intent.
        orderList()
    }

    /**
     * Views are matched by reference. The target gets the red bottom drawable and red text. Every
     * other tab has its background cleared with resource 0 and its text set to black.
     */
    private fun switchTab(target: TextView) {
        tvs.forEach {
            it.setBackgroundResource(if (it == target) R.drawable.bottom_red_layer else 0)
            it.setTextColor(resColor(if (it == target) R.color.red else R.color.black))
        }
    }

    /**
     * Page numbers start at 1. Load-more raises the number, and an empty later page or a failed
     * request lowers it again.
     */
    private var page = 1
    private fun orderList() {
        // The list is emptied before the request is sent, so a failed first-page load leaves the
        // screen empty.
        if (page == 1) {
            orders.clear()
            findViewById<RecyclerView>(R.id.rvOrder).adapter?.notifyDataSetChanged()
        }
        HashMap<String, Any>().apply {
            // This needs a logged-in user, because the cast throws when Constants.user is null.
            put("userId", Constants.user?.id as Int)
            // For -1 the status key is left out entirely rather than sent.
            if (status != -1) {
                put("status", status)
            }
            put("page", page)
            put("rows", Constants.PAGE_SIZE)
            Log.i(TAG, toString())
            // The request runs on the IO scheduler and the callbacks run on the main thread, so
            // the views below can be touched safely.
            RetrofitUtils.getService().orderList(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    // The refresh or load-more animation is stopped before the body is parsed, so
                    // the spinner ends whichever branch follows.
                    if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing) {
                        findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                    }
                    if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading) {
                        findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                    }
                    super.onNext(t)


                    if (!t.isJsonNull) {
                        // A code of 1000 means success, and every other code is treated as a
                        // failure.
                        if (t.asJsonObject["code"].asInt == 1000) {
                            // The "info" array is parsed into Order objects with Gson and a
                            // TypeToken, because a List's element type is lost at runtime.
                            var list = Gson().fromJson<List<Order>>(t.asJsonObject["info"], object : TypeToken<List<Order>>() {}.type)
                            // There are three cases. An empty first page shows a toast. An empty
                            // later page lowers page, so with page 3 empty it drops to 2 and the
                            // next pull asks for 3 again. A non-empty page is appended to the end
                            // of the list.
                            if (list.isEmpty() && page == 1) {
                                toast(this@OrderActivity, "没有订单")
                            } else if (list.isEmpty() && page > 1) {
                                page--
                            } else if (!list.isEmpty()) {
                                orders.addAll(list)
                                findViewById<RecyclerView>(R.id.rvOrder).adapter?.notifyDataSetChanged()

                            }
                        } else {
                            // When the server sends a message it is shown, and otherwise a generic
                            // failure text is shown.
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(this@OrderActivity, t.asJsonObject["message"].asString)
                            } else {
                                toast(this@OrderActivity, R.string.obtain_failed)
                            }
                        }
                    } else {
                        toast(this@OrderActivity, R.string.return_empty_data)
                    }
                }

                // On error the pull state is also closed first, so the layout can accept the next
                // refresh or load-more.
                override fun onError(e: Throwable) {
                    if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing) {
                        findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                    }
                    if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading) {
                        findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                    }
                    // A failed load-more lowers the page again, so the next one asks for the same
                    // page.
                    if (page > 1) {
                        page--
                    }
                    super.onError(e)
                    toast(this@OrderActivity, R.string.network_error)
                }
            })
        }

    }

    /**
     * Sends orderId and userId. On success it reloads the first page without a toast, unlike
     * cancel and refund.
     */
    private fun orderConfirm(orderID: Int) {
        HashMap<String, Int>().apply {
            put("orderId", orderID)
            put("userId", Constants.user?.id as Int)
            RetrofitUtils.getService().orderConfirm(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            // Reloading from page 1 clears the list, so the confirmed order
                            // appears with its new state.
                            page = 1
                            orderList()
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(this@OrderActivity, t.asJsonObject["message"].asString)
                            } else {
                                toast(this@OrderActivity, R.string.add_failed)
                            }
                        }
                    } else {
                        toast(this@OrderActivity, R.string.return_empty_data)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(this@OrderActivity, R.string.network_error)
                }
            })
        }
    }

    /**
     * Cancel sends the order as "id" rather than "orderId". On success it shows a toast and
     * reloads page 1.
     */
    private fun revOrderInfo(orderID: Int) {
        HashMap<String, Int>().apply {
            put("id", orderID)
            put("userId", Constants.user?.id as Int)
            RetrofitUtils.getService().revOrderInfo(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            toast(this@OrderActivity, "取消订单成功")
                            page = 1
                            orderList()
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(this@OrderActivity, t.asJsonObject["message"].asString)
                            } else {
                                toast(this@OrderActivity, R.string.add_failed)
                            }
                        }
                    } else {
                        toast(this@OrderActivity, R.string.return_empty_data)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(this@OrderActivity, R.string.network_error)
                }
            })
        }
    }

    /**
     * Refund has the same shape as cancel: it sends "id" and userId, and on success it shows a
     * toast and reloads page 1.
     */
    private fun refOrderInfo(orderID: Int) {
        HashMap<String, Int>().apply {
            put("id", orderID)
            put("userId", Constants.user?.id as Int)
            RetrofitUtils.getService().refOrderInfo(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (t.asJsonObject["code"].asInt == 1000) {
                            toast(this@OrderActivity, "退款成功")
                            page = 1
                            orderList()
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) {
                                toast(this@OrderActivity, t.asJsonObject["message"].asString)
                            } else {
                                toast(this@OrderActivity, R.string.add_failed)
                            }
                        }
                    } else {
                        toast(this@OrderActivity, R.string.return_empty_data)
                    }
                }

                // Network failures only show a toast here, and the list is left unchanged.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    toast(this@OrderActivity, R.string.network_error)
                }
            })
        }
    }

}
