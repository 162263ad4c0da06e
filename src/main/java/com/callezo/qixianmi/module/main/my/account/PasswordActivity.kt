/*
 * Changes the logged-in user's password. It reads the old, new and confirmation fields, checks
 * them locally, and posts the user id with the old and new passwords. The screen closes when the
 * server answers with code 1000.
 */
package com.callezo.qixianmi.module.main.my.account

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.google.gson.JsonElement
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class PasswordActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgBack -> finish()
            R.id.tvComplete -> passwordUpdate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
    }

    /**
     * All three fields are read up front, then checked in the order old, new, confirmation and
     * match; the first failing check shows its toast and returns. The old password is never
     * compared with the new one here, so an unchanged password still reaches the server.
     */
    private fun passwordUpdate() {
        val old = findViewById<EditText>(R.id.etOld).text.toString()
        val new = findViewById<EditText>(R.id.etNew).text.toString()
        val confirm = findViewById<EditText>(R.id.etConfirm).text.toString()
        if (TextUtils.isEmpty(old)) {
            toast(this, R.string.hint_enter_old_password)
            return
        }
        if (TextUtils.isEmpty(new)) {
            toast(this, R.string.hint_enter_new_password)
            return
        }
        if (TextUtils.isEmpty(confirm)) {
            toast(this, R.string.hint_enter_confirm_password)
            return
        }
        if (!TextUtils.equals(new, confirm)) {
            toast(this, R.string.different_password)
            return
        }
        val map = HashMap<String, String>()
        // The user id comes from Constants.user, which is set at login. If no user is stored, ?.
        // yields null and toString sends the text "null".
        map["userId"] = Constants.user?.id.toString()
        map["oldPassword"] = old
        map["newPassword"] = new
        RetrofitUtils.getService().passwordUpdate(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject["code"]
                            // Success only closes the screen; the stored user is left as it was.
                            if (code.asInt == 1000) {
                                toast(this@PasswordActivity, R.string.update_success)
                                finish()
                            } else {
                                val message = t.asJsonObject["message"]
                                // A message that is present but JSON null falls back to
                                // update_failed.
                                if (!message.isJsonNull) {
                                    toast(this@PasswordActivity, t.asJsonObject["message"].asString)
                                } else {
                                    toast(this@PasswordActivity, R.string.update_failed)
                                }
                            }
                        } else {
                            toast(this@PasswordActivity, R.string.return_empty_data)
                        }
                    }

                    // A failed request leaves the screen open with a network error toast, so the
                    // user can try again.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@PasswordActivity, R.string.network_error)
                    }
                })
    }
}
