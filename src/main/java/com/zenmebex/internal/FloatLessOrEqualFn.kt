package com.zenmebex.internal

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal object FloatLessOrEqualFn :
    Lambda<Boolean>(2),
    Function2<Float, Float, Boolean> {
    private fun lessOrEqual(a: Float, b: Float): Boolean {
        return a <= b
    }

    override fun invoke(p1: Float, p2: Float): Boolean = lessOrEqual(p1, p2)
}
