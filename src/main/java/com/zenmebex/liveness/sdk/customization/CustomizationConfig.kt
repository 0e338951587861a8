/*
 * Holds a liveness SDK's customization settings as a read-only value with value-based equality and
 * hashing. toString builds its text by decoding a string for each field through private companion
 * routines and joining each decoded string with the field's own text, in constructor order. The
 * companion keeps a character table, a byte table and four key characters, all set once in its
 * init block. decryptString and decryptChars both call decodeTableString to build method names.
 * They then look those methods up on classes loaded through ReflectionCache and store each Method
 * in ReflectionCache.methodCache under a fixed integer key, so it is resolved only once.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method

/**
 * Every settings object defaults to a fresh default instance, enabled defaults to true, and limit,
 * theme and layout default to null. limit has no accessor, so it is reachable only through equals,
 * hashCode and toString.
 */
class CustomizationConfig(
    private val appearance: CaptureSettings2 = CaptureSettings2(),
    private val text: ThemeConfig = ThemeConfig(),
    private val buttons: CaptureSettings = CaptureSettings(),
    private val images: CustomizationSettings = CustomizationSettings(),
    private val animations: FaceCropSettings = FaceCropSettings(),
    private val sounds: FrameConfig = FrameConfig(),
    private val enabled: Boolean = true,
    private val limit: Int? = null,
    private val theme: CustomizationParams? = null,
    private val layout: Customization? = null
) {
    fun getTheme() = theme

    fun getSounds() = sounds

    fun getText() = text

    fun getImages() = images

    fun isEnabled() = enabled

    fun getButtons() = buttons

    fun getLayout() = layout

    fun getAppearance() = appearance

    fun getAnimations() = animations

    /**
     * Created per instance rather than passed in, so it takes no part in equals, hashCode or
     * toString. Two equal configs still hold distinct Hints objects.
     */
    private val hints = Hints()

    fun hints() = hints

    /**
     * Compares the ten constructor values in declaration order and returns false at the first
     * mismatch. hints is left out, which keeps this consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomizationConfig) return false

        if (appearance != other.appearance) return false
        if (text != other.text) return false
        if (buttons != other.buttons) return false
        if (images != other.images) return false
        if (animations != other.animations) return false
        if (sounds != other.sounds) return false
        if (enabled != other.enabled) return false
        if (limit != other.limit) return false
        if (theme != other.theme) return false
        if (layout != other.layout) return false

        return true
    }

    /**
     * Folds the same ten values, in the same order as equals, with the usual multiply-by-31 step,
     * so equal configs hash equally. Null values add 0 and enabled adds 1 or 0. For example, if
     * every settings object hashed to 0, with enabled true and the rest null, the result goes 1,
     * 31, 961 and ends at 29791.
     */
    override fun hashCode(): Int {
        var result = appearance.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + buttons.hashCode()
        result = 31 * result + images.hashCode()
        result = 31 * result + animations.hashCode()
        result = 31 * result + sounds.hashCode()
        result = 31 * result + (if (enabled) 1 else 0)
        result = 31 * result + (limit?.hashCode() ?: 0)
        result = 31 * result + (theme?.hashCode() ?: 0)
        result = 31 * result + (layout?.hashCode() ?: 0)
        return result
    }

    /**
     * Each decoder writes its String into slot 0 of a one-element array, which is then cast and
     * interned. The final string alternates a decoded string and a field's text, ending with
     * layout.
     */
    override fun toString(): String {
        val appearanceLabel = arrayOfNulls<Any>(1)
        decryptString(false, intArrayOf(), "", appearanceLabel)
        val appearancePrefix = (appearanceLabel[0] as String).intern()
        val appearanceValue = appearance.toString()

        val textLabel = arrayOfNulls<Any>(1)
        decryptString(false, intArrayOf(), "", textLabel)
        val textPrefix = (textLabel[0] as String).intern()
        val textValue = text.toString()

        val buttonsLabel = arrayOfNulls<Any>(1)
        decryptString(false, intArrayOf(), "", buttonsLabel)
        val buttonsPrefix = (buttonsLabel[0] as String).intern()
        val buttonsValue = buttons.toString()

        val imagesLabel = arrayOfNulls<Any>(1)
        // Color.alpha(0) is 0, so the length passed here is 25, and decryptChars keeps only the
        // first 25 decoded characters.
        decryptChars("", Color.alpha(0) + 25, imagesLabel)
        val imagesPrefix = (imagesLabel[0] as String).intern()
        val imagesValue = images.toString()

        // PointF.length(0, 0) is 0, so the sign expression below is 0 and the length passed is 28.
        val pointLength = PointF.length(0.0f, 0.0f)
        val animationsLabel = arrayOfNulls<Any>(1)
        decryptChars(
            "",
            28 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1),
            animationsLabel
        )
        val animationsPrefix = (animationsLabel[0] as String).intern()
        val animationsValue = animations.toString()

        val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
        val soundsLabel = arrayOfNulls<Any>(1)
        decryptChars("", packedGroup.compareTo(0L) + 26, soundsLabel)
        val soundsPrefix = (soundsLabel[0] as String).intern()
        val soundsValue = sounds.toString()

        // enabled gets no separate value variable; the Boolean is appended directly in the
        // concatenation below.
        val enabledLabel = arrayOfNulls<Any>(1)
        decryptChars("", (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 16, enabledLabel)
        val enabledPrefix = (enabledLabel[0] as String).intern()

        val limitLabel = arrayOfNulls<Any>(1)
        decryptString(true, intArrayOf(), "", limitLabel)
        val limitPrefix = (limitLabel[0] as String).intern()
        // Kotlin's toString on a nullable receiver yields "null" for null, so an absent limit
        // still prints. The same holds for theme below.
        val limitValue = limit.toString()

        val themeLabel = arrayOfNulls<Any>(1)
        decryptString(true, intArrayOf(), null, themeLabel)
        val themePrefix = (themeLabel[0] as String).intern()
        val themeValue = theme.toString()

        val layoutLabel = arrayOfNulls<Any>(1)
        // layout is appended directly in the concatenation, so a null layout prints as "null".
        decryptChars("", 20 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24), layoutLabel)

        return appearancePrefix +
            appearanceValue +
            textPrefix +
            textValue +
            buttonsPrefix +
            buttonsValue +
            imagesPrefix +
            imagesValue +
            animationsPrefix +
            animationsValue +
            soundsPrefix +
            soundsValue +
            enabledPrefix +
            enabled +
            limitPrefix +
            limitValue +
            themePrefix +
            themeValue +
            (layoutLabel[0] as String).intern() +
            layout +
            ""
    }


    /**
     * State shared by every instance; the init block runs once, before any companion method can
     * run.
     */
    companion object {

        /**
         * Read by decodeTableString, which changes its seed when this is null. initTables sets it
         * to a non-null array.
         */
        private var tableBytes: ByteArray? = null
        private var tableSize = 0

        /**
         * Source table for the per-character mapping at the start of decryptString; init reassigns
         * it.
         */
        private var charTable: CharArray = CharArray(0)

        /**
         * keyChar1 is mixed into secondMix in decryptChars, and keyChar2 is the fourth argument of
         * the step that updates the first half.
         */
        private var keyChar1: Char = '\u0000'
        private var keyChar2: Char = '\u0000'

        /**
         * keyChar3 is mixed into firstMix in decryptChars, and keyChar4 is the fourth argument of
         * the step that updates the second half.
         */
        private var keyChar3: Char = '\u0000'
        private var keyChar4: Char = '\u0000'

        // Decodes a string from the shared character table: per-character mapping, optional
        // chained transform, rotation, reversal and offset subtraction
        @Suppress("LocalVariableName")
        private fun decryptString(
            reverse: Boolean,
            params: IntArray,
            encrypted: String?,
            output: Array<Any?>
        ) {

            // Null input leaves this null, which skips the chained transform entirely. Otherwise
            // each byte chooses, per position, which of two reflected methods produces that
            // character.
            val xorKey: ByteArray? = encrypted?.toByteArray(charset(""))

            val runner = DecodeState()
            // Layout of params: [0] start index into the mapped table, [1] result length, [2]
            // amount subtracted from each character code, [3] rotation amount.
            val start = params[0]
            val length = params[1]
            val stringOffset = params[2]
            val mirror = params[3]

            var workBuffer = charTable
            val mappedTable = CharArray(workBuffer.size)
            // Maps every character of charTable through a reflected method that takes one int,
            // building a new array so charTable itself is untouched.
            for (position in workBuffer.indices) {
                mappedTable[position] = try {
                    val arguments = arrayOf<Any?>(workBuffer[position].code)
                    val cache = ReflectionCache.methodCache as MutableMap<Any?, Any?>
                    // The Method is cached under this key on first use, so later characters and
                    // later calls skip the class load and the name decoding.
                    var method = cache[-1784019030]
                    if (method == null) {
                        val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val owner = ReflectionCache.loadClass(
                            Color.green(0).toChar(),
                            42 - actionKeyTimeout.compareTo(0L),
                            2802 - (Process.myTid() shr 22)
                        ) as Class<*>
                        val methodName = arrayOfNulls<Any>(1)
                        decodeTableString(-1, 0, 2, methodName)
                        method = owner.getMethod(methodName[0] as String, Int::class.javaPrimitiveType)
                        cache[-1784019030] = method
                    }
                    (method as Method).invoke(null, *arguments) as Char
                } catch (throwable: Throwable) {
                    // Reflection wraps exceptions thrown by the target, so the cause is rethrown
                    // to surface the original exception to the caller.
                    throw throwable.cause ?: throwable
                }
            }
            workBuffer = mappedTable

            var resultBuffer = CharArray(length)

            // Takes the window of length characters beginning at start; start + length must not
            // exceed the mapped table size.
            System.arraycopy(workBuffer, start, resultBuffer, 0, length)

            if (xorKey != null) {
                val localXORBuff = CharArray(length)
                runner.index = 0
                var previous = '\u0000'
                while (true) {
                    val loopSubCounter = runner.index
                    // The loop ends only once the reflected cursor call below has moved
                    // runner.index up to length.
                    if (loopSubCounter >= length) break
                    val current = resultBuffer[loopSubCounter]
                    if (xorKey[loopSubCounter].toInt() == 1) {
                        localXORBuff[loopSubCounter] = try {
                            val arguments = arrayOf<Any?>(current.code, previous.code)
                            val cache = ReflectionCache.methodCache as MutableMap<Any?, Any?>
                            var method = cache[1515016456]
                            if (method == null) {
                                val maxVolume = AudioTrack.getMaxVolume()
                                val owner = ReflectionCache.loadClass(
                                    ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 7652).toChar(),
                                    37 - KeyEvent.getDeadChar(0, 0),
                                    View.getDefaultSize(0, 0) + 1932
                                ) as Class<*>
                                val methodName = arrayOfNulls<Any>(1)
                                decodeTableString(-1, 0, 0, methodName)
                                method = owner.getMethod(
                                    methodName[0] as String,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[1515016456] = method
                            }
                            (method as Method).invoke(null, *arguments) as Char
                        } catch (throwable: Throwable) {
                            throw throwable.cause ?: throwable
                        }
                    } else {
                        localXORBuff[loopSubCounter] = try {
                            val arguments = arrayOf<Any?>(current.code, previous.code)
                            val cache = ReflectionCache.methodCache as MutableMap<Any?, Any?>
                            var method = cache[-1505115199]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                                    Color.rgb(0, 0, 0) + 16777257,
                                    (Process.myPid() shr 22) + 112
                                ) as Class<*>
                                method = owner.getMethod(
                                    "",
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[-1505115199] = method
                            }
                            (method as Method).invoke(null, *arguments) as Char
                        } catch (throwable: Throwable) {
                            throw throwable.cause ?: throwable
                        }
                    }
                    // Read before the cursor call, so this is the character just written at the
                    // current position.
                    previous = localXORBuff[runner.index]
                    // Advances the cursor
                    try {
                        val arguments = arrayOf<Any?>(runner, runner)
                        val cache = ReflectionCache.methodCache as MutableMap<Any?, Any?>
                        var method = cache[-886643250]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                Color.red(0).toChar(),
                                TextUtils.lastIndexOf("", '0') + 54,
                                TextUtils.lastIndexOf("", '0', 0, 0) + 553
                            ) as Class<*>
                            val methodName = arrayOfNulls<Any>(1)
                            decodeTableString(-1, 0, 3, methodName)
                            method = owner.getMethod(methodName[0] as String, Any::class.java, Any::class.java)
                            cache[-886643250] = method
                        }
                        (method as Method).invoke(null, *arguments)
                    } catch (throwable: Throwable) {
                        throw throwable.cause ?: throwable
                    }
                }
                resultBuffer = localXORBuff
            }

            // Rotates left by mirror. For example, abcde with mirror 2 gives subWrap 3: a and b
            // move to positions 3 and 4, and c, d, e fill 0 to 2, giving cdeab. mirror must not
            // exceed length, or arraycopy throws.
            if (mirror > 0) {

                val localSwapBuff: CharArray = CharArray(length)
                System.arraycopy(resultBuffer, 0, localSwapBuff, 0, length)

                val subWrap = length - mirror
                System.arraycopy(localSwapBuff, 0, resultBuffer, subWrap, mirror)
                System.arraycopy(localSwapBuff, mirror, resultBuffer, 0, subWrap)
            }

            // Reverses the buffer, using runner.index as the loop counter; abc becomes cba.
            if (reverse) {

                val resultBuff = CharArray(length)
                runner.index = 0
                var i = runner.index
                while (i < length) {
                    resultBuff[i] = resultBuffer[(length - i) - 1]
                    runner.index = runner.index + 1
                    i = runner.index
                }
                resultBuffer = resultBuff
            }

            // Subtracts params[2] from each character code, so with offset 3, d (100) becomes a
            // (97). This runs after mapping, chaining, rotation and reversal.
            if (stringOffset > 0) {
                runner.index = 0
                while (true) {
                    var i2 = runner.index
                    if (i2 >= length) {
                        break
                    }
                    resultBuffer[i2] = (resultBuffer[i2].code - params[2]).toChar()
                    runner.index = runner.index + 1
                }
            }

            // The caller reads the decoded String back from slot 0.
            output[0] = String(resultBuffer)
        }

        // Decodes character pairs in 16 rounds each, both halves mixed through a reflectively resolved step
        private fun decryptChars(encrypted: String?, stringLength: Int, resultField: Array<Any?>) {
            // Non-null input is required. Each pass reads the characters at the cursor and the
            // cursor plus one, so the input is consumed as pairs.
            val thisClass = encrypted!!.toCharArray()
            val thisArgument = DecodeState()
            val resultArray = CharArray(thisClass.size)
            thisArgument.position = 0
            val thisValue = CharArray(2)
            while (true) {
                val thisInt: Int = thisArgument.position
                if (thisInt >= thisClass.size) {
                    break
                }
                thisValue[0] = thisClass[thisInt]
                thisValue[1] = thisClass[thisInt + 1]
                // keyValue falls by 0x9e37 each round in plain Int arithmetic: 58224 becomes 17721
                // after one round and -22782 after two.
                var keyValue = 0xe370
                var index = 0
                while (index < 16) {
                    val second = thisValue[1]
                    // firstMix and firstShift come only from the first half. The reflected
                    // four-int method then combines them with the old second half and keyChar4 to
                    // replace the second half.
                    val firstMix = (thisValue[0].code + keyValue) xor
                        ((thisValue[0].code shl 4) +
                            (keyChar3.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val firstShift = thisValue[0].code ushr 5
                    val cache = ReflectionCache.methodCache as MutableMap<Any?, Any?>
                    thisValue[1] = try {
                        val arguments = arrayOf<Any?>(second.code, firstMix, firstShift, keyChar4.code)
                        var method = cache[709207841]
                        if (method == null) {
                            val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                            val minVolume = AudioTrack.getMinVolume()
                            val owner = ReflectionCache.loadClass(
                                (-1 - packedChild.compareTo(0L)).toChar(),
                                39 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                                1353 - TextUtils.indexOf("", "")
                            ) as Class<*>
                            val methodName = arrayOfNulls<Any>(1)
                            decodeTableString(-1, 0, 6, methodName)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(methodName[0] as String, intType, intType, intType, intType)
                            cache[709207841] = method
                        }
                        (method as Method).invoke(null, *arguments) as Char
                    } catch (throwable: Throwable) {
                        throw throwable.cause ?: throwable
                    }

                    // The updated second half feeds secondMix and secondShift, which, with
                    // keyChar2, replace the first half. Each round therefore alternates between
                    // the two halves.
                    val first = thisValue[0]
                    val secondMix = (thisValue[1].code + keyValue) xor
                        ((thisValue[1].code shl 4) +
                            (keyChar1.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val secondShift = thisValue[1].code ushr 5
                    thisValue[0] = try {
                        val arguments = arrayOf<Any?>(first.code, secondMix, secondShift, keyChar2.code)
                        // Same cache key as the first step, so this lookup normally finds the
                        // Method stored moments earlier in the same round.
                        var method = cache[709207841]
                        if (method == null) {
                            val maxVolume = AudioTrack.getMaxVolume()
                            val owner = ReflectionCache.loadClass(
                                ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toChar(),
                                TextUtils.getOffsetBefore("", 0) + 39,
                                TextUtils.indexOf("", '0', 0, 0) + 1354
                            ) as Class<*>
                            val methodName = arrayOfNulls<Any>(1)
                            decodeTableString(-1, 0, 6, methodName)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(methodName[0] as String, intType, intType, intType, intType)
                            cache[709207841] = method
                        }
                        (method as Method).invoke(null, *arguments) as Char
                    } catch (throwable: Throwable) {
                        throw throwable.cause ?: throwable
                    }

                    keyValue -= 0x9e37
                    index++

                }
                // The pair is stored at the cursor position before the cursor moves on.
                val position = thisArgument.position
                resultArray[position] = thisValue[0]
                resultArray[position + 1] = thisValue[1]
                // Advances the cursor to the next pair
                try {
                    val arguments = arrayOf<Any?>(thisArgument, thisArgument)
                    val cache = ReflectionCache.methodCache as MutableMap<Any?, Any?>
                    var method = cache[522067635]
                    if (method == null) {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass(
                            (15034 - Color.green(0)).toChar(),
                            threadTime.compareTo(-1L) + 44,
                            View.resolveSize(0, 0) + 2843
                        ) as Class<*>
                        val methodName = arrayOfNulls<Any>(1)
                        decodeTableString(-1, 0, 5, methodName)
                        method = owner.getMethod(methodName[0] as String, Any::class.java, Any::class.java)
                        cache[522067635] = method
                    }
                    (method as Method).invoke(null, *arguments)
                } catch (throwable: Throwable) {
                    throw throwable.cause ?: throwable
                }
            }
            // Keeps only the first stringLength characters; a length larger than the decoded array
            // throws.
            resultField[0] = String(resultArray, 0, stringLength)
        }

        // Builds a short string by walking the byte table backwards from a seed value
        @Suppress("LocalVariableName")
        private fun decodeTableString(
            startPos: Short,
            segmentLength: Byte,
            keyChar: Byte,
            result: Array<Any?>
        ) {

            // The pointer is pre-incremented before each read, so the first table byte read is at
            // startPos + 5; with startPos -1, that is index 4.
            var positionPointer = startPos + 4
            val runner = tableBytes
            // The seed depends only on keyChar, and length is 3 * segmentLength + 1. With
            // segmentLength 0, length is 1, so the loop stores the seed and stops before any table
            // read.
            var prev = 110 - keyChar
            val length = segmentLength * 3 + 1
            val tableBuffer: ByteArray = ByteArray(length)
            // A missing table lowers the seed by length.
            if (runner == null) {
                prev -= length
            }
            var runnerCounter = 0
            do {
                val tempChar = prev
                tableBuffer[runnerCounter++] = tempChar.toByte()
                if (runnerCounter == length) break
                // Each next value is the previous one minus a signed table byte, so a negative
                // byte raises it.
                prev -= runner!![++positionPointer]

            } while (true)
            // ISO-8859-1 maps each byte to the character with the same code from 0 to 255, and
            // toByte above keeps only the low 8 bits.
            result[0] = String(tableBuffer, Charsets.ISO_8859_1)
        }

        /**
         * initTables runs first, then charTable and the four key characters are set. All of this
         * finishes before any decoder can read them.
         */
        init {
            initTables()

            charTable = CharArray(0)

            keyChar1 = '\u5349'
            keyChar2 = '\u4c48'
            keyChar3 = '\uecfa'
            keyChar4 = '\ucd67'
        }

        /**
         * Leaves tableBytes non-null, so decodeTableString's null branch is not taken once init
         * has run.
         */
        private fun initTables() {
            val firstTableOuter = ByteArray(0)
            tableSize = 108
            tableBytes = firstTableOuter
        }
    }
}
