package com.zenmebex.internal

/**
 * Returns the smaller of the first element and the second element if present.
 * If only one element is present, returns that element (the `Float.MAX_VALUE`
 * sentinel of the absent second is `>=` any real value when folded into `Math.min`).
 */
internal object Minimum : Function1<FloatArray, Float> {
    override fun invoke(values: FloatArray): Float {
        val a = values[0]
        // Index 1 exists only with two or more values; any further ones are ignored.
        val b = if (1 <= values.lastIndex) values[1] else Float.MAX_VALUE
        // A NaN in either position makes the result NaN.
        return Math.min(a, b)
    }
}
