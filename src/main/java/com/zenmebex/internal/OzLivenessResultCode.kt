package com.zenmebex.internal

import android.util.Size

internal val halfIfPositive: (Int) -> Int? = { value -> (value / 2).takeIf { it > 0 } }

// the preview at half size, where both sides stay positive
internal fun adjustPreviewSize(size: Size): Size? =
    halfIfPositive(size.width)?.let { width -> halfIfPositive(size.height)?.let { height -> Size(width, height) } }
