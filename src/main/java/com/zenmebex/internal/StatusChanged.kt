/*
 * Holds a three-property value type whose equals and hashCode cover every property, and whose
 * toString builds its labels from strings produced at runtime by the companion. toString calls
 * decryptString three times, and each call returns its String in the first slot of a fresh
 * one-element array. decryptString looks up helper methods by reflection through ReflectionCache
 * and stores each Method under a fixed int id, so each lookup happens only on first use.
 * decodeName supplies those method names from BOUND, and KEYS supplies the subkeys; both are
 * companion fields shared by every call.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method

/**
 * analyses is required, while mediaSet and mediaSetId default to null; all three take part in
 * equality, hashing and the text form.
 */
class StatusChanged(val analyses: String, val mediaSet: String? = null, val mediaSetId: Long? = null) {
    /**
     * Compares the properties in declaration order and returns false at the first mismatch, with
     * null equal to null; the identity check returns true for the same reference before any
     * property is read.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is StatusChanged -> false
            this.analyses != other.analyses -> false
            this.mediaSet != other.mediaSet -> false
            this.mediaSetId != other.mediaSetId -> false
            else -> true
        }
    }
    /**
     * Combines the three hashes with multiplier 31 and uses 0 for a null property, so equal
     * instances always hash alike; for example, analyses hashing to h with both other properties
     * null gives 31*(31*h+0)+0 = 961*h.
     */
    override fun hashCode(): Int {
        var result = this.analyses.hashCode()
        result = 31 * result + (this.mediaSet?.hashCode() ?: 0)
        result = 31 * result + (this.mediaSetId?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String {
        // decryptString writes the label into slot 0 of this array, and toString casts it to
        // String below.
        val prefix = arrayOfNulls<Any>(1)
        decryptString(intArrayOf(), ExpandableListView.getPackedPositionChild(0L) + 19, prefix)
        val mediaSetLabel = arrayOfNulls<Any>(1)
        decryptString(intArrayOf(), ExpandableListView.getPackedPositionType(0L) + 14, mediaSetLabel)
        val mediaSetIdLabel = arrayOfNulls<Any>(1)
        decryptString(intArrayOf(), KeyEvent.getModifierMetaStateMask().toByte() + 14, mediaSetIdLabel)
        // String concatenation prints a null mediaSet or mediaSetId as the text null, so the
        // result is never null.
        return (prefix[0] as String).intern() + analyses + (mediaSetLabel[0] as String).intern() + mediaSet +
                (mediaSetIdLabel[0] as String).intern() + mediaSetId + ")"
    }
    companion object {
        /**
         * Byte table that decodeName steps through to build method names.
         */
        private var BOUND : ByteArray? = byteArrayOf()

        /**
         * Raw subkeys; decryptString passes each one through a reflected int-to-int method before
         * use and never writes this field back.
         */
        private var KEYS : IntArray? = intArrayOf()

        // Decodes a string with a 16-round Feistel network; the subkeys are first passed through a
        // reflectively resolved method, and resolved methods are cached by id.
        private fun decryptString(arr: IntArray, len: Int, result: Array<Any?>) {
            // state carries the two block halves and the current position, and it is passed as the
            // Object arguments of the reflected helpers.
            val state = CipherState()
            val block = CharArray(4)
            // Each input int yields two chars, so the output buffer is twice the length of arr.
            val chars = CharArray(arr.size * 2)
            var keys = KEYS

            if (keys != null) {
                val decodedKeys = IntArray(keys.size)
                for (index in decodedKeys.indices) {
                    val decoded: Int
                    try {
                        // The Method is resolved once and cached under a fixed id, and the second
                        // pass below reuses the same id, so whichever pass runs first fills the
                        // cache for both.
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (-16777216 - Color.rgb(0, 0, 0)).toChar(),
                                48 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                Color.green(0) + 2202
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 1, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        decoded = (method as Method).invoke(null, keys[index]) as Int
                    } catch (e: Throwable) {
                        // Reflection wraps a helper's exception in InvocationTargetException, so
                        // rethrowing the cause passes the helper's own exception to the caller.
                        throw e.cause ?: e
                    }
                    decodedKeys[index] = decoded
                }
                keys = decodedKeys
            }
            // roundKeys takes its length from the first decoded array, and the second pass fills
            // its contents through the copy below.
            val roundKeys = IntArray(keys!!.size)
            var sourceKeys = KEYS
            if (sourceKeys != null) {
                val decodedKeys = IntArray(sourceKeys.size)
                for (index in decodedKeys.indices) {
                    val decoded: Int
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-132022066]
                        if (method == null) {
                            val group = ExpandableListView.getPackedPositionGroup(0L).toChar()
                            val pointLength = PointF.length(0.0f, 0.0f)
                            val complexValue = TypedValue.complexToFloat(0)
                            val owner = ReflectionCache.loadClass(
                                group,
                                (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 48,
                                (if (complexValue > 0.0f) 1 else if (complexValue == 0.0f) 0 else -1) + 2202
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 1, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-132022066] = method
                        }
                        decoded = (method as Method).invoke(null, sourceKeys[index]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedKeys[index] = decoded
                }
                sourceKeys = decodedKeys
            }
            System.arraycopy(sourceKeys!!, 0, roundKeys, 0, roundKeys.size)
            state.position = 0
            // Each iteration reads two ints as one 64-bit block: each int splits into a high and a
            // low 16-bit char, and the four chars rebuild the 32-bit left and right halves.
            while (state.position < arr.size) {
                val position = state.position
                block[0] = (arr[position] shr 16).toChar()
                block[1] = arr[position].toChar()
                block[2] = (arr[position + 1] shr 16).toChar()
                block[3] = arr[position + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // The round keys are transformed before and after every block, so their state
                // carries from one block to the next and blocks must be processed in order.
                CipherState.transformKeys(roundKeys)
                var round = 0
                // In each of the 16 rounds, left is XORed with that round's key and passed through
                // roundFunction, and the reflected helper turns the result and state into the new
                // right half while the old right half becomes left.
                while (round < 16) {
                    state.left = state.left xor roundKeys[round]
                    val mixed = CipherState.roundFunction(state.left)
                    val nextRight: Int
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-598998207]
                        if (method == null) {
                            val quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val owner = ReflectionCache.loadClass(
                                (41401 - View.MeasureSpec.makeMeasureSpec(0, 0)).toChar(),
                                43 - (if (quartSec > 0.0) 1 else if (quartSec == 0.0) 0 else -1),
                                769 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = owner.getMethod(
                                name[0] as String,
                                Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java
                            )
                            cache[-598998207] = method
                        }
                        nextRight = (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = nextRight
                    round++
                }
                // After the last round the halves are swapped back, and each is XORed with
                // roundKeys[16] or roundKeys[17], so roundKeys needs at least 18 entries.
                val lastLeft = state.left
                val lastRight = state.right
                state.left = lastRight
                state.right = lastLeft
                val outRight = lastLeft xor roundKeys[16]
                state.right = outRight
                val outLeft = lastRight xor roundKeys[17]
                state.left = outLeft
                // ushr takes the upper 16 bits without sign extension before narrowing to char.
                block[0] = (outLeft ushr 16).toChar()
                block[1] = outLeft.toChar()
                block[2] = (outRight ushr 16).toChar()
                block[3] = outRight.toChar()

                CipherState.transformKeys(roundKeys)
                val offset = state.position
                // position counts ints, and each int gives two chars, so this block's four chars
                // start at position*2.
                chars[offset * 2] = block[0]
                chars[(offset * 2) + 1] = block[1]
                chars[(offset * 2) + 2] = block[2]
                chars[(offset * 2) + 3] = block[3]
                // Advances the state to the next block.
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[2060439031]
                    if (method == null) {
                        val cpuTime = Process.getElapsedCpuTime()
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            ExpandableListView.getPackedPositionGroup(0L) + 45,
                            (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 2358
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 2, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[2060439031] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first len chars are kept, which drops any trailing chars of the last block.
            result[0] = String(chars, 0, len)
        }

        // Builds a member name from a running sum over BOUND.
        @JvmStatic
        private fun decodeName(init: Short, len: Short, id: Int, arr: Array<Any?>) {
            // The first byte is id plus 112. Each later byte subtracts BOUND[iterations] from the
            // running sum, starting at index init*3+4, and every sum is truncated to a byte.
            val argBytes = BOUND
            var startPoint = id + 112
            var iterations = init * 3 + 4
            val loopBound = 1 - len * 2
            // With len 0 the array holds one byte, so the loop returns after the first write
            // without reading BOUND.
            val elems = ByteArray(loopBound)
            val last = loopBound - 1
            var i = 0
            if (argBytes == null) {
                // When BOUND is null, the start value becomes iterations minus startPoint, and
                // iterations moves on by one.
                startPoint = iterations++ - startPoint
            }
            while (true) {
                elems[i] = startPoint.toByte()
                if (i == last) {
                    // ISO_8859_1 maps each byte to the char with the same unsigned value, so the
                    // name has exactly loopBound chars.
                    arr[0] = String(elems, Charsets.ISO_8859_1)
                    return
                }
                i++
                startPoint += -argBytes!![iterations]
                iterations++
            }
        }
    }
}
