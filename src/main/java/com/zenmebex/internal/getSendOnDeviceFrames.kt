package com.zenmebex.internal

import android.util.Base64

/** Base64 and PEM helpers of the licence check. */
object getSendOnDeviceFrames {
    /** The bytes of a Base64 text. */
    fun getMediaSet(base64: String): ByteArray = Base64.decode(base64, Base64.DEFAULT)

    /** The Base64 body of a PEM key: its armour lines and whitespace left out. */
    fun setMediaSet(key: String): String = key.lines().filterNot { it.startsWith("-----") }.joinToString("").filterNot { it.isWhitespace() }
}
