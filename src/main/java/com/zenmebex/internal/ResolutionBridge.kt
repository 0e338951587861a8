/*
 * ResolutionBridge turns a Context and an int into an Int by calling a static method found by
 * reflection. The owning class comes from ReflectionCache.loadClass, and decodeName builds the
 * method name from encodedBytes. The Method is stored in ReflectionCache.methodCache under a fixed
 * key, so the lookup runs only on the first call. Exceptions from the call reach the caller
 * unwrapped.
 */
package com.zenmebex.internal

import android.content.Context
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method

internal object ResolutionBridge {
    private var encodedBytes: ByteArray? = null
    private var seed = 0

    init {
        initEncodedBytes()
    }

    private fun initEncodedBytes() {
        encodedBytes = byteArrayOf()
        seed = 232
    }

    // Forwards to a method that is looked up reflectively and cached
    @JvmStatic
    fun resolve(context: Context, sdkResolution: Int): Int {
        try {
            val args = arrayOf<Any?>(context, sdkResolution)
            val methodCache = ReflectionCache.methodCache
            // Key -379592159 identifies this method in the shared cache, and every later resolve
            // call reuses the cached Method.
            var method = methodCache[-379592159]
            if (method == null) {
                val owner = ReflectionCache.loadClass(
                    (57474 - TextUtils.lastIndexOf("", '0', 0)).toChar(),
                    (ViewConfiguration.getScrollDefaultDelay() shr 16) + 39,
                    ExpandableListView.getPackedPositionType(0L) + 513
                ) as Class<*>
                val first = (encodedBytes!![10] - 1).toByte()
                val second = first
                val nameOut = arrayOfNulls<Any>(1)
                decodeName(first, second.toShort(), second.toShort(), nameOut)
                method = owner.getMethod(nameOut[0] as String, Context::class.java, Int::class.javaPrimitiveType)
                methodCache.put(-379592159, method)
            }
            // The target must return an Int. Any other type raises ClassCastException, which the
            // catch rethrows as it is.
            return (method as Method).invoke(null, *args) as Int
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    // Builds a method name from the encoded bytes, one byte per char
    private fun decodeName(offset: Byte, start: Short, base: Short, out: Array<Any?>) {
        // The name has 11 - offset * 2 chars. The first is base * 2 + 115, and each later one is
        // the previous value minus the byte at position and minus 7, with position starting at
        // start * 3 + 4. For example, offset 5 gives one char, while offset 4 gives three, reading
        // two consecutive bytes.
        val length = 11 - offset * 2
        val bytes = encodedBytes
        val first = base * 2 + 115
        var position = start * 3 + 4
        val decoded = ByteArray(length)
        var written = -1
        val last = length - 1
        var value: Int
        var delta: Int
        var finished = false
        if (bytes == null) {
            delta = position
            value = last
        } else {
            written++
            decoded[written] = first.toByte()
            finished = written == last
            // When the name is a single char, no byte is read, and the loop below is skipped.
            delta = if (finished) 0 else bytes[position].toInt()
            value = first
        }
        if (!finished) {
            while (true) {
                position++
                value = value + -delta - 7
                written++
                decoded[written] = value.toByte()
                if (written == last) {
                    break
                }
                delta = bytes!![position].toInt()
            }
        }
        out[0] = String(decoded, Charsets.ISO_8859_1)
    }
}
