/*
 * Holds one camera setup read from JSON through Gson field names, compares and hashes by all five
 * fields, and renders them in toString with labels built at runtime. Each label comes from decode,
 * which takes a shift byte, an input string and a length and writes its output into a one-slot
 * array. decode first remaps the shared character table and its width through a method found by
 * reflection and cached in ReflectionCache, then turns the input into output two chars at a time
 * and finally XORs every char. decodeName supplies the names of the reflected methods by walking
 * nameBytes as a chain of differences.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * All five properties are nullable and private, so absent JSON keys leave them null and only the
 * members below ever read them.
 */
internal class CameraConfig(
    @SerializedName("camera_id")
    private val cameraId: String?,
    @SerializedName("lens_facing")
    private val lensFacing: String?,
    @SerializedName("encoders")
    private val encoders: List<String>?,
    @SerializedName("media_resolution")
    private val mediaResolution: ScreenPoint?,
    @SerializedName("preview_resolution")
    private val previewResolution: ScreenPoint?
) {

    /**
     * Kotlin == on nullable values calls equals and treats two nulls as equal, so two configs with
     * the same missing fields still match; encoders compare as lists, element by element and in
     * order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraConfig) return false
        if (cameraId != other.cameraId) return false
        if (lensFacing != other.lensFacing) return false
        if (encoders != other.encoders) return false
        if (mediaResolution != other.mediaResolution) return false
        if (previewResolution != other.previewResolution) return false
        return true
    }

    /**
     * Matches equals: a null field adds 0 and each step multiplies by 31 before adding, so a
     * config with every field null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = cameraId?.hashCode() ?: 0
        result = 31 * result + (lensFacing?.hashCode() ?: 0)
        result = 31 * result + (encoders?.hashCode() ?: 0)
        result = 31 * result + (mediaResolution?.hashCode() ?: 0)
        result = 31 * result + (previewResolution?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Each label repeats the same steps: derive a shift byte and a length from platform calls,
        // run decode, then read the string back from the out array.
        val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        val prefixShift = (java.lang.Long.signum(actionKeyTimeout) + 1).toByte()
        val prefixLength = 28 - TextUtils.indexOf("", '0', 0)
        val prefixOut = arrayOfNulls<Any>(1)
        decode(prefixShift, "", prefixLength, prefixOut)
        // intern returns the pooled instance, so repeated toString calls share one object per
        // label text.
        val prefix = (prefixOut[0] as String).intern()

        val lensFacingShift = ((Process.myPid() shr 22) + 8).toByte()
        val lensFacingLength = View.resolveSize(0, 0) + 13
        val lensFacingOut = arrayOfNulls<Any>(1)
        decode(lensFacingShift, "", lensFacingLength, lensFacingOut)
        val lensFacingLabel = (lensFacingOut[0] as String).intern()

        val encodersShift = (View.resolveSizeAndState(0, 0, 0) + 99).toByte()
        val encodersLength = 11 - View.combineMeasuredStates(0, 0)
        val encodersOut = arrayOfNulls<Any>(1)
        decode(encodersShift, "", encodersLength, encodersOut)
        val encodersLabel = (encodersOut[0] as String).intern()
        // toString on a null list yields "null" instead of throwing, and the same holds for
        // mediaText.
        val encodersText = encoders.toString()

        val mediaShift = (78 - TextUtils.indexOf("", "")).toByte()
        val mediaLength = Color.alpha(0) + 18
        val mediaOut = arrayOfNulls<Any>(1)
        decode(mediaShift, "", mediaLength, mediaOut)
        val mediaLabel = (mediaOut[0] as String).intern()
        val mediaText = mediaResolution.toString()

        val previewShift = ((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 17).toByte()
        val previewLength = 19 - ExpandableListView.getPackedPositionChild(0L)
        val previewOut = arrayOfNulls<Any>(1)
        decode(previewShift, "", previewLength, previewOut)

        // String concatenation also prints null fields as "null", so the result never fails on
        // missing values.
        return prefix + cameraId + lensFacingLabel + lensFacing + encodersLabel + encodersText +
                mediaLabel + mediaText + (previewOut[0] as String).intern() + previewResolution + ""
    }

    /**
     * State here is shared by every instance, and decode reads it on each toString call.
     */
    private companion object {
        /**
         * Read by decodeName as a source of deltas and checked against null before use.
         */
        private val nameBytes: ByteArray? = byteArrayOf()
        /**
         * The grid that decode remaps and indexes as row * width + column.
         */
        private val encodedTable: CharArray? = charArrayOf()
        /**
         * Passed through the same reflected mapping as the table to get the grid width.
         */
        private const val ENCODED_WIDTH = '\uf5c0'

        // Pairwise table cipher over the encoded character grid, followed by an XOR mask.
        private fun decode(shift: Byte, text: String?, length: Int, out: Array<Any?>) {
            // A null text gives null chars, and the !! reads below then throw
            // NullPointerException.
            val chars = text?.toCharArray()
            // The pair loop and the reflected helpers share this object: the helpers get it as
            // arguments, and the loop then reads firstColumn, firstRow, secondRow and secondColumn
            // from it.
            val state = CipherState()
            var table = encodedTable
            if (table != null) {
                // The remapped grid goes into a local copy, so encodedTable itself is never
                // changed.
                val decodedTable = CharArray(table.size)
                for (position in table.indices) {
                    val value = try {
                        // The Method is cached under a fixed int key; the first miss loads the
                        // class, builds the method name with decodeName and stores the result, so
                        // later calls skip the lookup.
                        var method = ReflectionCache.methodCache[-1726499333]
                        if (method == null) {
                            val holder = ReflectionCache.loadClass(
                                (35478 - TextUtils.getCapsMode("", 0, 0)).toChar(),
                                TextUtils.getOffsetBefore("", 0) + 59,
                                TextUtils.getOffsetBefore("", 0) + 1016
                            ) as Class<*>
                            val nameOffset: Byte = 1
                            val nameIndex = (nameOffset - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameOffset, nameIndex.toInt(), nameIndex.toShort(), name)
                            method = holder.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            ReflectionCache.methodCache.put(-1726499333, method)
                        }
                        (method as Method).invoke(null, table[position].code) as Char
                    } catch (t: Throwable) {
                        // Reflection wraps a callee's exception, so the cause is rethrown to
                        // surface the real error, or t itself if there is no cause.
                        throw t.cause ?: t
                    }
                    decodedTable[position] = value
                }
                table = decodedTable
            }

            // This uses the same cache key as the table mapping, so whichever lookup runs first
            // fills the cache for both.
            val width = try {
                var method = ReflectionCache.methodCache[-1726499333]
                if (method == null) {
                    val holderChar = (35478 - TextUtils.indexOf("", "")).toChar()
                    val holderIndex = Drawable.resolveOpacity(0, 0) + 59
                    val uptime = SystemClock.uptimeMillis()
                    val holder = ReflectionCache.loadClass(
                        holderChar,
                        holderIndex,
                        java.lang.Long.signum(uptime) + 1015
                    ) as Class<*>
                    val nameOffset: Byte = 1
                    val nameIndex = (nameOffset - 1).toByte()
                    val name = arrayOfNulls<Any>(1)
                    decodeName(nameOffset, nameIndex.toInt(), nameIndex.toShort(), name)
                    method = holder.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    ReflectionCache.methodCache.put(-1726499333, method)
                }
                ((method as Method).invoke(null, ENCODED_WIDTH.code) as Char).code
            } catch (t: Throwable) {
                throw t.cause ?: t
            }

            val result = CharArray(length)
            val evenLength: Int
            // With an odd length the last char is handled alone by subtracting shift; for example,
            // length 13 gives evenLength 12 and result[12] = chars[12] - shift.
            if (length % 2 == 0) {
                evenLength = length
            } else {
                evenLength = length - 1
                result[evenLength] = (chars!![evenLength].code - shift).toChar()
            }

            // With length 0 or 1 there is no full pair, so the loop is skipped and only the XOR
            // pass runs.
            if (evenLength > 1) {
                state.index = 0
                while (true) {
                    val position = state.index
                    if (position >= evenLength) {
                        break
                    }
                    val first = chars!![position]
                    state.first = first
                    val second = chars[position + 1]
                    state.second = second
                    // Two equal chars in a pair are each shifted back by shift and never touch the
                    // table.
                    if (first == second) {
                        result[position] = (first.code - shift).toChar()
                        result[position + 1] = (second.code - shift).toChar()
                    } else {
                        // The helper returns an int that is compared with state.firstColumn to
                        // choose one of the branches below.
                        val sameColumn = try {
                            val args = arrayOf<Any?>(
                                state, state, width, state, state, width, state,
                                state, width, state, state, width, state
                            )
                            var method = ReflectionCache.methodCache[1459370190]
                            if (method == null) {
                                val holder = ReflectionCache.loadClass(
                                    Color.argb(0, 0, 0, 0).toChar(),
                                    41 - Color.red(0),
                                    111 - TextUtils.indexOf("", '0')
                                ) as Class<*>
                                val intType = Int::class.javaPrimitiveType
                                val parameterTypes = arrayOf(
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java
                                )
                                method = holder.getMethod("", *parameterTypes)
                                ReflectionCache.methodCache.put(1459370190, method)
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }

                        val firstColumn = state.firstColumn
                        if (sameColumn != firstColumn) {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // When both chars share a row, both columns step left by one and wrap,
                            // so with width 8 column 0 becomes 7; the first output then takes the
                            // second's shifted column and the second output takes the first's.
                            if (firstRow == secondRow) {
                                state.secondColumn = (state.secondColumn + width - 1) % width
                                val shiftedSecond = state.secondColumn
                                state.firstColumn = (firstColumn + width - 1) % width
                                val shiftedFirst = state.firstColumn
                                val current = state.index
                                result[current] = table!![firstRow * width + shiftedSecond]
                                result[current + 1] = table[secondRow * width + shiftedFirst]
                            } else {
                                // When rows differ, each output keeps its own row and its own
                                // column.
                                val secondIndex = secondRow * width + state.secondColumn
                                val current = state.index
                                result[current] = table!![firstRow * width + firstColumn]
                                result[current + 1] = table[secondIndex]
                            }
                        } else {
                            // In this branch the first index comes from a second reflected helper,
                            // and the second output uses secondRow together with firstColumn.
                            val firstIndex = try {
                                val args = arrayOf<Any?>(
                                    state, state, width, width, state, state,
                                    width, width, state, width, state
                                )
                                var method = ReflectionCache.methodCache[2053797486]
                                if (method == null) {
                                    val holder = ReflectionCache.loadClass(
                                        Color.red(0).toChar(),
                                        58 - ExpandableListView.getPackedPositionGroup(0L),
                                        2659 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                                    ) as Class<*>
                                    val nameOffset: Byte = 0
                                    val nameIndex = nameOffset
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(nameOffset, nameIndex.toInt(), nameIndex.toShort(), name)
                                    val intType = Int::class.javaPrimitiveType
                                    val parameterTypes = arrayOf(
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, intType, Any::class.java
                                    )
                                    method = holder.getMethod(name[0] as String, *parameterTypes)
                                    ReflectionCache.methodCache.put(2053797486, method)
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (t: Throwable) {
                                throw t.cause ?: t
                            }
                            val secondIndex = state.secondRow * width + state.firstColumn
                            val current = state.index
                            result[current] = table!![firstIndex]
                            result[current + 1] = table[secondIndex]
                        }
                    }
                    // Each pass consumes two input chars, so the loop stops once index reaches
                    // evenLength.
                    state.index += 2
                }
            }

            // The XOR covers every output char, including the odd tail and pairs of equal chars.
            for (i in 0 until length) {
                result[i] = (result[i].code xor 0x359a).toChar()
            }
            // The result goes through out because the function returns Unit, and callers cast
            // out[0] to String.
            out[0] = String(result)
        }

        private fun decodeName(offset: Byte, index: Int, count: Short, out: Array<Any?>) {
            // Builds count * 3 + 1 chars: the first from 103 - offset, each later one by
            // subtracting the next byte of nameBytes from the running value. With count 0, as both
            // call sites pass, the size is 1 and nameBytes is never read.
            var value = 103 - offset
            val source = nameBytes
            val size = count * 3 + 1
            // Reading starts at index * 3 + 4, so each index step moves three bytes further into
            // nameBytes.
            var position = index * 3 + 4
            val bytes = ByteArray(size)
            if (source == null) {
                // When nameBytes is null, the start value is negated and offset by position, and
                // position moves forward by one.
                value = -value + position
                position++
            }
            var written = 0
            while (true) {
                val next = written + 1
                // toByte keeps only the low 8 bits of the running value, so values outside the
                // byte range wrap around.
                bytes[written] = value.toByte()
                // The size check comes after the write and before the read, so the last byte never
                // reads another delta.
                if (next == size) {
                    // Each byte becomes one char with a zero high byte.
                    out[0] = String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                val delta = source!![position]
                position++
                value = -delta + value
                written = next
            }
        }
    }
}
