/*
 * A process-wide event bus with one lazily created instance. Any object can be posted to the
 * current subscribers, and register returns a stream that keeps only one class of event.
 */
package com.callezo.library.life

import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

class RxBus private constructor() {

    companion object {
        private val rxBus: RxBus by lazy { RxBus() }

        val instance: RxBus
            get() = rxBus
    }

    private val mBus: FlowableProcessor<Any>

    init {
        mBus = PublishProcessor.create<Any>().toSerialized()
    }

    fun post(obj: Any) {
        mBus.onNext(obj)
    }

    fun <T> register(clz: Class<T>): Flowable<T> {
        return mBus.ofType(clz)
    }

    fun unregisterAll() {
        // Completing the processor ends every registered stream, and any post after that is
        // dropped.
        mBus.onComplete()
    }

    fun hasSubscribers(): Boolean {
        return mBus.hasSubscribers()
    }

}
