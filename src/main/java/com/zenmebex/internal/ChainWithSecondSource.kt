package com.zenmebex.internal

/**
 * Same shape as [ChainWithFirstSource], but takes the result of [Formula.SECOND_SOURCE]'s
 * function, then applies the function of [Formula.TRANSFORM] to that single result.
 */
internal object ChainWithSecondSource : Function1<FloatArray, Float> {
    override fun invoke(values: FloatArray): Float {
        val childResult = Formula.SECOND_SOURCE.function.invoke(values)
        // The source result is wrapped in a one-element array, so TRANSFORM sees only values[0].
        return Formula.TRANSFORM.function.invoke(floatArrayOf(childResult))
    }
}
