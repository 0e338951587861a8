package com.zenmebex.internal

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal object FloatGreaterFn : Lambda<Boolean>(2), Function2<Float, Float, Boolean> {
    private fun greater(a: Float, b: Float): Boolean = a > b

    override fun invoke(p1: Float, p2: Float): Boolean = greater(p1, p2)
}
