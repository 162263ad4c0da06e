/*
 * Shows one message fetched from the server. onCreate sets the layout and calls messageDetail,
 * which requests the message using the "messageID" intent extra and the current user's id. The
 * request runs on the IO scheduler, and its result is handled on the main thread. There, a code of
 * 1000 fills the title, date and content views, and any other outcome shows a toast.
 */
package com.callezo.qixianmi.module.main.my.message

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.Message
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MessageDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Clicks on ibBack close the screen; clicks on any other view id are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibBack -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before messageDetail runs, because onNext finds the three text
        // views with findViewById.
        setContentView(R.layout.activity_message_detail)
        messageDetail()

    }


    private fun messageDetail() {
        // If the "messageID" extra is absent, -1 is sent as the message id.
        RetrofitUtils.getService().messageDetail(intent.getIntExtra("messageID",-1),Constants.user?.id as Int)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // A code of 1000 marks success; the "info" object is then mapped onto
                            // Message by Gson.
                            if (t.asJsonObject["code"].asInt == 1000) {
                                val info = Gson().fromJson(t.asJsonObject["info"], Message::class.java)
                                findViewById<TextView>(R.id.tvTitle).text=info.title
                                findViewById<TextView>(R.id.tvDate).text=info.releaseTime
                                findViewById<TextView>(R.id.tvContent).text=info.content
                            } else {
                                // If "message" is missing, the safe call yields null, which is not
                                // equal to false, so the fallback string is shown, just as for a
                                // JSON null.
                                if (t.asJsonObject["message"]?.isJsonNull == false) {
                                    toast(this@MessageDetailActivity,  t.asJsonObject["message"].asString)
                                } else {
                                    toast(this@MessageDetailActivity, R.string.add_failed)
                                }
                            }
                        } else {
                            // A JSON null body shows the empty-data toast instead of being parsed.
                            toast(this@MessageDetailActivity, R.string.return_empty_data)
                        }
                    }

                    // After BaseObserver's own handling, every error on the stream ends as a
                    // network-error toast.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@MessageDetailActivity, R.string.network_error)
                    }
                })
    }
}
