/*
 * Shows the current event from the home endpoint, lets a logged-in user fetch and answer that
 * event's questions, then submits the answers. On success it shows a dialog that leads to the
 * event's product. onCreate runs initView, which builds the dialog and then calls getHome. getHome
 * keeps the response's "active" and renders it through event or eventIsLogin, which set activeID
 * and productID. The start button calls startAnswer, which fills rvAnswer with an AnswerAdapter
 * and swaps llFirst for llSecond. The submit button calls finishAnswer, which reads that adapter's
 * answers, so it needs startAnswer to have succeeded first.
 */
package com.callezo.qixianmi.module.main.home.answer

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Event
import com.callezo.qixianmi.bean.Question
import com.callezo.qixianmi.module.main.home.product.ProductDetailActivity
import com.callezo.qixianmi.module.main.my.account.LogInActivity
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

/**
 * Clicks from ivBack, tvStart and tvSubmit all go through onClick. The screen has two pages:
 * llFirst holds the event details and llSecond holds the question list.
 */
class AnswerActivity : BaseActivity(), View.OnClickListener {

    /**
     * Starts empty and is replaced by the "active" of a successful home response (an object, or an
     * empty array when no event runs).
     */
    private var active: JsonElement = JsonObject()
    /**
     * Holds -1 until an event with goods is parsed. The dialog's detail button ignores taps while
     * it is not positive.
     */
    private var productID = -1
    /**
     * Created in initDialog before any request starts, so finishAnswer's success callback can
     * always show it.
     */
    private lateinit var dialog: Dialog

    /**
     * Holds -1 until event or eventIsLogin parses a real event. It is sent as "activeId" by both
     * startAnswer and finishAnswer.
     */
    private var activeID = -1

    override fun onClick(v: View) {
        when (v.id) {
            // On the event page the back icon closes the screen. On the question page it only
            // returns to the event page, the same as onBackPressed.
            R.id.ivBack -> if (findViewById<LinearLayout>(R.id.llFirst).visibility == View.VISIBLE) finish() else {
                findViewById<LinearLayout>(R.id.llFirst).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llSecond).visibility = View.GONE
            }
            // A logged-out user is sent to the login screen instead. This keeps startAnswer's user
            // id lookup to logged-in users.
            R.id.tvStart -> if (Constants.isLogin) startAnswer() else startActivity(Intent(ctx, LogInActivity::class.java))
            R.id.tvSubmit -> finishAnswer()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts the "eventDetail" string on RxBus on every destroy, so any subscriber to that
        // string can react once this screen is gone.
        RxBus.instance.post("eventDetail")
    }

    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.llFirst).visibility == View.VISIBLE) super.onBackPressed() else {
            findViewById<LinearLayout>(R.id.llFirst).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llSecond).visibility = View.GONE
        }
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rvAnswer).layoutManager = LinearLayoutManager(ctx)
        // The dialog must exist before getHome runs, because later callbacks use it.
        initDialog()
        getHome()
    }

    private fun initDialog() {
        dialog = Dialog(ctx, R.style.NoTitleDialog)
        dialog.setContentView(R.layout.dialog_answer)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window!!
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.setGravity(Gravity.CENTER)
        dialog.findViewById<View>(R.id.tvDetail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The user goes to the product with "isCent" set to true. The dialog is dismissed
                // and this screen finishes, so back returns past the quiz.
                if (productID > 0) {
                    startActivity(Intent(ctx, ProductDetailActivity::class.java).putExtra("isCent", true).putExtra("productID", productID))
                    dialog.dismiss()
                    finish()
                }
            }

        })
    }

    /**
     * 获取首页信息
     */
    private fun getHome() {
        val map: MutableMap<String, String> = HashMap()
        // Logged-out users get a request without "userId".
        if (Constants.isLogin) {
            map["userId"] = Constants.user?.id.toString()
        }
        RetrofitUtils.getService().getHome(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        // Code 1000 marks success. Any other code shows the server's message, or a
                        // generic failure when the message is JSON null.
                        if (!t.asJsonObject["code"].isJsonNull && t.asJsonObject["code"].asInt == 1000) {
                            active = t.asJsonObject["active"]
                            // The logged-in renderer also checks whether the user already bought,
                            // which decides if the start button stays active.
                            if (Constants.isLogin) eventIsLogin() else event()
                            // The base observer's onNext runs only on the success branch.
                            super.onNext(t)
                        } else if (!t.asJsonObject["message"].isJsonNull) {
                            ctx?.let { toast(it, t.asJsonObject["message"].asString) }
                        } else {
                            ctx?.let { toast(it, R.string.obtain_failed) }
                        }
                    }
                })
    }

    private fun event() {
        // A JSON null or an empty array ("[]") means no event, and nothing is rendered or shown.
        // An object is parsed as an Event.
        if (!active.isJsonNull && active.toString() != "[]") {
            val event = Gson().fromJson<Event>(active, Event::class.java)
            // A parsed id of 0 or less counts as no event and shows a toast.
            if (event.id > 0) {
                activeID = event.id
                productID = event.goods.id
                if (!TextUtils.isEmpty(event.image)) Glide.with(ctx).load(event.image).into(findViewById(R.id.ivEvent))
                findViewById<TextView>(R.id.tvTitle).text = event.title
                findViewById<TextView>(R.id.tvParticipate).text = "参与人数 " + event.activePeopleNum
                findViewById<TextView>(R.id.tvBuy).text = "已抢购 " + event.countRightNum
                // llImages is cleared and rebuilt only when the picture list is non-empty, so an
                // empty list leaves any earlier images in place.
                if (!event.activePictureList.isEmpty()) {
                    findViewById<LinearLayout>(R.id.llImages).removeAllViews()
                    for (img in event.activePictureList) {
                        if (!TextUtils.isEmpty(img.picImage)) {
                            val imageView = ImageView(ctx)
                            imageView.scaleType = ImageView.ScaleType.FIT_XY
                            // Pictures without a URL are skipped. The rest load at their original
                            // size and are stretched to the view with FIT_XY.
                            Glide.with(ctx).load(img.picImage).apply(RequestOptions().override(Target.SIZE_ORIGINAL)).into(imageView)
                            findViewById<LinearLayout>(R.id.llImages).addView(imageView)
                        }
                    }
                }
                findViewById<TextView>(R.id.tvContent).text = event.content
            } else {
                toast(this, "没有活动")
            }
        }
    }

    /**
     * Renders the same way as event, and also keeps image aspect ratios and disables the start
     * button for a user who already bought.
     */
    private fun eventIsLogin() {
        if (!active.isJsonNull && active.toString() != "[]") {
            val event = Gson().fromJson<Event>(active, Event::class.java)
            if (event.id > 0) {
                activeID = event.id
                productID = event.goods.id
                if (!TextUtils.isEmpty(event.image)) Glide.with(ctx).load(event.image).into(findViewById(R.id.ivEvent))
                findViewById<TextView>(R.id.tvTitle).text = event.title
                findViewById<TextView>(R.id.tvParticipate).text = "参与人数 " + event.activePeopleNum
                findViewById<TextView>(R.id.tvBuy).text = "已抢购 " + event.countRightNum
                if (!event.activePictureList.isEmpty()) {
                    findViewById<LinearLayout>(R.id.llImages).removeAllViews()
                    for (img in event.activePictureList) {
                        if (!TextUtils.isEmpty(img.picImage)) {
                            val imageView = ImageView(ctx)
                            imageView.scaleType = ImageView.ScaleType.FIT_XY
                            // With adjustViewBounds each picture's height can follow its aspect
                            // ratio instead of being set only by FIT_XY.
                            imageView.setAdjustViewBounds(true)
                            Glide.with(ctx).load(img.picImage).apply(RequestOptions().override(Target.SIZE_ORIGINAL)).into(imageView)
                            findViewById<LinearLayout>(R.id.llImages).addView(imageView)
                        }
                    }
                }
                findViewById<TextView>(R.id.tvContent).text = event.content
                // When isBuy is 1, the start button is greyed and its listener removed, so
                // startAnswer can no longer be reached from it.
                if (event.isBuy == 1) {
                    findViewById<TextView>(R.id.tvStart).setBackgroundResource(R.drawable.radius_grey_light_solid_five_shape)
                    findViewById<TextView>(R.id.tvStart).setOnClickListener(null)
                }
            } else {
                toast(this, "没有活动")
            }
        }
    }

    private fun startAnswer() {
        val map: MutableMap<String, Int> = HashMap()
        // The id is cast to Int, which depends on the login check in onClick that guards this
        // call.
        map["userId"] = Constants.user?.id as Int
        map["activeId"] = activeID
        RetrofitUtils.getService().startAnswer(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                // On code 1000, "info" is parsed into the question list. The list
                                // is shown only if it is non-empty; otherwise the event page stays
                                // visible.
                                val list: List<Question> = Gson().fromJson(t.asJsonObject["info"], object : TypeToken<List<Question>>() {}.type)
                                if (!list.isEmpty()) {
                                    findViewById<RecyclerView>(R.id.rvAnswer).adapter = AnswerAdapter(ctx, list)
                                    findViewById<LinearLayout>(R.id.llFirst).visibility = View.GONE
                                    // The scroll to the top is posted with a 50 ms delay instead
                                    // of run at once, so it happens after the page swap and the
                                    // new adapter queued just before it.
                                    findViewById<NestedScrollView>(R.id.nsv).postDelayed({ findViewById<NestedScrollView>(R.id.nsv).scrollTo(0, 0) }, 50)
                                    findViewById<LinearLayout>(R.id.llSecond).visibility = View.VISIBLE
                                }
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    toast(this@AnswerActivity, t.asJsonObject["message"].asString)
                                    // A message saying the quiz was already completed also greys
                                    // the start button and detaches its listener, as isBuy does in
                                    // eventIsLogin.
                                    if (t.asJsonObject["message"].asString.contains("您已完成过答题")) {
                                        findViewById<TextView>(R.id.tvStart).setBackgroundResource(R.drawable.radius_grey_light_solid_five_shape)
                                        findViewById<TextView>(R.id.tvStart).setOnClickListener(null)
                                    }
                                } else {
                                    toast(this@AnswerActivity, R.string.obtain_failed)
                                }
                            }
                        } else {
                            toast(this@AnswerActivity, R.string.return_empty_data)
                        }
                    }

                    // Network failures only show a toast, and the page stays as it was.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@AnswerActivity, R.string.network_error)
                    }
                })
    }

    private fun finishAnswer() {
        // The cast expects the AnswerAdapter set by a successful startAnswer, with one answer
        // string per question.
        val answers = (findViewById<RecyclerView>(R.id.rvAnswer).adapter as AnswerAdapter).answers
        var selects = ""
        for (s in answers) {
            // A single unanswered question stops the submit with a toast, and nothing is sent.
            if (TextUtils.isEmpty(s)) {
                toast(this, "还有未选择项")
                return
            } else {
                selects += "$s,"
            }
        }
        val map: MutableMap<String, String> = HashMap()
        map["userId"] = Constants.user?.id.toString()
        map["activeId"] = activeID.toString()
        // The trailing comma is trimmed. For example, answers A, C, B build "A,C,B," and this
        // sends "A,C,B".
        selects = selects.substring(0, selects.length - 1)
        map["answers"] = selects
        Log.i(TAG, map.toString())
        RetrofitUtils.getService().finishAnswer(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            if (t.asJsonObject["code"].asInt == 1000) {
                                // On success the dialog appears, and its detail button leads on to
                                // the event's product.
                                dialog.show()
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    toast(this@AnswerActivity, t.asJsonObject["message"].asString)
                                } else {
                                    // A failure with a JSON null message is shown as a wrong
                                    // answer.
                                    toast(this@AnswerActivity, R.string.wrong_answer)
                                }
                            }
                        } else {
                            toast(this@AnswerActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@AnswerActivity, R.string.network_error)
                    }
                })
    }
}
