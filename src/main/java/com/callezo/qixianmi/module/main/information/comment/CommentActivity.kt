/*
 * Lists the comments of one information item in a RecyclerView inside a SmartRefreshLayout; the
 * item's id comes from the "informationID" intent extra. initView reads the id, binds
 * CommentAdapter to comments, wires the refresh and load-more listeners and makes the first
 * request through informationCommentList. That method posts informationId, page and rows, then on
 * the main thread stops the running indicator, parses the reply and appends to comments before
 * redrawing. Tapping rlComment opens CommentAddActivity for the same id, and accept reloads from
 * page 1 when it receives "refreshComment".
 */
package com.callezo.qixianmi.module.main.information.comment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Comment
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CommentActivity : BaseActivity(), View.OnClickListener {
    /**
     * This is -1 until initView reads the extra, and it stays -1 when the extra is absent; it is
     * sent unchanged as informationId.
     */
    private var infoID = -1
    /**
     * Page to request; set to 1 on refresh or reload, raised by load-more, and lowered again when
     * a later page comes back empty or fails.
     */
    private var page = 1
    private val comments = mutableListOf<Comment>()

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> finish()
            // The id goes out under the same "informationID" key that initView reads, so the add
            // screen gets the item shown here.
            R.id.rlComment -> startActivity(Intent(ctx, CommentAddActivity::class.java).putExtra("informationID", infoID))
        }
    }

    /**
     * Strings other than "refreshComment" are ignored; on a match the list is cleared and page 1
     * is fetched again.
     */
    override fun accept(t: String) {
        if (t == "refreshComment") {
            page = 1
            informationCommentList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        initView()
    }

    private fun initView() {
        // This must be read before the first request, since informationCommentList sends infoID.
        infoID = intent.getIntExtra("informationID", -1)
        findViewById<RecyclerView>(R.id.rvComment).layoutManager = LinearLayoutManager(ctx)
        // The adapter gets the comments list itself, which is changed only in place and followed
        // by notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.rvComment).adapter = CommentAdapter(ctx, comments)
        findViewById<SmartRefreshLayout>(R.id.srl).setRefreshHeader(ClassicsHeader(this).setEnableLastTime(false).apply {
            setBackgroundColor(resColor(R.color.background_1))
        })
        findViewById<SmartRefreshLayout>(R.id.srl).setRefreshFooter(ClassicsFooter(this).apply {
            setBackgroundColor(resColor(R.color.background_1))
        })
        findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener {
            page = 1
            informationCommentList()
        }
        findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener {
            page++
            informationCommentList()
        }
        informationCommentList()
    }

    private fun informationCommentList() {
        // Page 1 drops the old rows and redraws at once, so a refresh or a "refreshComment" reload
        // does not mix old and new comments.
        if (page == 1) {
            comments.clear()
            findViewById<RecyclerView>(R.id.rvComment).adapter?.notifyDataSetChanged()
        }
        val hashMap = HashMap<String, Int>()
        // For the first load of an item with id 12, the body is informationId 12, page 1 and rows
        // Constants.PAGE_SIZE.
        hashMap["informationId"] = infoID
        hashMap["page"] = page            //当前页，第几页
        hashMap["rows"] = Constants.PAGE_SIZE              //每页大小，每页显示多少条
        RetrofitUtils.getService().informationCommentList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing)
                            findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading)
                            findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // Only a code of 1000 is success; "info" is then read as a list of
                            // Comment.
                            if (t.asJsonObject["code"].asInt == 1000) {
                                val typeToken = object : TypeToken<List<Comment>>() {}.type
                                val objList = Gson().fromJson<List<Comment>>(t.asJsonObject["info"], typeToken)
                                // An empty first page shows a toast; an empty later page undoes
                                // the load-more, so page 3 with no rows becomes 2 again and the
                                // next pull-up asks for 3; otherwise the rows are appended after
                                // the earlier pages.
                                if (objList.isEmpty() && page == 1)
                                    toast("没有评论")
                                else if (objList.isEmpty() && page > 1)
                                    page--
                                else if (objList.isNotEmpty()) {
                                    comments.addAll(objList)
                                    findViewById<RecyclerView>(R.id.rvComment).adapter?.notifyDataSetChanged()
                                }

                            } else {
                                // The server's message is shown when it is not JSON null,
                                // otherwise the generic failure string.
                                if (!t.asJsonObject["message"].isJsonNull)
                                    toast(t.asJsonObject["message"].asString)
                                else
                                    toast(R.string.obtain_failed)
                            }
                        } else {
                            // A JSON null body only produces a toast.
                            toast(R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // This is the same indicator stop as in onNext, so a failed request does
                        // not leave the indicator spinning. A failed load-more lowers page again,
                        // so the next pull-up asks for the same page.
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Refreshing)
                            findViewById<SmartRefreshLayout>(R.id.srl).finishRefresh()
                        if (findViewById<SmartRefreshLayout>(R.id.srl).state == RefreshState.Loading)
                            findViewById<SmartRefreshLayout>(R.id.srl).finishLoadMore()
                        if (page > 1)
                            page--
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
}
