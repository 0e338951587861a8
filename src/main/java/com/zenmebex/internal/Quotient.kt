package com.zenmebex.internal

/**
 * Divides the first element's value by the second.
 */
internal object Quotient : Function1<FloatArray, Float> {
    /**
     * Float division, so a zero divisor yields Infinity or NaN, not an exception.
     */
    override fun invoke(values: FloatArray): Float = values[0] / values[1]
}
