/*
 * Holds the three JSON fields of a signed message and exposes them through accessors, equality,
 * hashing and a text form. The instance methods read and write the shared static counters
 * flowState and flowStep, and several return only when a counter sum has the expected parity,
 * throwing otherwise. toString builds its labels through decodeString. decodeString is a 16-round
 * pairwise cipher whose round step and position advance are Method objects fetched through
 * ReflectionCache, and their names come from decodeName.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

internal class SignedPayload(
    @SerializedName("enc_public_key") private val encPublicKey: String,
    @SerializedName("signature") private val signature: String,
    @SerializedName("payload_b64") private val payloadBase64: String
) {

    fun signature(): String {
        // The sum is stored in flowStep, and the value is returned only when the sum is odd.
        // Starting from flowState 0, i is 97, so the call returns and flowState becomes (97 + 95)
        // % 128 = 64.
        val i = flowState + 97
        var step = i % 128
        flowStep = step
        if (i % 2 != 0) {
            val value = this.signature
            step += 95
            flowState = step % 128
            return value
        }
        throw NullPointerException()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            // Identity yields true only when flowStep + 3 is even. With the initial flowStep of 1
            // the sum is 4, so true is returned.
            val i = flowStep + 3
            flowState = i % 128
            if (i % 2 == 0) {
                return true
            }
            throw NullPointerException()
        }
        if (other !is SignedPayload) {
            // A different type yields false only when flowState + 53 is odd, as with the initial
            // flowState of 0 (sum 53). An even sum throws instead.
            val i = flowState + 53
            flowStep = i % 128
            if (i % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            return false
        }
        val that = other as SignedPayload
        // Fields are compared payload first, then signature, then key. The first two mismatches
        // return without touching the counters.
        if (payloadBase64 != that.payloadBase64) return false
        if (signature != that.signature) return false
        if (encPublicKey != that.encPublicKey) {
            val state = flowState
            flowStep = (state + 117) % 128
            flowStep = (state + 71) % 128
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // The parity of flowState + 121 picks the formula. From flowState 0 the sum 121 is odd,
        // which gives the usual 31-multiplier combination of the three field hashes.
        val i = flowState + 121
        flowStep = i % 128
        val result = if (i % 2 == 0) {
            (payloadBase64.hashCode() % 9 - signature.hashCode()) / 111 * encPublicKey.hashCode()
        } else {
            (payloadBase64.hashCode() * 31 + signature.hashCode()) * 31 + encPublicKey.hashCode()
        }
        flowStep = (flowState + 113) % 128
        return result
    }

    fun payloadBase64(): String {
        // Both writes derive from the same flowStep snapshot, so only the second value, (flowStep
        // + 69) % 128, remains in flowState.
        val step = flowStep
        flowState = (step + 79) % 128
        val value = payloadBase64
        flowState = (step + 69) % 128
        return value
    }

    fun encPublicKey(): String {
        val i = flowStep + 51
        val state = i % 128
        flowState = state
        val value = encPublicKey
        flowStep = (state + 113) % 128
        return value
    }

    override fun toString(): String {
        // Each label comes from decodeString with a length computed from platform calls. The
        // result joins label, payload, label, signature, label and key in that order.
        val prefixLength = View.resolveSizeAndState(0, 0, 0) + 19
        val prefixOut = arrayOfNulls<Any?>(1)
        decodeString("", prefixLength, prefixOut)
        val prefix = (prefixOut[0] as String).intern()
        val payloadBase64 = payloadBase64
        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val infixLength = (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 12
        val infixOut = arrayOfNulls<Any?>(1)
        decodeString("", infixLength, infixOut)
        val infix = (infixOut[0] as String).intern()
        val signature = signature
        val lastInfixLength = 19 - Color.alpha(0)
        val lastInfixOut = arrayOfNulls<Any?>(1)
        decodeString("", lastInfixLength, lastInfixOut)
        val result = prefix + payloadBase64 + infix + signature + (lastInfixOut[0] as String).intern() + encPublicKey + ""
        // The text is returned only when flowStep + 33 is even; an odd sum throws.
        val i = flowStep + 33
        flowState = i % 128
        if (i % 2 == 0) {
            return result
        }
        throw NullPointerException()
    }

    companion object {
        private var nameTable: ByteArray? = byteArrayOf()
        private var nameTableSeed: Int = 108

        // Counters driving the control-flow checks of the string decoder
        private var decodeFlowState: Int = 0
        private var decodeFlowStep: Int = 1

        // Counters driving the control-flow checks of the instance methods
        private var flowState: Int = 0
        private var flowStep: Int = 1

        /**
         * Each mix key is XOR-ed with a 64-bit constant and truncated to a char to give the
         * additive term in its half's mix. The round keys go to the reflected round function as
         * its fourth argument.
         */
        private val secondMixKey: Char = '\u0e34'
        private val secondRoundKey: Char = '\u0668'
        private val firstMixKey: Char = '\u9027'
        private val firstRoundKey: Char = '\uaf73'

        /**
         * Decodes [str] pairwise with a 16-round block cipher whose round function
         * is resolved by reflection, and stores the first [length] characters in out[0].
         */
        private fun decodeString(str: String?, length: Int, out: Array<Any?>) {
            // Decoding continues only when decodeFlowStep + 85 is even. With the initial value 1
            // the sum is 86, so the first call proceeds.
            val i1 = decodeFlowStep + 85
            decodeFlowState = i1 % 128
            if (i1 % 2 != 0) {
                throw NullPointerException()
            }
            val chars: CharArray? = if (str != null) {
                val charArray = str.toCharArray()
                val i2 = decodeFlowStep + 79
                decodeFlowState = i2 % 128
                charArray
            } else {
                null
            }
            // This method changes cursor.position nowhere else. The reflected call after each pair
            // receives the cursor, and the loop ends only once position reaches the source length.
            val cursor = DecodeState()
            val source = chars!!
            val result = CharArray(source.size)
            cursor.position = 0
            val pair = CharArray(2)
            while (true) {
                val position = cursor.position
                if (position >= source.size) {
                    // length must not exceed result.size, or the String constructor throws.
                    out[0] = String(result, 0, length)
                    return
                }
                // Characters are taken two at a time, so a source of odd length reads past its end
                // on the last pair.
                pair[0] = source[position]
                pair[1] = source[position + 1]
                // sum starts at 58224 and drops by 40503 per round, ending after 16 rounds at
                // 58224 - 16 × 40503 = -589824.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val rightHalf = pair[1]
                    // Each half is updated from the other. The values (other + sum) XOR ((other
                    // shl 4) + key term) and other ushr 5 are handed, with the current half and
                    // the round key, to the reflected method, and its char result replaces the
                    // half.
                    val rightMix = (pair[0].code + sum) xor
                        ((pair[0].code shl 4) + (firstMixKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val rightShift = pair[0].code ushr 5
                    pair[1] = try {
                        val args = arrayOfNulls<Any?>(4)
                        args[3] = firstRoundKey.code
                        args[2] = rightShift
                        args[1] = rightMix
                        args[0] = rightHalf.code
                        // The Method is cached under a fixed key, so loadClass and getMethod run
                        // only on first use. The left-half step looks up the same key and reuses
                        // it.
                        val cache = ReflectionCache.methodCache
                        var method = cache[709207841]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                Drawable.resolveOpacity(0, 0) + 39,
                                1353 - Color.argb(0, 0, 0, 0)
                            ) as Class<*>
                            val b: Byte = 0
                            val b1: Byte = b
                            val name = arrayOfNulls<Any?>(1)
                            decodeName(b, b1.toInt(), b1, name)
                            method = type.getMethod(name[0] as String, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                            cache[709207841] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps callee exceptions in InvocationTargetException, and
                        // rethrowing the cause surfaces the original exception.
                        throw e.cause ?: e
                    }
                    val leftHalf = pair[0]
                    val leftMix = (pair[1].code + sum) xor
                        ((pair[1].code shl 4) + (secondMixKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val leftShift = pair[1].code ushr 5
                    pair[0] = try {
                        val args = arrayOfNulls<Any?>(4)
                        args[3] = secondRoundKey.code
                        args[2] = leftShift
                        args[1] = leftMix
                        args[0] = leftHalf.code
                        val cache = ReflectionCache.methodCache
                        var method = cache[709207841]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                39 - (ViewConfiguration.getTapTimeout() shr 16),
                                TextUtils.indexOf("", "", 0) + 1353
                            ) as Class<*>
                            val b: Byte = 0
                            val b1: Byte = b
                            val name = arrayOfNulls<Any?>(1)
                            decodeName(b, b1.toInt(), b1, name)
                            method = type.getMethod(name[0] as String, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                            cache[709207841] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    sum -= 40503
                    round++
                }
                val index = cursor.position
                // The decoded pair is written at the position it was read from, which keeps output
                // and input aligned.
                result[index] = pair[0]
                result[index + 1] = pair[1]
                // A second cached method, stored under its own key, receives the cursor as both
                // arguments once per pair.
                try {
                    val args = arrayOfNulls<Any?>(2)
                    args[1] = cursor
                    args[0] = cursor
                    val cache = ReflectionCache.methodCache
                    var method = cache[522067635]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (15033 - TextUtils.indexOf("", '0', 0)).toChar(),
                            45 - ExpandableListView.getPackedPositionType(0L),
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 2843
                        ) as Class<*>
                        val b: Byte = 1
                        val b1 = (b - 1).toByte()
                        val name = arrayOfNulls<Any?>(1)
                        decodeName(b, b1.toInt(), b1, name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[522067635] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        /** Builds a short method name from [nameTable] and stores it in out[0]. */
        private fun decodeName(b: Byte, i: Int, b1: Byte, out: Array<Any?>) {
            // decodeString always passes b1 = 0, giving length 1 and last 0. While nameTable is
            // non-null, the loop therefore stores the single byte b + 104 and returns before
            // reading the table.
            val length = 1 - b1 * 3
            var index = i * 3 + 4
            var value = b + 104
            val table = nameTable
            val bytes = ByteArray(length)
            val last = length - 1
            val pos0: Int
            if (table == null) {
                value = index + -last
                index++
                pos0 = 0
            } else {
                pos0 = 0
            }
            var pos = pos0
            while (true) {
                bytes[pos] = value.toByte()
                val next = pos + 1
                if (pos == last) {
                    // each byte becomes one character with a zero high byte
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                // Each further byte is the previous value minus the next table entry, starting at
                // index i * 3 + 4.
                value += -table!![index]
                index++
                pos = next
            }
        }
    }
}
