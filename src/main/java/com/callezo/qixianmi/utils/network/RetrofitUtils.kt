/*
 * Builds the RetrofitService client from an OkHttp client that logs each outgoing request under
 * fixed timeouts, a Gson converter, and an RxJava 2 adapter that runs calls on the io scheduler.
 */
package com.callezo.qixianmi.utils.network

import android.util.Log

import com.callezo.qixianmi.utils.Constants

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitUtils {
    companion object {
        private val TAG = RetrofitUtils::class.toString()

        /**
         * Creates a new OkHttpClient and Retrofit on every call, caching nothing, so each returned
         * service has its own connection pool.
         */
        fun getService(): RetrofitService {
            // built but not attached to the client
            val loggingInterceptor = HttpLoggingInterceptor(object: HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d("zcb", "OkHttp====Message:" + message)
                }
            }).setLevel(HttpLoggingInterceptor.Level.BODY)
            // With connection retries off, such failures reach onError. Each 30-second limit
            // applies per phase, so a slow response may exceed 30 seconds overall if no single
            // read waits that long.
            val okClient = OkHttpClient.Builder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val request = chain.request()
                            try {
                                Log.i(TAG, "request:" + request.toString())
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                            return chain.proceed(request)
                        }
                    })
                    .retryOnConnectionFailure(false)
                    .connectTimeout(30, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(30, TimeUnit.SECONDS)//设置写入超时时间
                    .build()
            // createWithScheduler subscribes each Observable on Schedulers.io(), so requests leave
            // the calling thread, and results arrive there unless the subscriber switches threads.
            val retrofit = Retrofit.Builder()
                    .baseUrl(Constants.BASE_URL)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okClient)
                    .build()
            return retrofit.create(RetrofitService::class.java)
        }
    }

}
