package com.zenmebex.internal

import android.util.Log

/**
 * The SDK's log: each line goes to the Android log and to [LogBuffer], which the log screen shows.
 * Its callers also know it as copyPlane, EventReporter and SdkLogger.
 */
object EventLogger {
    private const val TAG = "OzLivenessSDK"

    val DEFAULT: EventLogger get() = this

    fun log(message: String?) = log(TAG, message)

    fun log(tag: String, message: String?) {
        Log.i(tag, message ?: "null")
        LogBuffer.instance.append("$tag: $message\n")
    }

    fun log(entry: Pair<String, Any?>) = log(TAG, "${entry.first} ${entry.second}")

    fun log(type: LogEvent.Type, data: LogEvent.Data) = log(TAG, "$type $data")
}
