package com.zenmebex.internal

/**
 * Average of all input elements.
 */
internal object Average : Function1<FloatArray, Float> {
    /**
     * An empty array averages to NaN rather than throwing.
     */
    override fun invoke(values: FloatArray): Float = values.average().toFloat()
}
