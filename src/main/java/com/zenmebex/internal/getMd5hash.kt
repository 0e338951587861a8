/*
 * Turns a JSON array of strings into a list of statusListenerdefault values. Gson calls read,
 * which hands each string to the setMediaSet function and keeps the enum constant whose
 * getAnalyses value equals that function's result. setMediaSet builds a name string with
 * decryptChars and passes it, with the JSON string, to getCommon.getAnalyses. decryptChars looks
 * up helper methods by reflection and caches them in ReflectionCache.methodCache under fixed
 * integer keys. The object's counters and key fields persist between calls, so the branch
 * decryptName takes depends on the calls made before it.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Method
import kotlin.jvm.internal.Lambda
import kotlin.math.sign

/**
 * Gson adapter whose read yields a List of statusListenerdefault values, one per array element and
 * in the same order.
 */
internal class getMd5hash : TypeAdapter<Any?>() {
    override fun write(out: JsonWriter, value: Any?) {
    }

    /**
     * A string with no matching constant becomes null but keeps its slot, so ["a","b"] always
     * yields a list of size two. With no constants declared, every slot is null.
     */
    private fun readStatuses(reader: JsonReader): List<statusListenerdefault?> {
        reader.beginArray()
        // generateSequence stops at the first null, which only appears once hasNext is false, so
        // every element is consumed. A non-string element makes nextString throw.
        val balance = generateSequence { if (reader.hasNext()) reader.nextString() else null }
            .map(setMediaSet)
            .map { s -> enumValues<statusListenerdefault>().firstOrNull { it.getAnalyses() == s } }
            .toList()
        // The sequence is lazy, so toList on the line above must run before this; otherwise
        // endArray would be reached with elements still unread.
        reader.endArray()
        return balance
    }

    override fun read(`in`: JsonReader): Any? {
        return readStatuses(`in`)
    }

    /**
     * Single shared instance used as the map step in readStatuses. Its fields are set once in init
     * and then changed by each call.
     */
    private object setMediaSet : Lambda<Any?>(1), (Any?) -> Any? {
        private var keyBytes: ByteArray? = null
        private var keySeed: Int = 0
        private var xorKey: Char = '\u0000'
        private var alphabet: CharArray? = null
        /**
         * These four counters are kept in the range 0 to 127 by the modulo steps. Only the parity
         * of indexA affects output, because it selects the branch in decryptName.
         */
        private var counterA: Int = 0
        private var counterB: Int = 0
        private var indexA: Int = 0
        private var indexB: Int = 0

        /**
         * Runs once, when the object is first used, so the key fields and alphabet exist before
         * any call reads them.
         */
        init {
            initKeyBytes()
            counterA = 0
            counterB = 1
            indexA = 0
            indexB = 1
            initAlphabet()
            // The sum is always odd here, so this never throws
            val check = indexA + 11
            indexB = check % 128
            if (check % 2 == 0) {
                throw NullPointerException()
            }
        }

        private fun initAlphabet() {
            this.alphabet = CharArray(0)
            this.xorKey = '\uf5c6'
        }

        private fun initKeyBytes() {
            keyBytes = byteArrayOf()
            keySeed = 133
        }

        // Builds a reflective member name from the key bytes
        private fun buildKeyName(arg1: Byte, arg2: Short, arg3: Short, result: Array<Any?>) {
            // The key index starts at 4 minus twice arg1, and the output has arg2 times 3 plus 1
            // bytes; for example, arg2 of 2 gives 7. The first byte is arg3 plus 102, truncated to
            // a byte. Each later byte is the previous value minus the next key byte. ISO_8859_1
            // maps each byte to one char.
            var index = 4 - arg1 * 2
            var value = arg3 + 102
            val key = keyBytes
            val array = ByteArray(arg2 * 3 + 1)
            val last = array.size - 1
            var pos = 0
            if (key == null) {
                value = index - last
                index++
            }
            while (true) {
                array[pos] = value.toByte()
                if (pos == last) {
                    result[0] = String(array, Charsets.ISO_8859_1)
                    return
                }
                pos++
                value -= key!![index]
                index++
            }
        }

        private fun decryptName(arg: String): String {
            val step = indexA + 31
            indexB = step % 128
            val result = arrayOfNulls<Any>(1)
            if (step % 2 != 0) {
                val key = (119 - TextUtils.getCapsMode("", 0, 0)).toByte()
                val length = 9 - ViewConfiguration.getGlobalActionKeyTimeout().sign
                decryptChars(key, "", length, result)
            } else {
                val key = (20 - TextUtils.getCapsMode("", 0, 0)).toByte()
                val length = 117 shl ViewConfiguration.getGlobalActionKeyTimeout().sign
                decryptChars(key, "", length, result)
            }
            // The decoded name is interned before being passed, with the caller's string, to
            // getCommon.getAnalyses, whose result is what readStatuses compares.
            val analyses = getCommon.getAnalyses((result[0] as String).intern(), arg)
            val next = indexB + 41
            indexA = next % 128
            return analyses
        }

        private fun decryptChars(arg1: Byte, arg2: String, arg3: Int, result: Array<Any?>) {
            // This and the other counterA/counterB updates only move the counters; no decoded
            // character depends on them.
            counterB = (counterA + 19) % 128
            val cs = arg2.toCharArray()
            val e = CipherState()
            var setChars = alphabet
            if (setChars != null) {
                // Each alphabet char is passed through the cached reflective method, building the
                // grid that later lookups index as row times width plus column.
                val cs1 = CharArray(setChars.size)
                var i = 0
                while (i < cs1.size) {
                    counterA = (counterB + 43) % 128
                    val c = setChars[i]
                    cs1[i] = try {
                        // Resolved methods are cached in ReflectionCache.methodCache
                        var method = ReflectionCache.methodCache[-1726499333]
                        if (method == null) {
                            val cls = ReflectionCache.loadClass(
                                ((ViewConfiguration.getDoubleTapTimeout() shr 16) + 35478).toChar(),
                                59 - Gravity.getAbsoluteGravity(0, 0),
                                1016 - TextUtils.getOffsetAfter("", 0)
                            ) as Class<*>
                            val keyByte = keyBytes!![3]
                            val name = arrayOfNulls<Any>(1)
                            buildKeyName(keyByte, keyByte.toShort(), keyByte.toShort(), name)
                            method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache[-1726499333] = method
                        }
                        (method as Method).invoke(null, c.code) as Char
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    i++
                }
                setChars = cs1
            }
            // width is the grid's row length, obtained by passing xorKey's code through the same
            // cached method. Every grid index below is computed from it.
            val width = try {
                var method = ReflectionCache.methodCache[-1726499333]
                if (method == null) {
                    val cls = ReflectionCache.loadClass(
                        (KeyEvent.normalizeMetaState(0) + 35478).toChar(),
                        59 - View.MeasureSpec.getMode(0),
                        (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1016
                    ) as Class<*>
                    val keyByte = keyBytes!![3]
                    val name = arrayOfNulls<Any>(1)
                    buildKeyName(keyByte, keyByte.toShort(), keyByte.toShort(), name)
                    method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    ReflectionCache.methodCache[-1726499333] = method
                }
                ((method as Method).invoke(null, xorKey.code) as Char).code
            } catch (t: Throwable) {
                throw t.cause ?: t
            }
            val cs1 = CharArray(arg3)
            val end: Int
            // An odd length leaves one char unpaired. For arg3 of 5, end is 4: pairs are decoded
            // at 0 and 2, and char 4 is only shifted down by arg1.
            if (arg3 % 2 != 0) {
                end = arg3 - 1
                cs1[end] = (cs[end].code - arg1).toChar()
            } else {
                end = arg3
            }
            // Characters are decoded in pairs
            if (end > 1) {
                e.getMediaSet = 0
                while (true) {
                    val pos = e.getMediaSet
                    if (pos >= end) {
                        break
                    }
                    val first = cs[pos]
                    e.getAnalyses = first
                    val second = cs[pos + 1]
                    e.setAnalyses = second
                    if (first != second) {
                        val cell = try {
                            val obj = Any::class.java
                            val intType = Int::class.javaPrimitiveType
                            var method = ReflectionCache.methodCache[1459370190]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass(
                                    TextUtils.getCapsMode("", 0, 0).toChar(),
                                    41 - Color.red(0),
                                    112 - View.MeasureSpec.makeMeasureSpec(0, 0)
                                ) as Class<*>
                                method = cls.getMethod(
                                    "",
                                    obj, obj, intType, obj, obj, intType, obj, obj, intType, obj, obj, intType, obj
                                )
                                ReflectionCache.methodCache[1459370190] = method
                            }
                            (method as Method).invoke(
                                null,
                                e, e, width, e, e, width, e, e, width, e, e, width, e
                            ) as Int
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                        val rundefault = e.rundefault
                        // Three cases follow: the reflective result equals e.rundefault; the two
                        // rows differ; or both chars share a row.
                        if (cell == rundefault) {
                            counterA = (counterB + 93) % 128
                            val index = try {
                                val obj = Any::class.java
                                val intType = Int::class.javaPrimitiveType
                                var method = ReflectionCache.methodCache[2053797486]
                                if (method == null) {
                                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                    val cls = ReflectionCache.loadClass(
                                        TextUtils.indexOf("", "", 0, 0).toChar(),
                                        58 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1),
                                        2659 - Color.green(0)
                                    ) as Class<*>
                                    val keyByte = keyBytes!![3]
                                    val name = arrayOfNulls<Any>(1)
                                    buildKeyName(keyByte, keyByte.toShort(), (keyByte + 1).toByte().toShort(), name)
                                    method = cls.getMethod(
                                        name[0] as String,
                                        obj, obj, intType, intType, obj, obj, intType, intType, obj, intType, obj
                                    )
                                    ReflectionCache.methodCache[2053797486] = method
                                }
                                (method as Method).invoke(
                                    null,
                                    e, e, width, width, e, e, width, width, e, width, e
                                ) as Int
                            } catch (t: Throwable) {
                                throw t.cause ?: t
                            }
                            // Example: with width 5, setMediaSet 2 and rundefault 3, secondIndex
                            // is 2*5+3 = 13.
                            val secondIndex = e.setMediaSet * width + e.rundefault
                            val p = e.getMediaSet
                            cs1[p] = setChars!![index]
                            cs1[p + 1] = setChars[secondIndex]
                        } else {
                            // When the rows differ, the first char takes its own row with the
                            // column from rundefault. The second takes the other row with the
                            // column from getFolderMetaoz_liveness_sdk_8_12_4_fullRelease.
                            val row = e.AnalysisRequest
                            val otherRow = e.setMediaSet
                            if (row != otherRow) {
                                val secondIndex = otherRow * width + e.getFolderMetaoz_liveness_sdk_8_12_4_fullRelease
                                val p = e.getMediaSet
                                cs1[p] = setChars!![row * width + rundefault]
                                cs1[p + 1] = setChars[secondIndex]
                            } else {
                                val counter = counterB
                                counterA = (counter + 13) % 128
                                // When both chars share a row, each column moves one step left and
                                // wraps around. With width 5, column 0 becomes 4 and column 3
                                // becomes 2. The new columns are written back into e.
                                val firstColumn = (e.getFolderMetaoz_liveness_sdk_8_12_4_fullRelease + width - 1) % width
                                e.getFolderMetaoz_liveness_sdk_8_12_4_fullRelease = firstColumn
                                val secondColumn = (rundefault + width - 1) % width
                                e.rundefault = secondColumn
                                val p = e.getMediaSet
                                cs1[p] = setChars!![row * width + firstColumn]
                                cs1[p + 1] = setChars[otherRow * width + secondColumn]
                                counterA = (counter + 27) % 128
                            }
                        }
                    } else {
                        cs1[pos] = (first.code - arg1).toChar()
                        cs1[pos + 1] = (second.code - arg1).toChar()
                    }
                    // The position advances by two, and the loop exits once it reaches end. For
                    // odd lengths, the last char is never read as part of a pair.
                    e.getMediaSet += 2
                }
            }
            // The XOR covers all arg3 chars, including the unpaired last one, and is applied after
            // pair decoding.
            var k = 0
            while (k < arg3) {
                cs1[k] = (cs1[k].code xor 0x359a).toChar()
                k++
            }
            // The result is passed back through the array's single slot, the same way buildKeyName
            // returns its string.
            result[0] = String(cs1)
        }

        /**
         * The cast requires a String. readStatuses only passes values from nextString, so the cast
         * holds there. Only indexB changes here, so the branch choice in decryptName is
         * unaffected.
         */
        override fun invoke(p1: Any?): Any? {
            val before = indexA + 39
            indexB = before % 128
            val s = decryptName(p1 as String)
            val after = indexA + 91
            indexB = after % 128
            return s
        }
    }
}

/**
 * The statuses [getMd5hash] reads: each is matched by the digest of its JSON name, made with an
 * algorithm whose name is hidden. The statuses are not in this build, so it holds none.
 */
internal enum class statusListenerdefault(private val nameDigest: String) {
    ;

    /**
     * Returns the stored digest that readStatuses compares with each mapped JSON string.
     */
    fun getAnalyses(): String = nameDigest
}
