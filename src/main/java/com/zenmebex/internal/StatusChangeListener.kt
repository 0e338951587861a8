/*
 * Lets the token interceptor read the stored tokens and store refreshed ones.
 */
package com.zenmebex.internal

/** Holds a session's tokens and hears when a refresh replaced them. */
interface StatusChangeListener {
    fun current(): StatusChanged?

    fun onStatusChanged(tokens: StatusChanged)
}
