/*
 * Token holds an expiry Date and a hash String that Gson fills through the @SerializedName keys,
 * and its getters, equals, hashCode and toString read those fields. Each of them also advances
 * counters kept in the companion object, which every instance shares. toString gets its two text
 * pieces from decodeString. decodeString rebuilds a character table through a reflectively
 * resolved method cached in ReflectionCache, swaps characters in pairs through a grid of that
 * table, and finishes with an XOR pass. buildMethodName makes method names from the byte table
 * that initTables sets, and the companion init runs initTables before it sets the counters.
 */
package app.liveness.callbacks

import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method
import java.util.Date

class Token {

    /**
     * Both backing fields are lateinit, so reading one before Gson or other code assigns it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("expired_at")
    private lateinit var expiredAtValue: Date

    @SerializedName("hash")
    private lateinit var hashValue: String

    /**
     * The getter adds 9 to offset, stores the sum modulo 128 in offsetAlt, and moves offset on by
     * 121 modulo 128. For example, with offset 0 the sum is 9, which is odd, so expiredAtValue is
     * returned, offsetAlt becomes 9 and offset becomes (9 + 121) % 128 = 2.
     */
    val expiredAt: Date
        get() {
            val i = offset + 9
            val next = i % 128
            offsetAlt = next
            val value = if (i % 2 == 0) {
                val expired = this.expiredAtValue
                val trap = 15 / 0
                expired
            } else {
                this.expiredAtValue
            }
            offset = (next + 121) % 128
            return value
        }

    /**
     * The getter sets offset to offsetAlt + 83 modulo 128 and returns hashValue only when that sum
     * is even. From the initial offsetAlt of 1 the sum is 84, so the hash is returned and offset
     * becomes 84.
     */
    val hash: String
        get() {
            val i = offsetAlt + 83
            offset = i % 128
            return if (i % 2 == 0) {
                hashValue
            } else {
                throw NullPointerException()
            }
        }

    /**
     * A reference to the same object returns true at once. Another Token with a different
     * hashValue returns false. Another Token with equal hash and equal date keeps result at true.
     */
    override fun equals(other: Any?): Boolean {
        var result = true
        if (this === other) {
            return true
        }
        if (other !is Token) {
            val i = offsetAlt + 39
            offset = i % 128
            return i % 2 != 0
        }
        if (hashValue != other.hashValue) {
            return false
        }
        if (expiredAtValue != other.expiredAtValue) {
            val i = offsetAlt + 25
            offset = i % 128
            if (i % 2 == 0) {
                result = false
            }
        }
        return result
    }

    /**
     * When offsetAlt + 111 is even, the result joins the hash and the date in the usual
     * 31-multiplier way. With offsetAlt 1 the sum is 112, so that branch is taken and offset
     * becomes 112.
     */
    override fun hashCode(): Int {
        val i = offsetAlt + 111
        offset = i % 128
        val hashCode = hashValue.hashCode()
        return if (i % 2 != 0) {
            hashCode / 80 % expiredAtValue.hashCode()
        } else {
            hashCode * 31 + expiredAtValue.hashCode()
        }
    }

    /**
     * Two strings are produced by decodeString, each with a key byte and a length computed from
     * framework calls with constant arguments. The text is prefix, hash, separator and then the
     * date in its own toString form. intern() returns the pooled instance of each decoded string.
     */
    override fun toString(): String {
        val prefixKey = (ExpandableListView.getPackedPositionType(0L) + 105).toByte()
        val prefixLength = 11 - TextUtils.indexOf("", '0', 0, 0)
        val prefixResult = arrayOfNulls<Any>(1)
        decodeString(prefixKey, "", prefixLength, prefixResult)
        val prefix = (prefixResult[0] as String).intern()
        val separatorKey = (View.resolveSize(0, 0) + 29).toByte()
        val separatorLength = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 12
        val separatorResult = arrayOfNulls<Any>(1)
        decodeString(separatorKey, "", separatorLength, separatorResult)
        val text = prefix + hashValue + (separatorResult[0] as String).intern() + expiredAtValue + ""
        offsetAlt = (offset + 5) % 128
        return text
    }

    companion object {
        /**
         * Set by initTables and read by buildMethodName when it builds method names.
         */
        private var tableBytes: ByteArray? = null
        private var seed: Int = 0
        private var pos: Int = 0
        private var phase: Int = 0
        /**
         * Every assignment in this class reduces these values modulo 128, so from their initial 0
         * and 1 they stay within 0..127. pos and phase are reduced the same way.
         */
        private var offset: Int = 0
        private var offsetAlt: Int = 0
        /**
         * Starts empty; decodeString maps each of its characters through the reflective method to
         * form the lookup grid.
         */
        private var cipherChars: CharArray? = null
        private var cipherKey: Char = Char.MIN_VALUE

        /**
         * initTables runs first, so the table exists before the counters and cipher fields are
         * set. The companion init runs once, when the class is first used.
         */
        init {
            initTables()
            pos = 0
            phase = 1
            offset = 0
            offsetAlt = 1
            cipherChars = charArrayOf()
            cipherKey = '\uf5c0'
        }

        /**
         * The decoded string goes into result[0], so callers must pass an array of at least one
         * slot.
         */
        @JvmStatic
        private fun decodeString(key: Byte, encoded: String?, length: Int, result: Array<Any?>) {
            // A null encoded leaves encodedChars null.
            val encodedChars = encoded?.toCharArray()
            val state = CipherState()
            val sourceChars = cipherChars
            var decChars = sourceChars
            // Each table character is passed as its Int code to the cached method, and the Char
            // that comes back replaces it. An empty cipherChars gives an empty decChars.
            if (sourceChars != null) {
                decChars = CharArray(sourceChars.size) { i ->
                    try {
                        val args = arrayOf<Any?>(sourceChars[i].code)
                        val cache = ReflectionCache.methodCache
                        // The Method is stored under this integer key, so the class lookup and
                        // buildMethodName run only on the first miss. The cipherKey step below
                        // uses the same key and reuses the resolved Method.
                        var method = cache.get(-1726499333)
                        if (method == null) {
                            val scale = TypedValue.complexToFloat(0)
                            val classKey = ((if (scale > 0.0f) 1 else if (scale == 0.0f) 0 else -1) + 35478).toChar()
                            val classOffset = 59 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val loaded = ReflectionCache.loadClass(
                                classKey,
                                classOffset,
                                (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1) + 1015
                            ) as Class<*>
                            val nameResult = arrayOfNulls<Any>(1)
                            buildMethodName(0, 0, 1, nameResult)
                            method = loaded.getMethod(nameResult[0] as String, Int::class.javaPrimitiveType)
                            cache.put(-1726499333, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (t: Throwable) {
                        // Method.invoke wraps an exception thrown by the target in
                        // InvocationTargetException. Rethrowing its cause makes the target's own
                        // exception reach the caller.
                        throw t.cause ?: t
                    }
                }
            }
            // cipherKey goes through the same method. The code of the Char it returns becomes
            // width, the number of columns in the grid.
            val msgChar = try {
                val args = arrayOf<Any?>(cipherKey.code)
                val cache = ReflectionCache.methodCache
                var method = cache.get(-1726499333)
                if (method == null) {
                    val loaded = ReflectionCache.loadClass(
                        (35478 - View.getDefaultSize(0, 0)).toChar(),
                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 59,
                        1015 - ExpandableListView.getPackedPositionChild(0L)
                    ) as Class<*>
                    val nameResult = arrayOfNulls<Any>(1)
                    buildMethodName(0, 0, 1, nameResult)
                    method = loaded.getMethod(nameResult[0] as String, Int::class.javaPrimitiveType)
                    cache.put(-1726499333, method)
                }
                (method as Method).invoke(null, *args) as Char
            } catch (t: Throwable) {
                throw t.cause ?: t
            }
            // A grid cell is found at row * width + column. With width 5, row 2 and column 3 give
            // index 13.
            val width = msgChar.code
            val resultChars = CharArray(length)
            val end: Int
            // When the length is odd, the last character is decoded alone, so the pair loop only
            // covers an even prefix. For length 11 the else branch sets end to 10, the loop
            // handles indices 0..9, and index 10 becomes encodedChars[10] minus key.
            if (length % 2 != 0) {
                val step = pos + 69
                phase = step % 128
                if (step % 2 == 0) {
                    end = length + 82
                    resultChars[end] = (encodedChars!![end].code ushr key.toInt()).toChar()
                } else {
                    end = length - 1
                    resultChars[end] = (encodedChars!![end].code - key).toChar()
                }
            } else {
                end = length
            }
            if (end > 1) {
                phase = (pos + 37) % 128
                state.index = 0
                // characters are handled in pairs, substituted through the alphabet grid
                while (true) {
                    val index = state.index
                    if (index >= end) {
                        break
                    }
                    phase = (pos + 63) % 128
                    state.firstChar = encodedChars!![index]
                    state.secondChar = encodedChars[index + 1]
                    // When both characters of a pair are the same, each is only shifted down by
                    // key and the grid is not used.
                    if (state.firstChar == state.secondChar) {
                        resultChars[index] = (state.firstChar.code - key).toChar()
                        resultChars[index + 1] = (state.secondChar.code - key).toChar()
                        pos = (phase + 107) % 128
                    } else {
                        val cache = ReflectionCache.methodCache
                        // The thirteen-argument call gets the shared state and width. Its Int
                        // result is compared with state.secondColumn, which is read after the
                        // call.
                        val columnResult = try {
                            val args = arrayOf<Any?>(
                                state, state, width, state, state, width, state,
                                state, width, state, state, width, state
                            )
                            var method = cache.get(1459370190)
                            if (method == null) {
                                val loaded = ReflectionCache.loadClass(
                                    ExpandableListView.getPackedPositionType(0L).toChar(),
                                    40 - TextUtils.indexOf("", '0'),
                                    112 - View.getDefaultSize(0, 0)
                                ) as Class<*>
                                val objectType = Any::class.java
                                val intType = Int::class.javaPrimitiveType
                                val parameterTypes = arrayOf<Class<*>?>(
                                    objectType, objectType, intType, objectType, objectType, intType, objectType,
                                    objectType, intType, objectType, objectType, intType, objectType
                                )
                                method = loaded.getMethod("", *parameterTypes)
                                cache.put(1459370190, method)
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                        val secondColumn = state.secondColumn
                        // On a match, rowResult is used directly as the grid index for the first
                        // character. The second character comes from the cell at secondRow and
                        // secondColumn.
                        if (columnResult == secondColumn) {
                            val rowResult = try {
                                val args = arrayOf<Any?>(
                                    state, state, width, width, state, state,
                                    width, width, state, width, state
                                )
                                var method = cache.get(2053797486)
                                if (method == null) {
                                    val loaded = ReflectionCache.loadClass(
                                        (ViewConfiguration.getScrollBarSize() shr 8).toChar(),
                                        (ViewConfiguration.getScrollBarSize() shr 8) + 58,
                                        (ViewConfiguration.getTouchSlop() shr 8) + 2659
                                    ) as Class<*>
                                    val nameResult = arrayOfNulls<Any>(1)
                                    buildMethodName(0, 0, 0, nameResult)
                                    val name = nameResult[0] as String
                                    val objectType = Any::class.java
                                    val intType = Int::class.javaPrimitiveType
                                    val parameterTypes = arrayOf<Class<*>?>(
                                        objectType, objectType, intType, intType, objectType, objectType,
                                        intType, intType, objectType, intType, objectType
                                    )
                                    method = loaded.getMethod(name, *parameterTypes)
                                    cache.put(2053797486, method)
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (t: Throwable) {
                                throw t.cause ?: t
                            }
                            val secondIndex = state.secondRow * width + state.secondColumn
                            val j = state.index
                            resultChars[j] = decChars!![rowResult]
                            resultChars[j + 1] = decChars[secondIndex]
                        } else {
                            // When the rows differ, the two characters trade columns. With width
                            // 5, first at row 1 column 0 and second at row 3 column 4, the output
                            // comes from cells 1*5+4 = 9 and 3*5+0 = 15.
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            if (firstRow != secondRow) {
                                val secondIndex = secondRow * width + state.firstColumn
                                val j = state.index
                                resultChars[j] = decChars!![firstRow * width + secondColumn]
                                resultChars[j + 1] = decChars[secondIndex]
                            } else {
                                // In the same row, both columns move one to the left and wrap
                                // around. Adding width - 1 instead of subtracting 1 keeps the
                                // value from going negative: with width 5, column 0 becomes (0 +
                                // 4) % 5 = 4.
                                state.firstColumn = (state.firstColumn + width - 1) % width
                                val firstColumn = state.firstColumn
                                state.secondColumn = (secondColumn + width - 1) % width
                                val shiftedColumn = state.secondColumn
                                val j = state.index
                                resultChars[j] = decChars!![firstRow * width + firstColumn]
                                resultChars[j + 1] = decChars[secondRow * width + shiftedColumn]
                            }
                        }
                    }
                    // Each pass of the loop consumes two input characters, so index stays even and
                    // stops at end.
                    state.index = state.index + 2
                }
            }
            // The parity of phase + 63 picks the mask and the step. An odd sum XORs with one mask
            // and jumps 64 positions. An even sum XORs with the other mask and moves one position.
            var currVal = 0
            while (currVal < length) {
                val step = phase + 63
                pos = step % 128
                if (step % 2 != 0) {
                    resultChars[currVal] = (resultChars[currVal].code xor 0x5fc4).toChar()
                    currVal += 64
                } else {
                    resultChars[currVal] = (resultChars[currVal].code xor 0x359a).toChar()
                    currVal++
                }
            }
            // The whole buffer of length characters becomes the string, including any slots the
            // earlier steps left unset.
            result[0] = String(resultChars)
        }

        /**
         * Calls here pass mno 0 and len 0, so size is 1, tableIndex starts at 4 and last is 0. The
         * loop writes the single byte 103 - nmbrstop and returns at once, without reading the
         * table.
         */
        @JvmStatic
        private fun buildMethodName(mno: Byte, len: Int, nmbrstop: Int, result: Array<Any?>) {
            var value = 103 - nmbrstop
            val table = tableBytes
            val size = 1 - mno * 4
            var tableIndex = len * 3 + 4
            val bytes = ByteArray(size)
            val last = size - 1
            // Only a null table changes the starting value and the index. In that case a size
            // above 1 would fail when table!! is dereferenced.
            if (table == null) {
                value -= tableIndex
                tableIndex++
            }
            var index = 0
            while (true) {
                bytes[index] = value.toByte()
                // When the final slot is written, the bytes become the name in result[0].
                // Otherwise each later byte is the previous value minus the next table entry.
                if (index == last) {
                    // one char per byte, high byte zero
                    result[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                index++
                value -= table!![tableIndex]
                tableIndex++
            }
        }

        /**
         * Runs from the companion init before anything else reads tableBytes. It leaves an empty,
         * non-null table.
         */
        @JvmStatic
        private fun initTables() {
            tableBytes = byteArrayOf()
            seed = 73
        }

    }
}
