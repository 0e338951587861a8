package com.zenmebex.internal

/**
 * Passes through the first element's value unchanged.
 */
internal object First : Function1<FloatArray, Float> {
    /**
     * Extra values are ignored; an empty array throws an index exception.
     */
    override fun invoke(values: FloatArray): Float = values[0]
}
