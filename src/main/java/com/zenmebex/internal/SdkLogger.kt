/*
 * Each entry goes to Android's debug log and to LogBuffer's shared buffer as "tag: message". The
 * one-argument overloads only format pairs and events into a message and use the default tag.
 */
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

    /** Its callers also know it as EventLogger and EventReporter. */
    val DEFAULT: SdkLogger get() = this

    /**
     * A pair is logged as its two parts joined by a space, so ("id", 5) gives "id 5".
     */
    fun log(entry: Pair<String, Any?>) = log("${entry.first} ${entry.second}")

    fun log(type: LogEvent.Type, data: LogEvent.Data) = log("$type $data")
}
