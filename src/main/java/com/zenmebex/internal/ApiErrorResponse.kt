/*
 * Holds an error body from JSON, with Gson mapping the snake_case keys onto three private fields
 * that have no setters here. The code and message are exposed through accessors, and equality and
 * hashing cover all three fields. toString places the values between three labels produced at call
 * time by decode. decode runs two passes over its input, using methods found by reflection, stored
 * in the shared ReflectionCache.methodCache and named through buildLookupName.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

class ApiErrorResponse {

    @SerializedName("error_code")
    private var errorCode: Int? = null
    @SerializedName("error_message")
    private var errorMessage: String? = null
    @SerializedName("error_details")
    private var errorDetails: String? = null

    fun errorMessage(): String? = errorMessage

    fun errorCode(): Int? = errorCode

    /**
     * Two responses are equal when code, message and details all match, with null matching only
     * null.
     */
    override fun equals(obj: Any?): Boolean = this === obj || obj is ApiErrorResponse && errorCode == obj.errorCode && errorMessage == obj.errorMessage && errorDetails == obj.errorDetails

    /**
     * For example, code 1 with a null message and null details gives 31 * (31 * 1 + 0) + 0 = 961.
     */
    override fun hashCode(): Int = 31 * (31 * (errorCode?.hashCode() ?: 0) + (errorMessage?.hashCode() ?: 0)) + (errorDetails?.hashCode() ?: 0)

    /**
     * Null fields print as the text null, since String concatenation and Kotlin's toString on a
     * nullable value both accept null.
     */
    override fun toString(): String {
        val prefix = arrayOfNulls<Any>(1)
        decode("", Color.rgb(0, 0, 0) + 16819229, prefix)
        val code = errorCode.toString()
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val messageLabel = arrayOfNulls<Any>(1)
        decode("", (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 63179, messageLabel)
        val message = errorMessage
        val minVolume = AudioTrack.getMinVolume()
        val detailsLabel = arrayOfNulls<Any>(1)
        decode("", (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 43397, detailsLabel)
        return (prefix[0] as String).intern() + code + (messageLabel[0] as String).intern() + message + (detailsLabel[0] as String).intern() + errorDetails + ""
    }

    companion object {
        /**
         * decode XORs this with a second constant to form the mask applied to each transformed
         * character.
         */
        private const val xorKey = -345465966511818895L
        private val lookupBytes = byteArrayOf()

        // Decodes an obfuscated string; the per-character transform and the index step are looked up reflectively.
        private fun decode(input: String?, key: Int, result: Array<Any?>) {
            val chars = input!!.toCharArray()
            // One CipherState carries the key and the running index into both reflective methods.
            val state = CipherState()
            state.key = key
            val length = chars.size
            val decoded = LongArray(length)
            state.index = 0
            try {
                // Only the step call below can move state.index, so the loop ends only if that
                // method advances it.
                while (state.index < chars.size) {
                    val index = state.index
                    val methodCache = ReflectionCache.methodCache
                    var transform = methodCache[-386325545]
                    // The method is looked up only on a cache miss and then stored, so later
                    // iterations reuse it.
                    if (transform == null) {
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val holder = ReflectionCache.loadClass(
                                (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 41,
                                (ViewConfiguration.getScrollDefaultDelay() shr 16) + 2526) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildLookupName(0, 1, -1, name)
                        transform = holder.getMethod(name[0] as String, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                        methodCache[-386325545] = transform
                    }
                    // The character code and the state passed twice match the three-parameter
                    // signature looked up above.
                    val value = (transform as Method).invoke(null, chars[index].code, state, state) as Long
                    decoded[index] = value xor (xorKey xor 0x377f92c533f0b6ccL)
                    var step = methodCache[95116605]
                    if (step == null) {
                        val holder = ReflectionCache.loadClass(
                                TextUtils.indexOf("", "", 0).toChar(),
                                (android.os.Process.myTid() shr 22) + 43,
                                682 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildLookupName(0, 0, -1, name)
                        step = holder.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methodCache[95116605] = step
                    }
                    (step as Method).invoke(null, state, state)
                }
                val out = CharArray(length)
                // Reset because the first pass left the index at the end.
                state.index = 0
                while (state.index < chars.size) {
                    val index = state.index
                    // Calling toInt and then toChar keeps only the low 16 bits of each masked
                    // value.
                    out[index] = decoded[index].toInt().toChar()
                    val methodCache = ReflectionCache.methodCache
                    var step = methodCache[95116605]
                    if (step == null) {
                        val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val holder = ReflectionCache.loadClass(
                                (1 - (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1)).toChar(),
                                43 - TextUtils.getTrimmedLength(""),
                                TextUtils.lastIndexOf("", '0', 0, 0) + 683) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildLookupName(0, 0, -1, name)
                        step = holder.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methodCache[95116605] = step
                    }
                    (step as Method).invoke(null, state, state)
                }
                result[0] = String(out)
            } catch (e: Throwable) {
                // Method.invoke wraps failures in InvocationTargetException, so rethrowing the
                // cause surfaces the original error.
                throw e.cause ?: e
            }
        }

        /**
         * The array holds 1 - 4 * count bytes, so count must be zero or less. With count 0, one
         * byte is written and the loop returns before lookupBytes is read, so the empty table is
         * never indexed on that path.
         */
        private fun buildLookupName(count: Int, seed: Byte, offset: Short, result: Array<Any?>) {
            var value = seed * 3 + 98
            val source = lookupBytes
            val size = 1 - count * 4
            var sourceIndex = offset + 4
            val bytes = ByteArray(size)
            var outIndex = -1
            val last = size - 1
            while (true) {
                sourceIndex++
                outIndex++
                bytes[outIndex] = value.toByte()
                if (outIndex == last) {
                    // each byte becomes a char with a zero high byte
                    result[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Each later byte is the previous value minus the next table entry.
                value = -source[sourceIndex] + value
            }
        }
    }
}
