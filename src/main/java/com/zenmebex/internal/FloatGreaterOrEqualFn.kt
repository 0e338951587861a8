package com.zenmebex.internal

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal object FloatGreaterOrEqualFn :
    Lambda<Boolean>(2), Function2<Float, Float, Boolean> {
    private fun greaterOrEqual(a: Float, b: Float): Boolean = a >= b

    override fun invoke(p1: Float, p2: Float): Boolean = greaterOrEqual(p1, p2)
}
