/*
 * Lets the user turn order reminders on or off and pick a reminder cycle of 7 to 15 days, sending
 * each change to the server. initView seeds isRemind and days from Constants.user and builds the
 * day picker. onClick toggles the switch or opens the picker, and both the toggle and a picker
 * choice call setRemind, which posts userId, isRemind and days. Only when the server answers with
 * code 1000 are the new values written back into Constants.user, saved as JSON under "userData"
 * and announced on RxBus as "changePush".
 */
package com.callezo.qixianmi.module.main.my.order.remind

import android.os.Bundle
import android.view.View

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_remind.*

class RemindActivity : BaseActivity(), View.OnClickListener {
    //是否开启提醒
    private var isRemind: Int = 0
    // Reminder cycle in days that setRemind sends; it stays 7 unless the stored user value is
    // above 7 or the picker sets it.
    private var days = 7
    // Built in initView, so the llDay branch of onClick expects onCreate to have run first.
    private lateinit var opv: OptionsPickerView<Any>

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> finish()
            R.id.llDay -> opv.show()
            // The flag and icon change before the request is sent, while Constants.user is updated
            // only after a successful reply.
            R.id.llSwitch -> {
                if (isRemind == 0) {
                    isRemind = 1
                    ivSwitch.setImageResource(R.mipmap.switch_on)
                } else {
                    isRemind = 0
                    ivSwitch.setImageResource(R.mipmap.switch_off)
                }
                setRemind()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remind)
        initView()
    }

    private fun initView() {
        isRemind = Constants.user?.isRemind as Int
        if (isRemind == 0) {
            ivSwitch.setImageResource(R.mipmap.switch_off)
        } else {
            ivSwitch.setImageResource(R.mipmap.switch_on)
        }
        // A stored cycle of 7 or less shows "7天" and leaves days at 7; a stored 10 sets days to 10
        // and shows "10天".
        if ((Constants.user?.remindDays as Int) > 7) {
            days = Constants.user?.remindDays ?: days
            tvCycle.text = "${Constants.user?.remindDays}天"
        } else {
            tvCycle.text = "7天"
        }
        // 提醒周期可选 7~15 天
        val dayList = ArrayList<String>()
        for (index in 7..15) {
            dayList.add("${index}天")
        }
        // The picker index maps straight onto dayList, so index 0 is "7天" and index 8 is "15天";
        // the label is shown, turned back into an int by stripping "天", and sent at once.
        opv = OptionsPickerBuilder(ctx,
                OnOptionsSelectListener { options1, option2, options3, v ->
                    tvCycle.text = dayList[options1]
                    days = dayList[options1].replace("天", "").toInt()
                    setRemind()
                }).build()
        opv.setPicker(dayList)
    }

    private fun setRemind() {
        val map = HashMap<String, Int>()
        map["userId"] = Constants.user?.id as Int
        map["isRemind"] = isRemind
        map["days"] = days
        RetrofitUtils.getService()
                .setRemind(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<JsonElement>() {
                    override fun onNext(t: JsonElement) {
                        super.onNext(t)
                        if (!t.isJsonNull) {
                            val code = t.asJsonObject.get("code")
                            // Code 1000 counts as success: the local user copy is updated, stored
                            // as JSON and other screens are told through the "changePush" event.
                            if (code.asInt == 1000) {
                                Constants.user?.isRemind = isRemind
                                Constants.user?.remindDays = days
                                setSpf("userData", Gson().toJson(Constants.user))
                                RxBus.instance.post("changePush")
                            } else {
                                // A null server message falls back to the generic update-failed
                                // text.
                                val message = t.asJsonObject.get("message")
                                if (!message.isJsonNull) {
                                    toast(this@RemindActivity, message.asString)
                                } else {
                                    toast(this@RemindActivity, R.string.update_failed)
                                }
                            }
                        } else {
                            toast(this@RemindActivity, R.string.return_empty_data)
                        }
                    }

                    // Any transport or parsing error ends in the network-error toast, and the
                    // local state is left as it is.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        toast(this@RemindActivity, R.string.network_error)
                    }
                })
    }
}
