/*
 * Holds a network operator name and a SIM operator name as Gson-serialized fields, with value
 * equality over both. Its text form uses labels from a private helper that permutes a character
 * buffer, transforms each character through a reflectively resolved method cached in a shared map,
 * and drops a four-character header.
 */
package com.zenmebex.internal

import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method
import kotlin.math.sign

internal class DeviceOperatorInfo(
    @field:SerializedName(value = "network_operator_name")
    private val networkOperatorName: String?,
    @field:SerializedName(value = "sim_operator_name")
    private val simOperatorName: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DeviceOperatorInfo) {
            return false
        }
        return networkOperatorName == other.networkOperatorName && simOperatorName == other.simOperatorName
    }

    /**
     * Null names hash as 0, so two instances whose names are both null hash to 0 and compare
     * equal.
     */
    override fun hashCode(): Int = (networkOperatorName?.hashCode() ?: 0) * 31 +
        (simOperatorName?.hashCode() ?: 0)

    /**
     * Each label comes from decode with an offset taken from a ViewConfiguration timeout shifted
     * right by 16 bits, and is interned; a null name prints as the text null.
     */
    override fun toString(): String =
        decode("", ViewConfiguration.getJumpTapTimeout() shr 16).intern() + networkOperatorName +
            decode("", ViewConfiguration.getLongPressTimeout() shr 16).intern() + simOperatorName + ""

    private companion object {
        /**
         * Used twice: XORed with a constant to seed the shuffle, and passed as the last argument
         * of each per-character mixing call.
         */
        private const val KEY = -7975733122988656588L
        private val NAME_BYTES = ByteArray(0)

        // Decodes an encoded string; the first four characters of the prepared buffer are a header
        // and are dropped from the result. Each character is mixed through reflectively resolved methods.
        private fun decode(encoded: String, offset: Int): String {
            val state = DecodeState()
            val chars = CharShuffler.shuffle(KEY xor 0xc825c68878df8ee8uL.toLong(), encoded.toCharArray(), offset)
            // Positions 0 to 3 are the header, so transformation starts at 4 and index counts from
            // 0 there.
            state.position = 4
            // This method never advances state.position itself; the loop progresses only through
            // the reflective call that receives state.
            while (state.position < chars.size) {
                val position = state.position
                val index = position - 4
                state.index = index
                try {
                    // Methods are cached under fixed keys, so each class load and lookup runs only
                    // on first use.
                    val methods = ReflectionCache.methodCache
                    var mixChar = methods[-600959685]
                    if (mixChar == null) {
                        val cipherClass = ReflectionCache.loadClass(
                            (KeyEvent.getDeadChar(0, 0) + 40374).toChar(),
                            42 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                            1158 - (Process.myTid() shr 22)
                        ) as Class<*>
                        val longType = java.lang.Long.TYPE
                        mixChar = cipherClass.getMethod(methodName(1, 0, 0), longType, longType, longType)
                        methods[-600959685] = mixChar
                    }
                    // Each character is XORed with the header character at position modulo 4
                    // (position 9 uses header index 1), mixed with its header-relative index and
                    // KEY, and written back in place.
                    chars[position] = (mixChar as Method).invoke(
                        null,
                        (chars[position].code xor chars[position % 4].code).toLong(),
                        index.toLong(),
                        KEY
                    ) as Char

                    var advance = methods[-1165066525]
                    if (advance == null) {
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val cipherClass = ReflectionCache.loadClass(
                            (globalActionKeyTimeout.sign + 59958).toChar(),
                            TextUtils.getTrimmedLength("") + 53,
                            KeyEvent.getModifierMetaStateMask().toByte() + 922
                        ) as Class<*>
                        advance = cipherClass.getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                        methods[-1165066525] = advance
                    }
                    (advance as Method).invoke(null, state, state)
                } catch (t: Throwable) {
                    // Rethrowing the cause surfaces the error raised inside a reflectively invoked
                    // method rather than its wrapper.
                    throw t.cause ?: t
                }
            }
            return String(chars, 4, chars.size - 4)
        }

        // Builds the name of a reflectively looked-up method.
        private fun methodName(seed: Byte, start: Short, lengthSeed: Byte): String {
            // With lengthSeed 0 the length is 0*3+1 = 1, so the loop returns after its first byte
            // and never reads NAME_BYTES.
            var value = 73 - seed * 5
            var source = start * 3 + 4
            val length = lengthSeed * 3 + 1
            val bytes = ByteArray(length)
            var i = 0
            while (true) {
                bytes[i] = value.toByte()
                if (i == length - 1) {
                    return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                }
                i++
                value += NAME_BYTES[source]
                source++
            }
        }
    }
}
