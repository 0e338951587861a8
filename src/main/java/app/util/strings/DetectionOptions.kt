/*
 * Holds two flags and an optional ThemeSettings, and gives them a custom hashCode and toString.
 * toString gets its three labels at run time by calling decrypt, which builds each string
 * character by character through helper methods found by reflection. Those helpers are looked up
 * on first use and kept in ReflectionCache.methodCache under integer keys, so later calls reuse
 * the same Method objects. decodeName produces the helper method names that the lookups need.
 */
package app.util.strings

import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method

data class DetectionOptions(
    val verbose: Boolean = true,
    val strict: Boolean = true,
    val settings: ThemeSettings? = null,
) {
    /**
     * The helpers here are private to the class, and their Method lookups are kept in
     * ReflectionCache rather than in the class's own properties.
     */
    companion object {
        /** Encoded bytes for the reflective helper method names. */
        private val NAME_DATA: ByteArray? = byteArrayOf()

        /** Key handed to the character transform helper. */
        private const val CHAR_KEY = 1880454125

        /**
         * Decodes [input] into `out[0]`: every character is shifted by [offset] and passed
         * through a reflective transform, then the result is rotated by [rotation]
         * and reversed when [reverse] is set.
         */
        private fun decrypt(
            input: String?,
            reverse: Boolean,
            length: Int,
            offset: Int,
            rotation: Int,
            out: Array<Any?>,
        ) {
            // Any failure inside the decoding, including one raised by a helper, reaches the catch
            // below.
            try {
                val source = input?.toCharArray()
                val state = DecodeState()
                // The output size comes from length, not from input, so input needs at least
                // length characters; a shorter or null input fails inside the loop.
                var result = CharArray(length)
                state.setAnalyses = 0
                // The helper looked up under 755709374 advances the position in state.
                while (state.setAnalyses < length) {
                    val index = state.setAnalyses
                    state.setMediaSet = source!![index]
                    // The character code is shifted by offset before the transform runs; for
                    // example, offset 3 turns 'a' (97) into 100, and toChar keeps only the low 16
                    // bits.
                    result[index] = (offset + state.setMediaSet.code).toChar()

                    val methods = ReflectionCache.methodCache
                    // Lookup happens only when the cache has no entry for this key; after that,
                    // every character reuses the cached Method.
                    var transform = methods.get(1872778960)
                    if (transform == null) {
                        val owner = ReflectionCache.loadClass(
                            (Color.argb(0, 0, 0, 0) + 34358).toChar(),
                            41 - TextUtils.indexOf("", "", 0),
                            2567 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        transform = owner.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                        )
                        methods.put(1872778960, transform)
                    }
                    // The receiver passed to invoke is null, so the helper must be static, and its
                    // result must be a Char or the cast fails.
                    result[index] = (transform as Method).invoke(null, result[index].code, CHAR_KEY) as Char

                    // The reverse loop below uses the same key, so whichever loop runs first fills
                    // the shared entry.
                    var advance = methods.get(755709374)
                    if (advance == null) {
                        val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val sign = if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1
                        val owner = ReflectionCache.loadClass(
                            (sign + 40373).toChar(),
                            View.MeasureSpec.getSize(0) + 42,
                            1157 - TextUtils.lastIndexOf("", '0', 0, 0),
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        advance = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods.put(755709374, advance)
                    }
                    (advance as Method).invoke(null, state, state)
                }

                // The result is rotated left by rotation, so rotation must not exceed length or
                // arraycopy throws. For example, "abcde" with rotation 2 becomes "cdeab".
                if (rotation > 0) {
                    state.getAnalyses = rotation
                    val copy = CharArray(length)
                    System.arraycopy(result, 0, copy, 0, length)
                    System.arraycopy(copy, 0, result, length - state.getAnalyses, state.getAnalyses)
                    System.arraycopy(copy, state.getAnalyses, result, 0, length - state.getAnalyses)
                }

                // Reversal runs after rotation, so "cdeab" becomes "baedc".
                if (reverse) {
                    val reversed = CharArray(length)
                    state.setAnalyses = 0
                    while (state.setAnalyses < length) {
                        val index = state.setAnalyses
                        reversed[index] = result[length - index - 1]

                        val methods = ReflectionCache.methodCache
                        var advance = methods.get(755709374)
                        if (advance == null) {
                            val value = TypedValue.complexToFloat(0)
                            val sign = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1
                            val owner = ReflectionCache.loadClass(
                                ((ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 40374).toChar(),
                                KeyEvent.getDeadChar(0, 0) + 42,
                                1158 - sign,
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            advance = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            methods.put(755709374, advance)
                        }
                        (advance as Method).invoke(null, state, state)
                    }
                    // The loop above uses the same advance helper to move state.setAnalyses
                    // forward.
                    result = reversed
                }

                out[0] = String(result)
            } catch (e: Throwable) {
                // Unwrap exceptions raised inside the reflective helpers.
                throw e.cause ?: e
            }
        }

        /** Decodes the name of a reflective helper method into `out[0]`. */
        private fun decodeName(start: Int, shift: Int, count: Int, out: Array<Any?>) {
            // Every unit of count adds four bytes, and there is always at least one byte.
            val size = count * 4 + 1
            var value = 121 - shift
            val data = NAME_DATA
            var position = start * 2 + 4
            val bytes = ByteArray(size)
            var index = -1
            val last = size - 1
            if (data == null) {
                position++
                value = -value + last
                index = -1
            }
            while (true) {
                index++
                bytes[index] = value.toByte()
                // With count 0, last is 0, so the first byte is written and the method returns
                // without reading data.
                if (index == last) {
                    // ISO_8859_1 turns each byte into exactly one character.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                // Every later byte is found by subtracting the next data byte from the previous
                // value.
                val next = data!![position]
                position++
                value = -next + value
            }
        }
    }

    override fun hashCode(): Int {
        // The result is 961 × verbose + 31 × strict + the settings hash. For example, verbose
        // true, strict false and settings null give 961. It uses the same three properties that
        // the generated equals compares.
        var result = (if (verbose) 1 else 0) * 31
        result = (result + if (strict) 1 else 0) * 31
        return result + (settings?.hashCode() ?: 0)
    }

    override fun toString(): String {
        val prefix = arrayOfNulls<Any>(1)
        decrypt(
            "",
            false,
            29 - TextUtils.indexOf("", '0', 0),
            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 229,
            23 - TextUtils.indexOf("", "", 0, 0),
            prefix,
        )
        // intern returns one shared instance for equal label strings.
        val verboseLabel = (prefix[0] as String).intern()
        val verboseValue = verbose
        val strictPart = arrayOfNulls<Any>(1)
        decrypt(
            "",
            false,
            View.MeasureSpec.getSize(0) + 19,
            223 - Color.blue(0),
            (ViewConfiguration.getTouchSlop() shr 8) + 7,
            strictPart,
        )
        val strictLabel = (strictPart[0] as String).intern()
        val strictValue = strict
        val settingsPart = arrayOfNulls<Any>(1)
        decrypt(
            "",
            false,
            (KeyEvent.getMaxKeyCode() shr 16) + 18,
            226 - (ViewConfiguration.getLongPressTimeout() shr 16),
            TextUtils.getOffsetBefore("", 0) + 17,
            settingsPart,
        )
        // A null settings prints as "null", because string concatenation accepts nullable values.
        return verboseLabel + verboseValue + strictLabel + strictValue +
            (settingsPart[0] as String).intern() + settings + ""
    }
}
