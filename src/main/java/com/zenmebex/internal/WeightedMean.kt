package com.zenmebex.internal

/**
 * Weighted mean where element at 0-based position `i` (0..n-1) gets weight `i+1`.
 * Equivalent to:
 * ```
 * Σ(values[i] * (i+1)) / Σ(1..n)
 * ```
 */
internal object WeightedMean : Function1<FloatArray, Float> {
    override fun invoke(values: FloatArray): Float {
        val weighted = values.mapIndexed { index, value -> value * (index + 1f) }
        // Float over Int sum, so [1,2,3] gives 14/6 ≈ 2.33; empty input gives NaN.
        return weighted.sum() / (1..values.size).sum()
    }
}
