/*
 * App-wide settings plus mutable login state, shared process-wide through the companion object.
 */
package com.callezo.qixianmi.utils

import com.callezo.qixianmi.bean.User

class Constants {
    companion object {
        const val MAX_IMAGE_SIZE = 9
        const val PAGE_SIZE = 10
        const val PREFIX = "/app/"
        /**
         * Uses the system property when set, else the default.
         */
        val BASE_URL = System.getProperty("qixianmi.baseUrl") ?: "http://203.0.113.1:11111/"
        const val APP_ID = "YOUR_WECHAT_APP_ID"
        var isLogin = false
        var user: User? = null
    }
}
