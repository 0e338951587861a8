/*
 * Builds one default-configured Gson when the object loads and returns that same instance on every
 * call.
 */
package com.zenmebex.internal

import com.google.gson.Gson

/** The SDK's one Gson, for the server's JSON. */
object GsonProvider {
    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson
}
