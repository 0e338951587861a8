/*
 * Holds the appearance and capture settings for a liveness session: a scale mode, a retry count,
 * start and end colors, a width, a height and a quality, plus a DetectionConfig for each instance.
 * Every accessor and equals, hashCode and toString also step two counters kept in the companion
 * object. Those counters are shared by all instances, and several methods return or throw
 * depending on their parity, so a call's outcome depends on the calls made before it anywhere in
 * the process. toString builds its labels at run time with decodeString and decodeText, which
 * transform characters through static methods found by reflection and cached in
 * ReflectionCache.methodCache. decodeMethodName supplies the names for those lookups, reading
 * keyBytes, which the companion's init block fills.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.liveness.sdk.R
import java.lang.reflect.Method

/**
 * All seven constructor values are private vars with defaults, so CustomizationSettings() is a
 * complete configuration; only the getters below expose them, and equals, hashCode and toString
 * use exactly these seven.
 */
class CustomizationSettings(
    private var mode: ScaleSetting = ScaleSetting.LargeScale(),
    private var retryCount: Int = 5,
    private var startColor: AuthType = AuthType.ColorResource(R.color.defaultStartColor),
    private var endColor: AuthType = AuthType.ColorResource(R.color.defaultEndColor),
    private var width: Int = 100,
    private var height: Int = 50,
    private var quality: Int = 5
) {
    /**
     * Created fresh for each instance and exposed only through getOptions; equals, hashCode and
     * toString ignore it, so two objects with different options still compare equal.
     */
    private var options: DetectionConfig = DetectionConfig()

    // The guard counters below are advanced on every call; some parity states make a call fail.

    fun getMode(): ScaleSetting {
        // The result depends on the counter read here, not on toggle: mode is returned only when
        // toggleNext + 31 is even, which means toggleNext is odd. With the starting toggleNext of
        // 1, exit is 32, mode is returned and toggle becomes 32.
        val current = toggleNext
        val entry = current + 99
        toggle = entry % 128
        val value = mode
        val exit = current + 31
        toggle = exit % 128
        if (exit % 2 == 0) {
            return value
        }
        throw NullPointerException()
    }

    fun getWidth(): Int {
        // width is returned only when toggle + 79 is odd, which means toggle is even. With the
        // starting toggle of 0, entry is 79, width is returned and toggleNext becomes 79.
        val entry = toggle + 79
        toggleNext = entry % 128
        val value = width
        if (entry % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        return value
    }

    override fun equals(other: Any?): Boolean {
        // The fields are compared in constructor order, and the first mismatch decides the result.
        // Some branches return a parity test instead of a plain false, so their result depends on
        // the shared counters.
        var counter = toggle
        val entry = counter + 75
        toggleNext = entry % 128
        if (this === other) {
            // For the same reference, the result is true only when toggle is even. For example,
            // toggle 0 gives 9, which is odd, so true is returned and toggleNext becomes 9.
            counter += 9
            toggleNext = counter % 128
            return counter % 2 != 0
        }
        // A null argument or another type returns here, after only the entry step has changed
        // toggleNext.
        if (other !is CustomizationSettings) {
            return false
        }
        if (mode != other.mode) {
            val exit = toggle + 49
            toggleNext = exit % 128
            return false
        }
        if (retryCount != other.retryCount) {
            val exit = toggle + 73
            toggleNext = exit % 128
            // A retryCount mismatch returns true when toggle + 73 is even, which means toggle is
            // odd, so this branch can report equality.
            return exit % 2 == 0
        }
        if (startColor != other.startColor) {
            val exit = toggle + 5
            toggleNext = exit % 128
            // A start color mismatch returns true when toggle + 5 is even, which means toggle is
            // odd.
            return exit % 2 == 0
        }
        if (endColor != other.endColor) {
            val exit = toggle + 115
            toggleNext = exit % 128
            return false
        }
        if (width != other.width) {
            val exit = toggleNext + 25
            toggle = exit % 128
            // A width mismatch reads toggleNext, not toggle, and returns true when toggleNext + 25
            // is odd, which means toggleNext is even.
            return exit % 2 != 0
        }
        if (height == other.height) {
            if (quality != other.quality) {
                val exit = toggleNext + 55
                toggle = exit % 128
                return false
            }
            // This is reached only when all seven fields match.
            return true
        }
        val exit = toggleNext + 57
        toggle = exit % 128
        return false
    }

    fun getEndColor(): AuthType {
        // endColor is returned only when toggleNext + 63 is even, which means toggleNext is odd;
        // the first step to toggle is overwritten by the second.
        val current = toggleNext
        val entry = current + 105
        toggle = entry % 128
        val value = endColor
        val exit = current + 63
        toggle = exit % 128
        if (exit % 2 == 0) {
            return value
        }
        throw NullPointerException()
    }

    fun getStartColor(): AuthType {
        // startColor is returned only when toggle + 89 is odd, which means toggle is even.
        val entry = toggle + 89
        toggleNext = entry % 128
        if (entry % 2 != 0) {
            return startColor
        }
        throw NullPointerException()
    }

    fun getQuality(): Int {
        // No parity check here, so quality is always returned; the two steps only advance the
        // shared counters.
        val entry = toggle + 85
        toggleNext = entry % 128
        val value = quality
        val exit = toggleNext + 7
        toggle = exit % 128
        return value
    }

    override fun hashCode(): Int {
        val entry = toggle + 97
        toggleNext = entry % 128
        // Uses the usual 31-multiplier chain over the same seven fields that equals compares, so
        // options has no effect. Int overflow wraps silently. For example, if every hash and value
        // were 0 except quality = 5, the result would be 5. The counter steps around it never
        // change the returned value.
        val result = (((((mode.hashCode() * 31 + retryCount) * 31 + startColor.hashCode()) * 31 + endColor.hashCode()) * 31 + width) * 31 + height) * 31 + quality
        val exit = toggle + 43
        toggleNext = exit % 128
        return result
    }

    fun getRetryCount(): Int {
        // No parity check, so retryCount is always returned; toggle is set first and then read to
        // compute toggleNext.
        val entry = toggleNext + 25
        toggle = entry % 128
        val value = retryCount
        val exit = toggle + 37
        toggleNext = exit % 128
        return value
    }

    fun getHeight(): Int {
        // height is returned only when toggleNext + 97 is even, which means toggleNext is odd. The
        // starting toggleNext of 1 gives 98, so height is returned.
        val current = toggleNext
        val entry = current + 25
        toggle = entry % 128
        val value = height
        val exit = current + 97
        toggle = exit % 128
        if (exit % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return value
    }

    fun getOptions(): DetectionConfig {
        // options is always returned; the counters advance as a side effect.
        val entry = toggle + 67
        toggleNext = entry % 128
        val value = options
        val exit = toggleNext + 47
        toggle = exit % 128
        return value
    }

    override fun toString(): String {
        // Each label is produced into a one-element array and then interned. The labels alternate
        // with field values in constructor order, with mode, startColor and endColor rendered
        // through their own toString.
        val prefixOut = arrayOfNulls<Any>(1)
        decodeString(true, intArrayOf(), null, prefixOut)
        val prefix = (prefixOut[0] as String).intern()
        val modeText = mode.toString()
        // The rotation, length and offset arguments for each decodeText call are computed from
        // static framework calls; they are passed as the rotation, length and offset of that call.
        val retryRotation = 14 - KeyEvent.getDeadChar(0, 0)
        val retryLength = 14 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
        val retryOffset = (ViewConfiguration.getKeyRepeatDelay() shr 16) + 206
        val retryOut = arrayOfNulls<Any>(1)
        decodeText(retryRotation, "", true, retryLength, retryOffset, retryOut)
        val retryLabel = (retryOut[0] as String).intern()
        val retryValue = retryCount
        val startOut = arrayOfNulls<Any>(1)
        decodeString(true, intArrayOf(), "", startOut)
        val startLabel = (startOut[0] as String).intern()
        val startText = startColor.toString()
        val endRotation = 15 - (ViewConfiguration.getScrollBarSize() shr 8)
        val endLength = 25 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
        val endOffset = ImageFormat.getBitsPerPixel(0) + 208
        val endOut = arrayOfNulls<Any>(1)
        decodeText(endRotation, "", true, endLength, endOffset, endOut)
        val endLabel = (endOut[0] as String).intern()
        val endText = endColor.toString()
        val widthRotation = 10 - View.combineMeasuredStates(0, 0)
        val widthLength = (ViewConfiguration.getLongPressTimeout() shr 16) + 14
        val widthOffset = (ViewConfiguration.getTapTimeout() shr 16) + 204
        val widthOut = arrayOfNulls<Any>(1)
        decodeText(widthRotation, "", true, widthLength, widthOffset, widthOut)
        val widthLabel = (widthOut[0] as String).intern()
        val widthValue = width
        val heightOut = arrayOfNulls<Any>(1)
        decodeString(true, intArrayOf(), "", heightOut)
        val heightLabel = (heightOut[0] as String).intern()
        val heightValue = height
        val qualityOut = arrayOfNulls<Any>(1)
        decodeString(true, intArrayOf(), "", qualityOut)
        // String concatenation turns retryCount, width, height and quality into decimal text.
        val text = prefix + modeText + retryLabel + retryValue + startLabel + startText + endLabel + endText + widthLabel + widthValue + heightLabel + heightValue + (qualityOut[0] as String).intern() + quality + ""
        val exit = toggle + 125
        toggleNext = exit % 128
        // The text is returned only when toggle + 125 is odd, which means toggle is even.
        if (exit % 2 != 0) {
            return text
        }
        throw NullPointerException()
    }

    companion object {
        /**
         * This is declared before the init block, so the init block's assignment is the one that
         * stays; an initializer placed after init would overwrite it.
         */
        private var keyBytes: ByteArray? = null
        private var keyLength: Int = 0

        init {
            initTables()
        }

        /**
         * guardIndex and guardStep are stepped only inside the decoding helpers, and never change
         * what they produce except where a branch tests their parity.
         */
        private var guardIndex: Int = 0
        private var guardStep: Int = 1
        /**
         * toggle and toggleNext start at 0 and 1 and are shared by every instance with no locking,
         * so the parity seen by one object's getter depends on calls to any other.
         */
        private var toggle: Int = 0
        private var toggleNext: Int = 1
        private var keyChars: CharArray? = charArrayOf()
        /**
         * Passed as the second argument to the per-character transform in decodeText.
         */
        private var seed: Int = 1880453918

        private fun initTables() {
            keyBytes = byteArrayOf()
            keyLength = 30
        }

        /**
         * Works in stages on one char buffer. First each char of keyChars is mapped through a
         * reflected method, then length chars starting at offset are copied out. Next each copied
         * char is mixed with the previous output char when a mask is given, then the buffer is
         * rotated, reversed and shifted. params supplies offset, length, shift and rotation, in
         * that order.
         */
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?, result: Array<Any?>) {
            val maskBytes = mask?.toByteArray(charset(""))
            val state = DecodeState()
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = keyChars
            // When keyChars is null, this mapping is skipped and the raw table is copied as it
            // stands.
            if (table != null) {
                val entry = guardStep + 79
                guardIndex = entry % 128
                val size = table.size
                val decodedTable = CharArray(size)
                for (position in 0 until size) {
                    val source = table[position]
                    val value = try {
                        val arguments = arrayOf<Any?>(source.code)
                        val cache = ReflectionCache.methodCache
                        // The Method is looked up once, stored under this integer key, and reused
                        // on later calls; the class and name come from ReflectionCache.loadClass
                        // and decodeMethodName.
                        var method = cache[-1784019030]
                        if (method == null) {
                            val marker = (ViewConfiguration.getLongPressTimeout() shr 16).toChar()
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val type = ReflectionCache.loadClass(
                                marker,
                                (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 41,
                                2802 - Color.alpha(0)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 1, name)
                            method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-1784019030] = method
                        }
                        (method as Method).invoke(null, *arguments) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps a thrown exception in InvocationTargetException.
                        // Rethrowing its cause surfaces the original exception, or the wrapper
                        // itself when it has no cause.
                        throw e.cause ?: e
                    }
                    decodedTable[position] = value
                }
                val exit = guardIndex + 3
                guardStep = exit % 128
                table = decodedTable
            }
            var chars = CharArray(length)
            System.arraycopy(table, offset, chars, 0, length)
            // With a null mask, this stage is skipped and the copied chars pass on unchanged.
            if (maskBytes != null) {
                val masked = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                while (true) {
                    val position = state.index
                    if (position >= length) {
                        chars = masked
                        break
                    }
                    val step = guardStep
                    val entry = step + 69
                    guardIndex = entry % 128
                    // The mask byte at each position chooses one of two reflected transforms. Both
                    // take the current char and the previous output char, so each output depends
                    // on the one before it, starting from the null char.
                    if (maskBytes[position] != 1.toByte()) {
                        val current = chars[position]
                        val value = try {
                            val arguments = arrayOf<Any?>(current.code, previous.code)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1505115199]
                            if (method == null) {
                                val marker = (-1 - TextUtils.indexOf("", '0', 0)).toChar()
                                val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                                val type = ReflectionCache.loadClass(
                                    marker,
                                    (if (actionTimeout < 0L) -1 else if (actionTimeout == 0L) 0 else 1) + 40,
                                    Drawable.resolveOpacity(0, 0) + 112
                                ) as Class<*>
                                method = type.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[-1505115199] = method
                            }
                            (method as Method).invoke(null, *arguments) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        masked[position] = value
                        val exit = guardIndex + 67
                        guardStep = exit % 128
                    } else {
                        val adjusted = step + 27
                        guardIndex = adjusted % 128
                        val current = chars[position]
                        val value = try {
                            val arguments = arrayOf<Any?>(current.code, previous.code)
                            val cache = ReflectionCache.methodCache
                            var method = cache[1515016456]
                            if (method == null) {
                                val marker = (Color.red(0) + 7653).toChar()
                                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                val type = ReflectionCache.loadClass(
                                    marker,
                                    (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 37,
                                    (ViewConfiguration.getWindowTouchSlop() shr 8) + 1932
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeMethodName(0, 0, 3, name)
                                method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[1515016456] = method
                            }
                            (method as Method).invoke(null, *arguments) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        masked[position] = value
                    }
                    // previous is read from masked at state.index before the reflected call below
                    // moves the index forward.
                    previous = masked[state.index]
                    // Advances state.index
                    try {
                        val arguments = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-886643250]
                        if (method == null) {
                            val marker = (ViewConfiguration.getScrollBarSize() shr 8).toChar()
                            val nameLength = TextUtils.indexOf("", "") + 53
                            val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                            val type = ReflectionCache.loadClass(
                                marker,
                                nameLength,
                                (if (packedChild < 0L) -1 else if (packedChild == 0L) 0 else 1) + 553
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 0, name)
                            method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-886643250] = method
                        }
                        (method as Method).invoke(null, *arguments)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            var index = 0
            // The copy strategy is chosen by the parity of guardStep + 109.
            if (rotation > 0) {
                val entry = guardStep + 109
                guardIndex = entry % 128
                if (entry % 2 != 0) {
                    val copy = CharArray(length)
                    System.arraycopy(chars, 0, copy, 0, length)
                    System.arraycopy(copy, 1, chars, length - rotation, rotation)
                    System.arraycopy(copy, rotation, chars, 0, length * rotation)
                } else {
                    val copy = CharArray(length)
                    System.arraycopy(chars, 0, copy, 0, length)
                    // This rotates left by rotation places. For example, length 5, rotation 2 and
                    // "abcde": copy[0..1] goes to chars[3..4] and copy[2..4] goes to chars[0..2],
                    // giving "cdeab".
                    val split = length - rotation
                    System.arraycopy(copy, 0, chars, split, rotation)
                    System.arraycopy(copy, rotation, chars, 0, split)
                }
            }
            if (reverse) {
                val reversedChars = CharArray(length)
                while (true) {
                    state.index = index
                    index = state.index
                    if (index >= length) {
                        break
                    }
                    val entry = guardIndex + 121
                    guardStep = entry % 128
                    if (entry % 2 == 0) {
                        reversedChars[index] = chars[length * index shr 0]
                        index = index shl 1
                        continue
                    }
                    // Mirrors the buffer: for length 4, index 0 takes chars[3] and index 3 takes
                    // chars[0].
                    reversedChars[index] = chars[length - index - 1]
                    index++
                }
                chars = reversedChars
            }
            if (shift > 0) {
                var position = 0
                while (true) {
                    state.index = position
                    position = state.index
                    if (position >= length) {
                        break
                    }
                    // Subtracts the shift from each char code; for example, 'd' with shift 3
                    // becomes 'a'.
                    chars[position] = chars[position] - params[2]
                    position++
                }
            }
            result[0] = String(chars)
        }

        /**
         * Builds length chars from source. Each char is offset by offset, passed with seed through
         * a reflected method, and written back, and state.position is advanced by another
         * reflected call. The result is then rotated left by rotation and reversed if requested. A
         * null source with a positive length fails at the non-null assertion on the first
         * position; length 0 yields an empty string.
         */
        private fun decodeText(rotation: Int, source: String?, reverse: Boolean, length: Int, offset: Int, result: Array<Any?>) {
            val sourceChars: CharArray?
            if (source == null) {
                sourceChars = null
            } else {
                sourceChars = source.toCharArray()
                val entry = guardIndex + 33
                guardStep = entry % 128
            }
            val state = CipherState()
            var chars = CharArray(length)
            state.position = 0
            while (true) {
                val position = state.position
                if (position >= length) {
                    // This left rotation is unconditional apart from rotation > 0; for example,
                    // length 5, rotation 2 and "abcde" give "cdeab".
                    if (rotation > 0) {
                        val entry = guardStep + 53
                        guardIndex = entry % 128
                        state.rotation = rotation
                        val copy = CharArray(length)
                        System.arraycopy(chars, 0, copy, 0, length)
                        System.arraycopy(copy, 0, chars, length - state.rotation, state.rotation)
                        System.arraycopy(copy, state.rotation, chars, 0, length - state.rotation)
                    }
                    if (reverse) {
                        val reversedChars = CharArray(length)
                        state.position = 0
                        while (true) {
                            val index = state.position
                            if (index >= length) {
                                chars = reversedChars
                                break
                            }
                            reversedChars[index] = chars[length - index - 1]
                            // Advances state.position
                            try {
                                val arguments = arrayOf<Any?>(state, state)
                                val cache = ReflectionCache.methodCache
                                // This cache key is shared with the per-character advance call
                                // below, so whichever site runs first fills the slot for both.
                                var method = cache[755709374]
                                if (method == null) {
                                    val marker = (40374 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toChar()
                                    val nameLength = View.getDefaultSize(0, 0) + 42
                                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                    val type = ReflectionCache.loadClass(
                                        marker,
                                        nameLength,
                                        1158 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
                                    ) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeMethodName(0, 0, 14, name)
                                    method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                                    cache[755709374] = method
                                }
                                (method as Method).invoke(null, *arguments)
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                        }
                    }
                    result[0] = String(chars)
                    return
                }
                val entry = guardStep + 101
                guardIndex = entry % 128
                state.currentCode = sourceChars!![position].code
                // Adds offset to the source char's code before the reflected transform; for
                // example, offset 3 and code 65 give code 68.
                chars[position] = (offset + state.currentCode).toChar()
                val current = chars[position]
                val key = seed
                val cache = ReflectionCache.methodCache
                val value = try {
                    val arguments = arrayOf<Any?>(current.code, key)
                    var method = cache[1872778960]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (34358 - KeyEvent.normalizeMetaState(0)).toChar(),
                            (ViewConfiguration.getDoubleTapTimeout() shr 16) + 41,
                            2567 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 0, 13, name)
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[1872778960] = method
                    }
                    (method as Method).invoke(null, *arguments) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                chars[position] = value
                // Advances state.position
                try {
                    val arguments = arrayOf<Any?>(state, state)
                    var method = cache[755709374]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (40374 - TextUtils.indexOf("", "")).toChar(),
                            42 - View.resolveSize(0, 0),
                            1158 - (android.os.Process.myPid() shr 22)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 0, 14, name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[755709374] = method
                    }
                    (method as Method).invoke(null, *arguments)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        /**
         * Produces count * 4 + 1 chars. The first byte is base + 107, or last minus that when
         * keyBytes is null, and each following byte is the previous value minus the next table
         * byte, starting at index 4 - start * 3. With count 0 the size is 1 and last is 0, so only
         * the starting value is written and the table is never read.
         */
        private fun decodeMethodName(count: Int, start: Short, base: Byte, result: Array<Any?>) {
            val size = count * 4 + 1
            var value = base + 107
            val table = keyBytes
            var tableIndex = 3 - start * 3
            val bytes = ByteArray(size)
            val last = size - 1
            var position = 0
            if (table == null) {
                value = last + -value
            }
            while (true) {
                // toByte keeps only the low 8 bits of value, so running totals that leave the byte
                // range wrap around.
                bytes[position] = value.toByte()
                if (position == last) {
                    // Each byte becomes one char with a zero high byte
                    result[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                position++
                tableIndex++
                value += -table!![tableIndex]
            }
        }
    }
}
