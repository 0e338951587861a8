package com.zenmebex.internal

internal val halfIfPositive: (Int) -> Int? = { value -> (value / 2).takeIf { it > 0 } }
