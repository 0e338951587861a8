/*
 * Defines a Gson-mapped configuration model: SdkConfig holds an expiry value, FeatureFlags, a list
 * of app ids and a License, and License in turn holds ApiCredentials plus a few license options.
 * Each class keeps its JSON-bound fields private and exposes read-only getters, and all but
 * ApiCredentials define value equality, hashing and toString. The fixed label text in each
 * toString is produced at runtime by a private decoder in that class's companion object. These
 * decoders call static methods that invokeCached resolves once by reflection and memoizes under an
 * integer key. Each decode call creates its own CipherState, passes it to those helpers, and reads
 * results back from its fields, so the order of the helper calls inside a loop matters.
 */
package license.config

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.CipherState
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method

/**
 * Resolves a method once through the shared cache and invokes it statically.
 * Failures are rethrown as their cause when there is one.
 */
private fun invokeCached(key: Int, resolve: () -> Method, vararg args: Any?): Any? {
    // The cache is keyed only by the integer, so two call sites that pass the same key share one
    // Method: whichever resolve lambda runs first decides it, and the other lambda never runs. The
    // method is stored before it is invoked, so a failing invocation still leaves it cached, while
    // a failing resolve stores nothing and is retried on the next call.
    try {
        val cache = ReflectionCache.methodCache
        var method = cache[key]
        if (method == null) {
            method = resolve()
            cache[key] = method
        }
        // The receiver is null, so the resolved method must be static; reflection raises
        // NullPointerException for an instance method called this way.
        return (method as Method).invoke(null, *args)
    } catch (e: Throwable) {
        // Reflection wraps an exception thrown by the called method in InvocationTargetException,
        // so rethrowing the cause lets callers see the callee's own exception; a Throwable without
        // a cause is rethrown unchanged.
        throw e.cause ?: e
    }
}

/** Builds a string with one char per byte and a zero high byte. */
private fun asciiString(bytes: ByteArray): String =
    String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })

/**
 * Top-level configuration object filled by Gson through the SerializedName keys; a key missing
 * from the JSON leaves its field at the null initializer, so every getter can return null.
 */
class SdkConfig {

    // Kept as a nullable Float exactly as read from the "expires" key; nothing in this class
    // interprets or checks the value.
    @SerializedName("expires")
    private var _expires: Float? = null

    @SerializedName("features")
    private var _features: FeatureFlags? = null

    @SerializedName("app_ids")
    private var _appIds: List<String>? = null

    @SerializedName("configs")
    private var _configs: License? = null

    class FeatureFlags {
        /**
         * Unlike the other three flags, liveness has no public getter, so outside this class it
         * only shows up through equals, hashCode and toString.
         */
        @SerializedName("liveness")
        private var liveness: Boolean? = null

        @SerializedName("version-on-screen")
        private var _versionOnScreen: Boolean? = null

        @SerializedName("on-device-liveness")
        private var _onDeviceLiveness: Boolean? = null

        @SerializedName("watermark")
        private var _watermark: Boolean? = null

        companion object {
            /**
             * Read only by decodeName below; the empty array is non-null, so decodeName's
             * null-table branch does not run while it stays like this.
             */
            private var byteTable: ByteArray? = ByteArray(0x0)
            private var tableSeed: Int = 54
            /**
             * keyA, keyB and keyC are never used raw: decodeStream XORs each with XOR_MASK at the
             * moment of use and then narrows the result to Int or Char.
             */
            private var keyA: Long = -3733137232396500659L
            private var keyB: Int = 916001691
            private var keyC: Char = '\u139b'
            private const val XOR_MASK: Long = 0x65666b9c3699139bL

            // Stream decoder: two key arrays are mixed per character by reflected helpers.
            private fun decodeStream(input: String, lookupKey: String, pivot: Char, mixKey: String, adjust: Int): String {
                // Works on copies of the key arrays, so each call begins from the same key
                // material and the per-character updates to mix and lookup never outlive the call.
                // The indexing needs mixKey to have at least four chars, because of mix[index %
                // 4], and lookupKey at least three, because of lookup[2]; shorter keys throw
                // ArrayIndexOutOfBoundsException.
                val mixSource = mixKey.toCharArray()
                val lookupSource = lookupKey.toCharArray()
                val data = input.toCharArray()
                val state = CipherState()
                val mix = mixSource.copyOf()
                val lookup = lookupSource.copyOf()
                // Mixes the caller's pivot and adjust into the key copies before the loop, so
                // identical keys still yield different output for different pivot or adjust
                // values.
                mix[0] = (mix[0].code xor pivot.code).toChar()
                lookup[2] = (lookup[2].code + adjust.toChar().code).toChar()
                val output = CharArray(data.size)
                state.index = 0
                while (state.index < data.size) {
                    // The index into lookup comes from a helper that receives only state, so it
                    // can depend on state.index and on anything earlier helpers left in state; it
                    // must lie within lookup's bounds.
                    val lookupIndex = invokeCached(-949388321, {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val type = ReflectionCache.loadClass(
                                (58282 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).toChar(),
                                38 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                                ExpandableListView.getPackedPositionType(0L) + 1806) as Class<*>
                        type.getMethod(decodeName((tableSeed - 2).toByte(), 0, 0), Any::class.java)
                    }, state) as Int
                    // Also drives the writes to lookup and mix further down, so it must be a valid
                    // index into both arrays.
                    val mixIndex = invokeCached(796049249, {
                        val type = ReflectionCache.loadClass(
                                (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                                43 - ExpandableListView.getPackedPositionGroup(0L),
                                KeyEvent.getDeadChar(0, 0) + 682) as Class<*>
                        type.getMethod(decodeName((tableSeed - 1).toByte(), 0, 0), Any::class.java)
                    }, state) as Int
                    // Cycles through the first four mix entries by position, for example position
                    // 6 uses mix[2].
                    val weight = mix[state.index % 4].code * 32718
                    val lookupChar = lookup[lookupIndex]
                    // The return value is discarded, so whatever this helper contributes reaches
                    // the rest of the loop only through changes to state.
                    invokeCached(-1746602943, {
                        val type = ReflectionCache.loadClass(
                                (TextUtils.getOffsetAfter("", 0) + 59959).toChar(),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 53,
                                921 - (ViewConfiguration.getScrollBarSize() shr 8)) as Class<*>
                        val intType = Int::class.javaPrimitiveType
                        type.getMethod(decodeName(tableSeed.toByte(), 0, 0), Any::class.java, intType, intType)
                    }, state, weight, lookupChar.code)
                    val mixWeight = mix[mixIndex].code * 32718
                    val currentLookup = lookup[lookupIndex]
                    // The new char is written back into lookup, so later positions see a key that
                    // has changed because of the characters before them.
                    val mixed = invokeCached(1566419377, {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val type = ReflectionCache.loadClass(
                                ((if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 55051).toChar(),
                                (KeyEvent.getMaxKeyCode() shr 16) + 39,
                                1119 - (ViewConfiguration.getPressedStateDuration() shr 16)) as Class<*>
                        val intType = Int::class.javaPrimitiveType
                        type.getMethod(decodeName(0, 0, 0), intType, intType)
                    }, mixWeight, currentLookup.code) as Char
                    lookup[mixIndex] = mixed
                    // Replaces the used mix entry with state.value, which is read again on the
                    // next line; this read must come after the helper calls above.
                    mix[mixIndex] = state.value
                    val position = state.index
                    val source = data[position]
                    // XOR is associative and its own inverse, so the three masked key constants
                    // fold into one fixed value. Each output char is the low 16 bits of
                    // mix[mixIndex] XOR the input char XOR that value, and applying the same step
                    // again gives back the input.
                    val combined = (mix[mixIndex].code xor source.code).toLong() xor (keyA xor XOR_MASK)
                    output[position] = ((keyB.toLong() xor XOR_MASK).toInt().toLong() xor combined xor
                            (keyC.code.toLong() xor XOR_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                    // Helpers read state.index as well, so it is advanced here, only after the
                    // output char is written.
                    state.index = position + 1
                }
                return String(output)
            }

            // Builds a reflected member name from the byte table.
            private fun decodeName(valueSeed: Byte, lengthSeed: Int, offsetSeed: Int): String {
                // Output length is 1 - 2 * lengthSeed: seed 0 gives one byte and seed -1 gives
                // three, while any positive seed makes a negative size and ByteArray throws
                // NegativeArraySizeException. The first byte is valueSeed + 65 and each later byte
                // is the previous one minus the next table entry.
                var offset = 3 - offsetSeed * 2
                var value = valueSeed + 65
                val length = 1 - lengthSeed * 2
                val table = byteTable
                val bytes = ByteArray(length)
                // Without a table the start value is shifted by -offset; a name longer than one
                // byte would then fail at table!! inside the loop.
                if (table == null) {
                    value += -offset
                }
                var count = 0
                while (true) {
                    val next = count + 1
                    // Narrowing to Byte keeps only the low 8 bits, and asciiString later widens
                    // each byte with a zero high byte, so every char ends up in the 0..255 range.
                    bytes[count] = value.toByte()
                    // For a one-byte name this returns on the first pass, before the table is read
                    // at all.
                    if (next == length) {
                        return asciiString(bytes)
                    }
                    // The offset is incremented before the read, so the first entry used is at
                    // offsetSeed-derived offset + 1, for example index 4 when offsetSeed is 0.
                    offset++
                    value += -table!![offset]
                    count = next
                }
            }
        }

        val watermark: Boolean?
            get() = _watermark

        val onDeviceLiveness: Boolean?
            get() = _onDeviceLiveness

        val versionOnScreen: Boolean?
            get() = _versionOnScreen

        /**
         * Two flag sets are equal only when all four nullable flags match, with null equal only to
         * null; liveness is compared through the private field because it has no getter.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FeatureFlags) return false
            if (watermark != other.watermark) return false
            if (liveness != other.liveness) return false
            if (onDeviceLiveness != other.onDeviceLiveness) return false
            if (versionOnScreen != other.versionOnScreen) return false
            return true
        }

        /**
         * The Kotlin hashCode extension on nullable values returns 0 for null, so absent flags
         * hash safely; the multiply-by-31 chain makes the result depend on flag order.
         */
        override fun hashCode(): Int {
            var _hc: Int = watermark.hashCode()
            _hc = _hc.times(31).plus(liveness.hashCode())
            _hc = _hc.times(31).plus(onDeviceLiveness.hashCode())
            _hc = _hc.times(31).plus(versionOnScreen.hashCode())
            return _hc
        }

        /**
         * Each label comes from decodeStream with fixed arguments built from constants and
         * platform calls on zero or empty inputs, and is interned so that repeated toString calls
         * share one string instance per label.
         */
        override fun toString(): String {
            val label0 = decodeStream("", "", (ExpandableListView.getPackedPositionChild(0L) + 9635).toChar(), "",
                    Drawable.resolveOpacity(0, 0) - 1862559090).intern()
            val label1 = decodeStream("", "", View.combineMeasuredStates(0, 0).toChar(), "",
                    TextUtils.getOffsetBefore("", 0) - 549359942).intern()
            val label2 = decodeStream("", "", (View.MeasureSpec.getSize(0) + 49042).toChar(), "",
                    1315369058 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).intern()
            val label3 = decodeStream("", "", (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(), "",
                    KeyEvent.getModifierMetaStateMask().toByte() + 1).intern()
            // String templates print null flags as "null", so this never fails for a partially
            // filled object.
            return "${label0}${watermark}${label1}${liveness}${label2}${onDeviceLiveness}${label3}${versionOnScreen}"
        }
    }

    // License options nested under the "configs" key; the fields are assigned only by the
    // constructors, so once built they cannot change through this class.
    class License {

        @SerializedName("online_license")
        private var _onlineLicense: ApiCredentials?

        @SerializedName("short_action_duration")
        private val _shortActionDuration: Int?

        @SerializedName("master_license_public_key")
        private val _masterLicenseKey: String?

        @SerializedName("custom_logo")
        private val _customLogo: Boolean?

        constructor() : this(null, null, null, null)
        /**
         * The no-argument constructor delegates here with four nulls, which gives Gson a
         * constructor to call before it sets the annotated fields.
         */
        constructor(
                onlineLicense: ApiCredentials?,
                shortActionDuration: Int?,
                masterLicenseKey: String?,
                customLogo: Boolean?
        ) {
            this._onlineLicense = onlineLicense
            this._shortActionDuration = shortActionDuration
            this._masterLicenseKey = masterLicenseKey
            this._customLogo = customLogo
        }

        val customLogo: Boolean? get() = _customLogo

        val masterLicenseKey: String? get() = _masterLicenseKey

        val shortActionDuration: Int? get() = _shortActionDuration

        val onlineLicense: ApiCredentials? get() = _onlineLicense

        /**
         * ApiCredentials does not override equals, so two License objects compare equal on
         * onlineLicense only when both hold the same instance or both hold null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is License) return false
            if (onlineLicense != other.onlineLicense) return false
            if (shortActionDuration != other.shortActionDuration) return false
            if (masterLicenseKey != other.masterLicenseKey) return false
            if (customLogo != other.customLogo) return false
            return true
        }

        /**
         * For the same reason onlineLicense contributes an identity hash, or 0 when it is null,
         * which keeps this hashCode consistent with equals above.
         */
        override fun hashCode(): Int {
            var _hc: Int = onlineLicense.hashCode()
            _hc = _hc.times(31).plus(shortActionDuration.hashCode())
            _hc = _hc.times(31).plus(masterLicenseKey.hashCode())
            _hc = _hc.times(31).plus(customLogo.hashCode())
            return _hc
        }

        /**
         * Each label comes from decodeShifted; the five arguments are constants offset by platform
         * calls on zero or empty inputs, and every result is interned.
         */
        override fun toString(): String {
            val label0 = decodeShifted(1503164887 - (ViewConfiguration.getTouchSlop() shr 8),
                    TextUtils.indexOf("", '0', 0) - 1145510361,
                    (6 - View.MeasureSpec.makeMeasureSpec(0, 0)).toShort(),
                    ExpandableListView.getPackedPositionGroup(0L) - 56,
                    (ViewConfiguration.getLongPressTimeout() shr 16).toByte()).intern()
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val label1 = decodeShifted(1486387699 - Color.rgb(0, 0, 0),
                    -1145510393 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1),
                    (4 - View.MeasureSpec.makeMeasureSpec(0, 0)).toShort(),
                    View.MeasureSpec.getMode(0) - 63,
                    TextUtils.getTrimmedLength("").toByte()).intern()
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
            val label2 = decodeShifted(1503164936 - Drawable.resolveOpacity(0, 0),
                    -1145510395 - TextUtils.indexOf("", '0'),
                    (-75 - ImageFormat.getBitsPerPixel(0)).toShort(),
                    -65 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1),
                    (-1 - (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1)).toByte()).intern()
            val label3 = decodeShifted(1503164954 - (ViewConfiguration.getPressedStateDuration() shr 16),
                    MotionEvent.axisFromString("") - 1145510393,
                    (85 - KeyEvent.keyCodeFromString("")).toShort(),
                    -72 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    (-1 - TextUtils.indexOf("", '0', 0, 0)).toByte()).intern()
            return "${label0}${onlineLicense}${label1}${shortActionDuration}${label2}${masterLicenseKey}${label3}${customLogo}"
        }

        companion object {
            /**
             * Data for decodeShifted: shortData starts null and byteData starts as an empty array,
             * so the byte path is the one selected while byteData is non-null.
             */
            private var shortData: ShortArray? = null
            private var byteTable: ByteArray? = ByteArray(0x0)
            private var tableSeed: Int = 115
            private var keyA: Int = 1533500934
            private var keyB: Int = -50276230
            private var keyC: Int = -1186479607
            private var byteData: ByteArray? = ByteArray(0x0)
            /**
             * Written as an unsigned literal so the full 64-bit pattern is kept; every use XORs a
             * key or table entry with it and then narrows the result.
             */
            private val XOR_MASK: Long = 0x967203affd00d82fuL.toLong()

            // Decodes a run of characters, each one derived from the previous plus a masked table entry.
            private fun decodeShifted(start: Int, seed: Int, shift: Short, lengthKey: Int, mask: Byte): String {
                // Builds the string one char at a time: a helper produces the first char, and each
                // later char is the previous char plus a masked table delta, read while walking
                // the table downward.
                val state = CipherState()
                val builder = StringBuilder()
                // The length normally comes from a helper applied to lengthKey and keyB; the value
                // -1 means the length must instead be read from the table.
                var count = invokeCached(-2021586568, {
                    val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val type = ReflectionCache.loadClass((Color.blue(0) + 48634).toChar(),
                            (ViewConfiguration.getFadingEdgeLength() shr 16) + 57,
                            (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 810) as Class<*>
                    val table = byteTable!!
                    val intType = Int::class.javaPrimitiveType
                    type.getMethod(decodeName(table[2].toInt(), (table[2] + 5).toByte(), table[2].toInt()), intType, intType)
                }, lengthKey, keyB) as Int
                // Also remembered for the start position below, where the table-read case starts
                // one entry higher.
                val fromTable = count == -1
                if (fromTable) {
                    // Every byteData entry goes through a one-int helper; if byteData were null
                    // this step would be skipped and the length read from shortData instead.
                    var data = byteData
                    if (data != null) {
                        val mapped = ByteArray(data.size)
                        for (k in data.indices) {
                            mapped[k] = invokeCached(-1227139949, {
                                val type = ReflectionCache.loadClass(
                                        (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                        42 - Process.getGidForName(""),
                                        1435 - ExpandableListView.getPackedPositionGroup(0L)) as Class<*>
                                val seedByte = byteTable!![2]
                                type.getMethod(decodeName(seedByte.toInt(), seedByte, seedByte.toInt()), Int::class.javaPrimitiveType)
                            }, data[k].toInt()) as Byte
                        }
                        data = mapped
                    }
                    if (data != null) {
                        val source = byteData
                        // Uses the same cache key as the length lookup above, so it calls the same
                        // method, this time on start and keyA, to pick the table entry that holds
                        // the length.
                        val position = invokeCached(-2021586568, {
                            val type = ReflectionCache.loadClass((AndroidCharacter.getMirror('0').code + 48586).toChar(),
                                    57 - TextUtils.getOffsetBefore("", 0),
                                    KeyEvent.getDeadChar(0, 0) + 811) as Class<*>
                            val table = byteTable!!
                            val intType = Int::class.javaPrimitiveType
                            type.getMethod(decodeName(table[2].toInt(), (table[2] + 5).toByte(), table[2].toInt()), intType, intType)
                        }, start, keyA) as Int
                        // Reads from the original byteData rather than the mapped copy; the masked
                        // entry plus masked keyB is narrowed back to a Byte, so the length lands
                        // in -128..127.
                        count = ((source!![position].toLong() xor XOR_MASK).toInt().toByte() +
                                (keyB.toLong() xor XOR_MASK).toInt()).toByte().toInt()
                    } else {
                        // The short path reads at start plus masked keyA and narrows to Short; the
                        // length is still checked by the count > 0 test that follows.
                        count = ((shortData!![start + (keyA.toLong() xor XOR_MASK).toInt()].toLong() xor XOR_MASK).toInt().toShort() +
                                (keyB.toLong() xor XOR_MASK).toInt()).toShort().toInt()
                    }
                }
                // A zero or negative length skips all decoding and returns an empty string.
                if (count > 0) {
                    // Points at the highest entry to read, because the loop walks downward. With
                    // start 10, count 3, masked keyA equal to k and the length not from the table,
                    // the two deltas are read at 11+k and then 10+k; in the table case both
                    // indices are one higher.
                    state.position = start + count - 2 + (keyA.toLong() xor XOR_MASK).toInt() + (if (fromTable) 1 else 0)
                    // The helper gets state, seed, keyC and the builder, and the char appended is
                    // whatever state.current holds after this call returns.
                    val first = invokeCached(1792116676, {
                        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        val type = ReflectionCache.loadClass(View.MeasureSpec.getSize(0).toChar(),
                                76 - (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1),
                                1653 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)) as Class<*>
                        val table = byteTable!!
                        val intType = Int::class.javaPrimitiveType
                        type.getMethod(decodeName(table[2].toInt(), (table[2] + 1).toByte(), table[2].toInt()),
                                Any::class.java, intType, intType, Any::class.java)
                    }, state, seed, keyC, builder)
                    (first as StringBuilder).append(state.current)
                    state.previous = state.current
                    // The masked copy is used only to decide whether byteData is non-null; the
                    // loop rereads byteData and applies the mask to each entry itself.
                    var data = byteData
                    if (data != null) {
                        val mapped = ByteArray(data.size)
                        for (k in data.indices) {
                            mapped[k] = (data[k].toLong() xor XOR_MASK).toInt().toByte()
                        }
                        data = mapped
                    }
                    val useBytes = data != null
                    state.count = 1
                    // The first char was already appended, so counting starts at 1 and exactly
                    // count - 1 more chars are produced.
                    while (state.count < count) {
                        if (useBytes) {
                            // Each char is a delta from the one before it: the masked entry plus
                            // shift, narrowed to a byte and XORed with mask. For example, previous
                            // 100, entry 3, shift 2 and mask 0 give 105.
                            val value = (byteData!![state.position--].toLong() xor XOR_MASK).toInt().toByte()
                            state.current = (state.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                        } else {
                            // Same rule with 16-bit narrowing, so deltas can range over the full
                            // Short range instead of a byte.
                            val value = (shortData!![state.position--].toLong() xor XOR_MASK).toInt().toShort()
                            state.current = (state.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                        }
                        builder.append(state.current)
                        state.previous = state.current
                        state.count++
                    }
                }
                return builder.toString()
            }

            // Builds a reflected member name from the byte table.
            private fun decodeName(lengthSeed: Int, valueSeed: Byte, offsetSeed: Int): String {
                // Output length is 1 - 2 * lengthSeed, the first byte is 116 - valueSeed, and each
                // later byte subtracts the next table entry, starting at offset 2 * offsetSeed +
                // 4.
                var offset = offsetSeed * 2 + 4
                val length = 1 - lengthSeed * 2
                val table = byteTable
                var value = 116 - valueSeed
                val bytes = ByteArray(length)
                val last = length - 1
                // Without a table the offset moves up one and the start value drops by the index
                // of the last byte, so for a one-byte name the value is unchanged.
                if (table == null) {
                    offset++
                    value = -last + value
                }
                var count = 0
                while (true) {
                    bytes[count] = value.toByte()
                    // A one-byte name returns here on the first pass, before table!! is reached.
                    if (count == last) {
                        return asciiString(bytes)
                    }
                    val next = table!![offset]
                    offset++
                    count++
                    value = -next + value
                }
            }
        }
    }

    // Credentials for online licensing, filled only by Gson and exposed read-only; with no equals
    // or hashCode override, instances compare by identity.
    class ApiCredentials {

        @SerializedName("license_key")
        private var _licenseKey: String? = null

        @SerializedName("web_api_url")
        private var _webApiUrl: String? = null

        @SerializedName("account_id")
        private var _accountId: String? = null

        @SerializedName("product_id")
        private var _productId: String? = null

        @SerializedName("rsa_public_key_base64")
        private var _rsaPublicKey: String? = null

        val rsaPublicKey: String? get() = _rsaPublicKey

        val accountId: String? get() = _accountId

        val productId: String? get() = _productId

        val webApiUrl: String? get() = _webApiUrl

        val licenseKey: String? get() = _licenseKey
    }

    companion object {
        /**
         * charTable is the grid alphabet for decodePairs and charKey the input to its width
         * helper; byteTable and tableSeed feed decodeName.
         */
        private var charTable: CharArray? = CharArray(0x0)
        private var charKey: Char = 0xf5c0.toChar()
        private var byteTable: ByteArray? = ByteArray(0x0)
        private var tableSeed: Int = 223

        // Pair decoder over a square character grid whose width comes from a reflected helper.
        private fun decodePairs(key: Byte, encoded: String, length: Int): String {
            // Decodes input two chars at a time against a square grid of width n stored row by
            // row, so the char at row r and column c sits at alphabet[r * n + c]. Only the first
            // length chars of encoded are read, and the result always has exactly length chars.
            val input = encoded.toCharArray()
            val state = CipherState()
            var alphabet = charTable
            // Each alphabet char is remapped through a one-int helper; the width lookup below uses
            // the same cache key and therefore the same method.
            if (alphabet != null) {
                val mapped = CharArray(alphabet.size)
                for (k in alphabet.indices) {
                    mapped[k] = invokeCached(-1726499333, {
                        val type = ReflectionCache.loadClass((35477 - MotionEvent.axisFromString("")).toChar(),
                                59 - (KeyEvent.getMaxKeyCode() shr 16),
                                1016 - (Process.myTid() shr 22)) as Class<*>
                        type.getMethod(decodeName(0, 0, 0), Int::class.javaPrimitiveType)
                    }, alphabet[k].code) as Char
                }
                alphabet = mapped
            }
            // The helper's result is a Char, and its code is taken as the grid width n.
            val width = invokeCached(-1726499333, {
                val type = ReflectionCache.loadClass((Color.rgb(0, 0, 0) + 16812694).toChar(),
                        59 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                        Color.argb(0, 0, 0, 0) + 1016) as Class<*>
                type.getMethod(decodeName(0, 0, 0), Int::class.javaPrimitiveType)
            }, charKey.code) as Char
            val n = width.code
            val output = CharArray(length)
            val pairedLength: Int
            // With an odd length the last char has no partner, so it is only shifted down by key
            // and the pair loop stops one position earlier; for length 7 the pairs are 0-1, 2-3
            // and 4-5, and index 6 is shifted alone.
            if (length % 2 != 0) {
                pairedLength = length - 1
                output[pairedLength] = (input[pairedLength].code - key).toChar()
            } else {
                pairedLength = length
            }
            // A length of 0 or 1 leaves no pair to process, so only the odd-char shift and the
            // final XOR apply.
            if (pairedLength > 1) {
                state.index = 0
                while (state.index < pairedLength) {
                    val position = state.index
                    val first = input[position]
                    state.first = first
                    val second = input[position + 1]
                    state.second = second
                    // Two identical chars cannot be placed as a distinct pair in the grid, so each
                    // is just shifted down by key.
                    if (first == second) {
                        output[position] = (first.code - key).toChar()
                        output[position + 1] = (second.code - key).toChar()
                    } else {
                        // This helper receives state and n repeatedly; the row and column fields
                        // read after it come from state as it stands once the call returns.
                        val lookupColumn = invokeCached(1459370190, {
                            val type = ReflectionCache.loadClass(View.combineMeasuredStates(0, 0).toChar(),
                                    Color.blue(0) + 41,
                                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 112) as Class<*>
                            val intType = Int::class.javaPrimitiveType
                            type.getMethod("", Any::class.java, Any::class.java, intType, Any::class.java,
                                    Any::class.java, intType, Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType, Any::class.java)
                        }, state, state, n, state, state, n, state, state, n, state, state, n, state) as Int
                        val secondColumn = state.secondColumn
                        // When the helper's column equals the second char's column, the first
                        // output comes from another helper and the second from the stored
                        // second-row and second-column position.
                        if (lookupColumn == secondColumn) {
                            val firstIndex = invokeCached(2053797486, {
                                val type = ReflectionCache.loadClass(Color.alpha(0).toChar(),
                                        58 - KeyEvent.getDeadChar(0, 0),
                                        TextUtils.lastIndexOf("", '0', 0, 0) + 2660) as Class<*>
                                val intType = Int::class.javaPrimitiveType
                                type.getMethod(decodeName(0, 1, 0), Any::class.java, Any::class.java, intType,
                                        intType, Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, intType, Any::class.java)
                            }, state, state, n, n, state, state, n, n, state, n, state) as Int
                            // For example, n 5, row 2 and column 3 give index 13.
                            val secondIndex = state.secondRow * n + state.secondColumn
                            val at = state.index
                            output[at] = alphabet!![firstIndex]
                            output[at + 1] = alphabet[secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // Same row: both columns move one place left with wrap-around, so with
                            // n 5 column 0 becomes (0 + 5 - 1) % 5 = 4 and column 3 becomes 2.
                            if (firstRow == secondRow) {
                                state.firstColumn = (state.firstColumn + n - 1) % n
                                val firstColumn = state.firstColumn
                                state.secondColumn = (secondColumn + n - 1) % n
                                val shiftedSecondColumn = state.secondColumn
                                val at = state.index
                                output[at] = alphabet!![firstRow * n + firstColumn]
                                output[at + 1] = alphabet[secondRow * n + shiftedSecondColumn]
                            } else {
                                // Different row and column: each char keeps its own row and takes
                                // the other's column, so positions (1,3) and (4,0) become (1,0)
                                // and (4,3).
                                val secondIndex = secondRow * n + state.firstColumn
                                val at = state.index
                                output[at] = alphabet!![firstRow * n + secondColumn]
                                output[at + 1] = alphabet[secondIndex]
                            }
                        }
                    }
                    // Moves to the next pair; the loop ends exactly at pairedLength because it is
                    // always even.
                    state.index += 2
                }
            }
            // The final XOR covers every output char, including the odd trailing char and the
            // equal-pair chars, after the grid step.
            for (k in 0 until length) {
                output[k] = (output[k].code xor 0x359a).toChar()
            }
            return String(output)
        }

        // Builds a reflected member name from the byte table.
        private fun decodeName(lengthSeed: Int, valueSeed: Int, offsetSeed: Int): String {
            // Output length is 1 - 4 * lengthSeed and the start value is valueSeed + 102, so
            // decodeName(0, 1, 0) writes the single byte 103. Unlike the other decodeName
            // functions, later bytes add table entries instead of subtracting them.
            val length = 1 - lengthSeed * 4
            var offset = 4 - offsetSeed * 4
            var value = valueSeed + 102
            val table = byteTable
            val bytes = ByteArray(length)
            if (table == null) {
                offset++
                value = length + value
            }
            var count = 0
            while (true) {
                bytes[count] = value.toByte()
                // count is incremented before the comparison, so a one-byte name returns before
                // any table read.
                if (++count == length) {
                    return asciiString(bytes)
                }
                val next = table!![offset]
                offset++
                value = next + value
            }
        }
    }

    val expires: Float?
        get() = _expires

    val features: FeatureFlags?
        get() = _features

    val appIds: List<String>?
        get() = _appIds

    val configs: License?
        get() = _configs

    // appIds compares list contents, features compares flag values, and configs uses
    // License.equals, so this equality is only as deep as those checks.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkConfig) return false
        if (expires != other.expires) return false
        if (features != other.features) return false
        if (appIds != other.appIds) return false
        if (configs != other.configs) return false
        return true
    }

    // Null fields each contribute 0 through the nullable hashCode extension, and list hashing
    // follows element order, so the same app ids in another order hash differently.
    override fun hashCode(): Int {
        var _hc: Int = expires.hashCode()
        _hc = _hc.times(31).plus(features.hashCode())
        _hc = _hc.times(31).plus(appIds.hashCode())
        _hc = _hc.times(31).plus(configs.hashCode())
        return _hc
    }

    // Alternates decoded labels with the field values; the first label comes before expires, so
    // there are four labels and four values.
    override fun toString(): String {
        val key0 = (TextUtils.indexOf("", '0', 0, 0) + 123).toByte()
        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val str0 = decodePairs(key0, "",
                (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1) + 23).intern()
        // The nullable toString extension turns a missing value into "null" instead of throwing;
        // the same applies to the three other fields.
        val str1 = expires.toString()
        val quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val label1 = decodePairs((68 - (if (quartSec > 0.0) 1 else if (quartSec == 0.0) 0 else -1)).toByte(), "",
                (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 11).intern()
        val str2 = features.toString()
        val label2 = decodePairs((88 - (ViewConfiguration.getLongPressTimeout() shr 16)).toByte(), "",
                9 - Drawable.resolveOpacity(0, 0)).intern()
        val str3 = appIds.toString()
        val label3 = decodePairs((TextUtils.indexOf("", "") + 41).toByte(), "",
                10 - (ViewConfiguration.getEdgeSlop() shr 16)).intern()
        val str4 = configs.toString()
        val _ts: String = "${str0}${str1}${label1}${str2}${label2}${str3}${label3}${str4}"
        return _ts
    }
}
