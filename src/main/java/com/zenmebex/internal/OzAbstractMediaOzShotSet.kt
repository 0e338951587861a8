/*
 * Forwards a context, an int and a callback to a handler that is found by reflection. setAnalyses
 * wraps the Kotlin function in a RootDetectionListener and resolves the target method once,
 * caching it in ReflectionCache.methodCache, and then invokes it statically. decodeText builds the
 * method name from the table, and exceptions thrown by the call are unwrapped before they are
 * rethrown.
 */
package com.zenmebex.internal

import android.content.Context
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method

object OzAbstractMediaOzShotSet {
    private var encodedText: ByteArray? = byteArrayOf()
    private var textSeed = 220

    // Passes the context, the value and the wrapped callback to a reflectively resolved handler.
    @JvmStatic
    fun setAnalyses(context: Context, value: Int, mediaSetRelay: (Int, Int) -> Unit) {
        // Adapts the function type to the listener type required by the target signature; both
        // ints pass through unchanged.
        val listener = RootDetectionListener { first, second -> mediaSetRelay(first, second) }
        try {
            val args = arrayOf<Any?>(context, value, listener)
            val methods = ReflectionCache.methodCache
            var method = methods[-1955584285]
            if (method == null) {
                val cls = ReflectionCache.loadClass(
                    (ExpandableListView.getPackedPositionGroup(0L) + 9667).toChar(),
                    35 - ExpandableListView.getPackedPositionType(0L),
                    (ViewConfiguration.getJumpTapTimeout() shr 16) + 647
                ) as Class<*>
                val name = arrayOfNulls<Any>(1)
                decodeText(0, 0, 0, name)
                // The parameter types must match exactly; the boxed value is unboxed for the
                // primitive int parameter when the method is invoked.
                method = cls.getMethod(
                    name[0] as String,
                    Context::class.java,
                    Int::class.javaPrimitiveType,
                    RootDetectionListener::class.java
                )
                methods[-1955584285] = method
            }
            (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
            // The cause of an InvocationTargetException is thrown instead, so callers see the
            // handler's own exception.
            val cause = e.cause
            if (cause != null) {
                throw cause
            }
            throw e
        }
    }

    // Builds a short name from the byte table, one byte per step.
    private fun decodeText(positionSeed: Byte, lengthSeed: Byte, valueSeed: Int, result: Array<Any?>) {
        // With lengthSeed 0 the name is 11 bytes, so the loop reads ten table entries starting at
        // position 4.
        val length = lengthSeed * 3 + 11
        var position = 4 - positionSeed * 3
        val table = encodedText
        var value = valueSeed * 3 + 115
        val out = ByteArray(length)
        val last = length - 1
        var index = 0
        if (table == null) {
            val next = position + 1
            value = value - position - 3
            position = next
        }
        while (true) {
            out[index] = value.toByte()
            if (index == last) {
                result[0] = String(out, Charsets.ISO_8859_1)
                return
            }
            index++
            val delta = table!![position]
            position++
            value = value - delta - 3
        }
    }
}
