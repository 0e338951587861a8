/*
 * Wraps a list of strings that Gson maps under the key "records", with equality and hashing taken
 * from that list and a text form that prefixes the list with a string produced by decode. decode
 * turns a character array into longs one by one by invoking reflectively resolved static methods
 * that share a CipherState, masks each long, then maps the values back to chars. The Method
 * objects are looked up once per numeric key in ReflectionCache.methodCache and reused, and
 * buildDecodedString supplies their names. The top-level counters are shared mutable file state,
 * updated modulo 128 on each call.
 */
package com.zenmebex.internal

import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

public class RecordList(
    @SerializedName("records")
    private val records: List<String>
) {
    /**
     * Identity returns true at once, any non-RecordList is unequal, and otherwise two instances
     * are equal when their lists hold the same strings in the same order.
     */
    override fun equals(other: Any?): Boolean {
        val previous = branchStateNext
        branchState = (previous + 103) % 128
        if (this === other) {
            branchState = (previous + 91) % 128
            return true
        }
        if (other !is RecordList) return false
        return records == other.records
    }

    /**
     * The result is just the list's hash, which keeps it consistent with equals; the counter
     * updates do not change it.
     */
    override fun hashCode(): Int {
        branchStateNext = (branchState + 47) % 128
        val hash = records.hashCode()
        branchState = (branchStateNext + 71) % 128
        return hash
    }

    override fun toString(): String {
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        // complexToFraction(0, 0, 0) yields 0.0, so the sign term is 0 and key is 31307.
        val key = (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 31307
        val decoded = arrayOfNulls<Any>(1)
        decode("", key, decoded)
        // The decoded prefix is interned, then joined with the list's own toString output.
        val text = (decoded[0] as String).intern() + records + ""
        val next = branchStateNext + 39
        branchState = next % 128
        if (next % 2 == 0) {
            return text
        }
        throw NullPointerException()
    }
}

/**
 * Byte table that buildDecodedString sums into name characters; decode passes count 0, so it is
 * never indexed on those paths.
 */
private var encodedBytes: ByteArray? = byteArrayOf()

private var seedKey = 42

private var stateIndex = 0
private var nextStateIndex = 1

/**
 * Decodes [encoded] with [key] through cipher steps that are resolved by reflection
 * and cached, storing the result in `out[0]`.
 */
private fun decode(encoded: String?, key: Int, out: Array<Any?>) {
    val start = stateIndex + 57
    var step = start % 128
    nextStateIndex = step
    if (start % 2 == 0) {
        throw NullPointerException()
    }
    val chars: CharArray?
    if (encoded == null) {
        chars = null
    } else {
        step += 113
        stateIndex = step % 128
        chars = encoded.toCharArray()
        if (step % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
    }
    val state = CipherState()
    state.key = key
    // A null encoded string fails here, so callers must pass text; an empty string gives an empty
    // result because both loops exit at once.
    val length = chars!!.size
    val values = LongArray(length)
    state.index = 0
    // Neither loop advances state.index itself; termination relies on the second reflected method
    // changing the shared CipherState it is given.
    while (true) {
        val position = state.index
        if (position >= chars.size) break
        val c = chars[position]
        val cache = ReflectionCache.methodCache
        val value: Long
        try {
            val args = arrayOfNulls<Any>(3)
            args[2] = state
            args[1] = state
            args[0] = c.code
            // The first character resolves the class and method and stores them; later characters
            // and later calls reuse the cached Method.
            var method = cache[-386325545]
            if (method == null) {
                val resolved = View.resolveSizeAndState(0, 0, 0).toChar()
                val uptime = SystemClock.uptimeMillis()
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val type = ReflectionCache.loadClass(
                    resolved,
                    (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1) + 40,
                    (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 2526
                ) as Class<*>
                val low: Byte = -1
                val high = (low + 1).toByte()
                val name = arrayOfNulls<Any>(1)
                // With count 0 the name is one character computed from seed alone.
                buildDecodedString(low.toShort(), high.toInt(), (high + 1).toShort(), name)
                method = type.getMethod(
                    name[0] as String,
                    Int::class.javaPrimitiveType,
                    Any::class.java,
                    Any::class.java
                )
                cache[-386325545] = method
            }
            // A null receiver means the resolved method is static; its boxed return is unboxed to
            // Long.
            value = (method as Method).invoke(null, *args) as Long
        } catch (e: Throwable) {
            // Reflection wraps thrown exceptions in InvocationTargetException, so rethrowing the
            // cause surfaces the original failure.
            throw e.cause ?: e
        }
        // Each value is masked with xorKey combined with a second constant before storage.
        values[position] = value xor (xorKey xor 0x377f92c533f0b6ccL)
        try {
            val args = arrayOfNulls<Any>(2)
            args[1] = state
            args[0] = state
            var method = cache[95116605]
            if (method == null) {
                val type = ReflectionCache.loadClass(
                    (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                    43 - View.MeasureSpec.getMode(0),
                    682 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                ) as Class<*>
                val low: Byte = -1
                val high = (low + 1).toByte()
                val name = arrayOfNulls<Any>(1)
                buildDecodedString(low.toShort(), high.toInt(), high.toShort(), name)
                method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                cache[95116605] = method
            }
            (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }
    val result = CharArray(length)
    // The second pass restarts at index 0 and depends on the same advancing method to walk the
    // stored values.
    state.index = 0
    while (true) {
        val position = state.index
        if (position >= chars.size) {
            out[0] = String(result)
            return
        }
        // toInt then toChar keeps only the low 16 bits of each long.
        result[position] = values[position].toInt().toChar()
        try {
            val args = arrayOfNulls<Any>(2)
            args[1] = state
            args[0] = state
            val cache = ReflectionCache.methodCache
            // Shares key 95116605 with the first loop, so the Method cached there is normally
            // reused.
            var method = cache[95116605]
            if (method == null) {
                val friction = ViewConfiguration.getScrollFriction()
                val type = ReflectionCache.loadClass(
                    (1 - (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1)).toChar(),
                    43 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    TextUtils.lastIndexOf("", '0', 0) + 683
                ) as Class<*>
                val low: Byte = -1
                val high = (low + 1).toByte()
                val name = arrayOfNulls<Any>(1)
                buildDecodedString(low.toShort(), high.toInt(), high.toShort(), name)
                method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                cache[95116605] = method
            }
            (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }
}

// Builds a short method name from offsets into encodedBytes, storing it in out[0].
private fun buildDecodedString(start: Short, count: Int, seed: Short, out: Array<Any?>) {
    // Produces count*4+1 bytes; each byte after the first is the previous one plus the next byte
    // of encodedBytes, truncated to 8 bits.
    val length = count * 4 + 1
    var k = start + 4
    var n = seed * 3 + 98
    val bytes = encodedBytes
    val result = ByteArray(length)
    var i = -1
    val last = length - 1
    if (bytes == null) {
        n = last + n
    }
    while (true) {
        i++
        k++
        result[i] = n.toByte()
        if (i == last) {
            // ISO_8859_1 maps each byte to exactly one char, so the name has the same length as
            // the array.
            out[0] = String(result, Charsets.ISO_8859_1)
            return
        }
        n += bytes!![k]
    }
}

private var branchState = 0

private var branchStateNext = 1

/**
 * Mask partner combined with another constant in decode's first loop.
 */
private val xorKey: Long = 2044274438839356489L
