/*
 * Default RxJava observer: errors are logged with their stack trace, each item is logged through
 * toString, and subscribe and completion do nothing, so subclasses override only what they need.
 */
package com.callezo.qixianmi.utils.network

import android.util.Log

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class BaseObserver<T> : Observer<T> {
    companion object {
        private const val TAG = "BaseObserver"
    }


    override fun onSubscribe(d: Disposable) {

    }

    override fun onError(e: Throwable) {
        Log.e(TAG, "BaseObserver error", e)
    }

    override fun onComplete() {

    }

    override fun onNext(t: T) {
        try {
            Log.i(TAG, t.toString())
        } catch (ex: Exception) {
            Log.e(TAG, "Analysis error", ex)
        }
    }
}
