package com.zenmebex.internal

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal object FloatNotEqualFn : Lambda<Boolean>(2), Function2<Float, Float, Boolean> {
    private fun notEqual(a: Float, b: Float): Boolean {
        return a != b
    }

    override fun invoke(p1: Float, p2: Float): Boolean = notEqual(p1, p2)
}
