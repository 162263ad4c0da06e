/*
 * Shows a paged list of Information items in a RecyclerView inside a SmartRefreshLayout, with a
 * status-bar-high spacer added above the content. onCreateView inflates the layout, inserts the
 * spacer and calls initView, which binds the adapter to infoList, wires the refresh and pull-up
 * listeners and makes the first request. Each request goes through informationList, which posts
 * page and rows, then on the main thread stops the running indicator, parses the reply and appends
 * to infoList before redrawing. The listeners move page before each request, and the response
 * handlers move it back when a later page is empty or fails.
 */
package com.callezo.qixianmi.module.main.information

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseFragment
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Information
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class InformationFragment : BaseFragment() {
    /**
     * Page to request next; it starts at 1 and is only lowered when it is above 1, so these paths
     * never take it below 1.
     */
    private var page = 1
    /**
     * The adapter is given this list in initView; the code changes it only in place, with clear
     * and addAll, then redraws the RecyclerView when it can be found.
     */
    private val infoList = mutableListOf<Information>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_information, container, false)
        val statusBarHeight = context?.let { getStatusBarHeight(it) }
        val llInformationMain = v.findViewById<LinearLayout>(R.id.ll_information_main)
        val paramsStatus = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Placeholder view the height of the status bar, placed above the content
        val statusBarView = TextView(context)
        statusBarView.height = statusBarHeight!!
        statusBarView.setBackgroundColor(resources.getColor(R.color.title_green))
        statusBarView.layoutParams = paramsStatus
        // Index 0 puts the spacer before the layout's existing children, so the list starts below
        // the status bar area.
        llInformationMain.addView(statusBarView, 0)
        // The first request starts before onCreateView returns, while the fragment's view property
        // is still null, so the page-1 redraw in informationList is skipped that time; the list is
        // empty then anyway.
        initView(v)
        return v
    }

    private fun initView(v: View) {
        RxBus.instance.post("tab1")
        val rvInformation = v.findViewById<RecyclerView>(R.id.rvInformation)
        rvInformation.layoutManager = LinearLayoutManager(ctx)
        rvInformation.adapter = InformationAdapter(ctx as Context, infoList)
        val srl = v.findViewById<SmartRefreshLayout>(R.id.srl)
        srl.setRefreshHeader(ClassicsHeader(activity).setEnableLastTime(false).apply {
            setBackgroundColor(resColor(R.color.background_1))
        })
        srl.setRefreshFooter(ClassicsFooter(activity).apply {
            setBackgroundColor(resColor(R.color.background_1))
        })
        // Resetting page to 1 makes informationList clear the old rows before the first page comes
        // back.
        srl.setOnRefreshListener {
            page = 1
            informationList()
        }
        // Pull-up asks for the next page. If that page comes back empty, onNext undoes the
        // increment; if the request fails, onError does.
        srl.setOnLoadMoreListener {
            page++
            informationList()
        }
        informationList()
    }

    private fun informationList() {
        // A refresh shows an empty list until the reply arrives, because page 1 drops the rows and
        // redraws at once; later pages keep the rows and append to them.
        if (page == 1) {
            infoList.clear()
            if (view?.findViewById<RecyclerView>(R.id.rvInformation) != null) {
                val rvInformation = view!!.findViewById<RecyclerView>(R.id.rvInformation)
                rvInformation.adapter?.notifyDataSetChanged()
            }
        }
        // After the first load and three pull-ups that each returned rows, page is 4 and rows is
        // Constants.PAGE_SIZE.
        val hashMap = HashMap<String, Int>()
        hashMap["page"] = page        //当前页，第几页
        hashMap["rows"] = Constants.PAGE_SIZE          //每页大小，每页显示多少条
        // The call runs on an IO thread and its callbacks on the main thread, so onNext and
        // onError can touch views and infoList directly.
        RetrofitUtils.getService().informationList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // The reply can arrive after the fragment's view is gone, so the indicator
                        // is stopped only when the layout is still found; the state checks stop
                        // just the one that is running.
                        if (view?.findViewById<SmartRefreshLayout>(R.id.srl) != null) {
                            if (view!!.findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing)
                                view!!.findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                            if (view!!.findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading)
                                view!!.findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                        }

                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // Only a code of 1000 counts as success; any other code goes to the
                            // message branch below.
                            if (!t.asJsonObject["code"].isJsonNull && t.asJsonObject["code"].asInt == 1000) {
                                val typeToken = object : TypeToken<List<Information>>() {}.type
                                val objList = Gson().fromJson<List<Information>>(t.asJsonObject["info"], typeToken)
                                // An empty first page shows a toast and leaves the cleared list
                                // empty; an empty later page undoes the pull-up, so page 4 with no
                                // rows goes back to 3 and the next pull-up asks for 4 again; any
                                // rows are appended after the earlier pages.
                                if (objList.isEmpty() && page == 1)
                                    ctx?.toast("没有资讯")
                                else if (objList.isEmpty() && page > 1)
                                    page--
                                else if (objList.isNotEmpty()) {
                                    infoList.addAll(objList)
                                    if (view?.findViewById<RecyclerView>(R.id.rvInformation) != null) {
                                        val rvInformation = view!!.findViewById<RecyclerView>(R.id.rvInformation)
                                        rvInformation.adapter?.notifyDataSetChanged()
                                    }
                                }

                            } else {
                                // The server's message is shown when it is not JSON null,
                                // otherwise the generic failure string.
                                if (!t.asJsonObject["message"].isJsonNull)
                                    ctx?.toast(t.asJsonObject["message"].asString)
                                else
                                    ctx?.toast(R.string.obtain_failed)
                            }
                        } else {
                            ctx?.toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // This is the same indicator stop as in onNext, so a failed request does
                        // not leave the header or footer spinning. A failed pull-up lowers page
                        // again, so the next one asks for the same page.
                        if (view?.findViewById<SmartRefreshLayout>(R.id.srl) != null) {
                            if (view!!.findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing)
                                view!!.findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                            if (view!!.findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading)
                                view!!.findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                        }
                        if (page > 1)
                            page--
                        super.onError(e)
                        ctx?.toast(R.string.network_error)
                    }
                })
    }

}
