/*
 * Hosts the app's five-tab main screen and runs the session work that starts with it. onCreate
 * builds the tabs, restores the saved login into Constants and checks the server for a newer
 * release. A restored login triggers a fresh user-detail request, which rewrites the saved user
 * and posts afterUser. String events that reach accept can re-fetch the user, force an update
 * check, recolour the tab bar, or switch push on or off from the user's isRemind flag. When push
 * is switched on, the device's registration id is sent to the server with the user id.
 */
package com.callezo.qixianmi.module.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTabHost
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.UIData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.callezo.library.life.RxBus
import com.callezo.library.widget.BaseAppCompatActivity
import com.callezo.qixianmi.R
import com.callezo.qixianmi.bean.User
import com.callezo.qixianmi.module.main.cart.CartFragment
import com.callezo.qixianmi.module.main.home.HomeFragment
import com.callezo.qixianmi.module.main.information.InformationFragment
import com.callezo.qixianmi.module.main.message.MessageFragment
import com.callezo.qixianmi.module.main.my.MyFragment
import com.callezo.qixianmi.utils.Constants
import com.callezo.qixianmi.utils.network.BaseObserver
import com.callezo.qixianmi.utils.network.RetrofitUtils
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCallback
import com.mob.pushsdk.MobPushCustomMessage
import com.mob.pushsdk.MobPushNotifyMessage
import com.mob.pushsdk.MobPushReceiver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainActivity : BaseAppCompatActivity() {
    /**
     * Tab fragments in the order they are added to the tab host; each position matches the icon
     * list, the title list and the tab tag.
     */
    val fragments = mutableListOf<Fragment>()

    /**
     * Looked up from the layout on every access, so it can only be used after setContentView.
     */
    private val tabhost: FragmentTabHost
        get() = findViewById(android.R.id.tabhost)

    /**
     * Dispatches on the event text: exact matches are checked first, then any text containing tab,
     * and only after that the exact text changePush.
     */
    override fun accept(t: String) {
        when (t) {
            "userDetail" -> userDetail()
            "checkUpdate" -> checkVersion(true)
            else -> {
                // The tab bar turns background_2 when the text also contains 3, for example tab3,
                // and white otherwise, such as tab0.
                if (t.contains("tab")) {
                    if (t.contains("3")) {
                        tabhost.setBackgroundResource(R.color.background_2)
                    } else {
                        tabhost.setBackgroundResource(R.color.white)
                    }
                } else if (t == "changePush") {
                    // Push follows isRemind: 1 while push is stopped starts it, and 0 while it
                    // runs stops it. With no user, or when push already matches the flag, nothing
                    // happens.
                    val user = Constants.user
                    if (user != null && user.isRemind == 1 && MobPush.isPushStopped()) {
                        initPush()
                    } else if (user != null && user.isRemind == 0 && !MobPush.isPushStopped()) {
                        MobPush.stopPush()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The SDK is initialised before isLogin, whose changePush event can lead to MobPush calls.
        MobSDK.init(this)
        initTab()
        isLogin()
        checkVersion()
    }

    private fun initTab() {
        // Icons and titles are read by the same index as fragments, so the three lists must keep
        // the same order and length.
        val icon = mutableListOf(
            R.drawable.tab_0_selector, R.drawable.tab_1_selector, R.drawable.tab_5_selector,
            R.drawable.tab_2_selector, R.drawable.tab_3_selector
        )
        val title = mutableListOf(
            R.string.home, R.string.information, R.string.message, R.string.cart, R.string.my
        )

        // setup must come before addTab; tab content goes into the tabcontent container.
        tabhost.setup(this, supportFragmentManager, android.R.id.tabcontent)

        fragments.add(HomeFragment())
        fragments.add(InformationFragment())
        fragments.add(MessageFragment())
        fragments.add(CartFragment())
        fragments.add(MyFragment())

        fragments.forEachIndexed { index, fragment ->
            val v = layoutInflater.inflate(R.layout.item_tab, tabhost, false)
            v.findViewById<ImageView>(R.id.ivTab).setImageResource(icon[index])
            v.findViewById<TextView>(R.id.tvTab).setText(title[index])
            // Each tab is tagged with its index as text and registered by fragment class, from
            // which the tab host creates its own instance.
            tabhost.addTab(tabhost.newTabSpec(index.toString()).setIndicator(v), fragment.javaClass, null)
        }
    }

    /**
     * Restores the session saved in shared preferences. If the stored user fails to parse, both
     * keys and the in-memory state are cleared, and then eventDetail is posted.
     */
    private fun isLogin() {
        Constants.isLogin = getSpf("isLogin", false) as Boolean
        if (Constants.isLogin) {
            val ud = getSpf("userData", "").toString()
            try {
                Constants.user = Gson().fromJson(ud, User::class.java)
                // changePush is posted so that push matches the restored user's isRemind, and then
                // the server copy of the user is requested.
                RxBus.instance.post("changePush")
                userDetail()
            } catch (e: Exception) {
                Constants.isLogin = false
                Constants.user = null
                setSpf("isLogin", false)
                setSpf("userData", "")
                RxBus.instance.post("eventDetail")
            }
        }
    }

    private fun initPush() {
        // The receiver only logs incoming custom and notification messages; tag and alias
        // callbacks are ignored.
        MobPush.addPushReceiver(object : MobPushReceiver {
            override fun onCustomMessageReceive(ctx: Context, msg: MobPushCustomMessage) {
                Log.i(TAG, msg.toString())
            }

            override fun onNotifyMessageReceive(ctx: Context, msg: MobPushNotifyMessage) {
                Log.i(TAG, msg.toString())
            }

            override fun onNotifyMessageOpenedReceive(ctx: Context, msg: MobPushNotifyMessage) {
                Log.i(TAG, msg.toString())
            }

            override fun onTagsCallback(ctx: Context, msg: Array<out String>, op: Int, err: Int) {}

            override fun onAliasCallback(ctx: Context, alias: String, op: Int, err: Int) {}
        })
        // The registration id arrives asynchronously and is forwarded to the server to link this
        // device to the user.
        MobPush.getRegistrationId(object : MobPushCallback<String> {
            override fun onCallback(result: String?) {
                setRegistrationId(result!!)
            }
        })
    }

    /**
     * Fetches the current user by id. Code 1000 means success: the info object is saved as JSON
     * text and parsed into Constants.user, and then afterUser is posted. Any other code shows the
     * server's message as a toast when one is present.
     */
    private fun userDetail() {
        RetrofitUtils.getService()
            .userDetail(Constants.user?.id as Int)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    if (!t.isJsonNull) {
                        if (!t.asJsonObject["code"].isJsonNull && t.asJsonObject["code"].asInt == 1000) {
                            //用户详情
                            setSpf("userData", t.asJsonObject["info"].toString())
                            setSpf("isLogin", true)
                            Constants.isLogin = true
                            Constants.user = Gson().fromJson(t.asJsonObject["info"], User::class.java)
                            RxBus.instance.post("afterUser")
                        } else {
                            if (!t.asJsonObject["message"].isJsonNull) toast(
                                this@MainActivity,
                                t.asJsonObject["message"].asString
                            )
                        }
                    }
                }
            })
    }

    /**
     * 设置用户与推送挂钩
     */
    private fun setRegistrationId(id: String) {
        // Constants.user?.id.toString() gives the text null when there is no user. The server
        // reply is not inspected.
        val map = HashMap<String, String>()
        map["userId"] = Constants.user?.id.toString()
        map["registrationId"] = id
        RetrofitUtils.getService()
            .setRegistrationId(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {})
    }

    /**
     * Asks the server for the latest release and offers a download if it is newer. needToast is
     * false at startup, so an up-to-date app stays silent. It is true for the checkUpdate event,
     * which shows an up-to-date toast.
     */
    private fun checkVersion(needToast: Boolean = false) {
        RetrofitUtils.getService()
            .toGetAndroidId()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<JsonElement>() {
                override fun onNext(t: JsonElement) {
                    super.onNext(t)
                    // Replies that are {} or lack the date object are ignored. A date code other
                    // than 1 shows the reply's msg as a toast.
                    if (t.toString() != "{}" && t.asJsonObject.has("date")) {
                        val data = t.asJsonObject["date"].asJsonObject
                        if (data.has("code") && data["code"].asInt == 1) {
                            try {
                                val localVersion = packageManager.getPackageInfo(packageName, 0).versionName

                                val serverVersion = data["android_reminder_version"].asString
                                val serverMsg = data["android_desc"].asString
                                val serverUrl = data["android_down_load_url"].asString

                                val localVersionArray = localVersion.split(".")
                                val serverVersionArray = serverVersion.split(".")

                                // The update dialog is shown by default; it is skipped only when
                                // both versions have the same number of dot parts and the server's
                                // is not higher.
                                var toUpdate = 1
                                if (localVersionArray.size == serverVersionArray.size) {
                                    // Parts are weighted major*1000000 + minor*1000 + patch. Local
                                    // 1.2.3 gives 1002003 and server 1.3.0 gives 1003000, so an
                                    // update is offered; a two-part 1.2 gives 1002000.
                                    var localVersionCode =
                                        localVersionArray[0].toInt() * 1000000 + localVersionArray[1].toInt() * 1000
                                    var serverVersionCode =
                                        serverVersionArray[0].toInt() * 1000000 + serverVersionArray[1].toInt() * 1000

                                    if (localVersionArray.size == 3) {
                                        localVersionCode += localVersionArray[2].toInt()
                                        serverVersionCode += serverVersionArray[2].toInt()
                                    }

                                    if (serverVersionCode > localVersionCode) {
                                        toUpdate = 1
                                    } else {
                                        toUpdate = 0
                                    }
                                }

                                if (toUpdate > 0) {
                                    AllenVersionChecker
                                        .getInstance()
                                        .downloadOnly(
                                            UIData.create()
                                                .setTitle("新版本\t$serverVersion")
                                                .setContent(serverMsg)
                                                .setDownloadUrl(serverUrl)
                                        )
                                        .executeMission(this@MainActivity)
                                } else if (needToast) {
                                    toast(
                                        this@MainActivity, "已是最新版本"
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            toast(this@MainActivity, t.asJsonObject["msg"].asString)
                        }
                    }
                }
            })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A currentPage extra jumps to that tab index, 0 for the first tab. A missing extra reads
        // as -1 and leaves the tab unchanged.
        val currentPage = intent?.getIntExtra("currentPage", -1)
        if (currentPage != null && currentPage != -1) {
            tabhost.currentTab = currentPage
        }
    }
}
