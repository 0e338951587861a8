/*
 * Each constant carries its own reducing function, so a chain applies formula.function to a
 * FloatArray without switching on the constant.
 */
package com.zenmebex.internal

/**
 * The formulas the chains of [ChainWithFirstSource] and [ChainWithSecondSource] are built from: two
 * sources that each reduce a rule's values to one, and the transform applied to a source's result.
 */
internal enum class Formula(val function: (FloatArray) -> Float) {
    FIRST_SOURCE(Average),
    SECOND_SOURCE(WeightedMean),
    TRANSFORM(Scale),
}
