package com.zenmebex.internal

import java.io.InputStream

/**
 * The deciphering stream of the SDK's bundled assets (BlockCipher's rounds over BlowfishKeys'
 * S-boxes, keyed by the caller). Those tables are hidden and this build holds them empty, so no
 * asset is deciphered: opening one says so.
 */
internal fun setMediaSet(stream: InputStream, keys: IntArray, iv: ByteArray?, rounds: Int, shortRounds: Boolean, mode: Int): InputStream =
    throw UnsupportedOperationException("the SDK's asset cipher tables are not in this build")
