package com.zenmebex.internal

/**
 * First two values multiplied, third subtracted.
 */
internal object ProductMinus : Function1<FloatArray, Float> {
    /**
     * Needs three values; for example [2, 3, 1] gives 2*3-1 = 5.
     */
    override fun invoke(values: FloatArray): Float = values[0] * values[1] - values[2]
}
