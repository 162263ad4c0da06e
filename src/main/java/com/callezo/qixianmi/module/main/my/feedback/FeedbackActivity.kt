/*
 * Lets the user send a text feedback message. A click on the submit view reads the text field,
 * rejects anything under 10 characters, and posts the user's id and the text to the feedback
 * endpoint. The request runs on the IO scheduler and its JSON reply is handled on the main thread.
 * There, a success code closes the screen and every other outcome shows a toast.
 */
package com.callezo.qixianmi.module.main.my.feedback

import android.os.Bundle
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

class FeedbackActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id){
            R.id.ivBack -> finish()
            R.id.tvSubmit -> feedback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

    }

    private fun feedback(){
        val etContent = findViewById<EditText>(R.id.etContent)
        val content = etContent.text.toString()
        // Length counts UTF-16 chars and the text is not trimmed, so "too short" (9 chars) is
        // rejected while ten spaces pass.
        if(content.length < 10){
            toast(this,R.string.content_cannot_be_less_than_10_characters)
            return
        }
        val params = HashMap<String,String>()
        // With no current user the safe call gives null, and toString() turns it into the literal
        // string "null" for userId.
        params.put("userId",Constants.user?.id.toString())
        params.put("content",content)
        RetrofitUtils.getService().feedback(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        // The reply is expected to be a JSON object with an integer code field; a
                        // JSON null reply shows the empty-data message instead.
                        if(!t.isJsonNull){
                            val code = t.getAsJsonObject().get("code").asInt
                            // 1000 means the server accepted the feedback
                            if(code == 1000){
                                toast(this@FeedbackActivity,R.string.submit_success)
                                finish()
                            }else{
                                // On failure the server's message text is preferred, and a JSON
                                // null message falls back to the generic failure string.
                                if(!t.getAsJsonObject().get("message").isJsonNull)
                                    toast(this@FeedbackActivity,t.getAsJsonObject().get("message").asString)
                                else
                                    toast(this@FeedbackActivity,R.string.submit_failed)
                            }
                        }else{
                            toast(this@FeedbackActivity,R.string.return_empty_data)
                        }
                    }

                    // After the base handling, any error shows the network-error toast and leaves
                    // the screen open with the typed text intact.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@FeedbackActivity,R.string.network_error)
                    }
                })
    }
}
