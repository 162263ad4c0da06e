/*
 * Shows the user's shopping cart as a paged, pull-to-refresh list where items can be checked,
 * totalled, re-quantified, deleted and sent on to order confirmation. cartList loads pages from
 * the server into carts, which the CartAdapter displays, and the adapter's cartChecks collection
 * holds the checked items that the total, the select-all box, deletion and submission all read.
 * String messages delivered to accept turn adapter events into server calls: a successful delete
 * reloads from page 1, while a successful update only recomputes the total. initView must run in
 * onCreateView before onResume or accept touch cAdapter, since it is lateinit.
 */
package com.callezo.qixianmi.module.main.cart

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseFragment
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Cart
import com.callezo.qixianmi.module.main.my.order.confirm.OrderConfirmActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_cart.*
import kotlinx.android.synthetic.main.fragment_cart.view.*
import java.text.DecimalFormat

class CartFragment : BaseFragment(), View.OnClickListener {

    /**
     * Shared with CartAdapter, so whatever is here is what the list shows; it is cleared when page
     * 1 is requested and appended to page by page.
     */
    private val carts = mutableListOf<Cart>()
    private lateinit var cAdapter: CartAdapter
    /**
     * 1-based page number sent to the server; it is incremented before a load-more and stepped
     * back when that later page comes back empty.
     */
    private var page = 1


    override fun onClick(v: View) {
        when (v.id) {

            // Joins the checked ids with commas, e.g. ids 3 and 7 give "3,7,", then trims the
            // trailing comma to "3,7"; the emptiness guard keeps substring from being called with
            // -1.
            R.id.tvDelete -> {
                var idsParam = ""
                if (cAdapter.cartChecks.isNotEmpty()) {
                    cAdapter.cartChecks.forEach {
                        idsParam += it.id.toString() + ","
                    }
                    idsParam = idsParam.substring(0, idsParam.length - 1)
                    cartDelete(idsParam)
                }

            }
            // Covers only the items loaded so far in carts, so pages not yet fetched are not part
            // of the request.
            R.id.tvDeleteAll -> {
                var idsParam = ""
                if (carts.isNotEmpty()) {
                    carts.forEach {
                        idsParam += it.id.toString() + ","
                    }
                    idsParam = idsParam.substring(0, idsParam.length - 1)
                    cartDelete(idsParam)
                }

            }
            // Toggles manage mode: the delete bar is shown and the button reads "complete", or the
            // bar is hidden and it reads "manage".
            R.id.tvRight -> {
                if (llDelete.visibility == View.GONE) {
                    llDelete.visibility = View.VISIBLE
                    tvRight.text = getText(R.string.complete)
                } else {
                    llDelete.visibility = View.GONE
                    tvRight.text = getText(R.string.manage)
                }
            }
            // The checked items travel as a JSON array under "cartData", with "isCart" set to
            // true; nothing happens if logged out or nothing is checked.
            R.id.tvSubmit -> {
                if (Constants.isLogin) {
                    if (cAdapter.cartChecks.isNotEmpty()) {
                        val intent = Intent(ctx, OrderConfirmActivity::class.java)
                        val gson = Gson()

                        startActivity(intent.putExtra("cartData", gson.toJson(cAdapter.cartChecks)).putExtra("isCart", true))
                    }

                }
            }

        }
    }

    /**
     * Messages are pipe-delimited, e.g. "cartUpdate|12|3" becomes cartUpdate(12, 3) and
     * "cartDelete|12" deletes id 12; the id and quantity parts must parse as Int or toInt throws.
     */
    override fun accept(t: String) {
        if (t.contains("cartUpdate")) {
            val cartId = t.split("|")[1]
            val quantity = t.split("|")[2]

            cartUpdate(cartId.toInt(), quantity.toInt())
        } else if (t == "cartChange") {
            // The select-all box is checked only when every loaded item is checked; an empty cart
            // leaves it unchecked.
            cbAll.isChecked = carts.isNotEmpty() && carts.size == cAdapter.cartChecks.size
            calculateAmount()
        } else if (t.contains("cartDelete")) {
            val id = t.split("|")[1]
            cartDelete(id)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_cart, container, false)
        // Null when the fragment has no context, in which case the !! below throws.
        val statusBarHeight = getContext()?.let { getStatusBarHeight(it) }

        //获取美包组件LinearLayout
        val ll_main = v.findViewById(R.id.ll_cart_main) as LinearLayout

        //创建LinearLayout参数
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        //创建view
        val topView = TextView(getContext())
        topView.height = statusBarHeight!!
        topView.setBackgroundColor(resources.getColor(R.color.white))
        topView.layoutParams = params
        // Inserts a white spacer the height of the status bar at the top of the layout, so the
        // content starts below the status bar.
        ll_main.addView(topView, 0)

        initView(v)
        return v
    }

    override fun onResume() {
        super.onResume()
        // Each time the fragment resumes while logged in, the list is reloaded from page 1; when
        // logged out it is emptied locally without a request.
        if (Constants.isLogin) {
            page = 1
            cartList()
        } else {
            carts.clear()
            cbAll.isChecked = false
            rvCart.adapter?.notifyDataSetChanged()
        }
    }

    private fun initView(v: View) {
        Log.i(TAG, getSpf("userData", "").toString())
        RxBus.instance.post("tab2")
        v.tvRight.setOnClickListener(this)
        v.tvDeleteAll.setOnClickListener(this)
        v.tvDelete.setOnClickListener(this)
        v.tvSubmit.setOnClickListener(this)

        v.rvCart.layoutManager = LinearLayoutManager(ctx)
        // Computed once, when the adapter is created; calculateAmount re-evaluates the same
        // condition on each call.
        val isCompany = Constants.isLogin && Constants.user != null && Constants.user?.isCompany == 1
        cAdapter = CartAdapter(ctx as Context, carts, isCompany)
        v.rvCart.adapter = cAdapter

        // Checking adds every loaded item that is not already checked, so no item is added twice;
        // unchecking clears all checks.
        v.cbAll.setOnClickListener {
            if ((it as CheckBox).isChecked) {
                carts.forEach {
                    if (!cAdapter.cartChecks.contains(it)) cAdapter.cartChecks.add(it)
                }
            } else {
                cAdapter.cartChecks.clear()
            }
            calculateAmount()
            cAdapter.notifyDataSetChanged()
        }

        val header = ClassicsHeader(activity).setEnableLastTime(false)
        header.setBackgroundColor(resColor(R.color.background_1))
        v.srl.setRefreshHeader(header)
        val footer = ClassicsFooter(activity)
        footer.setBackgroundColor(resColor(R.color.background_1))
        v.srl.setRefreshFooter(footer)
        // A pull-down restarts at page 1, while a pull-up asks for the next page.
        v.srl.setOnRefreshListener { page = 1; cartList() }
        v.srl.setOnLoadMoreListener { page++; cartList() }
    }

    /**
     * Sums price × quantity over the checked items, using trade_price for company users and
     * discount_price otherwise. E.g. 12.5 × 2 + 3 × 1 = 28.0, which "0.##" shows as "28"; 10.333
     * shows as "10.33".
     */
    private fun calculateAmount() {
        val isCompany = Constants.isLogin && Constants.user != null && Constants.user?.isCompany == 1
        if (cAdapter.cartChecks.isNotEmpty()) {
            var amount = 0.0
            cAdapter.cartChecks.forEach {
                val price = if (isCompany) {
                    it.trade_price
                } else {
                    it.discount_price
                }
                amount += price * it.quantity
            }

            val df = DecimalFormat("0.##")
            tvAmount.text = df.format(amount)
        } else {
            tvAmount.text = "0"
        }

    }

    private fun cartList() {
        // Clearing before the request means a refresh never shows stale rows next to fresh ones.
        if (page == 1) {
            carts.clear()
            rvCart.adapter?.notifyDataSetChanged()
        }

        // Logged out (a pull on the empty cart), no request is sent, so the indicators are closed
        // here.
        if (Constants.user == null) {
            if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
            if (srl.state == RefreshState.Loading) srl.finishLoadMore()
            return
        }
        val params = mutableMapOf<String, Int>()
        params["userId"] = Constants.user?.id as Int
        params["page"] = page
        params["rows"] = Constants.PAGE_SIZE
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the views are touched.
        RetrofitUtils.getService().cartList(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                // The indicators are closed first, whatever the response holds, so the refresh or
                // load-more animation never hangs; the null check covers a response that arrives
                // after the view is gone.
                if (srl != null) {
                    if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                    if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                }
                super.onNext(t)

                if (!t.isJsonNull) {
                    // Code 1000 is treated as success, with the list of items under "info"; any
                    // other code shows the server's message or a fallback.
                    if (!t.asJsonObject["code"].isJsonNull && t.asJsonObject["code"].asInt == 1000) {
                        val data = Gson().fromJson<List<Cart>>(
                                t.asJsonObject["info"],
                                object : TypeToken<List<Cart>>() {}.type
                        )
                        // A first page keeps only the checks of items still in the cart (ordered or
                        // removed elsewhere, they are gone from it).
                        if (page == 1) cAdapter.cartChecks.retainAll(data)
                        // An empty first page means an empty cart; retainAll above has already
                        // emptied the checks, so the total drops to "0".
                        if (data.isEmpty() && page == 1) {
                            cbAll.isChecked = false
                            calculateAmount()
                            return
                        }

                        // An empty later page steps page back, so the next load-more asks for that
                        // same page again rather than skipping past it.
                        if (data.isEmpty() && page > 1) {
                            page--
                            return
                        }

                        if (data.isNotEmpty()) {
                            carts.addAll(data)
                            if (rvCart != null) {
                                rvCart.adapter?.notifyDataSetChanged()
                                // With >=, the box stays checked only while there are at least as
                                // many checks as loaded items.
                                cbAll.isChecked = cAdapter.cartChecks.size >= carts.size || carts.size == 0
                                calculateAmount()
                            }
                        }
                    } else {
                        if (!t.asJsonObject["message"].isJsonNull) {
                            ctx?.toast(t.asJsonObject["message"].asString)
                        } else {
                            ctx?.toast(R.string.obtain_failed)
                        }
                    }
                } else {
                    ctx?.toast(R.string.return_empty_data)
                }
            }

            // Errors also close the indicators, so a failed pull does not leave the spinner
            // running.
            override fun onError(e: Throwable) {
                if (srl != null) {
                    if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                    if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                }
                super.onError(e)
                ctx?.toast(R.string.network_error)

            }
        })
    }

    /**
     * Only the total is recomputed on success; the list is not reloaded, so the total reads the
     * quantities already held in the Cart objects.
     */
    private fun cartUpdate(cartID: Int, quantity: Int) {
        val params = mutableMapOf<String, Int>()
        params["cartId"] = cartID
        params["quantity"] = quantity

        RetrofitUtils.getService().cartUpdate(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                if (rvCart != null) {
                                    calculateAmount()
                                }
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    ctx?.toast(t.asJsonObject["message"].asString)
                                } else {
                                    ctx?.toast(R.string.update_failed)
                                }
                            }

                        } else {
                            ctx?.toast(R.string.return_empty_data)
                        }

                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        ctx?.toast(R.string.network_error)
                    }
                })
    }

    /**
     * ids is a comma-separated id list such as "3,7", or a single id from accept.
     */
    private fun cartDelete(ids: String) {
        RetrofitUtils.getService().cartDel(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                if (rvCart != null) {
                                    // Checks are cleared before the reload from page 1, so deleted
                                    // items never stay checked; cartList then refreshes the list,
                                    // the select-all box and the total.
                                    cAdapter.cartChecks.clear()
                                    page = 1
                                    cartList()
                                }
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    ctx?.toast(t.asJsonObject["message"].asString)
                                } else {
                                    ctx?.toast(R.string.delete_failed)
                                }
                            }

                        } else {
                            ctx?.toast(R.string.return_empty_data)
                        }

                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        ctx?.toast(R.string.network_error)
                    }
                })
    }
}
