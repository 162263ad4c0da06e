/*
 * Runs a two-step password reset: tapping next swaps the first panel for the second, tvVerify asks
 * SMSSDK for a code, and submit posts the phone, new password and typed code to the server. The
 * EventHandler made in initSMS is registered in onCreate and unregistered in onDestroy. A
 * successful code request starts a countdown on tvVerify with its click listener removed. A failed
 * request or the end of the countdown restores the label and the listener.
 */
package com.callezo.qixianmi.module.main.my.account

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK

import com.google.gson.JsonElement
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.mob.MobSDK

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class ForgetActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only by startTimer, so it is still null in onDestroy if no code request has succeeded.
     */
    private var timer: Timer? = null
    private lateinit var eh: EventHandler

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgBack -> finish()
            R.id.tvNext -> {
                findViewById<LinearLayout>(R.id.llFirst).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSecond).visibility = View.VISIBLE
            }
            R.id.tvSubmit -> forget()
            // Dropping the listener right after the request stops repeated taps from sending more
            // requests; eh or the countdown puts it back.
            R.id.tvVerify -> {
                val phone = findViewById<EditText>(R.id.etPhone).text.toString()
                // The result comes later through eh.afterEvent, not as a return value.
                SMSSDK.getVerificationCode("86", phone)
                findViewById<TextView>(R.id.tvVerify).setOnClickListener(null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
        initSMS()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Timer.cancel below stops the whole Timer and does not run the task's overridden cancel.
        SMSSDK.unregisterEventHandler(eh)
        timer?.cancel()
        timer?.purge()
    }

    private fun initSMS() {
        MobSDK.init(this)
        eh = object : EventHandler() {
            // May be called off the main thread, hence runOnUiThread before any toast or view
            // change. Only a completed code request starts the countdown.
            override fun afterEvent(event: Int, result: Int, data: Any?) {
                runOnUiThread {
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        when (event) {
                            SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES -> toast(this@ForgetActivity, "返回支持发送验证码的国家列表")
                            SMSSDK.EVENT_GET_VERIFICATION_CODE -> {
                                toast(this@ForgetActivity, "获取验证码成功")
                                startTimer()
                            }
                            SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE -> toast(this@ForgetActivity, "提交验证码成功")
                        }
                    } else {
                        (data as Throwable).printStackTrace()
                        // Any result that is not complete restores the label and the listener, so
                        // the user can ask for a code again.
                        runOnUiThread {
                            findViewById<TextView>(R.id.tvVerify).text = "获取验证码"
                            findViewById<TextView>(R.id.tvVerify).setOnClickListener(this@ForgetActivity)
                        }
                    }
                }
            }
        }
        SMSSDK.registerEventHandler(eh)
    }

    /**
     * The first tick runs at once, then one follows each second. The tick at 0 s turns 60 into 59
     * and shows "59", the tick at 59 s shows "0", and the tick at 60 s finds 0 and ends the
     * countdown.
     */
    fun startTimer() {
        var countDown = 60
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (countDown > 0) {
                        countDown--
                        runOnUiThread {
                            findViewById<TextView>(R.id.tvVerify).text = "$countDown"
                        }
                    } else {
                        // Calls the overridden cancel below, which unlocks tvVerify. The countdown
                        // is over, so its timer's thread ends too.
                        this.cancel()
                        timer?.cancel()
                    }
                }
            }

            // Restores tvVerify's label and listener before cancelling the task, so the end of the
            // countdown leaves the button tappable again.
            override fun cancel(): Boolean {
                runOnUiThread {
                    findViewById<TextView>(R.id.tvVerify).text = "获取验证码"
                    findViewById<TextView>(R.id.tvVerify).setOnClickListener(this@ForgetActivity)
                }
                return super.cancel()
            }
        }, 0, 1000)
    }

    /**
     * Checks run as phone, new password, confirmation, match, then code; the first failure shows a
     * toast and returns without a request. The code is sent along with the new password, so the
     * server judges it, not SMSSDK.
     */
    private fun forget() {
        val phone = findViewById<EditText>(R.id.etPhone).text.toString()
        if (TextUtils.isEmpty(phone)) {
            toast(this, R.string.hint_enter_phone)
            return
        }
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        val confirm = findViewById<EditText>(R.id.etConfirm).text.toString()
        if (TextUtils.isEmpty(password)) {
            toast(this, R.string.hint_enter_new_password)
            return
        }
        if (TextUtils.isEmpty(confirm)) {
            toast(this, R.string.hint_enter_confirm_password)
            return
        }
        if (!TextUtils.equals(password, confirm)) {
            toast(this, R.string.different_password)
            return
        }
        val code = findViewById<EditText>(R.id.etVerify).text.toString()
        if (TextUtils.isEmpty(code)) {
            toast(this, R.string.hint_enter_verify_code)
            return
        }
        val map = HashMap<String, String>()
        map["username"] = phone
        map["password"] = password
        map["code"] = code
        RetrofitUtils.getService().passwordForget(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject["code"]
                            // Any reply code other than 1000 shows the server's message, or
                            // update_failed when that message is JSON null.
                            if (code.asInt == 1000) {
                                toast(this@ForgetActivity, R.string.update_success)
                                finish()
                            } else {
                                val message = t.asJsonObject["message"]
                                if (!message.isJsonNull)
                                    toast(this@ForgetActivity, t.asJsonObject["message"].asString)
                                else
                                    toast(this@ForgetActivity, R.string.update_failed)
                            }
                        } else {
                            toast(this@ForgetActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // The screen stays open after a failed request, so the form can be sent
                        // again.
                        toast(this@ForgetActivity, R.string.network_error)
                    }
                })
    }
}
