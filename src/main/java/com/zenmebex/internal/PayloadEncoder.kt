/*
 * Turns a caller's string into a Base64 token. The string is UTF-8 encoded and Base64-encoded,
 * then passed to MediaCipher.transform together with a default tag, two labels produced by decode,
 * and a byte array stamped with the node id. Four random bytes are put in front of the result, and
 * the whole is Base64-encoded again. decode runs a 16-round, two-half block cipher over pairs of
 * ints, using a round key derived from cipherKey and helper methods found by reflection and cached
 * in ReflectionCache.methodCache under fixed integer keys. The companion's init block must set
 * decodeTable, decodeSeed and cipherKey before it calls decode, because decode and decodeName read
 * them.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.os.Process
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method
import kotlin.random.Random

/**
 * Holds no instance state; all members live in the companion object and are shared by every
 * caller.
 */
class PayloadEncoder {
    companion object {
        /**
         * Delta table read by decodeName, where each entry is added to a running byte value;
         * decodeName takes a different start path when it is null.
         */
        private var decodeTable: ByteArray? = null
        /**
         * Only its low three bits are used, as the name seed in decode's lookups; after init it is
         * 161, and 161 and 7 = 1, so nameSeed is 1 and nameOffset is 0.
         */
        private var decodeSeed = 0
        /**
         * Source of the round key: decode maps each entry through a reflected int-to-int method on
         * every call, so the stored array itself is never changed.
         */
        private var cipherKey: IntArray? = null

        // Opaque branch counters; they only steer equivalent code paths.
        private var roundGuard = 0
        /**
         * roundGuard and roundGuardSeed feed each other: the key-mapping loop writes roundGuard
         * from roundGuardSeed, and the round loop writes roundGuardSeed from roundGuard.
         */
        private var roundGuardSeed = 0
        private var callGuardSeed = 0
        private var callGuard = 0

        /**
         * Assigned exactly once, from decode's output in the init block, and interned so equal
         * strings share one instance.
         */
        private val decodedConstant: String

        /**
         * Order matters here: decodeSeed is reset, then initDecodeTable sets it to 161 along with
         * the table, and initCipherKey runs before decode reads cipherKey.
         */
        init {
            decodeSeed = 0
            initDecodeTable()
            roundGuard = 0
            roundGuardSeed = 1
            callGuardSeed = 0
            callGuard = 1
            initCipherKey()
            val out = arrayOfNulls<Any>(1)
            decode(intArrayOf(), (ViewConfiguration.getFadingEdgeLength() shr 16) + 44, out)
            decodedConstant = (out[0] as String).intern()
            // callGuardSeed was set to 0 just above, so next is 45, which is odd; callGuard
            // becomes 45 and the branch is not taken.
            val next = callGuardSeed + 45
            callGuard = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
        }

        // Decrypts a string packed into pairs of ints with a 16-round block cipher.
        private fun decode(input: IntArray, length: Int, out: Array<Any?>) {
            // state carries the two 32-bit halves and the current input position across the
            // reflected helper calls, which all receive it as an argument.
            val state = CipherState()
            val block = CharArray(4)
            // Each input int yields two 16-bit chars, so the output buffer holds twice as many
            // chars as there are ints.
            val chars = CharArray(input.size * 2)
            var key = cipherKey
            if (key != null) {
                val size = key.size
                val mapped = IntArray(size)
                // Each key entry is replaced by the result of a static int-to-int method; the
                // class load and name rebuild happen only while the cache slot -132022066 is
                // empty, and after that the cached Method is reused.
                for (index in 0 until size) {
                    val value: Int
                    try {
                        val args = arrayOf<Any?>(key[index])
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                            val holder = ReflectionCache.loadClass(
                                TextUtils.getOffsetBefore("", 0).toChar(),
                                48 - (ViewConfiguration.getEdgeSlop() shr 16),
                                2201 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
                            ) as Class<*>
                            val nameSeed = (decodeSeed and 7).toByte()
                            val nameOffset = (nameSeed - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameSeed, nameOffset.toInt(), nameOffset, name)
                            method = holder.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        value = (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        // Reflection wraps a thrown exception; rethrowing its cause lets callers
                        // see the helper's own exception, or the original one if there is no
                        // cause.
                        throw e.cause ?: e
                    }
                    mapped[index] = value
                }
                key = mapped
            }
            // The first mapped key only fixes the length here; the values copied into roundKey
            // come from the second mapping below.
            val size = key!!.size
            val roundKey = IntArray(size)
            var source = cipherKey
            if (source != null) {
                val sourceSize = source.size
                val mapped = IntArray(sourceSize)
                val outerGuard = roundGuardSeed + 77
                roundGuard = outerGuard % 128
                val outerParity = outerGuard % 2
                var index = 0
                // Both branches look up the same cached method under -132022066 and store its
                // result for source[index]; they differ only in how the class-load arguments are
                // computed.
                while (index < sourceSize) {
                    val guard = roundGuardSeed + 31
                    roundGuard = guard % 128
                    if (guard % 2 != 0) {
                        val value: Int
                        try {
                            val args = arrayOf<Any?>(source[index])
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val holder = ReflectionCache.loadClass(
                                    View.MeasureSpec.getSize(0).toChar(),
                                    47 - Process.getGidForName(""),
                                    2202 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                                ) as Class<*>
                                val nameSeed = (decodeSeed and 7).toByte()
                                val nameOffset = (nameSeed - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameSeed, nameOffset.toInt(), nameOffset, name)
                                method = holder.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-132022066] = method
                            }
                            value = (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        mapped[index] = value
                        index *= 0
                    } else {
                        val value: Int
                        try {
                            val args = arrayOf<Any?>(source[index])
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val holder = ReflectionCache.loadClass(
                                    (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                    AndroidCharacter.getMirror('0').code,
                                    (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 2202
                                ) as Class<*>
                                val nameSeed = (decodeSeed and 7).toByte()
                                val nameOffset = (nameSeed - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameSeed, nameOffset.toInt(), nameOffset, name)
                                method = holder.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-132022066] = method
                            }
                            value = (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        mapped[index] = value
                        index++
                    }
                }
                source = mapped
            }
            // roundKey receives exactly as many entries as the first mapping produced. The rounds
            // read indices 0 to 17 of it whenever there is at least one block.
            System.arraycopy(source, 0, roundKey, 0, size)
            state.index = 0
            // state.index is not changed anywhere in this body; the method called at the end of
            // each block receives state and is the only place it can advance.
            while (true) {
                val blockIndex = state.index
                if (blockIndex >= input.size) {
                    break
                }
                // Each block is two ints. For example, 0x00410042 splits into the chars 0x0041 and
                // 0x0042, and shifting and adding them rebuilds 0x00410042 as the left half.
                block[0] = (input[blockIndex] shr 16).toChar()
                block[1] = input[blockIndex].toChar()
                block[2] = (input[blockIndex + 1] shr 16).toChar()
                block[3] = input[blockIndex + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // Called with the same round key before the rounds and again after the block is
                // written out.
                CipherState.scheduleKey(roundKey)
                var round = 0
                while (round < 16) {
                    val guard = roundGuard + 17
                    roundGuardSeed = guard % 128
                    if (guard % 2 == 0) {
                        state.left = state.left xor roundKey[round]
                        val mixed = CipherState.roundFunction(state.left)
                        val value: Int
                        try {
                            val args = arrayOfNulls<Any>(4)
                            args[3] = state
                            args[2] = state
                            args[1] = mixed
                            args[0] = state
                            val cache = ReflectionCache.methodCache
                            var method = cache[-598998207]
                            if (method == null) {
                                val holder = ReflectionCache.loadClass(
                                    (TextUtils.indexOf("", "", 0, 0) + 41401).toChar(),
                                    43 - Color.alpha(0),
                                    768 - (ViewConfiguration.getTouchSlop() shr 8)
                                ) as Class<*>
                                val nameSeed: Byte = 2
                                val nameOffset = (nameSeed - 2).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameSeed, nameOffset.toInt(), nameOffset, name)
                                method = holder.getMethod(
                                    name[0] as String, Any::class.java, Int::class.javaPrimitiveType,
                                    Any::class.java, Any::class.java
                                )
                                cache[-598998207] = method
                            }
                            value = (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        state.left = state.right
                        state.right = value
                        round += 40
                        continue
                    }
                    // One round: whiten the left half with this round's key, mix it, have the
                    // reflected four-argument helper compute the new right half from state and the
                    // mix, then shift the old right half to the left.
                    state.left = state.left xor roundKey[round]
                    val mixed = CipherState.roundFunction(state.left)
                    val value: Int
                    try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = state
                        args[2] = state
                        args[1] = mixed
                        args[0] = state
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val holder = ReflectionCache.loadClass(
                                (TextUtils.indexOf("", "", 0) + 41401).toChar(),
                                View.MeasureSpec.getSize(0) + 43,
                                TextUtils.getTrimmedLength("") + 768
                            ) as Class<*>
                            val nameSeed: Byte = 2
                            val nameOffset = (nameSeed - 2).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameSeed, nameOffset.toInt(), nameOffset, name)
                            method = holder.getMethod(
                                name[0] as String, Any::class.java, Int::class.javaPrimitiveType,
                                Any::class.java, Any::class.java
                            )
                            cache[-598998207] = method
                        }
                        value = (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = value
                    round++
                }
                // Undoes the last round's swap, then whitens with the two extra keys. For example,
                // left 5, right 9, roundKey[16] 1, roundKey[17] 2 gives right 5 xor 1 = 4 and left
                // 2 xor 9 = 11.
                val left = state.left
                val swapped = state.right
                state.left = swapped
                state.right = left
                val right = left xor roundKey[16]
                state.right = right
                val newLeft = roundKey[17] xor swapped
                state.left = newLeft
                // ushr keeps the high half from being sign-filled, and toChar keeps only the low
                // 16 bits, reversing the split done on input.
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (right ushr 16).toChar()
                block[3] = right.toChar()
                CipherState.scheduleKey(roundKey)
                val position = state.index
                // The four chars land at twice the input position, so the chars for input[i] and
                // input[i + 1] start at chars[2i].
                chars[position * 2] = block[0]
                chars[position * 2 + 1] = block[1]
                chars[position * 2 + 2] = block[2]
                chars[position * 2 + 3] = block[3]
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    val cache = ReflectionCache.methodCache
                    // The two-argument helper under key 2060439031 is called once per block with
                    // state, after the block's chars are stored.
                    var method = cache[2060439031]
                    if (method == null) {
                        val complexValue = TypedValue.complexToFloat(0)
                        val holder = ReflectionCache.loadClass(
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            (if (complexValue > 0.0f) 1 else if (complexValue == 0.0f) 0 else -1) + 45,
                            2358 - ExpandableListView.getPackedPositionChild(0L)
                        ) as Class<*>
                        val nameSeed: Byte = 0
                        val nameOffset = nameSeed
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameSeed, nameOffset.toInt(), nameOffset, name)
                        method = holder.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[2060439031] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are kept, so trailing chars of the last block can be
            // dropped; for example, two ints give four chars, and a length of 3 keeps three.
            out[0] = String(chars, 0, length)
        }

        // Rebuilds a short name from running sums over the decode table.
        private fun decodeName(base: Byte, offset: Int, length: Byte, out: Array<Any?>) {
            // The name is length * 2 + 1 bytes long, and table reads start at offset * 4 + 4. For
            // example, base 2, offset 0 and length 0 give one byte, 112, and return before the
            // table is read.
            var index = offset * 4 + 4
            val size = length * 2 + 1
            val table = decodeTable
            var value = 114 - base
            val result = ByteArray(size)
            val last = size - 1
            var position: Int
            // With no table, the start value becomes index plus last instead of 114 minus base,
            // and reading starts one entry later.
            if (table == null) {
                value = index + last
                index++
                position = 0
            } else {
                position = 0
            }
            while (true) {
                // Each byte after the first adds the next table entry to the previous value, and
                // each stored value is truncated to a byte.
                result[position] = value.toByte()
                if (position == last) {
                    // ISO_8859_1 maps every byte to the code point with the same value from 0 to
                    // 255, so the string matches the byte values exactly.
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                position++
                value += table!![index]
                index++
            }
        }

        /**
         * Callable from Java as a static method on PayloadEncoder, with no companion reference
         * needed.
         */
        @JvmStatic
        fun encode(notificationFrequency: String, nodeId: Long, weekPattern: ByteArray): String {
            val entry = callGuardSeed + 45
            // Updates only callGuard; the returned token does not depend on these guard values.
            callGuard = entry % 128
            val entryParity = entry % 2
            // Writes the low 32 bits of nodeId big-endian into slots 0, 4, 8 and 12 of the
            // caller's array and leaves the other slots as they are. For example, nodeId
            // 0x01020304 gives 1, 2, 3 and 4. The array needs at least 13 bytes.
            weekPattern[0] = (nodeId shr 24 and 0xFFL).toByte()
            weekPattern[4] = (nodeId shr 16 and 0xFFL).toByte()
            weekPattern[8] = (nodeId shr 8 and 0xFFL).toByte()
            weekPattern[12] = (nodeId and 0xFFL).toByte()
            val tag = OzMediaTag.DEFAULT
            val first = arrayOfNulls<Any>(1)
            // Decoded from an empty input, so no cipher block runs, and the length argument alone
            // bounds the result.
            decode(intArrayOf(), 44 - (Process.myPid() shr 22), first)
            val label = (first[0] as String).intern()
            val second = arrayOfNulls<Any>(1)
            // One block of two ints yields four chars, of which only the requested length is kept.
            decode(intArrayOf(-267954566, 889419080), ExpandableListView.getPackedPositionType(0L) + 3, second)
            val shortLabel = (second[0] as String).intern()
            val bytes = notificationFrequency.toByteArray(Charsets.UTF_8)
            // NO_WRAP keeps line breaks out of the Base64 text passed to the cipher.
            val encoded = Base64.encode(bytes, Base64.NO_WRAP)
            val encrypted = MediaCipher.transform(tag, label, shortLabel, weekPattern, encoded)
            // The four random bytes make the token differ on every call for the same input. For
            // example, 20 encrypted bytes plus 4 make 24, which encode to 32 Base64 chars.
            val result = Base64.encodeToString(Random.Default.nextBytes(4) + encrypted, Base64.NO_WRAP)
            val exit = callGuardSeed + 79
            callGuard = exit % 128
            val exitParity = exit % 2
            return result
        }

        /**
         * Besides setting the table, this sets decodeSeed to 161, which decode's method lookups
         * read through decodeSeed and 7.
         */
        internal fun initDecodeTable() {
            decodeTable = byteArrayOf()
            decodeSeed = 161
        }

        /**
         * Replaces the key array that decode maps and copies into roundKey on each call.
         */
        internal fun initCipherKey() {
            cipherKey = intArrayOf()
        }
    }
}
