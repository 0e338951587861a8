package com.zenmebex.internal

/**
 * Applies the function of [Formula.FIRST_SOURCE] to the inputs, then applies the
 * function of [Formula.TRANSFORM] to that single result.
 */
internal object ChainWithFirstSource : Function1<FloatArray, Float> {
    override fun invoke(values: FloatArray): Float {
        val childResult = Formula.FIRST_SOURCE.function.invoke(values)
        // TRANSFORM receives a one-element array, so it may only read values[0].
        return Formula.TRANSFORM.function.invoke(floatArrayOf(childResult))
    }
}
