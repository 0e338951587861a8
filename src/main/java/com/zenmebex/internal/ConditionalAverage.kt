package com.zenmebex.internal

/**
 * Averages the input values only when exactly 10 are present, else 0.
 */
internal object ConditionalAverage : Function1<FloatArray, Float> {
    /**
     * Any other count, including empty, yields 0 rather than a partial average.
     */
    override fun invoke(values: FloatArray): Float =
        if (values.size == 10) values.average().toFloat() else 0f
}
