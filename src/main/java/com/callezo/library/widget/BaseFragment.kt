/*
 * Gives support-library Fragments a shared base. onCreate stores the host activity as ctx and
 * subscribes to String events from RxBus, which are delivered to accept on the main thread.
 * onDestroy disposes that subscription. The other members are helpers for toasts, default
 * SharedPreferences, colors, status bar color and status bar height, most of which reach the host
 * through activity or resources.
 */
package com.callezo.library.widget

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.util.Log
import android.widget.Toast
import com.callezo.library.life.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

abstract class BaseFragment : Fragment() , Consumer<String> {
    val TAG = this::class.java.toString()
    var ctx: Context? = null
    lateinit var disposable: Disposable

    override fun accept(t: String) {
    }

    //订阅
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the host activity at creation; the preference helpers use it, so they need
        // onCreate to have run.
        ctx = activity
        disposable = RxBus.instance
                .register(String::class.java)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this)
    }


    //取消订阅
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

    //spf 读取方法
    fun getSpf(key: String, value: Any): Any {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        when (value) {
            is Boolean -> return sharedPreferences.getBoolean(key, value)
            is Float -> return sharedPreferences.getFloat(key, value)
            is Int -> return sharedPreferences.getInt(key, value)
            is Long -> return sharedPreferences.getLong(key, value)
            is String -> return sharedPreferences.getString(key, value)!!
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

    fun resColor(id: Int): Int {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The !! on activity and resources assumes the fragment is attached to a host when
            // this is called.
            activity!!.getColor(id)
        } else {
            resources!!.getColor(id)
        }
    }

    fun setStatusBarColor(activity: Activity, colorId: Int) {
        // Below API 21 nothing changes; the color is resolved through the host activity's
        // resources, not this fragment's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = activity.resources.getColor(colorId)
        }
    }

    fun getStatusBarHeight(context: Context): Int {

        // Stays -1 when the platform has no status_bar_height dimension, so callers can tell a
        // missing value from a real height.
        var statusBarHeight = -1
        //获取status_bar_height资源的ID
        val resourceId = resources!!.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = resources!!.getDimensionPixelSize(resourceId)
        }
        Log.e("-------", "状态栏-方法1:" + statusBarHeight)
        return statusBarHeight
    }
}
