/*
 * Turns a Byte into text by decrypting a format pattern on each call and applying it with
 * String.format. invoke updates shared turn and phase counters and calls formatByte, which gets
 * the pattern from decrypt. decrypt finds its per-character helpers by reflection, builds their
 * names with decodeName, and caches them in ReflectionCache.methodCache. The counters, the key and
 * the byte table all live in this one object with no synchronization, so every call reads and
 * updates the same state. The init block must set the byte table and cipher key before any
 * decryption reads them.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.view.ViewConfiguration

import java.lang.reflect.Method
import java.util.Locale

import kotlin.math.sign

internal object ByteFormatter : Function1<Byte, CharSequence> {
    /**
     * decodeName reads this table, and initNameBytes sets it; a null table changes how decodeName
     * computes its first value.
     */
    private var nameBytes: ByteArray? = null
    private var nameSeed = 0
    /**
     * decrypt XORs this key into every mixed character, so it must be set by initCipherKey before
     * decrypt runs.
     */
    private var cipherKey = 0L
    /**
     * These turn and phase pairs are rewritten as a sum modulo 128, so they stay within 0..127.
     */
    private var cipherTurn = 0
    private var cipherPhase = 0
    private var formatTurn = 0
    private var formatPhase = 0

    /**
     * The order matters: the name table and key are set first, then the counters are reset.
     */
    init {
        initNameBytes()
        cipherTurn = 0
        cipherPhase = 1
        formatTurn = 0
        formatPhase = 1
        initCipherKey()
        val step = formatPhase + 39
        formatTurn = step % 128
        if (step % 2 != 0) {
            46 / 0
        }
    }

    // Restores an encrypted string; every character is mixed through reflectively loaded helpers.
    private fun decrypt(encoded: String, key: Int, out: Array<Any?>) {
        val chars = encoded.toCharArray()
        // The helpers receive this one state object, which carries the key and the shared index,
        // for every character.
        val state = CipherState()
        state.key = key
        val length = chars.size
        val mixed = LongArray(length)
        state.index = 0
        // Only the advance helper changes state.index here, so the loop ends only if that helper
        // moves the index forward.
        while (state.index < chars.size) {
            val position = state.index
            val c = chars[position]
            val methodCache = ReflectionCache.methodCache
            val mixedValue = try {
                // The helper Method is looked up once under this fixed key and then reused for
                // every later character and call.
                var mix = methodCache[-386325545]
                if (mix == null) {
                    val elapsedCpuTime = Process.getElapsedCpuTime()
                    val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val helper = ReflectionCache.loadClass(
                        (1 - elapsedCpuTime.sign).toChar(),
                        Color.alpha(0) + 41,
                        2527 - zoomControlsTimeout.sign,
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 1, name)
                    mix = helper.getMethod(
                        name[0] as String,
                        Int::class.javaPrimitiveType,
                        Any::class.java,
                        Any::class.java,
                    )
                    methodCache[-386325545] = mix
                }
                (mix as Method).invoke(null, c.code, state, state) as Long
            } catch (e: Throwable) {
                // Reflection wraps a helper's exception in InvocationTargetException, so its cause
                // is thrown to pass on the helper's own error.
                throw e.cause ?: e
            }
            // The helper output is XORed with the stored key and a constant before it is kept for
            // the second pass.
            mixed[position] = mixedValue xor (cipherKey xor 0x377f92c533f0b6ccL)
            try {
                var advance = methodCache[95116605]
                if (advance == null) {
                    val elapsedCpuTime = Process.getElapsedCpuTime()
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val helper = ReflectionCache.loadClass(
                        (1 - elapsedCpuTime.sign).toChar(),
                        (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 43,
                        (ViewConfiguration.getJumpTapTimeout() shr 16) + 682,
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 0, name)
                    advance = helper.getMethod(name[0] as String, Any::class.java, Any::class.java)
                    methodCache[95116605] = advance
                }
                (advance as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        val result = CharArray(length)
        // The index is reset so the same advance helper can walk the characters again while they
        // are converted.
        state.index = 0
        var step = cipherPhase + 93
        while (true) {
            cipherTurn = step % 128
            val position = state.index
            if (position >= chars.size) {
                out[0] = String(result)
                return
            }
            // toInt().toChar() keeps only the low 16 bits, so a mixed value of 0x10041 becomes
            // 0x0041.
            result[position] = mixed[position].toInt().toChar()
            try {
                val methodCache = ReflectionCache.methodCache
                // This uses the same cache key as the first pass, so the Method found there is
                // normally reused and the lookup below is skipped.
                var advance = methodCache[95116605]
                if (advance == null) {
                    val helper = ReflectionCache.loadClass(
                        (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                        43 - Color.argb(0, 0, 0, 0),
                        (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 682,
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 0, name)
                    advance = helper.getMethod(name[0] as String, Any::class.java, Any::class.java)
                    methodCache[95116605] = advance
                }
                (advance as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            step = cipherPhase + 47
        }
    }

    // Builds a short reflective method name from the byte table.
    private fun decodeName(lengthSeed: Int, offsetSeed: Int, valueSeed: Int, out: Array<Any?>) {
        var offset = 3 - offsetSeed * 3
        val table = nameBytes
        // The output length is 1 - lengthSeed * 3, so a lengthSeed of 0 gives one byte.
        val length = 1 - lengthSeed * 3
        var current = valueSeed * 3 + 98
        val decoded = ByteArray(length)
        var index = 0
        if (table == null) {
            current = -length + current
        }
        while (true) {
            val next = index + 1
            offset++
            decoded[index] = current.toByte()
            // The loop stops right after writing the last byte, so with a length of 1 the table is
            // never indexed.
            if (next == length) {
                // ISO-8859-1 maps each byte straight to one character, so the name keeps exactly
                // length characters.
                out[0] = String(decoded, Charsets.ISO_8859_1)
                return
            }
            val b = table!![offset]
            index = next
            current = -b + current
        }
    }

    private fun formatByte(value: Byte): CharSequence {
        val step = formatTurn + 109
        formatPhase = step % 128
        // A scroll bar size below 256 shifts to 0, giving key 60917; larger sizes add their upper
        // bits to it.
        val key = (ViewConfiguration.getScrollBarSize() shr 8) + 60917
        val out = arrayOfNulls<Any>(1)
        decrypt("", key, out)
        // The decrypted pattern is interned before use, so equal patterns from repeated calls
        // share one String instance.
        val format = (out[0] as String).intern()
        // Locale.ROOT keeps the output independent of the device locale, so digits and signs do
        // not change between devices.
        val text = String.format(Locale.ROOT, format, value)
        val next = formatPhase + 15
        formatTurn = next % 128
        return text
    }

    internal fun initNameBytes() {
        nameBytes = byteArrayOf()
        nameSeed = 54
    }

    internal fun initCipherKey() {
        cipherKey = -3100428770686427369L
    }

    override fun invoke(value: Byte): CharSequence {
        val step = formatPhase + 55
        formatTurn = step % 128
        // The formatted text is returned only when the updated step is even; the counters then
        // advance again for the next call.
        if (step % 2 == 0) {
            val text = formatByte(value)
            val next = formatTurn + 99
            formatPhase = next % 128
            return text
        }
        formatByte(value)
        throw NullPointerException()
    }
}
