/*
 * CpuInfo holds a core count and a list of ABI strings, which Gson maps to the keys "cores" and
 * "cpu_abi", and gives them value equality, hashing and a text form. toString builds its label
 * text with decryptString. decryptString walks its input in two-char blocks through 16 rounds, and
 * each half-update calls a static method. That method is found by reflection through
 * ReflectionCache, with its name built by decodeName from encodedBytes. equals, hashCode and
 * toString read and write the shared guardState and guardSeed counters, so the order of calls on
 * any instance changes which branch each later call takes.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * The two fields are private and are read only by equals, hashCode and toString.
 */
internal class CpuInfo(
    @SerializedName("cores") private val cores: Int,
    @SerializedName("cpu_abi") private val cpuAbi: List<String>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CpuInfo) return false
        // Equality needs the same core count and an equal ABI list, compared element by element
        // and in order.
        if (cores == other.cores) {
            if (cpuAbi != other.cpuAbi) {
                // Each path that updates guardState takes it from guardSeed modulo 128, which
                // keeps it within 0..127 as long as guardSeed stays non-negative.
                val step = guardSeed + 45
                guardState = step % 128
                return false
            }
            val step = guardSeed + 73
            guardState = step % 128
            if (step % 2 == 0) return true
            throw NullPointerException()
        }
        return false
    }

    override fun hashCode(): Int {
        // hashCode reads guardState and writes guardSeed, the reverse of equals and toString. For
        // example, with guardState 0, step is 105, which is odd, so the result is cores * 31 +
        // cpuAbi.hashCode() and guardSeed becomes 105. A following toString then computes 105 + 55
        // = 160, which is even, and returns its text.
        val step = guardState + 105
        guardSeed = step % 128
        return if (step % 2 == 0) (cores shr 47) % cpuAbi.hashCode() else cores * 31 + cpuAbi.hashCode()
    }

    override fun toString(): String {
        // Color.rgb(0, 0, 0) is opaque black, 0xFF000000 or -16777216 as an Int, so prefixLength
        // works out to 14.
        val prefixLength = -16777202 - Color.rgb(0, 0, 0)
        val prefixOut = arrayOfNulls<Any>(1)
        decryptString("", prefixLength, prefixOut)
        val prefix = (prefixOut[0] as String).intern()
        val cores = this.cores
        // For any key repeat delay below 65536 ms the shift yields 0, which makes separatorLength
        // 6.
        val separatorLength = (ViewConfiguration.getKeyRepeatDelay() shr 16) + 6
        val separatorOut = arrayOfNulls<Any>(1)
        decryptString("", separatorLength, separatorOut)
        // The text is the prefix, then the core count, then the separator, then the list's own
        // toString form.
        val text = prefix + cores + (separatorOut[0] as String).intern() + cpuAbi + ""
        val step = guardSeed + 55
        guardState = step % 128
        if (step % 2 == 0) return text
        throw NullPointerException()
    }

    companion object {
        private var encodedBytes: ByteArray? = null
        private var seed = 0

        /**
         * Companion initializers run in source order, so encodedBytes and seed are set here before
         * the counters and keys below are initialised.
         */
        init {
            initEncodedBytes()
        }

        private var sequenceStep = 0
        private var sequenceIndex = 1

        // Counters that steer the obfuscated branches of equals, hashCode and toString
        private var guardState = 0
        private var guardSeed = 1

        /**
         * Each Sum key is XORed with the same 64-bit constant and cut to a char before it is added
         * in a half-update, while each Mix key is passed as an int to the reflected round method.
         */
        private var secondSumKey = '\u8f9e'
        private var secondMixKey = '\u5fb8'
        private var firstSumKey = '\u2960'
        private var firstMixKey = '\ua7e3'

        private fun initEncodedBytes() {
            encodedBytes = byteArrayOf()
            seed = 119
        }

        // Decrypts an obfuscated string two chars at a time in 16 rounds; the round function is looked up reflectively
        private fun decryptString(encoded: String?, length: Int, out: Array<Any?>) {
            // A null input reaches the cast to CharArray and fails there.
            val source = (if (encoded != null) {
                val step = sequenceIndex + 15
                sequenceStep = step % 128
                if (step % 2 != 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                encoded.toCharArray()
            } else {
                encoded
            }) as CharArray
            val position = DecodeState()
            val decrypted = CharArray(source.size)
            position.index = 0
            val block = CharArray(2)
            // Each pass reads source[index + 1], so the input must have an even length or the read
            // goes past the end.
            while (position.index < source.size) {
                var index = position.index
                block[0] = source[index]
                index++
                block[1] = source[index]
                // sum starts at 58224 and falls by 40503 after each of the 16 rounds; it is a
                // plain Int and is never masked.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val step = sequenceStep + 51
                    sequenceIndex = step % 128
                    val right = block[1]
                    // The right half is replaced by a function of itself and of the left half
                    // mixed with sum, and then the left half is updated from the new right half.
                    val mixedLeft = (block[0].code + sum) xor
                        ((block[0].code shl 4) + (firstSumKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftedLeft = block[0].code ushr 5
                    val rightKey = firstMixKey
                    try {
                        val args = arrayOf<Any?>(right.code, mixedLeft, shiftedLeft, rightKey.code)
                        val methodCache = ReflectionCache.methodCache
                        // Both half-updates share cache key 709207841, so after the first lookup
                        // the class load and name decoding are skipped. The method is static,
                        // since it is invoked with a null receiver, takes four ints and must
                        // return a Char.
                        var method = methodCache[709207841]
                        if (method == null) {
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            val owner = ReflectionCache.loadClass(
                                ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) - 1).toChar(),
                                Color.red(0) + 39,
                                TextUtils.getOffsetAfter("", 0) + 1353
                            ) as Class<*>
                            val first = encodedBytes!![2]
                            val second = (first - 1).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(first, second.toShort(), second, nameOut)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(nameOut[0] as String, intType, intType, intType, intType)
                            methodCache.put(709207841, method)
                        }
                        block[1] = (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // When invoke wraps the callee's exception, the cause is rethrown so
                        // callers see the original exception. Throwables without a cause are
                        // rethrown as they are.
                        throw e.cause ?: e
                    }
                    val left = block[0]
                    val mixedRight = (block[1].code + sum) xor
                        ((block[1].code shl 4) + (secondSumKey.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftedRight = block[1].code ushr 5
                    val leftKey = secondMixKey
                    try {
                        val args = arrayOf<Any?>(left.code, mixedRight, shiftedRight, leftKey.code)
                        val methodCache = ReflectionCache.methodCache
                        var method = methodCache[709207841]
                        if (method == null) {
                            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val classKey = ((if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) - 1).toChar()
                            val nameLength = 39 - TextUtils.getCapsMode("", 0, 0)
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val owner = ReflectionCache.loadClass(
                                classKey,
                                nameLength,
                                1353 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
                            ) as Class<*>
                            val first = encodedBytes!![2]
                            val second = (first - 1).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(first, second.toShort(), second, nameOut)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(nameOut[0] as String, intType, intType, intType, intType)
                            methodCache.put(709207841, method)
                        }
                        block[0] = (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    sum -= 40503
                    round++
                }
                // The block is stored at position.index before the call below runs, because that
                // call changes position.index.
                val blockStart = position.index
                decrypted[blockStart] = block[0]
                decrypted[blockStart + 1] = block[1]
                try {
                    // Nothing else in the loop changes position.index, so the loop depends on this
                    // reflected call, cached under 522067635, to move it forward.
                    val args = arrayOf<Any?>(position, position)
                    val methodCache = ReflectionCache.methodCache
                    var method = methodCache[522067635]
                    if (method == null) {
                        val classKey = (KeyEvent.getModifierMetaStateMask().toByte() + 15035).toChar()
                        val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val owner = ReflectionCache.loadClass(
                            classKey,
                            (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 44,
                            View.resolveSize(0, 0) + 2843
                        ) as Class<*>
                        val first = (encodedBytes!![2] - 1).toByte()
                        val second = first
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(first, second.toShort(), second, nameOut)
                        method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        methodCache.put(522067635, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are kept. A length larger than the decrypted array
            // throws StringIndexOutOfBoundsException.
            out[0] = String(decrypted, 0, length)
        }

        // Builds a method name from the encoded bytes, one byte per char
        private fun decodeName(offset: Byte, count: Short, start: Byte, out: Array<Any?>) {
            // The first char is 105 - offset, and each later char subtracts encodedBytes[position]
            // from the one before it. position starts at 3 - start * 4 and is incremented before
            // each read, and count * 4 + 1 chars are produced. For example, offset 2 with count 0
            // gives a single byte of value 103.
            var value = 105 - offset
            val bytes = encodedBytes
            var position = 3 - start * 4
            val size = count * 4 + 1
            val decoded = ByteArray(size)
            val last = size - 1
            var written = 0
            if (bytes == null) {
                value = -last + position
            }
            while (true) {
                position++
                decoded[written] = value.toByte()
                if (written == last) {
                    out[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                written++
                value = -bytes!![position] + value
            }
        }
    }
}
