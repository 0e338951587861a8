package com.zenmebex.internal

/**
 * Takes the absolute value of the input.
 */
internal object Absolute : Function1<FloatArray, Float> {
    /**
     * Only the first value is read; an empty array throws.
     */
    override fun invoke(values: FloatArray): Float = kotlin.math.abs(values[0])
}
