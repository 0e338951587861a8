package com.zenmebex.internal

internal object NonNegativeCheck : Function1<Int, Boolean> {
    override fun invoke(value: Int): Boolean = value >= 0
}
