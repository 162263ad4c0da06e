/*
 * Shows one information item, chosen by the "informationID" intent extra, together with its first
 * five comments. initView stores the id and binds the shared comments list to a CommentAdapter,
 * then starts the detail request and the comment request. Each request runs on an IO thread and
 * delivers its result on the main thread. Every response is used only when its "code" is 1000;
 * otherwise the server's message or a fallback string is toasted. Clicks handle going back,
 * liking, adding a comment and opening the full comment list, and a "refreshComment" string passed
 * to accept reloads the comments.
 */
package com.callezo.qixianmi.module.main.information

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Comment
import com.callezo.qixianmi.bean.Information
import com.callezo.qixianmi.module.main.information.comment.CommentActivity
import com.callezo.qixianmi.module.main.information.comment.CommentAdapter
import com.callezo.qixianmi.module.main.information.comment.CommentAddActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_information_detail.*

class InformationDetailActivity : BaseActivity(), View.OnClickListener {

    // Stays -1 when the intent has no "informationID" extra; requests then go out with -1 as the
    // id.
    private var infoID = -1
    // The same list instance is given to the adapter, so it must be changed in place
    // (clear/addAll) and never reassigned, or the adapter would keep showing the old list.
    private val comments = mutableListOf<Comment>()
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
            // When the user is not logged in, the tap does nothing and shows no prompt.
            R.id.llGood -> if (Constants.isLogin) favor()
            // Adding a comment requires login; viewing all comments on the next line does not.
            R.id.rlComment -> if (Constants.isLogin) startActivity(Intent(ctx, CommentAddActivity::class.java).putExtra("informationID", infoID))
            R.id.tvSeeAll -> startActivity(Intent(ctx, CommentActivity::class.java).putExtra("informationID", infoID))
        }
    }

    // Only "refreshComment" is handled; any other string is ignored.
    override fun accept(t: String) {
        when (t) {
            "refreshComment" -> informationCommentList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information_detail)
        initView()
    }

    // infoID must be set before informationDetail runs, because that request reads the field. The
    // adapter must be attached before either request, so the callbacks find it in place.
    private fun initView() {
        infoID = intent.getIntExtra("informationID", -1)
        rvComment.layoutManager = LinearLayoutManager(ctx)
        rvComment.adapter = CommentAdapter(ctx, comments)
        informationDetail()
        informationCommentList()
    }

    private fun informationDetail() {
        val params = HashMap<String, String>()
        params["id"] = "$infoID"
        // Only logged-in users' requests carry "userId"; anonymous requests send just "id".
        if (Constants.isLogin) params["userId"] = "${Constants.user?.id}"
        Log.i(TAG, params.toString())

        RetrofitUtils.getService().informationDetail(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    val code = t.asJsonObject.get("code")
                    // For example, code 1000 parses "info" into an Information and fills the
                    // views; any other code goes to the message branch.
                    if (code.asInt == 1000) {
                        val information = Gson().fromJson(t.asJsonObject["info"], Information::class.java)
                        if (!TextUtils.isEmpty(information.image)) Glide.with(ctx).load(information.image).into(ivInformation)
                        tvTitle.text = information.title
                        tvDate.text = information.releaseTime
                        tvContent.text = information.content
                        // The visit count is appended after the fixed label; a visitNum of 12
                        // shows the label followed by "12".
                        tvRead.text = StringBuilder("阅读：").append(information.visitNum)
                        tvComment.text = information.commentNum.toString()
                        tvGood.text = information.zanNum.toString()
                        // already liked: show the red icon, otherwise allow liking
                        if (information.isZan == 1) ivGood.setImageResource(R.mipmap.informtaion_good_red)
                        else llGood.setOnClickListener(this@InformationDetailActivity)
                    } else {
                        // A JSON-null "message" falls back to the add_failed string.
                        if (!t.asJsonObject["message"].isJsonNull) toast(this@InformationDetailActivity, t.asJsonObject["message"].asString)
                        else toast(this@InformationDetailActivity, R.string.add_failed)
                    }
                } else toast(this@InformationDetailActivity, R.string.return_empty_data)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                toast(this@InformationDetailActivity, R.string.network_error)
            }
        })
    }

    // Reached only from the llGood click, which checks Constants.isLogin first. The listener is
    // attached only when the detail reports isZan != 1.
    private fun favor() {
        // Both ids travel as integers here, unlike the string map used by informationDetail.
        val params = HashMap<String, Int>()
        params["userId"] = Constants.user?.id as Int
        params["informationId"] = infoID
        RetrofitUtils.getService().favor(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    val code = t.asJsonObject.get("code")
                    // Once liked, the listener is taken off, as for an item the detail reports liked.
                    if (code.asInt == 1000) {
                        ivGood.setImageResource(R.mipmap.informtaion_good_red)
                        llGood.setOnClickListener(null)
                    } else {
                        if (!t.asJsonObject["message"].isJsonNull) toast(this@InformationDetailActivity, t.asJsonObject["message"].asString)
                        else toast(this@InformationDetailActivity, R.string.submit_failed)
                    }
                } else toast(this@InformationDetailActivity, R.string.return_empty_data)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                toast(this@InformationDetailActivity, R.string.network_error)
            }
        })
    }

    // Shares its reply handling with the accept path, so each refresh requests page 1 again and
    // replaces the shown comments.
    private fun informationCommentList() {
        val params = HashMap<String, Int>()
        // Reads the extra again instead of infoID; both come from the same intent value.
        params["informationId"] = intent.getIntExtra("informationID", -1)
        params["page"] = 1
        // Only the first five comments are shown here; the full list is opened through tvSeeAll.
        params["rows"] = 5
        Log.i(TAG, params.toString())

        RetrofitUtils.getService().informationCommentList(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
            override fun onNext(t: JsonElement) {
                super.onNext(t)
                if (!t.isJsonNull) {
                    val code = t.asJsonObject.get("code")
                    if (code.asInt == 1000) {
                        val data: List<Comment> = Gson().fromJson(t.asJsonObject["info"], object : TypeToken<List<Comment>>() {}.type)
                        // An empty reply leaves the comments already on screen unchanged, so a
                        // refresh that returns nothing does not clear the list.
                        if (data.isNotEmpty()) {
                            comments.clear()
                            comments.addAll(data)
                            rvComment.adapter?.notifyDataSetChanged()
                        }
                    } else {
                        if (!t.asJsonObject["message"].isJsonNull) toast(this@InformationDetailActivity, t.asJsonObject["message"].asString)
                        else toast(this@InformationDetailActivity, R.string.obtain_failed)
                    }
                } else toast(this@InformationDetailActivity, R.string.return_empty_data)
            }

            // A failure only shows a toast; the current list stays as it is.
            override fun onError(e: Throwable) {
                super.onError(e)
                toast(this@InformationDetailActivity, R.string.network_error)
            }
        })
    }

}
