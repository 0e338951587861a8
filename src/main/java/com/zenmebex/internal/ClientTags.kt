/*
 * The three getters return constant strings and hold no state, so repeated calls always give the
 * same values.
 */
package com.zenmebex.internal

/**
 * The client tags of the request headers. Nothing in this build sets one, so each is empty and
 * the header interceptor uses its own defaults.
 */
object ClientTags {
    fun primaryTag(): String = ""

    fun fallbackTag(): String = ""

    fun suffixTag(): String = ""
}
