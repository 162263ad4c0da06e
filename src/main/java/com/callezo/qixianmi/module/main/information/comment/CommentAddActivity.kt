/*
 * Lets a logged-in user write a comment on an information item and send it to the server. A submit
 * click goes to commentAdd, which checks the text, builds a form map and sends it through
 * RetrofitUtils on the IO scheduler, then handles the reply on the main thread. On success it
 * posts "refreshComment" on RxBus so a subscriber can reload the comment list, then closes the
 * screen. Any other result keeps the screen open and shows a toast, so the user can retry.
 */
package com.callezo.qixianmi.module.main.information.comment

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.google.gson.JsonElement
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class CommentAddActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
            R.id.tvSubmit -> {
                // When Constants.isLogin is false, submit does nothing and shows no message.
                if (Constants.isLogin)
                    commentAdd()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_add)
    }

    private fun commentAdd() {
        val etContent = findViewById<EditText>(R.id.etContent)
        val content = etContent.text.toString()
        // Only an empty field is refused; text made only of spaces passes TextUtils.isEmpty and is
        // sent.
        if (TextUtils.isEmpty(content)) {
            toast(this, R.string.the_content_can_not_be_blank)
            return
        }
        val map = HashMap<String, String>()
        // If Constants.user is null, Kotlin's toString on a null value gives the text "null",
        // which is what is sent as userId.
        map["userId"] = Constants.user?.id.toString()
        // Without an "informationID" extra from the caller, the default -1 is sent as "-1".
        map["informationId"] = intent.getIntExtra("informationID", -1).toString()
        map["content"] = content

        RetrofitUtils.getService().informationCommentAdd(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            // A non-null reply is read as a JSON object, and only a "code" of 1000
                            // counts as success.
                            if (t.asJsonObject["code"].asInt == 1000) {
                                toast(this@CommentAddActivity, R.string.submit_success)
                                // The string must match what the comment list subscribes for, or
                                // the list will not refresh after posting.
                                RxBus.instance.post("refreshComment")
                                finish()
                            } else {
                                // On failure, the server's message is shown when present,
                                // otherwise (null or no message field) the generic submit_failed text.
                                if (t.asJsonObject["message"]?.isJsonNull == false) {
                                    toast(this@CommentAddActivity, t.asJsonObject["message"].asString)
                                } else {
                                    toast(this@CommentAddActivity, R.string.submit_failed)
                                }
                            }
                        } else {
                            toast(this@CommentAddActivity, R.string.return_empty_data)
                        }
                    }

                    // Transport or parsing failures land here instead of onNext, after the base
                    // observer's own handling, and the screen stays open.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@CommentAddActivity, R.string.network_error)
                    }
                })
    }
}
