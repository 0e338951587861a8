/*
 * Holds the look of a liveness capture screen: a label, an optional value range and step, three
 * colours given as AuthType values, and a bar width and height, plus style objects for feedback,
 * status icon, status text, version text and toolbar. The ten constructor properties drive equals,
 * hashCode and toString. The style objects are created once per instance and handed out by
 * accessors without being compared. toString gets each property's prefix text from the companion's
 * private decoders, which share mutable key fields and resolve helper methods through
 * ReflectionCache, caching each Method under a fixed integer key so later calls reuse it.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.zenmebex.internal.ReflectionCache
import com.zenmebex.internal.DecodeState

import java.lang.reflect.Method

/**
 * Every property is read-only. Each colour defaults to a ColorResource built from the SDK's
 * R.color. stepSize defaults to 100 while the other Int? bounds default to null. width and height
 * are plain Ints that cannot be null.
 */
class CustomizationParams(
    val label: String? = null,
    val minValue: Int? = null,
    val maxValue: Int? = null,
    val startColor: AuthType = AuthType.ColorResource(
        com.zenmebex.liveness.sdk.R.color.liveness_green
    ),
    val stepSize: Int? = 100,
    val maxSize: Int? = null,
    val endColor: AuthType = AuthType.ColorResource(
        com.zenmebex.liveness.sdk.R.color.liveness_yellow
    ),
    val width: Int = 100,
    val height: Int = 20,
    val borderColor: AuthType = AuthType.ColorResource(
        com.zenmebex.liveness.sdk.R.color.liveness_gray
    )
) {
    /**
     * The five style objects are built when the instance is constructed, and their getters return
     * these same objects on every call. They are left out of equals and hashCode, so two instances
     * with equal constructor values compare equal whatever these objects hold.
     */
    private val feedback = Feedback()
    private val statusIconStyle = StatusIconStyle()
    private val statusTextStyle = TextStyle()
    private val versionStyle = TextStyle()
    private val toolbar = ToolbarStyle()

    /** The capture screen's feedback messages. */
    fun feedback(): Feedback = feedback

    /**
     * Returns the stored field rather than building a new StatusIconStyle per call.
     */
    fun statusIconStyle(): StatusIconStyle = statusIconStyle

    /** The hint above the face frame; none by default. */
    fun hint(): TextStyle? = null

    /**
     * statusTextStyle and versionStyle are separate TextStyle objects, so changing one does not
     * touch the other; hint() returns null rather than a third TextStyle.
     */
    fun statusTextStyle(): TextStyle = statusTextStyle

    fun versionStyle(): TextStyle = versionStyle

    /**
     * Like the other style getters, this hands back the field itself.
     */
    fun toolbar(): ToolbarStyle = toolbar

    /** A custom logo; none by default, so the SDK's own shows. */
    fun logo(): Drawable? = null

    /**
     * Compares the ten constructor properties in declaration order and returns false at the first
     * mismatch. It uses the same properties as hashCode, so equal objects also hash equally.
     */
    override fun equals(other: Any?): Boolean {
        // Identity shortcut: an object always equals itself without comparing any fields.
        if (this === other) return true
        if (other !is CustomizationParams) return false

        // Kotlin's != on nullable values is null-aware, so two null labels match and a null label
        // never equals a non-null one; the same holds for the Int? fields below.
        if (label != other.label) return false
        if (minValue != other.minValue) return false
        if (maxValue != other.maxValue) return false
        if (startColor != other.startColor) return false
        if (stepSize != other.stepSize) return false
        if (maxSize != other.maxSize) return false
        if (endColor != other.endColor) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (borderColor != other.borderColor) return false

        return true
    }

    /**
     * Folds the same ten properties in the same order as equals, multiplying by 31 before each
     * addition. A null nullable property adds 0. For example, null label and null minValue leave
     * result at 31 * 0 + 0 = 0. Int overflow wraps around rather than failing.
     */
    override fun hashCode(): Int {
        var result = label?.hashCode() ?: 0
        result = 31 * result + (minValue?.hashCode() ?: 0)
        result = 31 * result + (maxValue?.hashCode() ?: 0)
        result = 31 * result + startColor.hashCode()
        result = 31 * result + (stepSize?.hashCode() ?: 0)
        result = 31 * result + (maxSize?.hashCode() ?: 0)
        result = 31 * result + endColor.hashCode()
        // width and height are non-null Ints, so each is added directly as its own hash value.
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + borderColor.hashCode()
        return result
    }

    /**
     * Builds ten prefix strings, one per property, each from its own decryptString or decodeString
     * call. Each call's arguments mix a fixed constant with a value read from an Android framework
     * call. It then concatenates prefix/value pairs in declaration order.
     */
    override fun toString(): String {
        // The decoders return through result[0] rather than a return value, so each call gets a
        // fresh one-slot array. The String cast and intern() yield the pooled instance.
        var result = arrayOfNulls<Any>(1)
        decryptString("", 34 - (ViewConfiguration.getTapTimeout() shr 16), result)
        val beforeLabel = (result[0] as String).intern()

        result = arrayOfNulls(1)
        decodeString(
            (-12 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toByte(),
            334043598 - TextUtils.indexOf("", '0', 0),
            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1926541076,
            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toShort(),
            TextUtils.indexOf("", '0') - 19,
            result
        )
        val beforeMinValue = (result[0] as String).intern()

        // The sign of AudioTrack.getMinVolume() (1, 0 or -1) is subtracted from 11. With a minimum
        // volume of 0.0 the length passed is 11.
        val minVolume = AudioTrack.getMinVolume()
        result = arrayOfNulls(1)
        decryptString(
            "",
            11 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
            result
        )
        val beforeMaxValue = (result[0] as String).intern()

        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
        result = arrayOfNulls(1)
        decodeString(
            (-12 - TextUtils.getCapsMode("", 0, 0)).toByte(),
            (ViewConfiguration.getFadingEdgeLength() shr 16) + 334043609,
            1926541077 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1),
            Color.red(0).toShort(),
            -20 - ExpandableListView.getPackedPositionChild(0L),
            result
        )
        val beforeStartColor = (result[0] as String).intern()

        result = arrayOfNulls(1)
        decodeString(
            (89 - Color.blue(0)).toByte(),
            334043620 - (ViewConfiguration.getFadingEdgeLength() shr 16),
            1926541076 - View.resolveSize(0, 0),
            View.MeasureSpec.getMode(0).toShort(),
            -19 - (android.os.Process.myPid() shr 22),
            result
        )
        val beforeStepSize = (result[0] as String).intern()

        result = arrayOfNulls(1)
        decodeString(
            (121 - MotionEvent.axisFromString("")).toByte(),
            334043631 - ExpandableListView.getPackedPositionType(0L),
            1926541076 - (ViewConfiguration.getTapTimeout() shr 16),
            Color.green(0).toShort(),
            TextUtils.getOffsetBefore("", 0) - 19,
            result
        )
        val beforeMaxSize = (result[0] as String).intern()

        result = arrayOfNulls(1)
        decryptString("", 17 - TextUtils.lastIndexOf("", '0', 0, 0), result)
        val beforeEndColor = (result[0] as String).intern()

        // PointF.length(0, 0) is the distance of the origin, 0.0, so the sign term is 0 and the
        // length passed is 20.
        val pointLength = PointF.length(0.0f, 0.0f)
        result = arrayOfNulls(1)
        decryptString(
            "",
            20 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1),
            result
        )
        val beforeWidth = (result[0] as String).intern()

        // Same sign pattern as above, added to 15 instead of subtracted.
        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        result = arrayOfNulls(1)
        decryptString(
            "",
            (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 15,
            result
        )
        val beforeHeight = (result[0] as String).intern()

        // The six decodeString arguments are computed into named locals here rather than inline.
        // Each one combines a constant with a sign or shifted value from a framework call.
        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
        val xorKey = (-85 - (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1)).toByte()
        val start = 334043642 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
        val seed = TextUtils.getOffsetAfter("", 0) + 1926541076
        val shift = (-1 - TextUtils.indexOf("", '0', 0, 0)).toShort()
        val complexToFloat = TypedValue.complexToFloat(0)
        val encodedLength = (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) - 18
        result = arrayOfNulls(1)
        decodeString(xorKey, start, seed, shift, encodedLength, result)
        val beforeBorderColor = (result[0] as String).intern()

        // String concatenation prints a null label or null Int? as "null". The trailing "" adds
        // nothing.
        return beforeLabel + label + beforeMinValue + minValue + beforeMaxValue + maxValue +
                beforeStartColor + startColor + beforeStepSize + stepSize + beforeMaxSize + maxSize +
                beforeEndColor + endColor + beforeWidth + width + beforeHeight + height +
                beforeBorderColor + borderColor + ""
    }

    /**
     * Holds the decoders and their key state, shared by every CustomizationParams instance. The
     * key fields are vars, so any change to them affects all later decoding.
     */
    companion object {

        // 0x967203affd00d82f as a signed long
        private const val XOR_MASK = -0x698dfc5002ff27d1L

        /**
         * decodeName reads this as a running sum of deltas. It starts as an empty, non-null array.
         */
        @JvmStatic
        private var byteTable: ByteArray? = ByteArray(0)

        private const val blockSize = 196

        /**
         * Once masked, this gives the offset added to start when decodeString indexes its key
         * tables. Its raw value is also passed to the position helper.
         */
        @JvmStatic
        private var keyInt3 = 286670366
        /**
         * Its raw value goes to the length helper together with encodedLength. Its masked value is
         * added to a table entry when the length is read from a table.
         */
        @JvmStatic
        private var lengthKey = -50276304
        /**
         * Passed only to the first-character helper in decodeString, next to seed.
         */
        @JvmStatic
        private var seedKey = 1881901367

        /**
         * keyChar3 and keyChar1 feed the left and right mixing terms in decryptString. keyChar4
         * and keyChar2 are passed as the fourth argument to the round helper.
         */
        @JvmStatic
        private var keyChar1: Char = '\u1707'
        @JvmStatic
        private var keyChar2: Char = '\ud8f3'
        @JvmStatic
        private var keyChar3: Char = '\u178f'
        @JvmStatic
        private var keyChar4: Char = '\ua9a1'

        /**
         * When non-null, decodeString reads character deltas from this byte table instead of
         * keyTable.
         */
        @JvmStatic
        private var keyBytes: ByteArray? = ByteArray(0)

        /**
         * Read only when keyBytes is null. The !! there means a null keyTable at that point throws
         * NullPointerException.
         */
        @JvmStatic
        private var keyTable: ShortArray? = null

        // Deciphers the input two characters at a time in sixteen rounds and keeps the first `length` characters.
        @JvmStatic
        private fun decryptString(encrypted: String, length: Int, result: Array<Any?>) {
            // Each pass consumes two chars, so the input length must be even; an odd length makes
            // source[position + 1] go out of bounds.
            val source = encrypted.toCharArray()
            // The reflective helper advances cursor.position, and the while loop ends only once it
            // moves past source.size.
            val cursor = DecodeState()
            val output = CharArray(source.size)
            cursor.position = 0
            val pair = CharArray(2)
            while (cursor.position < source.size) {
                pair[0] = source[cursor.position]
                pair[1] = source[cursor.position + 1]
                // sum starts at 58224 and drops by 40503 after each of the 16 rounds, giving
                // 17721, then -22782, and so on. Each round updates the right half from the left
                // first, then the left from the new right, so swapping that order would change the
                // output.
                var sum = 58224
                repeat(16) {
                    // Keeps the old right half, since pair[1] is overwritten by the helper's
                    // result.
                    val right = pair[1]
                    // The constant term keeps only the low 16 bits of keyChar3 xor the long,
                    // because of the toInt().toChar() narrowing.
                    val mixedLeft = (pair[0].code + sum) xor
                            ((pair[0].code shl 4) + (keyChar3.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftedLeft = pair[0].code ushr 5
                    pair[1] = try {
                        val methods = ReflectionCache.methodCache
                        // Both half-rounds look up key 709207841, so whichever runs first loads
                        // and caches the Method and the other reuses it.
                        var method = methods.get(709207841)
                        if (method == null) {
                            val maxVolume = AudioTrack.getMaxVolume()
                            val owner = ReflectionCache.loadClass(
                                (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                                TextUtils.getOffsetBefore("", 0) + 39,
                                AndroidCharacter.getMirror('0').code + 1305
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, zero, zero.toShort(), name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, intType, intType, intType, intType)
                            methods.put(709207841, method)
                        }
                        (method as Method).invoke(null, right.code, mixedLeft, shiftedLeft, keyChar4.code) as Char
                    } catch (e: Throwable) {
                        // Rethrows the cause of the reflective call's exception so callers see the
                        // helper's own error. When there is no cause, the original exception is
                        // rethrown.
                        throw e.cause ?: e
                    }
                    val left = pair[0]
                    val mixedRight = (pair[1].code + sum) xor
                            ((pair[1].code shl 4) + (keyChar1.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val shiftedRight = pair[1].code ushr 5
                    pair[0] = try {
                        val methods = ReflectionCache.methodCache
                        var method = methods.get(709207841)
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                                TextUtils.getOffsetAfter("", 0) + 39,
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 1353
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, zero, zero.toShort(), name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, intType, intType, intType, intType)
                            methods.put(709207841, method)
                        }
                        (method as Method).invoke(null, left.code, mixedRight, shiftedRight, keyChar2.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Done after both halves, so each round's two helper calls see the same sum.
                    sum -= 40503
                }
                // The mixed pair is stored at the same positions it was read from, before the
                // cursor moves on.
                output[cursor.position] = pair[0]
                output[cursor.position + 1] = pair[1]
                // moves the cursor on to the next pair
                try {
                    val methods = ReflectionCache.methodCache
                    var method = methods.get(522067635)
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (15034 - View.MeasureSpec.getMode(0)).toChar(),
                            44 - android.os.Process.getGidForName(""),
                            KeyEvent.getModifierMetaStateMask().toByte() + 2844
                        ) as Class<*>
                        val zero: Byte = 0
                        val one = (zero + 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(zero, one, (one - 1).toByte().toShort(), name)
                        // The helper takes two Any parameters, and the same cursor object is
                        // passed for both.
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        methods.put(522067635, method)
                    }
                    (method as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // length must lie between 0 and the input size, or the String constructor throws.
            result[0] = String(output, 0, length)
        }

        // Rebuilds a string backwards from the key tables, each character relative to the previous one.
        @JvmStatic
        private fun decodeString(
            xorKey: Byte,
            start: Int,
            seed: Int,
            shift: Short,
            encodedLength: Int,
            result: Array<Any?>
        ) {
            // state carries offset, current, previous and count between this method and the
            // first-character helper.
            val state = DecodeState()
            val builder = StringBuilder()
            // The first length comes from the helper applied to encodedLength and lengthKey. The
            // -1 case below replaces it.
            var length: Int = try {
                val methods = ReflectionCache.methodCache
                var method = methods.get(-2021586568)
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (TextUtils.getTrimmedLength("") + 48634).toChar(),
                        (ViewConfiguration.getScrollDefaultDelay() shr 16) + 57,
                        811 - KeyEvent.keyCodeFromString("")
                    ) as Class<*>
                    val zero: Byte = 0
                    val name = arrayOfNulls<Any>(1)
                    decodeName(zero, (zero.toInt() or 7).toByte(), zero.toShort(), name)
                    val intType = Int::class.javaPrimitiveType
                    method = owner.getMethod(name[0] as String, intType, intType)
                    methods.put(-2021586568, method)
                }
                (method as Method).invoke(null, encodedLength, lengthKey) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // -1 means the length is stored in the key tables
            val fromTable = length == -1
            if (fromTable) {
                // When keyBytes is non-null, table becomes a per-byte helper-mapped copy, so the
                // branch at 377 depends only on whether keyBytes was null.
                var table = keyBytes
                if (table != null) {
                    val decoded = ByteArray(table.size)
                    for (position in table.indices) {
                        decoded[position] = try {
                            val methods = ReflectionCache.methodCache
                            var method = methods.get(-1227139949)
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    KeyEvent.keyCodeFromString("").toChar(),
                                    43 - (ViewConfiguration.getTouchSlop() shr 8),
                                    TextUtils.getOffsetAfter("", 0) + 1435
                                ) as Class<*>
                                val zero: Byte = 0
                                val name = arrayOfNulls<Any>(1)
                                decodeName(zero, (zero.toInt() or 0xc).toByte(), zero.toShort(), name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                methods.put(-1227139949, method)
                            }
                            (method as Method).invoke(null, table[position].toInt()) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    table = decoded
                }
                // With no byte table, the length is a keyTable entry truncated to Short. Otherwise
                // it is a keyBytes entry plus masked lengthKey truncated to Byte, so it lies in
                // -128..127.
                length = if (table == null) {
                    ((keyTable!![start + (keyInt3.toLong() xor XOR_MASK).toInt()].toLong() xor XOR_MASK).toInt().toShort() +
                            (lengthKey.toLong() xor XOR_MASK).toInt()).toShort().toInt()
                } else {
                    val bytes = keyBytes
                    val position = try {
                        val methods = ReflectionCache.methodCache
                        var method = methods.get(-2021586568)
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (TextUtils.getCapsMode("", 0, 0) + 48634).toChar(),
                                Color.green(0) + 57,
                                View.combineMeasuredStates(0, 0) + 811
                            ) as Class<*>
                            val zero: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(zero, (zero.toInt() or 7).toByte(), zero.toShort(), name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, intType, intType)
                            methods.put(-2021586568, method)
                        }
                        (method as Method).invoke(null, start, keyInt3) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    ((bytes!![position].toLong() xor XOR_MASK).toInt().toByte() +
                            (lengthKey.toLong() xor XOR_MASK).toInt()).toByte().toInt()
                }
            }
            // A length of zero or less skips decoding, and the result is an empty string.
            if (length > 0) {
                // offset is the highest table index read, and reading moves downward. For example,
                // with length 3 and no table length, offset is start + 1 + k (k the masked
                // keyInt3), and the loop reads start + 1 + k, then start + k.
                val position = start + length - 2 + (keyInt3.toLong() xor XOR_MASK).toInt()
                state.offset = position + (if (fromTable) 1 else 0)
                // writes the first character into the builder and returns it
                val appended = try {
                    val methods = ReflectionCache.methodCache
                    var method = methods.get(1792116676)
                    if (method == null) {
                        val threadBits = (android.os.Process.myTid() shr 22).toChar()
                        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                        val owner = ReflectionCache.loadClass(
                            threadBits,
                            (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 76,
                            (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1) + 1652
                        ) as Class<*>
                        val zero: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        decodeName(zero, (zero.toInt() or 0xb).toByte(), zero.toShort(), name)
                        val intType = Int::class.javaPrimitiveType
                        method = owner.getMethod(name[0] as String, Any::class.java, intType, intType, Any::class.java)
                        methods.put(1792116676, method)
                    }
                    (method as Method).invoke(null, state, seed, seedKey, builder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (appended as StringBuilder).append(state.current)
                state.previous = state.current
                var table = keyBytes
                if (table != null) {
                    val decoded = ByteArray(table.size)
                    for (index in table.indices) {
                        decoded[index] = (table[index].toLong() xor XOR_MASK).toInt().toByte()
                    }
                    table = decoded
                }
                // useBytes is true exactly when keyBytes is non-null, and it picks the table read
                // in each pass.
                val useBytes = table != null
                // count starts at 1 because the first character is already in the builder, so the
                // loop adds length - 1 more.
                state.count = 1
                while (state.count < length) {
                    if (useBytes) {
                        // Each character is the previous code plus ((entry + shift) narrowed, xor
                        // xorKey). For example, a previous code of 65 with a narrowed sum of 3 and
                        // xorKey 1 gives 65 + 2 = 67. Narrowing to Byte sign-extends before the
                        // xor.
                        val value = (keyBytes!![state.offset--].toLong() xor XOR_MASK).toInt().toByte()
                        state.current = (state.previous.code + ((value + shift).toByte().toInt() xor xorKey.toInt())).toChar()
                    } else {
                        // Same step with Short narrowing, so deltas range over -32768..32767
                        // instead of -128..127.
                        val value = (keyTable!![state.offset--].toLong() xor XOR_MASK).toInt().toShort()
                        state.current = (state.previous.code + ((value + shift).toShort().toInt() xor xorKey.toInt())).toChar()
                    }
                    builder.append(state.current)
                    state.previous = state.current
                    state.count++
                }
            }
            // Always writes a string, even when the length check left the builder empty.
            result[0] = builder.toString()
        }

        // Builds a reflective method name from the running sum over byteTable.
        @JvmStatic
        private fun decodeName(first: Byte, second: Byte, third: Short, result: Array<Any?>) {
            // size is 1 - first * 4, so first = 0 gives one byte and first = -1 gives five. A
            // positive first makes size negative, and the ByteArray constructor throws.
            var value = second + 104
            var index = 3 - third * 3
            val table = byteTable
            val size = 1 - first * 4
            val bytes = ByteArray(size)
            val last = size - 1
            val position: Int
            // Both branches start at position 0. Only a null table adds index into value, and with
            // size > 1 the later table!! then throws.
            if (table == null) {
                value += index
                position = 0
            } else {
                position = 0
            }
            var current = position
            while (true) {
                // index is incremented before any read, so with third = 0 the first delta read is
                // byteTable[4].
                index++
                bytes[current] = value.toByte()
                if (current == last) {
                    // each byte becomes one character with a zero high byte
                    result[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                current++
                value += table!![index]
            }
        }
    }
}
