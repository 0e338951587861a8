/*
 * Provides Android helpers that convert between dp and px using the display density, test a regex
 * against text, and return a Context whose configuration carries a chosen Locale. unscramble
 * decodes a Base64 payload as UTF-8 and strips a prefix and suffix that decryptChars builds at run
 * time. decryptChars resolves helper methods by reflection through ReflectionCache and caches them
 * under fixed integer keys. It reads codeLengths and codeSeed, while decodeName reads keyBytes.
 * The init block sets all of these before any member runs.
 */
package com.zenmebex.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.lang.reflect.Method
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex

object ContextUtils {

    /**
     * decryptChars maps this table one character at a time into its lookup square, so the table's
     * size bounds every lookup index; init sets it empty.
     */
    private var codeLengths: CharArray = charArrayOf()

    /**
     * decryptChars passes this through the same reflective method to obtain the square's row
     * width.
     */
    private var codeSeed: Char = '\uF5C1'

    private var keySeed: Int = 0x000000F0

    /**
     * decodeName reads bytes from this; when it is null, the first value decodeName writes is
     * computed differently.
     */
    private var keyBytes: ByteArray? = null

    /**
     * initKeys runs first, then codeLengths and codeSeed are reset, so the state is fixed before
     * any public call.
     */
    init {
        initKeys()
        codeLengths = charArrayOf()
        codeSeed = '\uF5C1'
    }

    /**
     * Seeds and lengths for both keys come from platform call results; for example, secondLength
     * is 24 plus the sign (-1, 0 or 1) of the zoom-controls timeout.
     */
    fun unscramble(value: String): String {
        val frameSeq = decodeText(value).trimEnd('\n')
        val firstSeed = (26 - (KeyEvent.getMaxKeyCode() shr 16)).toByte()
        val firstLength = 26 - MotionEvent.axisFromString("")
        val firstResult = arrayOfNulls<Any>(1)
        decryptChars(firstSeed, "", firstLength, firstResult)
        // The cast assumes decryptChars stored a String in slot 0; a missing or different value
        // throws.
        val firstKey = (firstResult[0] as String).intern()
        val secondSeed = (118 - Process.getGidForName("")).toByte()
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        val secondLength = (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 24
        val secondResult = arrayOfNulls<Any>(1)
        decryptChars(secondSeed, "", secondLength, secondResult)
        val secondKey = (secondResult[0] as String).intern()
        // removeSurrounding strips only when both keys are present; with keys "A" and "B", "AxB"
        // becomes "x", but "Ax" is returned unchanged.
        return frameSeq.removeSurrounding(firstKey, secondKey)
    }

    /**
     * Example: dp 8 at density 2.0 gives 16.0 px.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        val metrics = context.resources.displayMetrics
        return metrics.density * dp
    }

    /**
     * Inverse of dpToPx: px 30 at density 1.5 gives 20.0.
     */
    fun pxToDp(px: Int, context: Context): Float {
        val density = context.resources.displayMetrics.density
        return px.toFloat() / density
    }

    /**
     * containsMatchIn succeeds on a match anywhere in the sequence, not only on a whole-sequence
     * match.
     */
    fun checkRegex(regex: Regex, sequence: CharSequence): Boolean = regex.containsMatchIn(sequence)

    /**
     * toInt truncates toward zero: 3 px at density 1.5 gives 4.5, returned as 4.
     */
    fun pxInt(px: Int, context: Context): Int = scaledPx(px, context).toInt()

    /**
     * Multiplies by density, not by the font-scaled density, so the result equals dpToPx for an
     * integer input.
     */
    fun scaledPx(px: Int, context: Context): Float {
        val scaledDensityValue = context.resources.displayMetrics.density
        return scaledDensityValue * px
    }

    @SuppressLint("AppBundleLocaleChanges")
    fun withLocale(context: Context, locale: Locale?): Context = applyLocale(arrayOf<Any?>(context, locale), -935597662, 935597662, System.currentTimeMillis().toInt()) as Context

    /**
     * args[0] must be a Context and args[1] a Locale or null, otherwise the casts throw
     * ClassCastException; a null locale returns the original context.
     */
    fun applyLocale(args: Array<Any?>, id: Int, hash: Int, time: Int): Any {
        var context = args[0] as Context
        val locale = args[1] as Locale?
        if (locale != null) {
            // Copying the configuration leaves the original resources untouched; only the new
            // context sees the locale.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            context = context.createConfigurationContext(configuration)
        }
        return context
    }

    private fun decodeText(payload: String): String = decodeBase64(payload).toString(Charsets.UTF_8)

    private fun initKeys() {
        keyBytes = byteArrayOf()
        keySeed = 0x000000F0
    }

    fun decodeBase64(payload: String): ByteArray {
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception
        // propagates through unscramble.
        val decoded = Base64.decode(payload, Base64.DEFAULT)
        return decoded
    }

    // Character pairs are substituted through a square lookup table (looked up by row and column),
    // then every character is XOR-ed with a fixed mask.
    private fun decryptChars(seed: Byte, cipherText: String, outSize: Int, os: Array<Any?>) {
        val rawText = cipherText.toCharArray()
        // Holds the current pair position and its characters; the row and column fields are read
        // after the reflective column call, without being set in this method.
        val state = CipherState()
        val table = codeLengths
        val lookup = CharArray(table.size)
        // Each table character goes through a method that is loaded once and cached under a fixed
        // key, so later iterations and calls reuse it.
        for (i in table.indices) {
            lookup[i] = try {
                val cache = ReflectionCache.methodCache
                var method = cache[-1726499333]
                if (method == null) {
                    val loaded = ReflectionCache.loadClass(
                        (35478 - View.getDefaultSize(0, 0)).toChar(),
                        TextUtils.indexOf("", '0', 0, 0) + 60,
                        1015 - ImageFormat.getBitsPerPixel(0)
                    ) as Class<*>
                    method = loaded.getMethod(decodeName(0, 0, -1), Int::class.javaPrimitiveType)
                    cache[-1726499333] = method
                }
                (method as Method).invoke(null, table[i].code) as Char
            } catch (e: Throwable) {
                // Invoke wraps thrown exceptions, so the cause is rethrown to surface the real
                // failure.
                throw e.cause ?: e
            }
        }
        // The width comes from the same cached method, applied to codeSeed instead of a table
        // character.
        val width: Int = try {
            val cache = ReflectionCache.methodCache
            var method = cache[-1726499333]
            if (method == null) {
                val quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                val loaded = ReflectionCache.loadClass(
                    (35478 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                    59 - (if (quartSec > 0.0) 1 else if (quartSec == 0.0) 0 else -1),
                    1015 - TextUtils.lastIndexOf("", '0')
                ) as Class<*>
                method = loaded.getMethod(decodeName(0, 0, -1), Int::class.javaPrimitiveType)
                cache[-1726499333] = method
            }
            ((method as Method).invoke(null, codeSeed.code) as Char).code
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val out = CharArray(outSize)
        val pairEnd: Int
        // An odd length decodes its last character alone by subtracting the seed; outSize 5 gives
        // pairEnd 4, with pairs at 0 and 2 and a single character at 4.
        if (outSize % 2 != 0) {
            pairEnd = outSize - 1
            out[pairEnd] = (rawText[pairEnd].code - seed).toChar()
        } else {
            pairEnd = outSize
        }
        if (pairEnd > 1) {
            state.position = 0
            while (state.position < pairEnd) {
                val pos = state.position
                val first = rawText[pos]
                state.firstChar = first
                val second = rawText[pos + 1]
                state.secondChar = second
                // An identical pair skips the square, and each character is shifted down by the
                // seed.
                if (first == second) {
                    out[pos] = (first.code - seed).toChar()
                    out[pos + 1] = (second.code - seed).toChar()
                } else {
                    val column: Int = try {
                        val args = arrayOf<Any?>(state, state, width, state, state, width, state, state, width, state, state, width, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1459370190]
                        if (method == null) {
                            val loaded = ReflectionCache.loadClass(
                                TextUtils.indexOf("", "").toChar(),
                                Drawable.resolveOpacity(0, 0) + 41,
                                TextUtils.indexOf("", '0', 0, 0) + 113
                            ) as Class<*>
                            val objectType = Any::class.java
                            val intType = Int::class.javaPrimitiveType
                            method = loaded.getMethod(
                                "",
                                objectType, objectType, intType, objectType, objectType, intType, objectType,
                                objectType, intType, objectType, objectType, intType, objectType
                            )
                            cache[1459370190] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val secondColumn = state.secondColumn
                    // When the returned column equals the second character's column, a second
                    // reflective method supplies the first index, and the second character is read
                    // at its own row and column.
                    if (column == secondColumn) {
                        val firstIndex: Int = try {
                            val args = arrayOf<Any?>(state, state, width, width, state, state, width, width, state, width, state)
                            val cache = ReflectionCache.methodCache
                            var method = cache[2053797486]
                            if (method == null) {
                                val loaded = ReflectionCache.loadClass(
                                    View.MeasureSpec.getSize(0).toChar(),
                                    58 - (ViewConfiguration.getTouchSlop() shr 8),
                                    2658 - Process.getGidForName("")
                                ) as Class<*>
                                val objectType = Any::class.java
                                val intType = Int::class.javaPrimitiveType
                                method = loaded.getMethod(
                                    decodeName(1, 0, -1),
                                    objectType, objectType, intType, intType, objectType, objectType,
                                    intType, intType, objectType, intType, objectType
                                )
                                cache[2053797486] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondIndex = state.secondRow * width + state.secondColumn
                        val target = state.position
                        out[target] = lookup[firstIndex]
                        out[target + 1] = lookup[secondIndex]
                    } else {
                        val firstRow = state.firstRow
                        val secondRow = state.secondRow
                        if (firstRow == secondRow) {
                            // Same row: each column moves left by one and wraps, so with width 5
                            // column 0 becomes 4.
                            val firstColumn = (state.firstColumn + width - 1) % width
                            state.firstColumn = firstColumn
                            val shiftedColumn = (secondColumn + width - 1) % width
                            state.secondColumn = shiftedColumn
                            val target = state.position
                            out[target] = lookup[firstRow * width + firstColumn]
                            out[target + 1] = lookup[secondRow * width + shiftedColumn]
                        } else {
                            // Otherwise the corners are swapped: the first output takes firstRow
                            // with secondColumn, and the second takes secondRow with firstColumn.
                            val secondIndex = secondRow * width + state.firstColumn
                            val target = state.position
                            out[target] = lookup[firstRow * width + secondColumn]
                            out[target + 1] = lookup[secondIndex]
                        }
                    }
                }
                state.position += 2
            }
        }
        // The mask runs after substitution over every position, including an odd trailing
        // character.
        for (i in 0 until outSize) {
            out[i] = (out[i].code xor 0x359A).toChar()
        }
        // The result goes back through os[0], with the array acting as an out-parameter.
        os[0] = String(out)
    }

    // Rebuilds a short string from keyBytes, one byte per character.
    private fun decodeName(pocketsun: Short, just: Short, convertate: Short): String {
        // A local copy is taken so the smart-cast null check and the reads below see the same
        // array.
        val keyBytes = keyBytes
        var selectedIndex = (convertate + 4)
        val argIndex = 1

        // The size is just*4+1, so with just 0 there is one slot; only the starting value is
        // written and keyBytes is never indexed.
        val arr = IntArray((just * 4) + argIndex)

        val maxIndex = arr.size - 1
        var currentValue = (pocketsun + 102)

        if (keyBytes == null) {
            // With no key bytes, the start becomes selectedIndex minus the initial value.
            currentValue = -currentValue + selectedIndex
        }

        var index = 0
        while (true) {

            arr[index] = currentValue

            selectedIndex++

            if (index == maxIndex) {
                break
            }

            // Each next value adds the negated byte at an index that advances once per slot,
            // starting at convertate+5.
            val nextValue = -keyBytes?.get(selectedIndex)!!

            val currentIntValue = currentValue

            currentValue = nextValue + currentIntValue

            index++
        }

        return String(arr.toCharArray())
    }

    /**
     * Only the low 8 bits are kept, so 300 becomes 44.
     */
    private fun IntArray.toCharArray() = CharArray(size) { i ->
        (this[i] and 0xff).toChar()
    }
}
