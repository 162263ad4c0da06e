/*
 * Validates phone numbers and email addresses by matching the whole string against a regular
 * expression, logging each input at info level first.
 */
package com.callezo.library.utils

import android.util.Log

import java.util.regex.Pattern

object RegExpUtils {
    private val TAG = "RegExpUtil"

    fun checkPhone(phoneNum: String): Boolean {
        Log.i(TAG, phoneNum)
        // A number passes only as one of the listed three-character prefixes followed by exactly
        // eight digits.
        return Pattern.compile("^((13[0-9])|(14[57])|(15[[0-3]|[5-9]])|(17[0,6-8])|(18[0,0-9]))\\d{8}$").matcher(phoneNum).matches()
    }

    fun checkEmail(emailAddress: String): Boolean {
        Log.i(TAG, emailAddress)
        return Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$").matcher(emailAddress).matches()
    }
}
