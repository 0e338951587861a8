/*
 * Pairs Dispatchers.Main with Dispatchers.IO; only the no-argument constructor is public, so both
 * are fixed.
 */
package com.zenmebex.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider private constructor(
    private val primaryDispatcher: CoroutineDispatcher,
    val secondaryDispatcher: CoroutineDispatcher
) {
    constructor() : this(Dispatchers.Main, Dispatchers.IO)
}
