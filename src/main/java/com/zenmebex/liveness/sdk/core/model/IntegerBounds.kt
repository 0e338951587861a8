/*
 * Holds an optional lower and an optional upper integer bound with value equality, a matching hash
 * and a text form. Every public method reads or writes the companion cursors cursorC and cursorD,
 * which all instances share. Each getter returns only when its cursor has the right parity on
 * entry, so the order of calls across instances decides whether a getter returns or throws.
 * toString builds its text from two strings produced by decodeWithKey, which resolves four helper
 * methods by reflection, names them with decodeBytes and caches them in
 * ReflectionCache.methodCache.
 */
package com.zenmebex.liveness.sdk.core.model

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.internal.StatusChange
import java.lang.reflect.Method

/**
 * Either bound may be null, and no ordering between the two is checked.
 */
class IntegerBounds(
    private val lowerBound: Int?,
    private val upperBound: Int?,
) {
    /**
     * Returns upperBound only when cursorC is even on entry: adding 99, reducing mod 128 and
     * adding 47 leaves exit with cursorC's parity. From the initial cursorC = 0: cursorD = 99,
     * exit = 146, cursorC = 18, and the value is returned. Otherwise it throws
     * NullPointerException after updating both cursors.
     */
    fun getUpperBound(): Int? {
        val entry = cursorC + 99
        cursorD = entry % 128
        val value = upperBound
        // Counter check; the expected path returns the value.
        val exit = cursorD + 47
        cursorC = exit % 128
        if (exit % 2 == 0) {
            return value
        }
        throw NullPointerException()
    }

    /**
     * Returns lowerBound only when cursorD is odd on entry, since exit = (cursorD + 61) % 128 + 17
     * has the same parity as cursorD. From the initial cursorD = 1: cursorC = 62, exit = 79,
     * cursorD = 79, and the value is returned. An even cursorD ends in ArithmeticException.
     */
    fun getLowerBound(): Int? {
        val entry = cursorD + 61
        cursorC = entry % 128
        val value = lowerBound
        // Counter check; the expected path returns the value.
        val exit = cursorC + 17
        cursorD = exit % 128
        if (exit % 2 != 0) {
            return value
        }
        throw ArithmeticException("/ by zero")
    }

    /**
     * Compares both bounds by value, with null equal only to null. Only a type mismatch or an
     * upper mismatch moves cursorC; identity, a lower mismatch or a full match leaves the cursors
     * alone. Example: with cursorD = 1, comparing against a String sets cursorC to 8, so
     * getUpperBound keeps returning.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntegerBounds) {
            cursorC = (cursorD + 7) % 128
            return false
        }

        // Comparing Int? with != uses equals, so equal boxed values match even when they are
        // distinct objects.
        if (lowerBound != other.lowerBound) return false
        if (upperBound != other.upperBound) {
            cursorC = (cursorD + 93) % 128
            return false
        }

        return true
    }

    /**
     * Combines as 31 * lower + upper, with 0 for a null bound, so equal bounds give equal hashes:
     * (2, 5) hashes to 67 and (null, 5) to 5. A null upper bound also moves cursorD, and every
     * call then sets cursorC from cursorD.
     */
    override fun hashCode(): Int {
        val lowerHash = (lowerBound?.hashCode() ?: 0) * 31
        var upperHash = 0
        val upper = upperBound
        if (upper == null) {
            cursorD = (cursorC + 25) % 128
        } else {
            upperHash = upper.hashCode()
        }
        val result = lowerHash + upperHash
        cursorC = (cursorD + 57) % 128
        return result
    }

    /**
     * Concatenates a decoded prefix, lowerBound, a decoded separator and upperBound. A null bound
     * appears as the text null, because Kotlin's toString and string concatenation render null
     * that way. Each decoded piece is interned, and the call ends by setting cursorC to (cursorD +
     * 39) % 128.
     */
    override fun toString(): String {
        val firstKey = (59611 - (android.os.Process.myTid() shr 22)).toChar()
        val firstOffset = TextUtils.indexOf("", '0', 0) - 1665150873
        val firstPart = arrayOfNulls<Any>(1)
        decodeWithKey("", "\u0000\u0000\u0000\u0000", firstKey, "", firstOffset, firstPart)
        val prefix = (firstPart[0] as String).intern()
        val lower = lowerBound.toString()
        val secondKey = (11350 - View.getDefaultSize(0, 0)).toChar()
        val secondOffset = ViewConfiguration.getPressedStateDuration() shr 16
        val secondPart = arrayOfNulls<Any>(1)
        decodeWithKey("", "\u0000\u0000\u0000\u0000", secondKey, "", secondOffset, secondPart)
        val text = prefix + lower + (secondPart[0] as String).intern() + upperBound + ""
        cursorC = (cursorD + 39) % 128
        return text
    }

    /**
     * Every IntegerBounds instance shares the state held here.
     */
    private companion object {
        /**
         * Step table for decodeBytes; initKeyTable, called from the init block, replaces the null
         * initializer with an empty array.
         */
        private var keyTable: ByteArray? = null
        private var keyOffset: Int = 0

        private fun initKeyTable() {
            keyTable = ByteArray(0)
            keyOffset = 223
        }

        /**
         * Produces an ISO-8859-1 string of 1 - len * 3 bytes. Every caller passes len 0, which
         * gives exactly one byte, so the loop returns before reading the table. While keyTable is
         * set, the first byte is value2 + 65; each later byte adds the next table entry, starting
         * at index 4 - so * 3, to the running value.
         */
        private fun decodeBytes(so: Short, value2: Short, len: Byte, resultArray: Array<Any?>) {
            val table = keyTable
            val n = 1 - len * 3
            var keyI = 4 - so * 3
            var c = value2 + 65
            val decoded = ByteArray(n)
            val last = n - 1
            var wi = 0
            if (table == null) {
                c = keyI + c
                keyI++
            }
            while (true) {
                decoded[wi] = c.toByte()
                if (wi == last) {
                    resultArray[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                wi++
                val step = table!![keyI]
                keyI++
                c += step
            }
        }

        /**
         * cursorA and cursorB drive decodeWithKey; cursorC and cursorD are the counters read by
         * getUpperBound and getLowerBound.
         */
        private var cursorA = 0
        private var cursorB = 1
        private var cursorC = 0
        private var cursorD = 1
        /**
         * Each of these is xored with one shared 64-bit constant inside decodeWithKey to form the
         * per-character xor terms. The seedMask and xorKey results are narrowed to Int and Char
         * after that xor.
         */
        private var seedKey = 7306645764130280347L
        private var seedMask = 916001691
        private var xorKey = '\uae9f'

        /**
         * Decodes ptr one character at a time. salt is copied into xorTable with its first entry
         * xored by other, and mask is copied into mixTable with len added to its third entry. For
         * each position, four reflected helpers, each cached under a fixed key, take the shared
         * cursor. Two of them pick slot and modifier, one receives a product built from xorTable
         * and a mixTable entry, and one returns a replacement for mixTable[modifier].
         * xorTable[modifier] then takes cursor.AnalysisRequest, and the output character xors the
         * input with that entry and the three seed terms.
         */
        private fun decodeWithKey(
            ptr: String,
            mask: String,
            other: Char,
            salt: String,
            len: Int,
            resultArray: Array<Any?>,
        ) {
            // The body runs only when cursorA is even on entry: cursorB becomes (cursorA + 29) %
            // 128, which is odd, so maskStep is even. From cursorA = 0: cursorB = 29, maskStep =
            // 84, cursorA = 84, and the decode continues. Since cursorA stays even, later calls
            // pass this check too.
            var start = cursorA
            cursorB = (start + 117) % 128
            start += 29
            cursorB = start % 128
            val saltChars = salt.toCharArray()
            val maskStep = cursorB + 55
            cursorA = maskStep % 128
            val maskChars = mask.toCharArray()
            if (maskStep % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            val values = ptr.toCharArray()
            val cursor = StatusChange()
            val xorTable = CharArray(saltChars.size)
            val mixTable = CharArray(maskChars.size)
            System.arraycopy(saltChars, 0, xorTable, 0, saltChars.size)
            System.arraycopy(maskChars, 0, mixTable, 0, maskChars.size)
            // These two edits make the tables depend on the key character and length supplied by
            // the caller, not only on salt and mask.
            xorTable[0] = (xorTable[0].code xor other.code).toChar()
            mixTable[2] = mixTable[2] + len
            val resultChars = CharArray(values.size)
            cursor.getMediaSet = 0
            while (cursor.getMediaSet < values.size) {
                cursorB = (cursorA + 65) % 128
                val cache = ReflectionCache.methodCache
                val slot = try {
                    var method = cache[-949388321]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (TextUtils.indexOf("", "") + 58282).toChar(),
                            37 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                            KeyEvent.keyCodeFromString("") + 1806
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0x34, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java)
                        cache[-949388321] = method
                    }
                    (method as Method).invoke(null, cursor) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val modifier = try {
                    var method = cache[796049249]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val owner = ReflectionCache.loadClass(
                            ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toChar(),
                            43 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                            Drawable.resolveOpacity(0, 0) + 682
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0x35, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java)
                        cache[796049249] = method
                    }
                    (method as Method).invoke(null, cursor) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Cycles through the first four xorTable entries by position.
                val product = xorTable[cursor.getMediaSet % 4].code * 32718
                val entry = mixTable[slot]
                try {
                    var method = cache[-1746602943]
                    if (method == null) {
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val owner = ReflectionCache.loadClass(
                            (java.lang.Long.signum(SystemClock.elapsedRealtime()) + 59958).toChar(),
                            (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 53,
                            921 - Color.red(0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0x36, 0, name)
                        val intType = Int::class.javaPrimitiveType
                        method = owner.getMethod(name[0] as String, Any::class.java, intType, intType)
                        cache[-1746602943] = method
                    }
                    (method as Method).invoke(null, cursor, product, entry.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val modifierProduct = xorTable[modifier].code * 32718
                val modifierEntry = mixTable[slot]
                val replacement = try {
                    var method = cache[1566419377]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val owner = ReflectionCache.loadClass(
                            (55053 - java.lang.Long.signum(android.os.Process.getElapsedCpuTime())).toChar(),
                            40 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                            Color.blue(0) + 1119
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0, 0, name)
                        val intType = Int::class.javaPrimitiveType
                        method = owner.getMethod(name[0] as String, intType, intType)
                        cache[1566419377] = method
                    }
                    (method as Method).invoke(null, modifierProduct, modifierEntry.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The tables are updated before the output character is computed, so this position
                // already uses the new xorTable[modifier], and later positions see both changes.
                mixTable[modifier] = replacement
                xorTable[modifier] = cursor.AnalysisRequest
                val index = cursor.getMediaSet
                resultChars[index] = (values[index].code.toLong()
                    xor xorTable[modifier].code.toLong()
                    xor (seedKey xor 0x65666b9c3699139bL)
                    xor (seedMask.toLong() xor 0x65666b9c3699139bL).toInt().toLong()
                    xor (xorKey.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong()).toInt().toChar()
                // Advancing after the write keeps index aligned between values and resultChars.
                cursor.getMediaSet = index + 1
            }
            resultArray[0] = String(resultChars)
        }

        /**
         * Runs after the property initializers above, so it resets the cursors and seeds to the
         * same starting values and fills keyTable. Because keyTable is declared earlier, its null
         * initializer cannot overwrite this assignment.
         */
        init {
            initKeyTable()
            cursorA = 0
            cursorB = 1
            cursorC = 0
            cursorD = 1
            seedKey = 7306645764130280347
            seedMask = 916001691
            xorKey = '\uae9f'
        }
    }
}
