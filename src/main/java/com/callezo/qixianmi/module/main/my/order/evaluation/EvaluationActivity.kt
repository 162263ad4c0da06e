/*
 * Shows a product's reviews as a paged list with pull-to-refresh and load-more. The first load and
 * both gestures all go through commentList, which reads the shared page counter, sends the request
 * on the IO scheduler and handles the reply on the main thread. A reply for page 1 replaces the
 * list, and a reply for any later page is appended to it. The adapter holds the same list instance
 * that the reply handler fills, so notifyDataSetChanged is enough to redraw it.
 */
package com.callezo.qixianmi.module.main.my.order.evaluation

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Evaluation
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_evaluation.*

class EvaluationActivity : BaseActivity(), View.OnClickListener {

    // Page number sent with the next request. Refresh resets it to 1, load-more raises it, and the
    // reply handlers may lower it again.
    private var page = 1
    // Backing list shared with EvaluationAdapter. It is changed in place and never reassigned, so
    // the adapter keeps seeing the same list.
    private val evaluations = mutableListOf<Evaluation>()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluation)
        initView()
    }

    //====================================================================================================== 自定义方法

    private fun initView() {
        rvEvaluation.layoutManager = LinearLayoutManager(ctx)
        rvEvaluation.adapter = EvaluationAdapter(ctx, evaluations)
        // The header is built with its last-updated time hidden.
        srl.setRefreshHeader(ClassicsHeader(this).setEnableLastTime(false).apply { setBackgroundColor(resColor(R.color.background_1)) })
        srl.setRefreshFooter(ClassicsFooter(this).apply { setBackgroundColor(resColor(R.color.background_1)) })
        srl.setOnRefreshListener {
            page = 1
            commentList()
        }
        // The page is raised before the request, so an empty reply or a failure has to lower it
        // again.
        srl.setOnLoadMoreListener {
            page += 1
            commentList()
        }
        // First load on creation, with page still at 1.
        commentList()
    }

    //====================================================================================================== 接口

    private fun commentList() {
        val map = mutableMapOf<String, Int>()
        // If the intent has no productID extra, -1 is sent as the goodsId.
        map["goodsId"] = intent.getIntExtra("productID", -1)
        map["page"] = page
        map["rows"] = Constants.PAGE_SIZE
        RetrofitUtils.getService().commentList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // Ends whichever gesture is running before the body is checked, so the
                        // spinner stops on every path, including the early returns below.
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        super.onNext(t)
                        if (t.isJsonNull) {
                            toast(R.string.return_empty_data)
                            return
                        }
                        if (t.asJsonObject.get("code").asInt == 1000) {
                            // This local list shadows the field, which is why the field is reached
                            // through this@EvaluationActivity below.
                            val evaluations: List<Evaluation> = Gson().fromJson(t.asJsonObject.get("info"),
                                    object : TypeToken<List<Evaluation>>() {}.type)
                            // An empty first page only shows a toast and leaves the old list as it
                            // was.
                            if (evaluations.isEmpty() && page == 1) {
                                toast("没有评价")
                                return
                            }
                            // Example: page 3 comes back empty, page drops to 2, and the next
                            // load-more raises it to 3 again.
                            if (evaluations.isEmpty() && page > 1) {
                                // no more pages: step back so the next load-more asks for the same page
                                page--
                                return
                            }
                            if (evaluations.isNotEmpty()) {
                                // a refresh replaces the list instead of appending to it
                                if (page == 1) this@EvaluationActivity.evaluations.clear()
                                this@EvaluationActivity.evaluations.addAll(evaluations)
                                rvEvaluation.adapter?.notifyDataSetChanged()
                            }
                        } else {
                            // Shows the server's message when it is not JSON null, and otherwise a
                            // generic failure text.
                            if (!t.asJsonObject.get("message").isJsonNull) toast(t.asJsonObject.get("message").asString)
                            else toast(R.string.obtain_failed)
                        }
                    }

                    // Stops the same spinners as onNext, because onError is reached instead of
                    // onNext.
                    override fun onError(e: Throwable) {
                        if (srl.state == RefreshState.Refreshing) srl.finishRefresh()
                        if (srl.state == RefreshState.Loading) srl.finishLoadMore()
                        // a failed load-more steps back so the next one asks for the same page
                        if (page > 1) page--
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }

}
