/*
 * Shows the user's balance and a paged list of balance records, with a tab filter, pull-to-refresh
 * and load-more. initView sets up the list and loads page 1. Refresh, load-more and tab clicks
 * each change page or type and then call expensesRecord, which sends the request and adds the
 * results to records, the list RecordAdapter draws. Because every request reads the shared page
 * and type, those fields must be set before expensesRecord runs. accept redraws the balance when
 * an "afterUser" message arrives.
 */
package com.callezo.qixianmi.module.main.my.wallet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Record
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WalletActivity : BaseActivity(), View.OnClickListener {

    /**
     * Only the "afterUser" message is handled. It rereads the balance from Constants.user, and
     * shows "null" when there is no user.
     */
    override fun accept(t: String) {
        if ("afterUser" == t) {
            findViewById<TextView>(R.id.tvBalance).text = "${Constants.user?.balance}"
        }
    }

    /**
     * The next page to request, starting at 1. Page 1 also means the list is cleared before
     * loading.
     */
    private var page = 1
    /**
     * The filter sent with each request. -1 means all and is left out of the request, while 1 and
     * 2 come from the second and third tabs.
     */
    private var type = -1
    private val tvs = mutableListOf<TextView>()
    /**
     * The list handed to RecordAdapter. It is changed in place and never replaced, so the adapter
     * always sees the current rows.
     */
    private val records = mutableListOf<Record>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        initView()
    }

    private fun initView() {
        // Posts a "userDetail" message on the bus. The balance shown below is the cached one, and
        // accept rewrites it when an "afterUser" message comes.
        RxBus.instance.post("userDetail")
        tvs.add(findViewById(R.id.tv0))
        tvs.add(findViewById(R.id.tv1))
        tvs.add(findViewById(R.id.tv2))
        findViewById<TextView>(R.id.tvBalance).text = "${Constants.user?.balance}"
        findViewById<RecyclerView>(R.id.rvRecord).layoutManager = LinearLayoutManager(ctx)
        findViewById<RecyclerView>(R.id.rvRecord).adapter = RecordAdapter(ctx, records)

        val header = ClassicsHeader(this).setEnableLastTime(false)
        header.setBackgroundColor(resColor(R.color.background_1))
        findViewById<SmartRefreshLayout>(R.id.srl).setRefreshHeader(header)
        val footer = ClassicsFooter(this)
        footer.setBackgroundColor(resColor(R.color.background_1))
        findViewById<SmartRefreshLayout>(R.id.srl).setRefreshFooter(footer)
        findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // A pull-down starts again at page 1, which makes expensesRecord clear the list
                // first.
                page = 1
                expensesRecord()
            }
        })
        findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // The page is advanced before the request. It is stepped back if that page comes
                // back empty or the request fails.
                page++
                expensesRecord()
            }
        })
        expensesRecord()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
            R.id.tv0, R.id.tv1, R.id.tv2 -> switchTab(v as TextView)
        }
    }

    /**
     * Maps the clicked view to a type (tv0 → -1, tv1 → 1, tv2 → 2) and marks it red with the other
     * tabs black. It then reloads from page 1 with the new filter.
     */
    private fun switchTab(target: TextView) {
        if (target == findViewById<TextView>(R.id.tv0)) {
            type = -1
        } else if (target == findViewById<TextView>(R.id.tv1)) {
            type = 1
        } else if (target == findViewById<TextView>(R.id.tv2)) {
            type = 2
        }
        tvs.forEach {
            if (target == it) {
                it.setBackgroundResource(R.drawable.radius_red_solid_five_shape)
                it.setTextColor(resColor(R.color.white))
            } else {
                it.setBackgroundResource(R.drawable.radius_black_five_shape)
                it.setTextColor(resColor(R.color.black))
            }
        }
        page = 1
        expensesRecord()
    }

    private fun expensesRecord() {
        // On page 1 the old rows are dropped and the view is redrawn before the request, so a
        // refresh or tab switch never mixes old and new rows. Later pages keep the rows and add to
        // them.
        if (1 == page) {
            records.clear()
            findViewById<RecyclerView>(R.id.rvRecord).adapter?.notifyDataSetChanged()
        }
        val map = HashMap<String, Any>()
        map["userId"] = Constants.user?.id as Int
        map["page"] = page
        map["rows"] = Constants.PAGE_SIZE
        // Only positive types are sent. With tab tv1 the map holds type=1, while the all tab sends
        // only userId, page and rows.
        if (type > 0) {
            map["type"] = type
        }
        Log.i(TAG, map.toString())
        RetrofitUtils.getService().expensesRecord(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // Each check ends only the gesture that is running, so the same handler
                        // serves first loads, refreshes and load-mores.
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing) {
                            findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                        }
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading) {
                            findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                        }
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // Code 1000 marks success, and the record array is read from info.
                            if (t.asJsonObject.get("code").asInt == 1000) {
                                val list = Gson().fromJson<List<Record>>(t.asJsonObject.get("info"), object : TypeToken<List<Record>>() {
                                }.type)
                                // An empty page 1 only shows a toast. An empty later page steps
                                // page back, so an empty page 3 goes back to 2 and the next
                                // load-more asks for 3 again. Any other result adds its rows.
                                if (list.isEmpty() && page == 1) {
                                    toast("没有余额记录")
                                } else if (list.isEmpty() && page > 1) {
                                    page--
                                } else {
                                    if (!list.isEmpty()) {
                                        records.addAll(list)
                                        findViewById<RecyclerView>(R.id.rvRecord).adapter?.notifyDataSetChanged()
                                    }
                                }
                            } else {
                                // For other codes the server's message is shown if present, and a
                                // generic failure string otherwise.
                                if (!t.asJsonObject.get("message").isJsonNull) {
                                    toast(t.asJsonObject.get("message").asString)
                                } else {
                                    toast(R.string.obtain_failed)
                                }
                            }
                        } else {
                            toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing) {
                            findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                        }
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading) {
                            findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                        }
                        // A failed load-more steps the page back, so the next one asks for the same
                        // page.
                        if (page > 1) {
                            page--
                        }
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
}
