package com.zenmebex.internal

import android.util.Log

/** The SDK's log: Android's log, and the buffer that LogActivity shows. */
object SdkLogger {
    private const val TAG = "SdkLogger"

    @JvmStatic
    fun log(message: String) {
        log(TAG, message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
        LogBuffer.instance.append("$tag: $message")
    }
}
