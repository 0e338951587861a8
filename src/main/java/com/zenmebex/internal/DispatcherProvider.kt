package com.zenmebex.internal

import k.a.b1
import k.a.f0

class DispatcherProvider private constructor(
    private val primaryDispatcher: f0,
    val secondaryDispatcher: f0
) {
    constructor() : this(b1.c(), b1.b())
}
