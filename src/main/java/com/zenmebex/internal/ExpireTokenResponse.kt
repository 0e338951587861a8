/*
 * Holds one token mapped by Gson, with equality and hash based on that string alone, and builds
 * toString from text produced by a private decoder. The decoder first builds a key by passing each
 * masked word through a method found by reflection. It then splits the input ints into 32-bit
 * halves and runs sixteen rounds, each with a further reflective combining step, writing four
 * chars per block. Reflected methods are kept in a shared cache under fixed int slots, so a class
 * is looked up only while its slot is empty. methodName rebuilds the reflected names from a byte
 * table of running differences held in the companion.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * The JSON field expire_token maps onto expireToken, and because the only parameter has a default,
 * Kotlin also emits a no-argument constructor.
 */
class ExpireTokenResponse(@SerializedName("expire_token") private val expireToken: String = "") {
    /**
     * Reference equality short-circuits; otherwise two instances are equal only when their tokens
     * are equal, which matches hashCode below.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true else other is ExpireTokenResponse && (expireToken == other.expireToken)
    override fun hashCode(): Int = expireToken.hashCode()
    /**
     * The decoded prefix is interned, so repeated calls share one String instance for it; the
     * token and a closing parenthesis follow it.
     */
    override fun toString(): String = run {
        decode(
            data = intArrayOf(),
            length = 32 - Color.red(0)
        ).intern() + expireToken + ")"
    }

    private companion object {
        /**
         * Both arrays are nullable and assigned only in init; decode and methodName read them but
         * never write them.
         */
        private var nameBytes: ByteArray? = null
        private var keyData: IntArray? = null

        init {
            nameBytes = byteArrayOf()
            keyData = intArrayOf()
        }

        // Decrypts text packed as 32-bit words with a 16-round Feistel cipher whose key is unmasked reflectively.
        private fun decode(data: IntArray, length: Int): String {
            // state carries the left and right halves and the block index across rounds; block
            // holds four 16-bit chars, and output has two chars per input int.
            val state = CipherState()
            val block = CharArray(4)
            val output = CharArray(data.size * 2)
            // In the first pass, each masked word goes through the reflected one-int method, and
            // an exception from inside it is unwrapped to its cause and rethrown; this pass only
            // sets the length of key.
            var maskedKey = keyData
            if (maskedKey != null) {
                val unmasked = IntArray(maskedKey.size)
                for (i in maskedKey.indices) {
                    unmasked[i] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val distance = PointF.length(0.0f, 0.0f)
                            val owner = ReflectionCache.loadClass(
                                (if (distance > 0.0f) 1 else if (distance == 0.0f) 0 else -1).toChar(),
                                (ViewConfiguration.getPressedStateDuration() shr 16) + 48,
                                TextUtils.indexOf("", '0', 0, 0) + 2203
                            ) as Class<*>
                            method = owner.getMethod(methodName(0, 0, 1), Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, maskedKey[i]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                maskedKey = unmasked
            }
            val key = IntArray(maskedKey!!.size)
            // The second pass repeats the unmasking, and its result is what gets copied into key;
            // it uses the same cache slot, so its class load runs only if the first pass left that
            // slot empty.
            var sourceKey = keyData
            if (sourceKey != null) {
                val unmasked = IntArray(sourceKey.size)
                for (i in sourceKey.indices) {
                    unmasked[i] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                                48 - KeyEvent.normalizeMetaState(0),
                                TextUtils.getTrimmedLength("") + 2202
                            ) as Class<*>
                            method = owner.getMethod(methodName(0, 0, 1), Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        (method as Method).invoke(null, sourceKey[i]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                sourceKey = unmasked
            }
            System.arraycopy(sourceKey!!, 0, key, 0, key.size)
            state.index = 0
            // Each pass reads data[index] and data[index + 1], so data needs an even length; each
            // char takes the high or low 16 bits of an int, so 0x00410042 gives 0x0041 and 0x0042.
            while (state.index < data.size) {
                var index = state.index
                block[0] = (data[index] shr 16).toChar()
                block[1] = data[index].toChar()
                block[2] = (data[index + 1] shr 16).toChar()
                index++
                block[3] = data[index].toChar()
                // Shifting the high char back by 16 rebuilds the original int, so 0x0041 and
                // 0x0042 give 0x00410042 again.
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // prepareKey(key) runs once before the rounds and once after the output chars of
                // every block.
                CipherState.prepareKey(key)
                for (round in 0 until 16) {
                    // Each round mixes left with key[round], passes it through roundFunction, and
                    // feeds the result together with state to the reflected four-argument method;
                    // its int return becomes the new right while the old right moves to left.
                    state.left = state.left xor key[round]
                    val mixed = CipherState.roundFunction(state.left)
                    val next = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ((ViewConfiguration.getTouchSlop() shr 8) + 41401).toChar(),
                                TextUtils.lastIndexOf("", '0', 0) + 44,
                                768 - Color.red(0)
                            ) as Class<*>
                            method = owner.getMethod(
                                methodName(0, 0, 2),
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java
                            )
                            cache[-598998207] = method
                        }
                        (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = next
                }
                // Undo the last swap and apply the output whitening words.
                val left = state.left
                val swapped = state.right
                state.left = swapped
                state.right = left
                // key[16] and key[17] are read here, so key must have at least 18 words.
                val right = left xor key[16]
                state.right = right
                val newLeft = swapped xor key[17]
                state.left = newLeft
                // ushr keeps the high half unsigned, and toChar keeps only the low 16 bits of each
                // word.
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (right ushr 16).toChar()
                block[3] = right.toChar()
                CipherState.prepareKey(key)
                val position = state.index
                // The output slot is position * 2, so the block at index 2 fills chars 4 through
                // 7.
                output[position * 2] = block[0]
                output[position * 2 + 1] = block[1]
                output[position * 2 + 2] = block[2]
                output[position * 2 + 3] = block[3]
                // The reflected two-argument call receives state after the block is written;
                // nothing else in this loop assigns state.index.
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[2060439031]
                    if (method == null) {
                        val type = ExpandableListView.getPackedPositionType(0L).toChar()
                        val offset = TextUtils.indexOf("", "") + 45
                        val friction = ViewConfiguration.getScrollFriction()
                        val owner = ReflectionCache.loadClass(
                            type,
                            offset,
                            (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1) + 2358
                        ) as Class<*>
                        method = owner.getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                        cache[2060439031] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are returned, so length must not exceed data.size * 2.
            return String(output, 0, length)
        }

        // Builds a reflective method name from the byte table.
        private fun methodName(count: Int, offset: Short, shift: Int): String {
            // The name has 1 - 2 * count bytes; the first byte is 114 - shift, and each later byte
            // adds the next table entry, starting at 4 - 4 * offset, to the previous byte.
            val size = 1 - count * 2
            val table = nameBytes
            var value = 114 - shift
            var position = 4 - offset * 4
            val bytes = ByteArray(size)
            var index = -1
            val last = size - 1
            // Without a table, position is folded into the start value and then advanced by one.
            if (table == null) {
                var next = position
                next++
                index = -1
                value = position + value
                position = next
            }
            while (true) {
                index++
                bytes[index] = value.toByte()
                // The loop breaks before the table read, so a one-byte name never touches the
                // table.
                if (index == last) break
                val next = table!![position]
                position++
                value = next + value
            }
            // Each byte is read as unsigned 0 to 255, so bytes above 127 become chars up to 255
            // instead of negative codes.
            return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() })
        }
    }
}
