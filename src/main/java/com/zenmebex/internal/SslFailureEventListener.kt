/*
 * Logs a message through an SdkLogger whenever an OkHttp call fails with
 * SSLPeerUnverifiedException. The message is not held as a literal. callFailed builds it when the
 * failure happens by passing an offset byte, an encoded string and a length to decodeString.
 * decodeString maps a character table through a method looked up by reflection, then walks the
 * encoded text two characters at a time over a grid, and finally XORs every character. Reflected
 * Method objects are stored in ReflectionCache.methodCache under integer keys, so each key is
 * looked up once and reused. The companion counters change on every call, but no branch reads
 * them.
 */
package com.zenmebex.internal

import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import okhttp3.Call
import okhttp3.EventListener
import java.io.IOException
import java.lang.reflect.Method
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Reports calls that failed because the server's certificate could not be verified.
 */
class SslFailureEventListener private constructor(
    private val plane: SdkLogger,
) : EventListener() {

    /**
     * This is the public no-argument constructor, and it logs to SdkLogger.DEFAULT. The
     * constructor that takes a logger stays private.
     */
    constructor() : this(SdkLogger.DEFAULT)

    /**
     * super runs first, so EventListener's default handling is kept. Only
     * SSLPeerUnverifiedException leads to a log line, and nothing is rethrown, so the listener
     * only observes the failure.
     */
    override fun callFailed(call: Call, exception: IOException) {
        // This counter update has no effect on the result, and its value always stays within
        // 0..127.
        mediaSetIndex = (analysesIndex + 25) % 128
        super.callFailed(call, exception)

        if (exception is SSLPeerUnverifiedException) {
            // The sign of the packed position (-1, 0 or 1) is added to 48, so the offset byte is
            // 47, 48 or 49.
            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
            val offset = ((if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 48).toByte()
            // The length is 38 minus the long-press timeout shifted right by 16. A 500 ms timeout
            // shifts to 0, which gives 38. intern() returns the pooled instance of the decoded
            // text.
            plane.log(decodeString(offset, "", (38 - (ViewConfiguration.getLongPressTimeout() shr 16))).intern())
        }
        mediaSetIndex = (analysesIndex + 71) % 128
    }

    companion object {
        // Opaque counters updated alongside the real work.
        private var counterA = 0
        private var counterB = 1
        private var mediaSetIndex = 0
        private var analysesIndex = 1
        /**
         * This is the byte source that buildName subtracts from. It is set in initTables before
         * any decode can read it.
         */
        private var encodedData: ByteArray? = null
        private var stringSeed = 0
        /**
         * This value goes through the same reflective char mapping as the table, and the result
         * becomes gridSize, the row width of the grid.
         */
        private var keyChar = '\uf5c0'
        /**
         * This runs when the companion is first initialised, so encodedData is assigned before
         * decodeString or buildName use it.
         */
        init {
            initTables()
        }
        private fun initTables() {
            encodedData = byteArrayOf()
            stringSeed = 152
        }

        /**
         * Decodes an obfuscated string by walking it in pairs over a character grid
         * whose width and layout are resolved reflectively at runtime.
         */
        private fun decodeString(offset: Byte, encoded: String?, length: Int): String {
            counterA = (counterB + 91) % 128
            val chars = encoded?.toCharArray()
            // The same CipherState object is passed as every Object argument of the reflective
            // helpers. The loop reads its row and column fields right after those calls, so the
            // state carries the pair's grid position between steps.
            val state = CipherState()
            var table = charTable

            // This builds a mapped copy of charTable, one entry per char, using the int-to-char
            // method. charTable itself is left unchanged.
            val mapped = CharArray(table.size)
            for (index in table.indices) {
                val ch = table[index]
                val decoded = try {
                    val cache = ReflectionCache.methodCache
                    // Key -1726499333 is shared with the gridSize lookup below. Whichever of the
                    // two runs first resolves the method, and the other reuses it.
                    var method = cache[-1726499333]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (35478 - TextUtils.indexOf("", "")).toChar(),
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 59,
                            ImageFormat.getBitsPerPixel(0) + 1017
                        ) as Class<*>
                        method = type.getMethod(buildName(0, 0, 0), Int::class.java)
                        cache.put(-1726499333, method)
                    }
                    (method as Method).invoke(null, ch.code) as Char
                } catch (e: Throwable) {
                    // Reflective calls wrap the thrown exception as the cause, so the cause is
                    // rethrown when present. Otherwise the throwable itself is rethrown.
                    throw e.cause ?: e
                }
                mapped[index] = decoded
            }
            table = mapped

            // gridSize is returned as a char, and its code is the width in every row*width+column
            // index below.
            val gridSize = try {
                val cache = ReflectionCache.methodCache
                var method = cache[-1726499333]
                if (method == null) {
                    val type = ReflectionCache.loadClass(
                        (TextUtils.getTrimmedLength("") + 35478).toChar(),
                        59 - (ViewConfiguration.getTapTimeout() shr 16),
                        ExpandableListView.getPackedPositionChild(0L) + 1017
                    ) as Class<*>
                    method = type.getMethod(buildName(0, 0, 0), Int::class.java)
                    cache.put(-1726499333, method)
                }
                (method as Method).invoke(null, keyChar.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            val result = CharArray(length)
            val pairEnd: Int
            // With an odd length, the last char has no partner, so it is only shifted back by
            // offset and pairing stops one short. For example, length 5 gives pairEnd 4, pairs at
            // 0 and 2, and index 4 handled here.
            if (length % 2 != 0) {
                pairEnd = length - 1
                result[pairEnd] = chars!![pairEnd] - offset.toInt()
            } else {
                pairEnd = length
            }

            // When pairEnd is below 2 there is no pair loop, and only the XOR pass at the end
            // changes the output.
            if (pairEnd > 1) {
                state.position = 0
                while (true) {
                    val position = state.position
                    if (position >= pairEnd) {
                        break
                    }
                    val first = chars!![position]
                    state.firstChar = first
                    val second = chars[position + 1]
                    state.secondChar = second
                    // Two equal chars cannot be placed as a pair on the grid, so each one is just
                    // shifted back by offset.
                    if (first == second) {
                        result[position] = first - offset.toInt()
                        result[position + 1] = second - offset.toInt()
                        counterA = (counterB + 85) % 128
                    } else {
                        // The helper returns an int. Comparing it with firstColumn chooses between
                        // the column case and the two other cases.
                        val column = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[1459370190]
                            if (method == null) {
                                val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                                val zoomControlsTimeout1 = ViewConfiguration.getZoomControlsTimeout()
                                val type = ReflectionCache.loadClass(
                                    (1 - (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1)).toChar(),
                                    42 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1),
                                    (if (zoomControlsTimeout1 < 0L) -1 else if (zoomControlsTimeout1 == 0L) 0 else 1) + 111
                                ) as Class<*>
                                val parameterTypes = arrayOf<Class<*>>(
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java
                                )
                                method = type.getMethod("", *parameterTypes)
                                cache.put(1459370190, method)
                            }
                            (method as Method).invoke(
                                null,
                                state, state, gridSize.code,
                                state, state, gridSize.code,
                                state, state, gridSize.code,
                                state, state, gridSize.code,
                                state
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val firstColumn = state.firstColumn
                        // In the column case, a second helper computes the first output index. The
                        // second output comes from secondRow*width+firstColumn; for example, width
                        // 5, secondRow 2 and firstColumn 3 give index 13.
                        if (column == firstColumn) {
                            counterA = (counterB + 67) % 128
                            val tableIndex = try {
                                val cache = ReflectionCache.methodCache
                                var method = cache[2053797486]
                                if (method == null) {
                                    val elapsedRealtime = SystemClock.elapsedRealtime()
                                    val maxVolume = AudioTrack.getMaxVolume()
                                    val type = ReflectionCache.loadClass(
                                        ((if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) - 1).toChar(),
                                        58 - TextUtils.indexOf("", ""),
                                        (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 2658
                                    ) as Class<*>
                                    val name = buildName(0, 0, 1)
                                    val parameterTypes = arrayOf<Class<*>>(
                                        Any::class.java, Any::class.java, Int::class.java,
                                        Int::class.java, Any::class.java, Any::class.java,
                                        Int::class.java, Int::class.java, Any::class.java,
                                        Int::class.java, Any::class.java
                                    )
                                    method = type.getMethod(name, *parameterTypes)
                                    cache.put(2053797486, method)
                                }
                                (method as Method).invoke(
                                    null,
                                    state, state, gridSize.code,
                                    gridSize.code, state, state,
                                    gridSize.code, gridSize.code, state,
                                    gridSize.code, state
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondIndex = state.secondRow * gridSize.code + state.firstColumn
                            val current = state.position
                            result[current] = table[tableIndex]
                            result[current + 1] = table[secondIndex]
                            counterB = (counterA + 81) % 128
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // When the rows differ, each char takes the table entry at its own row
                            // and column.
                            if (firstRow != secondRow) {
                                val secondIndex = secondRow * gridSize.code + state.secondColumn
                                val current = state.position
                                result[current] = table[firstRow * gridSize.code + firstColumn]
                                result[current + 1] = table[secondIndex]
                            } else {
                                // Same row: both columns shift one step to the left, wrapping around.
                                state.secondColumn = (state.secondColumn + gridSize.code - 1) % gridSize.code
                                val secondColumn = state.secondColumn
                                state.firstColumn = (firstColumn + gridSize.code - 1) % gridSize.code
                                val shiftedFirstColumn = state.firstColumn
                                val current = state.position
                                // After the shift, the columns are crossed: the first output uses
                                // the shifted second column, and the second output uses the
                                // shifted first column. For example, with width 5, columns 0 and 3
                                // become 4 and 2.
                                result[current] = table[firstRow * gridSize.code + secondColumn]
                                result[current + 1] = table[secondRow * gridSize.code + shiftedFirstColumn]
                            }
                        }
                    }
                    // Moving by a whole pair keeps position even. Since pairEnd is even, position
                    // reaches pairEnd exactly and the loop stops.
                    state.position += 2
                }
            }

            for (index in 0 until length) {
                // Every char is XORed with 0x359a, including the odd trailing one. For example,
                // 0x359b becomes 0x0001.
                result[index] = (result[index].code xor 0x359a).toChar()
            }
            return String(result)
        }

        /**
         * Builds a reflective method name from the embedded byte table.
         */
        private fun buildName(length: Byte, offset: Int, seed: Short): String {
            // The running value starts at seed+102. Each step stores its low 8 bits as the next
            // byte, then subtracts the next encodedData byte.
            var value = seed + 102
            var index = 4 - offset * 3
            val data = encodedData
            // The output holds length*3+1 bytes. With length 0, as in every call here, one byte is
            // written and the method returns without reading encodedData.
            val size = length * 3 + 1
            val bytes = ByteArray(size)
            var position = -1
            val last = size - 1
            if (data == null) {
                // When encodedData is null, the start value becomes index minus value and index
                // moves forward, which changes the first byte.
                value = index++ + -value
            }
            while (true) {
                position++
                bytes[position] = value.toByte()
                if (position == last) {
                    // The hibyte constructor puts 0 in the high 8 bits, so each byte becomes a
                    // char in 0..255.
                    return java.lang.String(bytes, 0).toString()
                }
                val next = data!![index]
                index++
                value += -next
            }
        }
    }
}

/**
 * This table is mapped char by char at the start of every decode. Its size fixes the range that
 * the grid indices read from.
 */
private val charTable = charArrayOf()
