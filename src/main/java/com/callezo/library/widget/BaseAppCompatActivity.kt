/*
 * Acts as an abstract AppCompatActivity base. onCreate sets ctx, subscribes to String events from
 * RxBus and applies a light status bar; onPause hides the soft keyboard; onDestroy disposes the
 * subscription. Bus messages reach accept on the main thread, so subclasses override it to react.
 * The preference helpers depend on ctx, which stays null until onCreate has run.
 */
package com.callezo.library.widget

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.callezo.library.life.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

abstract class BaseAppCompatActivity : AppCompatActivity(), Consumer<String> {
    val TAG = this::class.java.toString()
    /**
     * Nullable and null until onCreate assigns this activity to it; the preference helpers pass it
     * straight to getDefaultSharedPreferences.
     */
    var ctx: Context? = null

    lateinit var disposable: Disposable

    /**
     * Empty by default; called on the main thread for each String posted to the bus between
     * onCreate and onDestroy.
     */
    override fun accept(t: String) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctx = this
        disposable = RxBus.instance.register(String::class.java)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this)
        setAndroidNativeLightStatusBar(true)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    fun Context.toast(message: CharSequence){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
    fun Context.toast(resId: Int){
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }
    /**
     * The extension toast(Context, CharSequence) has this same JVM signature, hence the distinct
     * JVM name.
     */
    @JvmName("toastTo")
    fun toast(c: Context, message: CharSequence) = c.toast(message)
    @JvmName("toastTo")
    fun toast(c: Context, resId: Int) = c.toast(resId)

    //spf 读取方法
    fun getSpf(key: String, value: Any): Any {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        when (value) {
            is Boolean -> return sharedPreferences.getBoolean(key, value)
            is Float -> return sharedPreferences.getFloat(key, value)
            is Int -> return sharedPreferences.getInt(key, value)
            is Long -> return sharedPreferences.getLong(key, value)
            is String -> return sharedPreferences.getString(key, value)
        }
        return Any()
    }

    //spf 写入方法
    fun setSpf(key: String, value: Any): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val editor = sharedPreferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
        }
        return editor.commit()
    }

    //隐藏键盘
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If nothing has focus, a new unattached View is used so the call still has a View to take
        // a token from.
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    //获取 color 去适配6.0后废弃的方法
    fun resColor(id: Int): Int {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            getColor(id)
        } else {
            resources.getColor(id)
        }
    }

    //设置状态栏为浅色模式（深色图标）或普通模式
    private fun setAndroidNativeLightStatusBar(dark: Boolean) {
        val decor = window.decorView
        // The light-status-bar flag, which darkens the icons, is used only above LOLLIPOP_MR1 (API
        // 23 and up); lower levels get layout-stable instead. Both branches keep
        // layout-fullscreen, so content lays out beneath the status bar.
        if (dark && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
}
