/*
 * Lets the current user in Constants.user rate and review a product from an order, then posts the
 * result. onCreate shows the user's avatar. The release button gathers the review text, the star
 * rating and the product and order ids from the intent into a map of strings and sends it through
 * commentAdd. The reply is handled on the main thread: a success code closes the screen, and any
 * other outcome leaves it open with a message.
 */
package com.callezo.qixianmi.module.main.my.order.evaluation

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonElement
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_evaluation_add.*

class EvaluationAddActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
            R.id.tvRelease -> evaluationAdd()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evaluation_add)
        // Uses the same avatar rule as the list rows: a non-empty URL is shown round with a
        // fallback on error, otherwise the default head image is shown.
        if (!TextUtils.isEmpty(Constants.user?.avatar)) Glide.with(ctx).load(Constants.user?.avatar).apply(RequestOptions().error(R.mipmap.default_head_portrait).transform(CircleCrop())).into(ivHead)
        else Glide.with(ctx).load(R.mipmap.default_head_portrait).into(ivHead)
    }

    //====================================================================================================== 接口

    private fun evaluationAdd() {
        val reviewContent = etReview.text.toString()
        val map = mutableMapOf<String, String>()
        // Every value is turned into a string, and a missing productID or orderID extra is sent as
        // "-1".
        map["goodsId"] = intent.getIntExtra("productID", -1).toString()
        // If Constants.user is null, the safe call yields null and toString sends the text "null".
        map["userId"] = Constants.user?.id.toString()
        // The rating is truncated, not rounded, so 3.5 stars is sent as "3".
        map["level"] = rb.rating.toInt().toString()
        map["orderId"] = intent.getIntExtra("orderID", -1).toString()
        // Sent as typed, with no check for empty text before the request.
        map["content"] = reviewContent
        RetrofitUtils.getService().commentAdd(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (t.isJsonNull) {
                            toast(R.string.return_empty_data)
                            return
                        }
                        // Only code 1000 counts as success. Any other code keeps the screen open
                        // so the user can edit and send again.
                        if (t.asJsonObject.get("code").asInt == 1000) {
                            toast(R.string.submit_success)
                            // Closing on success takes the user back to the previous screen.
                            finish()
                        } else {
                            if (!t.asJsonObject.get("message").isJsonNull) toast(t.asJsonObject.get("message").asString)
                            else toast(R.string.submit_failed)
                        }
                    }

                    // A network error also keeps the screen open with the typed text intact, so
                    // tapping release again retries.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(R.string.network_error)
                    }
                })
    }
}
