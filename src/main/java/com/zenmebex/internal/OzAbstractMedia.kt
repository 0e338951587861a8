/*
 * Holds four fields that Gson maps by their annotated JSON names, and renders them in toString
 * with label text that is produced at run time rather than written as literals. Each label comes
 * from decodeString, which calls two methods found by reflection: one turns each character into a
 * long that is then XORed with a fixed mask, and the other advances a shared CipherState. Both
 * Method objects are cached in ReflectionCache.methodCache under fixed integer keys. Their names
 * are built by decodeBytes, which starts from a seed value and adds successive table bytes to it.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * The constructor is private, so code outside the class cannot call it directly; transformation is
 * read and written through TransformationListAdapter.
 */
data class OzAbstractMedia private constructor(
    @SerializedName("output")
    val output: String,
    @SerializedName("length")
    val length: Int,
    @SerializedName("insert_policy")
    val insertPolicy: String,
    @JsonAdapter(TransformationListAdapter::class)
    @SerializedName("transformation")
    val transformation: List<Transformation>
) {
    /**
     * Builds the text by placing four decoded labels before output, length, insertPolicy and
     * transformation, in that order; each label's key is a fixed base adjusted by the result of a
     * framework call.
     */
    override fun toString(): String {
        // Any pressed-state duration below 65536 shifts to 0, which leaves the key at 57089.
        val firstKey = 57089 - (ViewConfiguration.getPressedStateDuration() shr 16)
        val firstPart = arrayOfNulls<Any>(1)
        decodeString("", firstKey, firstPart)
        // The cast assumes decodeString filled slot 0; intern returns the canonical instance of
        // that text.
        val firstText = (firstPart[0] as String).intern()
        // Packed position 0 has group 0, so the key is 31769.
        val secondKey = 31769 - ExpandableListView.getPackedPositionGroup(0L)
        val secondPart = arrayOfNulls<Any>(1)
        decodeString("", secondKey, secondPart)
        val secondText = (secondPart[0] as String).intern()
        val scrollFriction = ViewConfiguration.getScrollFriction()
        // The sign of the friction is mapped to -1, 0 or 1, so a positive friction gives 13313.
        val thirdKey = (if (scrollFriction > 0f) 1 else if (scrollFriction == 0f) 0 else -1) + 13312
        val thirdPart = arrayOfNulls<Any>(1)
        decodeString("", thirdKey, thirdPart)
        val thirdText = (thirdPart[0] as String).intern()
        // Combining two zero states gives 0, so the key is 53591.
        val fourthKey = View.combineMeasuredStates(0, 0) + 53591
        val fourthPart = arrayOfNulls<Any>(1)
        decodeString("", fourthKey, fourthPart)
        return firstText + output + secondText + length + thirdText + insertPolicy +
            (fourthPart[0] as String).intern() + transformation + ""
    }

    companion object {
        /**
         * XORed with a second constant on every character to form the mask applied to each
         * reflective result.
         */
        private val mediaSetKey = -3509125332680884244L
        /**
         * Delta table read by decodeBytes; a null table changes its starting position and value.
         */
        private val stringTable: ByteArray? = byteArrayOf()
        private val tableSeed = 101

        // Decodes a string char by char; the cipher steps are resolved reflectively and cached.
        private fun decodeString(str: String?, key: Int, result: Array<Any?>) {
            val charArray = str?.toCharArray()
            // Carries the key and the running index between this loop and the reflective methods,
            // which receive it as both of their object arguments.
            val state = CipherState()
            state.key = key
            // A null str leaves charArray null, so this throws NullPointerException, which the
            // catch block rethrows unchanged because it has no cause.
            val length = charArray!!.size
            val longArray = LongArray(length)
            state.index = 0
            try {
                // The loop never changes state.index itself; it ends only because the reflective
                // step method advances the index.
                while (state.index < charArray.size) {
                    val index = state.index
                    val c = charArray[index]
                    val methods = ReflectionCache.methodCache
                    // After the first lookup, later characters and later calls reuse the cached
                    // Method instead of resolving it again.
                    var decodeMethod = methods[-386325545]
                    if (decodeMethod == null) {
                        val cls = ReflectionCache.loadClass(
                            View.resolveSizeAndState(0, 0, 0).toChar(),
                            View.getDefaultSize(0, 0) + 41,
                            2526 - CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                .let { if (it > 0.0) 1 else if (it == 0.0) 0 else -1 }
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0, 1, name)
                        // getMethod finds only a public method whose parameters are exactly (int,
                        // Object, Object).
                        decodeMethod = cls.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        methods[-386325545] = decodeMethod
                    }
                    // Invoked with a null receiver, so the method must be static; the result must
                    // be a boxed Long.
                    val longValue = (decodeMethod as Method).invoke(null, c.code, state, state) as Long
                    longArray[index] = longValue xor (mediaSetKey xor 0x377f92c533f0b6ccL)
                    // The first pass and the second pass both use key 95116605, so whichever pass
                    // resolves it first fills the cache for both.
                    var stepMethod = methods[95116605]
                    if (stepMethod == null) {
                        val minVolume = AudioTrack.getMinVolume()
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val cls = ReflectionCache.loadClass(
                            (if (minVolume > 0f) 1 else if (minVolume == 0f) 0 else -1).toChar(),
                            (if (scrollFriction > 0f) 1 else if (scrollFriction == 0f) 0 else -1) + 42,
                            682 - View.resolveSize(0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0, 0, name)
                        stepMethod = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods[95116605] = stepMethod
                    }
                    (stepMethod as Method).invoke(null, state, state)
                }
                // The second pass keeps the low 16 bits of each stored long as one char.
                val out = CharArray(length)
                // Reset, because the first pass left the index at the end of the input.
                state.index = 0
                while (state.index < charArray.size) {
                    val index = state.index
                    out[index] = longArray[index].toInt().toChar()
                    val methods = ReflectionCache.methodCache
                    var stepMethod = methods[95116605]
                    if (stepMethod == null) {
                        val first = (-1 - TextUtils.indexOf("", '0')).toChar()
                        val minVolume = AudioTrack.getMinVolume()
                        val cls = ReflectionCache.loadClass(
                            first,
                            43 - (if (minVolume > 0f) 1 else if (minVolume == 0f) 0 else -1),
                            682 - Color.argb(0, 0, 0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeBytes(0, 0, 0, name)
                        stepMethod = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods[95116605] = stepMethod
                    }
                    (stepMethod as Method).invoke(null, state, state)
                }
                // The result is written only on success; if a call throws, slot 0 keeps its
                // earlier value.
                result[0] = String(out)
            } catch (e: Throwable) {
                // Reflective calls wrap target exceptions in InvocationTargetException; the cause
                // is thrown instead, so callers see the original error.
                val cause = e.cause
                if (cause != null) {
                    throw cause
                }
                throw e
            }
        }

        // Builds a short name from the byte table, one byte per step.
        private fun decodeBytes(positionSeed: Int, lengthSeed: Byte, valueSeed: Int, result: Array<Any?>) {
            // With lengthSeed 0, as at both call sites, length is 1, so the loop writes the
            // starting value once and returns without reading the table.
            var position = 4 - positionSeed * 2
            val length = lengthSeed * 4 + 1
            val table = stringTable
            var value = valueSeed * 3 + 98
            val out = ByteArray(length)
            var index = 0
            // A null table shifts the start one position and adds length to the value, but any
            // length above 1 would still dereference it below.
            if (table == null) {
                position++
                value = length + value
            }
            while (true) {
                val next = index + 1
                out[index] = value.toByte()
                if (next == length) {
                    // ISO-8859-1 maps each byte to exactly one char, so the name has exactly
                    // length characters.
                    result[0] = String(out, Charsets.ISO_8859_1)
                    return
                }
                val delta = table!![position]
                position++
                index = next
                // Adds the signed table byte to the running int; toByte keeps only its low 8 bits.
                value = delta + value
            }
        }
    }
}
