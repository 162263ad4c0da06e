/*
 * Shows the user's messages in two tabs, system messages and order messages, each in its own
 * RecyclerView filled by paged network requests. The isSys flag decides which list the shared
 * refresh layout srl, the page counter and the tab clicks work on. Refresh and tab switches reset
 * page to 1, and load-more increments it. Each loader clears its backing list when page is 1, then
 * sends the request. Its observer ends any running refresh or load-more animation, reads the JSON
 * envelope, appends the rows and notifies the adapter.
 */
package com.callezo.qixianmi.module.main.my.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Message
import com.callezo.qixianmi.bean.MessageOrder
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : BaseActivity(), View.OnClickListener {

    // True while the system tab is active. It makes refresh, load-more and the tab guards in
    // onClick use messageList instead of messageOrderList.
    private var isSys = true
    // One-based page number sent to the server. Both tabs share this one counter, so every tab
    // switch must reset it.
    private var page = 1
    // The same list objects are passed to the adapters in initView and are never reassigned. Views
    // update only by mutating these lists and then calling notifyDataSetChanged.
    private val messages: MutableList<Message> = mutableListOf()
    private val messageOrders: MutableList<MessageOrder> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        initView()
    }

    private fun initView() {
        rvMessage.layoutManager = LinearLayoutManager(ctx)
        rvMessage.adapter = MessageAdapter(ctx, messages)
        rvMessageOrder.layoutManager = LinearLayoutManager(ctx)
        rvMessageOrder.adapter = MessageOrderAdapter(ctx, messageOrders)
        // The header is built without the last-refresh time. Both header and footer use the
        // screen's background colour.
        srl.setRefreshHeader(ClassicsHeader(this).setEnableLastTime(false).apply { setBackgroundColor(resColor(R.color.background_1)) })
        srl.setRefreshFooter(ClassicsFooter(this).apply { setBackgroundColor(resColor(R.color.background_1)) })
        srl.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // Page 1 makes the active loader clear its list before fetching, so a refresh
                // replaces the rows instead of appending to them.
                page = 1
                if (isSys) {
                    messageList()
                } else {
                    messageOrderList()
                }
            }
        })
        srl.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // The page is incremented before the request is sent. If that page comes back
                // empty, the observer decrements it again.
                page++
                if (isSys) {
                    messageList()
                } else {
                    messageOrderList()
                }
            }
        })
        // The first load is the system tab at page 1, which matches the isSys default of true.
        messageList()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
            R.id.tvSystem -> {
                // Tapping the tab that is already active does nothing, so it causes no reload and
                // no list clear.
                if (!isSys) {
                    isSys = !isSys
                    tvSystem.setTextColor(resColor(R.color.red))
                    tvSystem.setBackgroundResource(R.drawable.bottom_red_layer)
                    tvOrder.setTextColor(resColor(R.color.black))
                    tvOrder.setBackgroundResource(0)
                    rvMessage.visibility = View.VISIBLE
                    rvMessageOrder.visibility = View.GONE
                    // This reset is needed because the counter may still hold the other tab's
                    // page. For example, after loading order pages 1 to 3, the system tab would
                    // otherwise request page 3 and skip the clear.
                    page = 1
                    messageList()
                }
            }
            R.id.tvOrder -> {
                if (isSys) {
                    isSys = !isSys
                    tvSystem.setTextColor(resColor(R.color.black))
                    tvSystem.setBackgroundResource(0)
                    tvOrder.setTextColor(resColor(R.color.red))
                    tvOrder.setBackgroundResource(R.drawable.bottom_red_layer)
                    rvMessage.visibility = View.GONE
                    rvMessageOrder.visibility = View.VISIBLE
                    page = 1
                    messageOrderList()
                }
            }
        }
    }

    // Loads one page of system messages into messages. On page 1 it clears the list first; on
    // later pages it appends to it.
    private fun messageList() {
        // The list is cleared and the view notified before the request goes out, so the old rows
        // vanish while the new page loads.
        if (page == 1) {
            messages.clear()
            rvMessage.adapter?.notifyDataSetChanged()
        }
        val map = HashMap<String, Int>()
        map["page"] = page
        map["rows"] = Constants.PAGE_SIZE
        // The user id comes from the global Constants.user and is cast to Int for the request map.
        map["userId"] = Constants.user?.id as Int
        // The request runs on the io scheduler, and results arrive on the main thread, so onNext
        // and onError can touch the views directly.
        RetrofitUtils.getService().messageList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // Only the animation that started this request is ended. After the initial
                        // load or a tab switch, neither state matches and nothing is finished.
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // The body is read as an envelope with code, info and message fields.
                            // Only code 1000 parses info as a list of Message.
                            if (t.asJsonObject["code"].asInt == 1000) {
                                val list: List<Message> = Gson().fromJson(t.asJsonObject["info"], object : TypeToken<List<Message>>() {}.type)
                                // There are three outcomes. An empty page 1 shows a toast. An
                                // empty later page steps page back, so if page 3 is empty, page
                                // returns to 2. A non-empty page is appended to the list.
                                if (list.isEmpty() && page == 1) {
                                    toast("没有消息")
                                } else if (list.isEmpty() && page > 1) {
                                    // No more rows: step back so the next load-more asks for the same page
                                    page--
                                } else if (list.isNotEmpty()) {
                                    messages.addAll(list)
                                    rvMessage.adapter?.notifyDataSetChanged()
                                }
                            } else {
                                // For any other code, the server's message is shown if the field
                                // is not JSON null. Otherwise a generic failure string is shown.
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    toast(t.asJsonObject["message"].asString)
                                } else {
                                    toast(R.string.obtain_failed)
                                }
                            }
                        } else {
                            // A JSON null body only produces a toast, and the list stays as it
                            // was.
                            toast(R.string.return_empty_data)
                        }
                    }

                    // Failed requests still end the spinner so the layout does not stay stuck
                    // refreshing, then show a network error toast.
                    override fun onError(e: Throwable) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }

    // Mirrors messageList for the order tab. It uses the same envelope, paging and empty-page
    // rules, but fills messageOrders and rvMessageOrder.
    private fun messageOrderList() {
        if (page == 1) {
            messageOrders.clear()
            rvMessageOrder.adapter?.notifyDataSetChanged()
        }
        val map = HashMap<String, Int>()
        map["page"] = page
        map["rows"] = Constants.PAGE_SIZE
        map["userId"] = Constants.user?.id as Int
        RetrofitUtils.getService().messageOrderList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                val list: List<MessageOrder> = Gson().fromJson(t.asJsonObject["info"], object : TypeToken<List<MessageOrder>>() {}.type)
                                if (list.isEmpty() && page == 1) {
                                    toast("没有消息")
                                } else if (list.isEmpty() && page > 1) {
                                    // Same step-back as in messageList: an empty later page undoes
                                    // the increment made in onLoadMore.
                                    page--
                                } else if (list.isNotEmpty()) {
                                    messageOrders.addAll(list)
                                    rvMessageOrder.adapter?.notifyDataSetChanged()
                                }
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    toast(t.asJsonObject["message"].asString)
                                } else {
                                    toast(R.string.obtain_failed)
                                }
                            }
                        } else {
                            toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
}
