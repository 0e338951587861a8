/*
 * Sizes a TextureView to a stored width-to-height ratio, then scales it so its height matches its
 * parent's height. setAspectRatio stores the ratio and requests a layout, onMeasure fits the
 * largest box of that ratio inside the measure spec, and onLayout derives one factor from the
 * parent's height and applies it to both scaleX and scaleY. The exception message and the log text
 * are built at runtime by decodeString. decodeString converts a key table through helper methods
 * that are looked up reflectively and cached in ReflectionCache, then works on the encoded text
 * two characters at a time on a grid. initTables must run during companion initialization, before
 * any decode reads keyBytes or keySeed.
 */
package com.zenmebex.liveness.sdk.widgets

import android.content.Context
import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Size
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration

import com.zenmebex.internal.CipherState
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.internal.SdkLogger

import java.lang.reflect.Method
import java.nio.charset.Charset

class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    /**
     * Held as width then height and read by onMeasure as the target ratio; until setAspectRatio
     * replaces it, the 3:4 default gives a box taller than it is wide.
     */
    private var aspectRatio: Size = Size(3, 4)

    fun setAspectRatio(width: Int, height: Int) {
        val step = counterC + 113
        counterD = step % 128
        if (step % 2 == 0) {
            51 / 0
        }
        // A negative size falls through to the exception below, while zero is accepted here and
        // filtered out in the next step.
        if (width >= 0 && height >= 0) {
            var aspectRatio: Size? = Size(width, height)
            var valid = false
            if (aspectRatio!!.width > 0) {
                val widthStep = counterD + 11
                counterC = widthStep % 128
                if (widthStep % 2 != 0) {
                    28 / 0
                }
                valid = aspectRatio!!.height > 0
            }
            // A zero width or height keeps the previous ratio, so setAspectRatio(0, 4) changes
            // nothing but still triggers a layout pass.
            if (!valid) {
                val invalidStep = counterD + 47
                counterC = invalidStep % 128
                aspectRatio = null
                val resetStep = counterC + 17
                counterD = resetStep % 128
            }
            if (aspectRatio != null) this.aspectRatio = aspectRatio
            // Every non-negative pair requests a layout, so onMeasure recomputes from the current
            // ratio even when the ratio was not replaced.
            requestLayout()
            return
        }
        // The message text comes from decodeString at runtime, not from a literal.
        throw IllegalArgumentException(
            decodeString(
                ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 117).toByte(),
                "",
                24 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                null
            ).intern()
        )
    }

    /**
     * Scales the laid-out box uniformly so that its visible height equals the height of the
     * parent.
     */
    protected override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val step = counterD + 11
        counterC = step % 128
        super.onLayout(changed, left, top, right, bottom)

        val parent = parent
        val view: View?
        if (parent is View) {
            view = parent
        } else {
            view = null
            val branchStep = counterD + 25
            counterC = branchStep % 128
        }
        // For example, a parent 1920 pixels tall around a view laid out 1440 tall gives 1920 /
        // 1440 ≈ 1.333. The bottom > top check keeps a zero-height layout from dividing by zero
        // and resets the factor to 1.
        val zoomFactor: Float = if (view != null && bottom > top) {
            view.height.toFloat() / (bottom - top)
        } else {
            1.0f
        }
        // When both scales already equal the factor, returning early skips the log and the
        // property writes on repeated layouts with unchanged sizes.
        if (scaleX == zoomFactor) {
            if (scaleY == zoomFactor) {
                return
            }
            val branchStep = counterC + 115
            counterD = branchStep % 128
        }
        // The log tag and the message prefix are both decoded strings, and the factor is appended
        // to the message.
        val tag = decodeString(
            (30 - TextUtils.lastIndexOf("", '0', 0)).toByte(),
            "",
            12 - TextUtils.indexOf("", '0', 0),
            null
        ).intern()
        SdkLogger.log(
            tag,
            decodeString(
                (13 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toByte(),
                "",
                -16777198 - Color.rgb(0, 0, 0),
                null
            ).intern() + zoomFactor
        )
        // Both axes get the same factor, so the aspect ratio set in onMeasure survives the
        // scaling.
        scaleX = zoomFactor
        scaleY = zoomFactor
    }

    /**
     * Takes the super measurement first, then replaces it with a box of the stored ratio.
     */
    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val step = counterC + 125
        counterD = step % 128
        val alternate = step % 2 == 0
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width: Int = MeasureSpec.getSize(widthMeasureSpec)
        val height: Int = MeasureSpec.getSize(heightMeasureSpec)
        val resW: Int
        val resH: Int
        if (alternate) {
            if (width / aspectRatio.height >= height - aspectRatio.width) {
                resW = height * aspectRatio.width / aspectRatio.height
                resH = height
            } else {
                resW = width
                resH = width * aspectRatio.height / aspectRatio.width
            }
        } else {
            // Cross-multiplying compares the shape of the spec with the ratio without using
            // fractions. With ratio 3:4 and a 1080 by 1920 spec, 1080 * 4 = 4320 is below 3 * 1920
            // = 5760, so the width is kept and the height becomes 1080 * 4 / 3 = 1440.
            if (width * aspectRatio.height < aspectRatio.width * height) {
                resW = width
                resH = width * aspectRatio.height / aspectRatio.width
            } else {
                // Otherwise the height is the limiting side; for example, 1920 by 1080 with ratio
                // 3:4 gives a width of 1080 * 3 / 4 = 810.
                resW = height * aspectRatio.width / aspectRatio.height
                resH = height
            }
        }
        // Integer division rounds toward zero, so the stored size can be a pixel short of the
        // exact ratio.
        setMeasuredDimension(resW, resH)
        val endStep = counterD + 115
        counterC = endStep % 128
    }

    companion object {
        private var keyBytes: ByteArray? = null
        private var keySeed = 0

        /**
         * The init block comes after keyBytes and keySeed so their own initializers run first; if
         * it moved above them, those initializers would overwrite what initTables sets.
         */
        init {
            initTables()
        }

        private var counterA = 0
        private var counterB = 1
        private var counterC = 0
        private var counterD = 1
        private var keyChars: CharArray = charArrayOf()
        /**
         * Passed through the same reflective helper as the table characters; the code of the
         * result is the grid side length used in all the row and column arithmetic.
         */
        private val keyChar = '\uf5c0'

        /**
         * keySeed feeds the helper-name derivation in decodeString: 249 and 7 is 1, so nameLength
         * is 0 and keyString is asked for a one-byte name.
         */
        private fun initTables() {
            keyBytes = byteArrayOf()
            keySeed = 249
        }

        // Decodes an encoded string constant with the key table, whose characters
        // are converted through reflectively resolved helper methods.
        private fun decodeString(shift: Byte, encoded: String?, length: Int, out: Array<Any?>?): String {
            // Decoding runs in stages: it converts the key table, derives the grid side from
            // keyChar, processes the source two characters at a time, and finally XORs the visited
            // output characters.
            val source: CharArray?
            if (encoded != null) {
                val step = counterB + 83
                counterA = step % 128
                if (step % 2 != 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                source = encoded.toCharArray()
            } else {
                source = null
            }
            val state = CipherState()
            var table: CharArray = keyChars
            val converted = CharArray(table.size)
            // Each table character is replaced by the helper's result, so later table lookups
            // index the converted grid and not keyChars.
            for (position in table.indices) {
                converted[position] = try {
                    // The helper Method is resolved once and cached under a fixed integer key;
                    // later iterations and later decodes reuse it, and the gridChar lookup below
                    // shares the same key.
                    var method: Any? = ReflectionCache.methodCache.get(-1726499333)
                    if (method == null) {
                        val clazz = ReflectionCache.loadClass(
                            ((ViewConfiguration.getFadingEdgeLength() shr 16) + 35478).toChar(),
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 59,
                            1016 - ((Process.getThreadPriority(0) + 20) shr 6)
                        ) as Class<*>
                        val nameSeed = (keySeed and 7).toByte()
                        val nameLength = (nameSeed - 1).toByte()
                        method = clazz.getMethod(
                            keyString(nameSeed, nameLength.toShort(), nameLength.toInt(), null),
                            Int::class.javaPrimitiveType
                        )
                        ReflectionCache.methodCache.put(-1726499333, method)
                    }
                    (method as Method).invoke(null, table[position].code) as Char
                } catch (e: Throwable) {
                    // surface the exception thrown inside the reflective call
                    throw e.cause ?: e
                }
            }
            table = converted

            val gridChar: Char = try {
                var method: Any? = ReflectionCache.methodCache.get(-1726499333)
                if (method == null) {
                    val clazz = ReflectionCache.loadClass(
                        (35478 - (ViewConfiguration.getLongPressTimeout() shr 16)).toChar(),
                        (ViewConfiguration.getDoubleTapTimeout() shr 16) + 59,
                        1016 - TextUtils.getTrimmedLength("")
                    ) as Class<*>
                    val nameSeed = (keySeed and 7).toByte()
                    val nameLength = (nameSeed - 1).toByte()
                    method = clazz.getMethod(
                        keyString(nameSeed, nameLength.toShort(), nameLength.toInt(), null),
                        Int::class.javaPrimitiveType
                    )
                    ReflectionCache.methodCache.put(-1726499333, method)
                }
                (method as Method).invoke(null, keyChar.code) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            val gridSize = gridChar.code

            val chars = CharArray(length)
            val pairLength: Int
            // With an odd length the last character has no partner, so it is decoded alone by
            // subtracting shift, and the pairs cover only the first length - 1 characters.
            if (length % 2 != 0) {
                val step = counterB + 83
                counterA = step % 128
                pairLength = length - 1
                chars[pairLength] = (source!![pairLength].code - shift).toChar()
            } else {
                pairLength = length
            }
            if (pairLength > 1) {
                state.index = 0
                // state carries the pair's index, characters, rows and columns between this loop
                // and the reflective helpers, so index advances only at the bottom, after both
                // output slots are written.
                while (state.index < pairLength) {
                    val index = state.index
                    val step = counterB + 53
                    counterA = step % 128
                    val first = source!![index]
                    state.firstChar = first
                    val second = source[index + 1]
                    state.secondChar = second
                    // An identical pair is not placed on the grid; each of its characters is only
                    // shifted down by shift.
                    if (first == second) {
                        val sameStep = counterB + 23
                        counterA = sameStep % 128
                        chars[index] = (first.code - shift).toChar()
                        chars[index + 1] = (second.code - shift).toChar()
                    } else {
                        // This helper receives state and gridSize and returns the first
                        // character's column; afterwards the rows and the other column are read
                        // back from state.
                        val column: Int = try {
                            var method: Any? = ReflectionCache.methodCache.get(1459370190)
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                val classKey =
                                    ((if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) - 1).toChar()
                                val classOffset = 41 - View.MeasureSpec.getSize(0)
                                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                                val clazz = ReflectionCache.loadClass(
                                    classKey,
                                    classOffset,
                                    113 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
                                ) as Class<*>
                                val objectType = Any::class.java
                                val intType = Int::class.javaPrimitiveType!!
                                method = clazz.getMethod(
                                    "",
                                    objectType, objectType, intType,
                                    objectType, objectType, intType,
                                    objectType, objectType, intType,
                                    objectType, objectType, intType,
                                    objectType
                                )
                                ReflectionCache.methodCache.put(1459370190, method)
                            }
                            (method as Method).invoke(
                                null,
                                state, state, gridSize,
                                state, state, gridSize,
                                state, state, gridSize,
                                state, state, gridSize,
                                state
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondColumn = state.secondColumn
                        if (column != secondColumn) {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // When rows and columns both differ, each character takes the cell in
                            // its own row but the other character's column. For example, with
                            // gridSize 5, row 1 column 0 and row 3 column 2 map to table[7] and
                            // table[15].
                            if (firstRow != secondRow) {
                                val secondPosition = secondRow * gridSize + state.firstColumn
                                val target = state.index
                                chars[target] = table[firstRow * gridSize + secondColumn]
                                chars[target + 1] = table[secondPosition]
                            } else {
                                state.firstColumn = (state.firstColumn + gridSize - 1) % gridSize
                                state.secondColumn = (secondColumn + gridSize - 1) % gridSize
                                val target = state.index
                                chars[target] = table[firstRow * gridSize + state.firstColumn]
                                chars[target + 1] = table[secondRow * gridSize + state.secondColumn]
                            }
                        } else {
                            // When the columns match, this helper returns the first character's
                            // table position, while the second character's position comes straight
                            // from the row and column left in state.
                            val firstPosition: Int = try {
                                var method: Any? = ReflectionCache.methodCache.get(2053797486)
                                if (method == null) {
                                    val classKey = KeyEvent.keyCodeFromString("").toChar()
                                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                    val clazz = ReflectionCache.loadClass(
                                        classKey,
                                        58 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                                        (ViewConfiguration.getLongPressTimeout() shr 16) + 2659
                                    ) as Class<*>
                                    val nameSeed: Byte = 0
                                    val name = keyString(nameSeed, nameSeed.toShort(), nameSeed.toInt(), null)
                                    val objectType = Any::class.java
                                    val intType = Int::class.javaPrimitiveType!!
                                    method = clazz.getMethod(
                                        name,
                                        objectType, objectType, intType, intType,
                                        objectType, objectType, intType, intType,
                                        objectType, intType, objectType
                                    )
                                    ReflectionCache.methodCache.put(2053797486, method)
                                }
                                (method as Method).invoke(
                                    null,
                                    state, state, gridSize, gridSize,
                                    state, state, gridSize, gridSize,
                                    state, gridSize, state
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondPosition = state.secondRow * gridSize + state.secondColumn
                            val target = state.index
                            chars[target] = table[firstPosition]
                            chars[target + 1] = table[secondPosition]
                        }
                    }
                    state.index += 2
                }
            }
            var stride: Int
            var position = 0
            // Each visited character is XORed with a constant chosen by the parity of counterB's
            // step, and the stride chosen alongside it sets the next position.
            while (position < length) {
                val step = counterB + 87
                counterA = step % 128
                if (step % 2 != 0) {
                    chars[position] = (chars[position].code xor 32334).toChar()
                    stride = 76
                } else {
                    chars[position] = (chars[position].code xor 13722).toChar()
                    stride = 1
                }
                position += stride
            }
            val decoded = String(chars)
            // If a one-slot array is passed, the decoded string is also stored in its first slot;
            // every call shown here passes null.
            out?.set(0, decoded)
            return decoded
        }

        // Builds a short name from keyBytes, used to look up the reflective helper methods.
        private fun keyString(base: Byte, lengthSeed: Short, offsetSeed: Int, out: Array<Any?>?): String {
            var value = 103 - base
            var position = 4 - offsetSeed * 3
            val size = 1 - lengthSeed * 2
            val bytes = keyBytes
            val result = ByteArray(size)
            val last = size - 1
            var index = 0
            // Without a key table, the start value is mirrored around last and reading begins one
            // entry later.
            if (bytes == null) {
                value = -value + last
                position++
            }
            while (true) {
                result[index] = value.toByte()
                val next = index + 1
                // The check comes after the write, so a size of 1 returns after one byte without
                // reading keyBytes; both callers here pass lengthSeed 0, which gives that size.
                if (index == last) {
                    // ISO-8859-1 maps each byte to the character with the same code, so the string
                    // has exactly size characters.
                    val str = String(result, Charset.forName("ISO-8859-1"))
                    out?.set(0, str)
                    return str
                }
                value = -bytes!![position] + value
                index = next
                position++
            }
        }
    }
}
