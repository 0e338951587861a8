package com.zenmebex.internal

/**
 * The first element's value minus the second.
 */
internal object Difference : Function1<FloatArray, Float> {
    /**
     * Needs at least two values; any beyond the second are ignored.
     */
    override fun invoke(values: FloatArray): Float = values[0] - values[1]
}
