/*
 * Hashes files and text with a MessageDigest algorithm chosen by name, giving lower-case hex, and
 * reads a Date's time through a numbered dispatcher.
 */
package com.zenmebex.internal

import java.io.File
import java.security.MessageDigest
import java.util.Date

/** The digests of a captured media file and its time. */
object getCommon {
    /** The file's digest with the named algorithm, in lower-case hex. */
    @JvmStatic
    fun getMediaSet(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        // The file is hashed block by block, so it is never held whole in memory. An unknown
        // algorithm name throws NoSuchAlgorithmException before any reading.
        file.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
        // Each byte becomes two hex digits: -1 gives "ff" and 10 gives "0a", so a 16-byte MD5
        // digest gives 32 chars.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** The digest of [text] (UTF-8) with the named algorithm, in lower-case hex. */
    @JvmStatic
    fun getAnalyses(algorithm: String, text: String): String =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The file's MD5 checksum. */
    @JvmStatic
    fun setAnalyses(file: File): String = getMediaSet(file, "MD5")

    // The call dispatcher: a + b selects the call; 0 gives the time of the Date, in ms.
    @JvmStatic
    fun getAnalyses(args: Array<Any?>, a: Int, b: Int, salt: Int): Any = when (a + b) {
        // Only a + b == 0 is handled; salt is unused, and any other sum throws.
        0 -> (args[0] as Date).time
        else -> throw IllegalArgumentException("no call ${a + b}")
    }
}
