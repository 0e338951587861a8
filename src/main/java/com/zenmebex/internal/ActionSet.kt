/*
 * Gives a Gson-mapped trio of ActionInfo values a toString whose labels are built at run time
 * instead of from literals. toString calls decodeString three times for the text around the
 * fields. decodeString turns slices of the shared chars array into text by invoking three methods
 * looked up by reflection and cached in ReflectionCache.methodCache. buildString expands bytes of
 * keyBytes into the names of those methods. decodeString uses the cursor-advancing method in both
 * of its passes, so each loop can finish only once that method is loaded.
 */
package com.zenmebex.internal

import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * The SerializedName keys tie each property to a JSON field of the same name, so renaming a Kotlin
 * property keeps the JSON format unchanged.
 */
data class ActionSet(
    @SerializedName("start")
    val start: ActionInfo,
    @SerializedName("reset")
    val reset: ActionInfo,
    @SerializedName("gesture")
    val gesture: ActionInfo,
) {
    /**
     * Replaces the data-class toString: the output interleaves three decoded labels with each
     * ActionInfo's own toString and ends with a closing parenthesis.
     */
    override fun toString(): String {
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        // Length, offset and seed are computed from platform calls rather than written as
        // constants; changing any of them shifts which slice of chars is read or how it is mixed.
        // intern() returns the pooled instance, so repeated calls share one String.
        val prefix = decodeString(
            ImageFormat.getBitsPerPixel(0) + 22,
            TextUtils.indexOf("", ""),
            (51091 - zoomControlsTimeout.compareTo(0L)).toChar(),
        ).intern()
        val startText = start.toString()

        val zoomControlsTimeout1 = ViewConfiguration.getZoomControlsTimeout()
        val resetLabel = decodeString(
            9 - zoomControlsTimeout1.compareTo(0L),
            21 - Gravity.getAbsoluteGravity(0, 0),
            (19803 - TextUtils.lastIndexOf("", '0')).toChar(),
        ).intern()
        val resetText = reset.toString()

        val gestureLabel = decodeString(
            9 - TextUtils.indexOf("", '0', 0),
            TextUtils.indexOf("", '0', 0, 0) + 30,
            (View.combineMeasuredStates(0, 0) + 61440).toChar(),
        ).intern()
        // gesture is concatenated directly, which calls its toString just as startText and
        // resetText do.
        return prefix + startText + resetLabel + resetText + gestureLabel + gesture + ")"
    }

    companion object {
        // Encoded characters and cipher constant read by decodeString
        private var chars = CharArray(0)
        /**
         * Passed unchanged as the key argument to the mixing method for every character.
         */
        private var cipherKey = 2409207259483368083L

        // Encoded bytes and seed read by buildString
        private val keyBytes: ByteArray? = ByteArray(0)
        /**
         * Only its low bits are used: keyOffset and 2, and keyOffset and 3, give the first byte
         * argument for two of the name lookups.
         */
        private val keyOffset = 47

        // Decodes a reflective method name into output[0]
        private fun buildString(b: Byte, b1: Short, b2: Short, output: Array<Any?>) {
            var index = b2 * 3 + 4
            var value = b + 97
            val size = 1 - b1 * 3
            val source = keyBytes
            val result = ByteArray(size)
            val last = size - 1
            var position: Int
            // When keyBytes is null, the first value is recomputed from last and index, and index
            // moves forward by one.
            if (source == null) {
                value = last + -index
                index++
                position = 0
            } else {
                position = 0
            }
            while (true) {
                result[position] = value.toByte()
                val next = position + 1
                if (position == last) {
                    // Each byte becomes a char with a zero high byte
                    output[0] = String(CharArray(result.size) { (result[it].toInt() and 0xFF).toChar() })
                    return
                }
                val delta = source!![index]
                index++
                position = next
                // Each stored byte is the previous one minus a keyBytes entry, so those entries
                // are differences between consecutive output bytes.
                value += -delta
            }
        }

        // Decodes `length` characters of `chars` starting at `offset` through reflectively loaded cipher methods
        private fun decodeString(length: Int, offset: Int, seed: Char): String {
            // The loop counter lives in a DecodeState object rather than a local because the
            // reflective advance method receives that object and updates index. values holds each
            // character's full Long result until the second pass.
            val cursor = DecodeState()
            val values = LongArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val index = cursor.index
                val encoded = chars[offset + index]
                try {
                    val cache = ReflectionCache.methodCache
                    // Each integer key names one method in the shared cache, so it is resolved
                    // once and then reused by later calls and by both passes.
                    var charMethod = cache[1227808779]
                    if (charMethod == null) {
                        val target = ReflectionCache.loadClass(
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            39 - View.getDefaultSize(0, 0),
                            1353 - View.MeasureSpec.getMode(0),
                        ) as Class<*>
                        val b = 0.toByte()
                        val b1 = b
                        val name = arrayOfNulls<Any>(1)
                        buildString(b, b1.toShort(), b1.toShort(), name)
                        // Because it is invoked with a null receiver, the target must be a public
                        // static method taking one int.
                        charMethod = target.getMethod(name[0] as String, Integer.TYPE)
                        cache[1227808779] = charMethod
                    }
                    val mapped = (charMethod as Method).invoke(null, encoded.code) as Long

                    val position = cursor.index.toLong()
                    val key = cipherKey
                    var mixMethod = cache[243075381]
                    if (mixMethod == null) {
                        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        val target = ReflectionCache.loadClass(
                            (elapsedRealtimeNanos.compareTo(0L) - 1).toChar(),
                            41 - ExpandableListView.getPackedPositionType(0L),
                            TextUtils.indexOf("", "", 0) + 434,
                        ) as Class<*>
                        val b = (keyOffset and 2).toByte()
                        val b1 = (b - 2).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildString(b, b1.toShort(), b1.toShort(), name)
                        mixMethod = target.getMethod(
                            name[0] as String,
                            java.lang.Long.TYPE,
                            java.lang.Long.TYPE,
                            java.lang.Long.TYPE,
                            Integer.TYPE,
                        )
                        cache[243075381] = mixMethod
                    }
                    // The result depends on the mapped value, the position, cipherKey and seed, so
                    // the same encoded character can give different output at different positions
                    // or with different seeds.
                    values[index] = (mixMethod as Method).invoke(null, mapped, position, key, seed.code) as Long

                    // Without this call index never moves and the loop does not end; invoking it
                    // with cursor twice passes the same object as both arguments.
                    var advanceMethod = cache[1477917524]
                    if (advanceMethod == null) {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val maxVolume = AudioTrack.getMaxVolume()
                        val target = ReflectionCache.loadClass(
                            (zoomControlsTimeout.compareTo(0L) + 27263).toChar(),
                            40 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                            (ViewConfiguration.getTapTimeout() shr 16) + 2404,
                        ) as Class<*>
                        val b = (keyOffset and 3).toByte()
                        val b1 = (b - 3).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildString(b, b1.toShort(), b1.toShort(), name)
                        advanceMethod = target.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[1477917524] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    // Method.invoke wraps anything the target throws in InvocationTargetException,
                    // so rethrowing its cause surfaces the original error. Load or lookup failures
                    // that have no cause are rethrown unchanged.
                    throw e.cause ?: e
                }
            }

            // In the second pass each Long is narrowed to Int and then to Char, which keeps only
            // its low 16 bits; for example 0x10041 becomes 0x0041.
            val result = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val index = cursor.index
                result[index] = values[index].toInt().toChar()
                try {
                    val cache = ReflectionCache.methodCache
                    // This uses the same cache key as the first pass, so after a first pass over
                    // any characters this lookup finds the entry already cached.
                    var advanceMethod = cache[1477917524]
                    if (advanceMethod == null) {
                        val target = ReflectionCache.loadClass(
                            (TextUtils.getCapsMode("", 0, 0) + 27264).toChar(),
                            39 - TextUtils.getOffsetBefore("", 0),
                            2404 - KeyEvent.getDeadChar(0, 0),
                        ) as Class<*>
                        val b = (keyOffset and 3).toByte()
                        val b1 = (b - 3).toByte()
                        val name = arrayOfNulls<Any>(1)
                        buildString(b, b1.toShort(), b1.toShort(), name)
                        advanceMethod = target.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[1477917524] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            return String(result)
        }
    }
}
