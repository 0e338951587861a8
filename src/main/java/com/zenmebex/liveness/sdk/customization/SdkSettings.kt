/*
 * Holds eighteen ViewSpec values for an SDK screen, each defaulting to a LevelSpec built from a
 * string resource and, for three of them, a LevelOption. The getters return those values while
 * stepping two counters that live in the companion object, so every instance reads and writes the
 * same pair. equals and hashCode both cover all eighteen fields in constructor order. toString
 * places a label before each field's text. The labels come from companion decoders that rebuild
 * strings from packed tables, calling helper methods looked up by reflection. Each looked-up
 * Method is cached in a shared map under a fixed Int key, so only the first call pays for the
 * class load and name decoding.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.ReflectionCache
import com.zenmebex.liveness.sdk.R
import java.lang.reflect.Method

/**
 * A caller can override any subset of the eighteen values by named argument and keep the rest at
 * their LevelSpec defaults. All values are private and read-only after construction; only the
 * companion counters change when they are read.
 */
class SdkSettings(
    private val firstSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_zoom_level),
    private val secondSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_conf, LevelOption.CONF),
    private val thirdSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_white_balance_level, LevelOption.WHITE_BALANCE),
    private val fourthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_min_brightness, LevelOption.MIN_BRIGHTNESS),
    private val fifthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_rst),
    private val sixthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_as),
    private val seventhSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_fl_tv),
    private val eighthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_fl_ls),
    private val ninthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_sz_level),
    private val tenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_uo_level),
    private val eleventhSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_wz_level),
    private val twelfthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_mask),
    private val thirteenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_gls),
    private val fourteenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_bcgr),
    private val fifteenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_sb),
    private val sixteenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_3dm),
    private val seventeenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_mmv),
    private val eighteenthSetting: ViewSpec = ViewSpec.LevelSpec(R.string.oz_ft)
) {
    // The accessors step shared parity counters; some parities throw.
    fun getFirstSetting(): ViewSpec {
        // The parity test uses the sum before the modulo, and the field is read first. Worked
        // example: with getterCounter 0, next is 33, getterToggle becomes 33, and since 33 is odd
        // the stored value is returned.
        val next = getterCounter + 33
        getterToggle = next % 128
        val setting = firstSetting
        if (next % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        return setting
    }

    // Both writes start from the same snapshot of getterToggle, so the second write replaces the
    // first and the net effect is getterCounter = (toggle + 37) % 128. For example, toggle 1
    // leaves getterCounter at 38.
    fun getSecondSetting(): ViewSpec {
        val toggle = getterToggle
        getterCounter = (toggle + 47) % 128
        val setting = secondSetting
        getterCounter = (toggle + 37) % 128
        return setting
    }

    // Here the parity check runs before the field is read. With getterToggle 1, next is 50,
    // getterCounter becomes 50, the check passes because 50 is even, and getterCounter then ends
    // at (1 + 37) % 128 = 38.
    fun getThirdSetting(): ViewSpec {
        var toggle = getterToggle
        val next = toggle + 49
        getterCounter = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        val setting = thirdSetting
        toggle += 37
        getterCounter = toggle % 128
        return setting
    }

    // The first step derives getterCounter from getterToggle and the second derives getterToggle
    // from the new counter. Worked example: toggle 1 gives counter 122, after 247, toggle 119, and
    // an odd result returns the setting.
    fun getFourthSetting(): ViewSpec {
        val next = getterToggle + 121
        val counter = next % 128
        getterCounter = counter
        val setting = fourthSetting
        val after = counter + 125
        getterToggle = after % 128
        if (after % 2 == 0) {
            throw NullPointerException()
        }
        return setting
    }

    // This getter has no parity branch, so it always returns. Starting from counter 0,
    // getterToggle becomes 3 and getterCounter then becomes 32.
    fun getFifthSetting(): ViewSpec {
        val next = getterCounter + 3
        val toggle = next % 128
        getterToggle = toggle
        val setting = fifthSetting
        getterCounter = (toggle + 29) % 128
        return setting
    }

    // As in getSecondSetting, both writes use one snapshot of the toggle, so only (toggle + 83) %
    // 128 is left in getterCounter. Toggle 1 gives 84.
    fun getSixthSetting(): ViewSpec {
        val toggle = getterToggle
        getterCounter = (toggle + 35) % 128
        val setting = sixthSetting
        getterCounter = (toggle + 83) % 128
        return setting
    }

    // Worked example: toggle 1 gives next 126 and counter 126, then after is 195 and toggle is 67,
    // which is odd, so the setting is returned.
    fun getSeventhSetting(): ViewSpec {
        val next = getterToggle + 125
        val counter = next % 128
        getterCounter = counter
        val setting = seventhSetting
        val after = counter + 69
        getterToggle = after % 128
        if (after % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        return setting
    }

    // The first write to getterCounter is replaced before the method returns. With toggle 1, after
    // is 34, getterCounter ends at 34, and the even sum lets the value through.
    fun getEighthSetting(): ViewSpec {
        val toggle = getterToggle
        getterCounter = (toggle + 21) % 128
        val setting = eighthSetting
        val after = toggle + 33
        getterCounter = after % 128
        if (after % 2 != 0) {
            throw NullPointerException()
        }
        return setting
    }

    // With toggle 1, after is 86, getterCounter ends at 86, and the even sum returns the setting.
    fun getNinthSetting(): ViewSpec {
        val toggle = getterToggle
        getterCounter = (toggle + 21) % 128
        val setting = ninthSetting
        val after = toggle + 85
        getterCounter = after % 128
        if (after % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return setting
    }

    // Only the counter is written, and the field is read after the check. Toggle 1 gives next 32,
    // which is even, so tenthSetting is returned.
    fun getTenthSetting(): ViewSpec {
        val next = getterToggle + 31
        getterCounter = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        return tenthSetting
    }

    // Toggle 1 gives next 100, getterCounter 100, and the even sum returns the setting.
    fun getEleventhSetting(): ViewSpec {
        val next = getterToggle + 99
        getterCounter = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        return eleventhSetting
    }

    // The first counter write is replaced by the second. Toggle 1 ends with getterCounter at 78
    // and returns, since 78 is even.
    fun getTwelfthSetting(): ViewSpec {
        val toggle = getterToggle
        getterCounter = (toggle + 7) % 128
        val setting = twelfthSetting
        val after = toggle + 77
        getterCounter = after % 128
        if (after % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        return setting
    }

    // This getter has no parity branch. Toggle 1 gives counter 42, then toggle becomes (42 + 41) %
    // 128 = 83.
    fun getThirteenthSetting(): ViewSpec {
        val next = getterToggle + 41
        val counter = next % 128
        getterCounter = counter
        val setting = thirteenthSetting
        getterToggle = (counter + 41) % 128
        return setting
    }

    // This one starts from getterCounter instead of the toggle, and its first toggle write is
    // replaced. Counter 0 gives after 15, which is odd, so the setting is returned with
    // getterToggle at 15.
    fun getFifteenthSetting(): ViewSpec {
        val counter = getterCounter
        getterToggle = (counter + 93) % 128
        val setting = fifteenthSetting
        val after = counter + 15
        getterToggle = after % 128
        if (after % 2 == 0) {
            throw NullPointerException()
        }
        return setting
    }

    // Two checks both derive from the same starting counter. Counter 0 gives next 9 (odd, so the
    // first check passes) and then 69 (odd, so the second passes). It returns with getterToggle at
    // 69.
    fun getSixteenthSetting(): ViewSpec {
        var counter = getterCounter
        val next = counter + 9
        getterToggle = next % 128
        val setting = sixteenthSetting
        if (next % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        counter += 69
        getterToggle = counter % 128
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
        return setting
    }

    // The check runs before the field is read, and getterToggle is only written on success. Toggle
    // 1 gives next 110 (even), counter 110, then toggle (110 + 43) % 128 = 25.
    fun getSeventeenthSetting(): ViewSpec {
        val next = getterToggle + 109
        var counter = next % 128
        getterCounter = counter
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        val setting = seventeenthSetting
        counter += 43
        getterToggle = counter % 128
        return setting
    }

    // This getter has no parity branch. Toggle 1 gives counter 20 and then toggle 83.
    fun getEighteenthSetting(): ViewSpec {
        val next = getterToggle + 19
        val counter = next % 128
        getterCounter = counter
        val setting = eighteenthSetting
        getterToggle = (counter + 63) % 128
        return setting
    }

    // Reference identity returns true at once. Any non-SdkSettings value, including null, returns
    // false after the counter step.
    override fun equals(other: Any?): Boolean {
        var step = (getterCounter + 11) % 128
        getterToggle = step
        if (this === other) return true
        if (other !is SdkSettings) {
            step += 71
            getterCounter = step % 128
            return false
        }

        // Kotlin's != calls equals and handles null, so each pair is compared by ViewSpec's own
        // equality. Fields are compared in constructor order, and the first difference ends the
        // check.
        if (firstSetting != other.firstSetting) return false
        if (secondSetting != other.secondSetting) return false
        if (thirdSetting != other.thirdSetting) {
            val next = getterCounter + 89
            getterToggle = next % 128
            return next % 2 == 0
        }
        if (fourthSetting != other.fourthSetting) {
            val next = getterToggle + 97
            getterCounter = next % 128
            return next % 2 != 0
        }
        if (fifthSetting != other.fifthSetting) return false
        if (sixthSetting != other.sixthSetting) {
            val next = getterCounter + 13
            getterToggle = next % 128
            return next % 2 == 0
        }
        if (seventhSetting != other.seventhSetting) return false
        if (eighthSetting != other.eighthSetting) return false
        if (ninthSetting != other.ninthSetting) return false
        if (tenthSetting != other.tenthSetting) return false
        // On this mismatch, the counter step runs and false is returned regardless of parity.
        if (eleventhSetting != other.eleventhSetting) {
            getterToggle = (getterCounter + 107) % 128
            return false
        }
        if (twelfthSetting != other.twelfthSetting) return false
        if (thirteenthSetting != other.thirteenthSetting) return false
        if (fourteenthSetting != other.fourteenthSetting) {
            getterCounter = (getterToggle + 11) % 128
            return false
        }
        if (fifteenthSetting != other.fifteenthSetting) return false
        if (sixteenthSetting != other.sixteenthSetting) return false
        if (seventeenthSetting != other.seventeenthSetting) return false
        if (eighteenthSetting != other.eighteenthSetting) return false

        // This is reached only when all eighteen pairs compare equal, which is the same set of
        // fields that hashCode combines.
        return true
    }

    // This uses the usual polynomial hash: each step multiplies the running value by 31 and adds
    // the next field's hash, in constructor order. Int overflow wraps silently. Because every
    // field equals compares also feeds this sum, objects with equal fields produce the same value.
    override fun hashCode(): Int {
        getterToggle = (getterCounter + 7) % 128
        var result = firstSetting.hashCode()
        result = 31 * result + secondSetting.hashCode()
        result = 31 * result + thirdSetting.hashCode()
        result = 31 * result + fourthSetting.hashCode()
        result = 31 * result + fifthSetting.hashCode()
        result = 31 * result + sixthSetting.hashCode()
        result = 31 * result + seventhSetting.hashCode()
        result = 31 * result + eighthSetting.hashCode()
        result = 31 * result + ninthSetting.hashCode()
        result = 31 * result + tenthSetting.hashCode()
        result = 31 * result + eleventhSetting.hashCode()
        result = 31 * result + twelfthSetting.hashCode()
        result = 31 * result + thirteenthSetting.hashCode()
        result = 31 * result + fourteenthSetting.hashCode()
        result = 31 * result + fifteenthSetting.hashCode()
        result = 31 * result + sixteenthSetting.hashCode()
        result = 31 * result + seventeenthSetting.hashCode()
        result = 31 * result + eighteenthSetting.hashCode()
        val next = getterCounter + 91
        getterToggle = next % 128
        if (next % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        return result
    }

    // Builds the text as alternating label and value: a decoded label, then the matching field's
    // toString, for all eighteen fields. Labels come from charLabel or shortLabel, whose arguments
    // are computed from platform calls on constant inputs.
    override fun toString(): String {
        val firstLabel = charLabel(false, intArrayOf(), "")
        val firstText = firstSetting.toString()
        val secondLabel = shortLabel(
            (ExpandableListView.getPackedPositionChild(0L) + 15).toByte(),
            KeyEvent.getModifierMetaStateMask().toByte() + 620615226,
            -138051882 - (ViewConfiguration.getPressedStateDuration() shr 16),
            signOf(PointF.length(0.0f, 0.0f)).toShort(),
            -32 - Drawable.resolveOpacity(0, 0)
        )
        val secondText = secondSetting.toString()
        val thirdLabel = charLabel(false, intArrayOf(), "")
        val thirdText = thirdSetting.toString()
        val fourthLabel = shortLabel(
            (KeyEvent.getDeadChar(0, 0) + 74).toByte(),
            620615236 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
            -138051882 - TextUtils.indexOf("", "", 0, 0),
            KeyEvent.getDeadChar(0, 0).toShort(),
            -32 - Process.getGidForName("")
        )
        val fourthText = fourthSetting.toString()
        val fifthLabel = charLabel(true, intArrayOf(), "")
        val fifthText = fifthSetting.toString()
        val sixthLabel = charLabel(false, intArrayOf(), "")
        val sixthText = sixthSetting.toString()
        val seventhLabel = shortLabel(
            (21 - Gravity.getAbsoluteGravity(0, 0)).toByte(),
            620615248 - (ViewConfiguration.getFadingEdgeLength() shr 16),
            -138051882 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
            View.getDefaultSize(0, 0).toShort(),
            (ViewConfiguration.getFadingEdgeLength() shr 16) - 33
        )
        val seventhText = seventhSetting.toString()
        val eighthLabel = charLabel(true, intArrayOf(), null)
        val eighthText = eighthSetting.toString()
        val ninthLabel = shortLabel(
            (-8 - signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f))).toByte(),
            620615258 - View.MeasureSpec.makeMeasureSpec(0, 0),
            -138051882 - TextUtils.getOffsetBefore("", 0),
            (Color.rgb(0, 0, 0) + 16777216).toShort(),
            -32 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
        )
        val ninthText = ninthSetting.toString()
        val tenthLabel = shortLabel(
            ((ViewConfiguration.getJumpTapTimeout() shr 16) - 26).toByte(),
            TextUtils.getOffsetBefore("", 0) + 620615269,
            TextUtils.getOffsetBefore("", 0) - 138051882,
            Color.alpha(0).toShort(),
            Color.argb(0, 0, 0, 0) - 35
        )
        val tenthText = tenthSetting.toString()
        val eleventhLabel = shortLabel(
            ((ViewConfiguration.getTouchSlop() shr 8) + 31).toByte(),
            View.resolveSize(0, 0) + 620615277,
            Color.argb(0, 0, 0, 0) - 138051882,
            TextUtils.indexOf("", "").toShort(),
            TextUtils.indexOf("", "") - 32
        )
        val eleventhText = eleventhSetting.toString()
        val twelfthLabel = shortLabel(
            (91 - (Process.myTid() shr 22)).toByte(),
            signOf(PointF.length(0.0f, 0.0f)) + 620615288,
            -138051882 - (ViewConfiguration.getTapTimeout() shr 16),
            TextUtils.indexOf("", "").toShort(),
            TextUtils.indexOf("", '0', 0, 0) - 32
        )
        val twelfthText = twelfthSetting.toString()
        val thirteenthLabel = shortLabel(
            (69 - TextUtils.indexOf("", '0')).toByte(),
            signOf(PointF.length(0.0f, 0.0f)) + 620615298,
            TextUtils.indexOf("", '0', 0) - 138051881,
            TextUtils.indexOf("", "", 0).toShort(),
            (ViewConfiguration.getScrollBarSize() shr 8) - 34
        )
        val thirteenthText = thirteenthSetting.toString()
        val fourteenthLabel = charLabel(true, intArrayOf(), null)
        val fourteenthText = fourteenthSetting.toString()
        // Color.rgb(0, 0, 0) is opaque black, which is 0xFF000000 as an Int (that is, -16777216),
        // so adding 16777216 yields the arithmetic shown here. The same pattern gives 0 for the
        // delta argument of the ninth label.
        val fifteenthLabel = shortLabel(
            (Color.rgb(0, 0, 0) + 16777283).toByte(),
            signOf(AudioTrack.getMinVolume()) + 620615307,
            -138051882 - Color.green(0),
            ExpandableListView.getPackedPositionForGroup(0).compareTo(0L).toShort(),
            -30 - (Process.myPid() shr 22)
        )
        val fifteenthText = fifteenthSetting.toString()
        val sixteenthLabel = shortLabel(
            (Drawable.resolveOpacity(0, 0) - 17).toByte(),
            620615320 - Color.argb(0, 0, 0, 0),
            -138051883 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L),
            (ViewConfiguration.getKeyRepeatDelay() shr 16).toShort(),
            -34 - View.MeasureSpec.makeMeasureSpec(0, 0)
        )
        val sixteenthText = sixteenthSetting.toString()
        val seventeenthLabel = charLabel(false, intArrayOf(), "")
        val seventeenthText = seventeenthSetting.toString()
        val eighteenthLabel = charLabel(true, intArrayOf(), "")
        // String concatenation calls toString on eighteenthSetting implicitly, so its text appears
        // after the eighteenth label just like the others.
        val result = firstLabel + firstText + secondLabel + secondText + thirdLabel + thirdText +
                fourthLabel + fourthText + fifthLabel + fifthText + sixthLabel + sixthText +
                seventhLabel + seventhText + eighthLabel + eighthText + ninthLabel + ninthText +
                tenthLabel + tenthText + eleventhLabel + eleventhText + twelfthLabel + twelfthText +
                thirteenthLabel + thirteenthText + fourteenthLabel + fourteenthText +
                fifteenthLabel + fifteenthText + sixteenthLabel + sixteenthText +
                seventeenthLabel + seventeenthText + eighteenthLabel + eighteenthSetting + ""
        val next = getterCounter + 29
        getterToggle = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return result
    }

    // All decoding state and both getter counters are static, so they are shared by every
    // SdkSettings instance and by all label decoding.
    companion object {
        /**
         * Every table entry that decodeShorts reads, along with offsetKey and shiftKey, is XORed
         * with this Long and then narrowed. Only its low 8, 16 or 32 bits therefore affect a byte,
         * short or int result.
         */
        private const val XOR_KEY = -0x698dfc5002ff27d1L

        /**
         * decodeShorts reads from this table only when encodedBytes is null.
         */
        private var shortTable: ShortArray? = null
        private var nameBytes: ByteArray? = null
        /**
         * The low bits of this value pick the arguments passed to decodeName when decodeShorts
         * looks up its helpers.
         */
        private var nameSeed = 0
        private var decodeCounter = 0
        private var decodeToggle = 1
        /**
         * These two counters are stepped by every getter and by equals, hashCode and toString.
         * They are kept within 0..127 by the modulo.
         */
        private var getterCounter = 0
        private var getterToggle = 1
        /**
         * This is the packed source for decodeChars; each entry is passed through a reflected
         * helper before use.
         */
        private var encodedChars: CharArray? = charArrayOf()
        /**
         * offsetKey, shiftKey and seedKey are passed to the reflected helpers or XORed with
         * XOR_KEY to produce offsets and lengths.
         */
        private var offsetKey = 637727208
        private var shiftKey = -50276349
        private var seedKey = -180725383
        private var encodedBytes: ByteArray? = byteArrayOf()

        init {
            // This runs when the companion is first initialised, so nameBytes and nameSeed are set
            // before any decoder calls decodeName.
            initTables()
        }

        private fun initTables() {
            // With nameSeed 133, the mask 0x1f gives 5 and nameStart 0, while the mask 3 gives 1
            // and nameStart 0. These are the argument pairs decodeShorts passes to decodeName.
            nameBytes = byteArrayOf()
            nameSeed = 133
        }

        /**
         * This is a typed view of the shared ReflectionCache map. Keys are autoboxed Int literals
         * and values are java.lang.reflect.Method objects, so a key stored at one call site is
         * reused by any other site with the same key.
         */
        @Suppress("UNCHECKED_CAST")
        private val methodCache: MutableMap<Any, Any>
            get() = ReflectionCache.methodCache as MutableMap<Any, Any>

        // Sign of a float, NaN counting as negative.
        private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

        /**
         * intern returns the canonical String instance, so repeated toString calls share one copy
         * of each label.
         */
        private fun charLabel(reverse: Boolean, params: IntArray, mask: String?): String {
            val out = arrayOfNulls<Any>(1)
            decodeChars(reverse, params, mask, out)
            return (out[0] as String).intern()
        }

        /**
         * This wraps decodeShorts the same way charLabel wraps decodeChars, reading the result
         * from the one-slot out array.
         */
        private fun shortLabel(xorKey: Byte, start: Int, seed: Int, delta: Short, lengthKey: Int): String {
            val out = arrayOfNulls<Any>(1)
            decodeShorts(xorKey, start, seed, delta, lengthKey, out)
            return (out[0] as String).intern()
        }

        // Decodes a string from the packed char table into out[0].
        private fun decodeChars(reverse: Boolean, params: IntArray, mask: String?, out: Array<Any?>) {
            val maskBytes = mask?.toByteArray(charset(""))
            val cursor = DecodeState()
            // params must hold at least four entries, read as offset, length, shift and rotation.
            // A null mask skips the mask stage.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            val stored = encodedChars
            var source: CharArray? = stored
            if (stored != null) {
                val size = stored.size
                val unpacked = CharArray(size)
                // Every packed char goes through the same single-int helper. The Method is
                // resolved on the first miss and then reused from the cache for the remaining
                // chars.
                for (index in 0 until size) {
                    val packed = stored[index]
                    unpacked[index] = try {
                        val args = arrayOf<Any?>(packed.code)
                        val cache = methodCache
                        var method: Any? = cache[-1784019030]
                        // On a cache miss, the owner class is loaded through
                        // ReflectionCache.loadClass, the method name is rebuilt by decodeName, and
                        // getMethod is called with one int parameter before the Method is stored.
                        if (method == null) {
                            val classKey = Color.alpha(0).toChar()
                            val classIndex = 41 - (KeyEvent.getMaxKeyCode() shr 16)
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(
                                classKey,
                                classIndex,
                                elapsedRealtime.compareTo(0L) + 2801
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(8, 0, 0, name)
                            method = owner.getMethod(name[0] as String, Integer.TYPE)
                            cache[-1784019030] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps the helper's exception in InvocationTargetException.
                        // Rethrowing the cause surfaces the original exception, and if there is no
                        // cause the wrapper itself is rethrown.
                        throw e.cause ?: e
                    }
                }
                decodeCounter = (decodeToggle + 125) % 128
                source = unpacked
            }
            // A negative length throws at the array allocation. If offset plus length runs past
            // the unpacked table, System.arraycopy throws IndexOutOfBoundsException.
            var chars = CharArray(length)
            System.arraycopy(source, offset, chars, 0, length)
            if (maskBytes != null) {
                decodeToggle = (decodeCounter + 3) % 128
                val masked = CharArray(length)
                cursor.index = 0
                var previous = '\u0000'
                while (true) {
                    val position = cursor.index
                    if (position >= length) {
                        chars = masked
                        break
                    }
                    if (maskBytes[position].toInt() == 1) {
                        val current = chars[position]
                        masked[position] = try {
                            val args = arrayOf<Any?>(current.code, previous.code)
                            val cache = methodCache
                            var method: Any? = cache[1515016456]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (TextUtils.lastIndexOf("", '0', 0, 0) + 7654).toChar(),
                                    TextUtils.getOffsetBefore("", 0) + 37,
                                    KeyEvent.getDeadChar(0, 0) + 1932
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(6, 0, 0, name)
                                method = owner.getMethod(name[0] as String, Integer.TYPE, Integer.TYPE)
                                cache[1515016456] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        val current = chars[position]
                        masked[position] = try {
                            val args = arrayOf<Any?>(current.code, previous.code)
                            val cache = methodCache
                            var method: Any? = cache[-1505115199]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                    41 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                    TextUtils.indexOf("", "") + 112
                                ) as Class<*>
                                method = owner.getMethod("", Integer.TYPE, Integer.TYPE)
                                cache[-1505115199] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    // The chain carries the char just produced, not the input char.
                    previous = masked[cursor.index]
                    // Advances the cursor.
                    try {
                        // The helper receives the cursor as both arguments. Nothing else in this
                        // loop changes cursor.index, so the loop ends only if this call advances
                        // it.
                        val args = arrayOf<Any?>(cursor, cursor)
                        val cache = methodCache
                        var method: Any? = cache[-886643250]
                        if (method == null) {
                            val pointLength = PointF.length(0.0f, 0.0f)
                            val owner = ReflectionCache.loadClass(
                                signOf(pointLength).toChar(),
                                52 - TextUtils.lastIndexOf("", '0', 0, 0),
                                Drawable.resolveOpacity(0, 0) + 552
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(9, 0, 0, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-886643250] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            if (rotation > 0) {
                val next = decodeCounter + 55
                decodeToggle = next % 128
                if (next % 2 == 0) {
                    val copy = CharArray(length)
                    System.arraycopy(chars, 0, copy, 0, length)
                    System.arraycopy(copy, 0, chars, length / rotation, rotation)
                    System.arraycopy(copy, rotation, chars, 0, length shl rotation)
                } else {
                    val copy = CharArray(length)
                    System.arraycopy(chars, 0, copy, 0, length)
                    // This branch rotates the chars left by rotation. For example, "abcde" with
                    // rotation 2 copies "ab" to the tail and "cde" to the head, giving "cdeab".
                    val split = length - rotation
                    System.arraycopy(copy, 0, chars, split, rotation)
                    System.arraycopy(copy, rotation, chars, 0, split)
                }
            }
            // This stage reverses the window, so "abc" becomes "cba". It writes into a fresh
            // array, so chars is never read and written in the same pass.
            if (reverse) {
                decodeToggle = (decodeCounter + 51) % 128
                val reversed = CharArray(length)
                var position = 0
                while (true) {
                    cursor.index = position
                    position = cursor.index
                    if (position >= length) {
                        decodeToggle = (decodeCounter + 115) % 128
                        chars = reversed
                        break
                    }
                    reversed[position] = chars[length - position - 1]
                    position++
                }
            }
            if (shift > 0) {
                var position = 0
                while (true) {
                    cursor.index = position
                    position = cursor.index
                    if (position >= length) {
                        break
                    }
                    val next = decodeToggle + 109
                    decodeCounter = next % 128
                    if (next % 2 != 0) {
                        chars[position] = (chars[position].code + params[2]).toChar()
                        position %= 1
                        continue
                    }
                    // On this path, shift is subtracted from the char code. For example, 'd' with
                    // shift 3 becomes 'a'.
                    chars[position] = (chars[position].code - params[2]).toChar()
                    position++
                }
            }
            // The output is a new String built from the final array and handed back through the
            // one-slot out array.
            out[0] = String(chars)
        }

        // Decodes a string from the packed byte or short table into out[0].
        private fun decodeShorts(xorKey: Byte, start: Int, seed: Int, delta: Short, lengthKey: Int, out: Array<Any?>) {
            val progress = DecodeState()
            val builder = StringBuilder()
            val shift = shiftKey
            // The lookup at the second call site uses the same cache key, the same name arguments
            // and the same parameter types. Whichever site runs first stores the Method, and the
            // other site reuses it.
            var length = try {
                val args = arrayOf<Any?>(lengthKey, shift)
                val cache = methodCache
                var method: Any? = cache[-2021586568]
                if (method == null) {
                    val classKey = ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 48634).toChar()
                    val threadTime = SystemClock.currentThreadTimeMillis()
                    val owner = ReflectionCache.loadClass(
                        classKey,
                        58 - threadTime.compareTo(-1L),
                        811 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                    ) as Class<*>
                    val nameKey = (nameSeed and 0x1f).toByte()
                    val nameStart = (nameKey - 5).toByte()
                    val name = arrayOfNulls<Any>(1)
                    decodeName(nameKey.toShort(), nameStart, nameStart.toInt(), name)
                    method = owner.getMethod(name[0] as String, Integer.TYPE, Integer.TYPE)
                    cache[-2021586568] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // A helper result of -1 means the real length is stored in the table, and it also
            // moves the start position up by one at the position step.
            val fromTable = length == -1
            if (fromTable) {
                decodeCounter = (decodeToggle + 47) % 128
                val stored = encodedBytes
                var table: ByteArray? = stored
                if (stored != null) {
                    val size = stored.size
                    val unpacked = ByteArray(size)
                    for (index in 0 until size) {
                        val packed = stored[index]
                        unpacked[index] = try {
                            val args = arrayOf<Any?>(packed.toInt())
                            val cache = methodCache
                            var method: Any? = cache[-1227139949]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(),
                                    42 - MotionEvent.axisFromString(""),
                                    1434 - ExpandableListView.getPackedPositionChild(0L)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 0, name)
                                method = owner.getMethod(name[0] as String, Integer.TYPE)
                                cache[-1227139949] = method
                            }
                            (method as Method).invoke(null, *args) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    table = unpacked
                }
                // When encodedBytes is present, the length comes from one byte, so after narrowing
                // it falls between -128 and 127. Otherwise it comes from shortTable and is
                // narrowed to a short.
                if (table != null) {
                    val raw = encodedBytes
                    val offset = offsetKey
                    val index = try {
                        val args = arrayOf<Any?>(start, offset)
                        val cache = methodCache
                        var method: Any? = cache[-2021586568]
                        if (method == null) {
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            val realtimeNanos = SystemClock.elapsedRealtimeNanos()
                            val owner = ReflectionCache.loadClass(
                                (threadTime.compareTo(-1L) + 48633).toChar(),
                                realtimeNanos.compareTo(0L) + 56,
                                810 - TextUtils.lastIndexOf("", '0', 0, 0)
                            ) as Class<*>
                            val nameKey = (nameSeed and 0x1f).toByte()
                            val nameStart = (nameKey - 5).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(nameKey.toShort(), nameStart, nameStart.toInt(), name)
                            method = owner.getMethod(name[0] as String, Integer.TYPE, Integer.TYPE)
                            cache[-2021586568] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The entry at index and shiftKey are each XORed with XOR_KEY, and their sum
                    // is narrowed to a byte. For instance, 10 from the entry plus 3 from the shift
                    // part gives a length of 13.
                    length = ((raw!![index].toLong() xor XOR_KEY).toInt().toByte() +
                            (shiftKey.toLong() xor XOR_KEY).toInt()).toByte().toInt()
                } else {
                    length = ((shortTable!![start + (offsetKey.toLong() xor XOR_KEY).toInt()].toLong() xor XOR_KEY)
                        .toInt().toShort() + (shiftKey.toLong() xor XOR_KEY).toInt()).toShort().toInt()
                    decodeToggle = (decodeCounter + 3) % 128
                }
            }
            // A zero or negative length skips all decoding, and the method writes an empty string.
            if (length > 0) {
                // The position points at the entry for the last char, because the loop reads
                // downward. Example: start 10, an offset term of 0, length 4 and no table length
                // gives position 12, and the three reads for chars two to four hit 12, 11 and 10.
                progress.position = start + length - 2 + (offsetKey.toLong() xor XOR_KEY).toInt() +
                        (if (fromTable) 1 else 0)
                val seedValue = seedKey
                // The helper receives the progress state, the seed, seedKey and the builder. Its
                // result is cast to StringBuilder, and progress.current is appended to that result
                // as the first char.
                val first = try {
                    val args = arrayOf<Any?>(progress, seed, seedValue, builder)
                    val cache = methodCache
                    var method: Any? = cache[1792116676]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (-1 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                            77 - KeyEvent.getDeadChar(0, 0),
                            1652 - View.combineMeasuredStates(0, 0)
                        ) as Class<*>
                        val nameKey = (nameSeed and 3).toByte()
                        val nameStart = (nameKey - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameKey.toShort(), nameStart, nameStart.toInt(), name)
                        method = owner.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Integer.TYPE,
                            Integer.TYPE,
                            Any::class.java
                        )
                        cache[1792116676] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (first as StringBuilder).append(progress.current)
                // Every later char is built from the char produced before it, so this seeds the
                // chain.
                progress.previous = progress.current
                val stored = encodedBytes
                var table: ByteArray? = stored
                if (stored != null) {
                    val next = decodeToggle + 7
                    decodeCounter = next % 128
                    val size = stored.size
                    val unpacked = ByteArray(size)
                    var index = if (next % 2 != 0) 1 else 0
                    while (index < size) {
                        unpacked[index] = (stored[index].toLong() xor XOR_KEY).toInt().toByte()
                        index++
                    }
                    table = unpacked
                }
                // The byte path reads encodedBytes and the short path reads shortTable. Either
                // way, each entry is XORed with XOR_KEY and narrowed before use.
                val useBytes = table != null
                progress.count = 1
                // The count starts at 1 because the first char is already appended, so the loop
                // adds length - 1 more chars.
                while (progress.count < length) {
                    if (useBytes) {
                        // The position is read and then decremented. The next char is the previous
                        // code plus ((value + delta) narrowed to a byte) XOR xorKey. Example:
                        // previous 'a' (97), value 2, delta 0 and xorKey 1 give 97 + 3 = 100,
                        // which is 'd'.
                        val value = (encodedBytes!![progress.position--].toLong() xor XOR_KEY).toInt().toByte()
                        progress.current =
                            (progress.previous.code + ((value + delta).toByte().toInt() xor xorKey.toInt())).toChar()
                    } else {
                        // This is the same step as the byte path, but the sum is narrowed to a
                        // short, so the difference between chars can use 16 bits.
                        val value = (shortTable!![progress.position--].toLong() xor XOR_KEY).toInt().toShort()
                        progress.current =
                            (progress.previous.code + ((value + delta).toShort().toInt() xor xorKey.toInt())).toChar()
                    }
                    builder.append(progress.current)
                    progress.previous = progress.current
                    progress.count++
                }
            }
            out[0] = builder.toString()
        }

        // Builds a method name from the name table into out[0].
        private fun decodeName(seed: Short, start: Byte, size: Int, out: Array<Any?>) {
            var index = start * 2 + 4
            var value = 116 - seed
            val length = 1 - size * 2
            val table = nameBytes
            val bytes = ByteArray(length)
            var position = 0
            if (table == null) {
                value += length
                index++
            }
            while (true) {
                val next = position + 1
                // toByte keeps only the low 8 bits of the running sum, so the sum may wrap without
                // error.
                bytes[position] = value.toByte()
                if (next == length) {
                    // ISO-8859-1 maps each byte to exactly one char with the same unsigned code
                    // (0..255), so the name length equals the byte count.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                value += table!![index]
                index++
                position = next
            }
        }
    }
}
