/*
 * Logs a user in with phone and password. On success it stores the returned user info, marks the
 * app as logged in and announces this over RxBus before closing. The other taps open the sign-up,
 * reset and agreement screens.
 */
package com.callezo.qixianmi.module.main.my.account

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.User
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class LogInActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgBack -> finish()
            R.id.tvSignUp -> startActivity(Intent(ctx, SignUpActivity::class.java))
            R.id.tvLogIn -> logIn()
            R.id.tvForget -> startActivity(Intent(ctx, ForgetActivity::class.java))
            R.id.tvAgreement -> startActivity(Intent(ctx, AgreementActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)
    }

    /**
     * An empty phone or password stops before any request, with a toast for the first empty field.
     */
    private fun logIn() {
        val phone = findViewById<EditText>(R.id.etPhone).text.toString()
        if (TextUtils.isEmpty(phone)) {
            toast(this, R.string.hint_enter_phone)
            return
        }
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        if (TextUtils.isEmpty(password)) {
            toast(this, R.string.hint_enter_password)
            return
        }
        val map = HashMap<String, String>()
        map["username"] = phone
        map["password"] = password
        RetrofitUtils.getService().logIn(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject["code"]
                            // 1000 is the success code, the same value the other account screens
                            // check.
                            if (code.asInt == 1000) {
                                // The info object is kept twice: as its JSON text in preferences
                                // under userData and as a parsed User in Constants. The isLogin
                                // flag is also set in both places.
                                setSpf("userData", t.asJsonObject["info"].toString())
                                setSpf("isLogin", true)
                                Constants.isLogin = true
                                Constants.user = Gson().fromJson(t.asJsonObject["info"].toString(), User::class.java)
                                // Posted after Constants is updated, so subscribers to
                                // "eventDetail" already see the logged-in state and the user when
                                // they react.
                                RxBus.instance.post("eventDetail")
                                finish()
                            } else {
                                // An answer may come without a message at all.
                                val message = t.asJsonObject["message"]
                                // The null check covers a missing key, which get returns as null,
                                // and isJsonNull covers an explicit JSON null; either case falls
                                // back to sign_up_failed.
                                if (message != null && !message.isJsonNull)
                                    toast(this@LogInActivity, t.asJsonObject["message"].asString)
                                else
                                    toast(this@LogInActivity, R.string.sign_up_failed)
                            }
                        } else {
                            toast(this@LogInActivity, R.string.return_empty_data)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // A failure reported by the request stream only shows a toast; no login
                        // state is written.
                        toast(this@LogInActivity, R.string.network_error)
                    }
                })
    }
}
