/*
 * Registers a new account in two steps: a first panel where the phone number gets an SMS
 * verification code, then a second panel whose password, code and invite code are sent to the
 * server. Code requests go through SMSSDK, and their results come back on the event handler
 * registered in onCreate; a successful request starts a one-second countdown on the verify button.
 * The verify button's listener is removed when a request is sent and restored when the request
 * fails or the countdown ends, so repeat taps are blocked meanwhile. Back navigation returns from
 * the second panel to the first before finishing, and onDestroy unregisters the handler and
 * cancels the timer.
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

class SignUpActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in initSMS, which onCreate calls, so it is set before onDestroy unregisters it.
     */
    private lateinit var eh: EventHandler
    /**
     * Stays null until the first successful code request; each call to startTimer replaces it with
     * a new Timer.
     */
    private var timer: Timer? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> isFinishActivity()
            R.id.tvVerify -> {
                val etPhone = findViewById<EditText>(R.id.etPhone)
                // Sends the phone text as typed; the outcome arrives later in afterEvent, not as a
                // return value here.
                SMSSDK.getVerificationCode("86", etPhone.text.toString())
                // Detaching the listener blocks repeat requests until the error branch of
                // afterEvent or the countdown's cancel reattaches it.
                findViewById<TextView>(R.id.tvVerify).setOnClickListener(null)
            }
            R.id.tvNext -> {
                // Only swaps panels; no input is checked until signUp runs.
                findViewById<LinearLayout>(R.id.llFirst).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSecond).visibility = View.VISIBLE
            }
            R.id.tvSignUp -> signUp()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // Prefills the invite field only when the "invite" extra is present and non-empty.
        val initText = intent.getStringExtra("invite")
        if (!initText.isNullOrEmpty()) {
            findViewById<EditText>(R.id.etInvite).setText(initText)
        }

        initSMS()
    }

    private fun initSMS() {
        // The SDK is initialised before the handler is registered with it.
        MobSDK.init(this)
        eh = object : EventHandler() {
            override fun afterEvent(event: Int, result: Int, data: Any?) {
                // Every view change and toast below is posted to the UI thread.
                runOnUiThread {
                    // Any other result is treated as a failure, and data is then cast to
                    // Throwable.
                    if (result == SMSSDK.RESULT_COMPLETE) {
                        when (event) {
                            SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE -> toast(this@SignUpActivity, "提交验证码成功")
                            SMSSDK.EVENT_GET_VERIFICATION_CODE -> {
                                toast(this@SignUpActivity, "获取验证码成功")
                                // The countdown starts only once the SDK reports that the code was
                                // sent.
                                startTimer()
                            }
                            SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES -> toast(this@SignUpActivity, "返回支持发送验证码的国家列表")
                        }
                    } else {
                        (data as Throwable).printStackTrace()
                        runOnUiThread {
                            findViewById<TextView>(R.id.tvVerify).text = "获取验证码"
                            findViewById<TextView>(R.id.tvVerify).setOnClickListener(this@SignUpActivity)
                        }
                    }
                }
            }
        }
        SMSSDK.registerEventHandler(eh)
    }

    override fun onBackPressed() {
        isFinishActivity()
    }

    private fun isFinishActivity() {
        // While the first panel is showing, back closes the screen; from the second panel it only
        // returns to the first.
        if (findViewById<LinearLayout>(R.id.llFirst).visibility == View.VISIBLE) {
            finish()
        } else {
            findViewById<LinearLayout>(R.id.llFirst).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llSecond).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SMSSDK.unregisterEventHandler(eh)
        timer?.cancel()
        timer?.purge()
    }

    /**
     * Ticks begin at once and repeat every 1000 ms: the first tick shows 59, the tick at 59 s
     * shows 0, and the tick at 60 s cancels the task.
     */
    fun startTimer() {
        // Seconds left before the verify button can be used again
        var countDown = 60
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // The count is read and changed only inside runOnUiThread blocks, so always on
                    // the main thread.
                    if (countDown > 0) {
                        countDown--
                        runOnUiThread {
                            findViewById<TextView>(R.id.tvVerify).text = countDown.toString()
                        }
                    } else {
                        cancel()
                        // The countdown is over, so its timer's thread ends too.
                        timer?.cancel()
                    }
                }
            }

            // Overridden so that ending the countdown from run also restores the button label and
            // reattaches its click listener.
            override fun cancel(): Boolean {
                runOnUiThread {
                    findViewById<TextView>(R.id.tvVerify).text = "获取验证码"
                    findViewById<TextView>(R.id.tvVerify).setOnClickListener(this@SignUpActivity)
                }
                return super.cancel()
            }
        }, 0L, 1000L)
    }

    /**
     * Checks phone, password, code and invite in that order, and stops at the first empty field
     * with its own hint; all four are required.
     */
    private fun signUp() {
        val username = findViewById<EditText>(R.id.etPhone).text.toString()
        if (TextUtils.isEmpty(username)) {
            toast(this, R.string.hint_enter_phone)
            return
        }
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        if (TextUtils.isEmpty(password)) {
            toast(this, R.string.hint_enter_password)
            return
        }
        val code = findViewById<EditText>(R.id.etVerify).text.toString()
        if (TextUtils.isEmpty(code)) {
            toast(this, R.string.hint_enter_verify_code)
            return
        }
        val inviteCode = findViewById<EditText>(R.id.etInvite).text.toString()
        if (TextUtils.isEmpty(inviteCode)) {
            toast(this, R.string.hint_enter_invite)
            return
        }

        val map = HashMap<String, String>()
        map["username"] = username
        map["password"] = password
        map["code"] = code
        map["inviteCode"] = inviteCode

        // The request runs on the io scheduler, and its callbacks run on the main thread, where
        // they show toasts and finish the activity.
        RetrofitUtils.getService()
                .signUp(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // A code of 1000 counts as success and closes the screen; any other
                            // code shows the server's message, or a generic failure text if that
                            // message is JSON null.
                            if (t.asJsonObject["code"].asInt == 1000) {
                                toast(this@SignUpActivity, R.string.sign_up_success)
                                this@SignUpActivity.finish()
                            } else {
                                if (!t.asJsonObject["message"].isJsonNull) {
                                    val message = t.asJsonObject["message"].asString
                                    toast(this@SignUpActivity, message)
                                } else {
                                    toast(this@SignUpActivity, R.string.sign_up_failed)
                                }
                            }
                        } else {
                            // A JSON null body gets its own message, separate from a failed code.
                            toast(this@SignUpActivity, R.string.return_empty_data)
                        }
                    }

                    // Any stream error, after the base observer's handling, shows a single network
                    // error toast.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@SignUpActivity, R.string.network_error)
                    }
                })

    }

}
