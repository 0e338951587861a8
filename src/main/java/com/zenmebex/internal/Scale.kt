package com.zenmebex.internal

/**
 * Scales the first element's value by a fixed factor.
 */
internal object Scale : Function1<FloatArray, Float> {
    const val FACTOR_SCALE: Float = 80f

    /**
     * Only the first value is scaled; for example 0.5 gives 40.
     */
    override fun invoke(values: FloatArray): Float = values[0] * FACTOR_SCALE
}
