package com.zenmebex.internal

/**
 * Returns the larger of the first element and the second element if present.
 * If only one element is present, returns that element (the `-Float.MAX_VALUE`
 * sentinel of the absent second is `<=` any real value when folded into `Math.max`).
 */
internal object Maximum : Function1<FloatArray, Float> {
    override fun invoke(values: FloatArray): Float {
        val a = values[0]
        // Negated MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not
        // the lowest.
        val b = if (1 <= values.lastIndex) values[1] else -Float.MAX_VALUE
        return Math.max(a, b)
    }
}
