/*
 * Holds one media record as Gson fills it from JSON keys such as media_id and video_url, and gives
 * it value equality, a hash and a text form. equals and hashCode walk the same fourteen fields in
 * declaration order. toString makes fourteen text pieces through the companion's decode helpers
 * and places one before each field value. Those helpers reach their per-character steps through
 * methods found by reflection on first use and kept in ReflectionCache.methodCache. The
 * companion's init sets the name table before any decode runs.
 */
package analysis.request

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.DecodeState
import com.zenmebex.internal.CharShuffler
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method

/**
 * Media record fields, deserialized by Gson.
 */
class MediaRecord(

    @SerializedName("time_created")
    private val timeCreated: Double? = null,

    @SerializedName("time_updated")
    private val timeUpdated: Double? = null,

    @SerializedName("meta_data")
    private val metaData: AnalysisRequestOrientation? = null,

    @SerializedName("media_id")
    val mediaId: String? = null,

    @SerializedName("media_type")
    val mediaType: String? = null,

    @SerializedName("info")
    private val info: MediaInfo? = null,

    @SerializedName("tags")
    val tags: List<String>? = null,

    @SerializedName("original_name")
    val originalName: String? = null,

    @SerializedName("video_id")
    private val videoId: String? = null,

    @SerializedName("video_url")
    private val videoUrl: String? = null,

    @SerializedName("preview_url")
    private val previewUrl: String? = null,

    @SerializedName("image_id")
    private val imageId: String? = null,

    @SerializedName("original_url")
    private val originalUrl: String? = null,

    @SerializedName("thumb_url")
    private val thumbUrl: String? = null
) {
    /**
     * Two records are equal only when all fourteen fields match with ==. Nulls match nulls, and
     * tags compares list contents element by element. The reference check returns early when a
     * record is compared with itself.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other is MediaRecord &&
            this.timeCreated == other.timeCreated &&
            this.timeUpdated == other.timeUpdated &&
            this.metaData == other.metaData &&
            this.mediaId == other.mediaId &&
            this.mediaType == other.mediaType &&
            this.info == other.info &&
            this.tags == other.tags &&
            this.originalName == other.originalName &&
            this.videoId == other.videoId &&
            this.videoUrl == other.videoUrl &&
            this.previewUrl == other.previewUrl &&
            this.imageId == other.imageId &&
            this.originalUrl == other.originalUrl &&
            this.thumbUrl == other.thumbUrl)
    }

    /**
     * Folds the fields in declaration order as result = 31 * result + fieldHash, with null fields
     * adding 0 and Int overflow wrapping. For example, a record with only mediaId set, hash h,
     * yields h * 31^10, because ten fields follow mediaId.
     */
    override fun hashCode(): Int {
        var result = timeCreated?.hashCode() ?: 0
        result = 31 * result + (timeUpdated?.hashCode() ?: 0)
        result = 31 * result + (metaData?.hashCode() ?: 0)
        result = 31 * result + (mediaId?.hashCode() ?: 0)
        result = 31 * result + (mediaType?.hashCode() ?: 0)
        result = 31 * result + (info?.hashCode() ?: 0)
        result = 31 * result + (tags?.hashCode() ?: 0)
        result = 31 * result + (originalName?.hashCode() ?: 0)
        result = 31 * result + (videoId?.hashCode() ?: 0)
        result = 31 * result + (videoUrl?.hashCode() ?: 0)
        result = 31 * result + (previewUrl?.hashCode() ?: 0)
        result = 31 * result + (imageId?.hashCode() ?: 0)
        result = 31 * result + (originalUrl?.hashCode() ?: 0)
        result = 31 * result + (thumbUrl?.hashCode() ?: 0)
        return result
    }

    /**
     * Each piece comes from one decode call whose seed combines a constant with a platform call,
     * and is then interned. The result is piece 0, timeCreated, piece 1, timeUpdated and so on,
     * with null fields printed as null.
     */
    override fun toString(): String {
        // Decoded text pieces placed between the field values
        val pieces = arrayOfNulls<String>(14)
        // A one-slot result holder shared by all fourteen decode calls. Each call overwrites
        // out[0], so it must be read right after the call that filled it, as every following line
        // does.
        val out = arrayOfNulls<Any>(1)
        decodeByChars("", TextUtils.indexOf("", "", 0), out)
        pieces[0] = (out[0] as String).intern()
        decodeByChars("", ViewConfiguration.getKeyRepeatTimeout() shr 16, out)
        pieces[1] = (out[0] as String).intern()
        decodeByChars("", View.combineMeasuredStates(0, 0), out)
        pieces[2] = (out[0] as String).intern()
        val maxVolume = AudioTrack.getMaxVolume()
        // The if-chain maps the volume to -1, 0 or 1 by its sign, so the seed is 1 minus that
        // sign. The same sign mapping recurs below for other float and long platform values.
        decodeByChars("", 1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1), out)
        pieces[3] = (out[0] as String).intern()
        // This piece goes through the two-pass long conversion instead of the char-by-char one.
        // Which helper serves each piece index is fixed in this method.
        decodeByLongs("", 2332 - TextUtils.indexOf("", '0'), out)
        pieces[4] = (out[0] as String).intern()
        val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
        decodeByChars("", if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1, out)
        pieces[5] = (out[0] as String).intern()
        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        decodeByLongs(
            "",
            (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1) + 46852,
            out
        )
        pieces[6] = (out[0] as String).intern()
        decodeByChars("", View.resolveSizeAndState(0, 0, 0), out)
        pieces[7] = (out[0] as String).intern()
        decodeByLongs("", 48661 - KeyEvent.keyCodeFromString(""), out)
        pieces[8] = (out[0] as String).intern()
        decodeByLongs("", 37117 - Drawable.resolveOpacity(0, 0), out)
        pieces[9] = (out[0] as String).intern()
        // Color.alpha(0) takes the top byte of 0, which is 0, so this seed is 31357.
        decodeByLongs("", Color.alpha(0) + 31357, out)
        pieces[10] = (out[0] as String).intern()
        decodeByLongs("", 47221 - TextUtils.getCapsMode("", 0, 0), out)
        pieces[11] = (out[0] as String).intern()
        decodeByLongs("", 52747 - (android.os.Process.myTid() shr 22), out)
        pieces[12] = (out[0] as String).intern()
        val scrollFriction = ViewConfiguration.getScrollFriction()
        decodeByChars("", (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1, out)
        pieces[13] = (out[0] as String).intern()
        return (pieces[0] +
            timeCreated +
            pieces[1] +
            timeUpdated +
            pieces[2] +
            metaData +
            pieces[3] +
            mediaId +
            pieces[4] +
            mediaType +
            pieces[5] +
            info +
            pieces[6] +
            tags +
            pieces[7] +
            originalName +
            pieces[8] +
            videoId +
            pieces[9] +
            videoUrl +
            pieces[10] +
            previewUrl +
            pieces[11] +
            imageId +
            pieces[12] +
            originalUrl +
            pieces[13] +
            thumbUrl +
            "")
    }

    /**
     * The keys and name table here belong to the class, not to any record. Each decode call keeps
     * its working state in locals and a fresh DecodeState.
     */
    companion object {
        /**
         * Non-null once init has run. buildMethodName picks its starting value according to
         * whether this is null.
         */
        private var nameTable: ByteArray? = null
        private var nameSeed = 0
        /**
         * Feeds the shuffle key and is also passed as the third argument of the per-char helper in
         * decodeByChars.
         */
        private val charKey = 168620679400174146L
        /**
         * Used only after XOR with a fixed mask, in the first pass of decodeByLongs.
         */
        private val longKey = -7993135862488394232L

        /**
         * Runs once when the companion is first initialized, so the name table is set before
         * toString can reach any decode helper.
         */
        init {
            initNameTable()
        }

        /**
         * Decodes an obfuscated string char by char through reflectively resolved helpers; the result goes to out[0].
         */
        private fun decodeByChars(source: String?, seed: Int, out: Array<Any?>) {
            val chars = source?.toCharArray()
            val state = DecodeState()
            // The shuffle key is charKey XORed with a fixed mask, so changing either constant
            // changes every piece decoded here.
            val decoded = CharShuffler.shuffle(charKey xor 0xc825c68878df8ee8uL.toLong(), chars, seed)
            // The loop starts after the first four chars. decoded[index % 4] cycles through them,
            // so they act as a repeating four-char key for the rest.
            state.position = 4
            while (state.position < decoded.size) {
                val index = state.position
                val offset = index - 4
                state.offset = offset
                // XORs the current char with key char index % 4. For example, index 9 pairs with
                // decoded[1].
                val mixed = (decoded[index].code xor decoded[index % 4].code).toLong()
                val cache = ReflectionCache.methodCache
                val decodedChar = try {
                    // The helper is looked up only when the cache has no entry for this fixed int
                    // key. Later chars and later calls then skip loadClass and getMethod.
                    var method = cache[-600959685]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (40374 - TextUtils.indexOf("", "", 0, 0)).toChar(),
                            Gravity.getAbsoluteGravity(0, 0) + 42,
                            (android.os.Process.myTid() shr 22) + 1158
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(0, 0, 0, name)
                        method = owner.getMethod(
                            name[0] as String,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType
                        )
                        cache[-600959685] = method
                    }
                    (method as Method).invoke(null, mixed, offset.toLong(), charKey) as Char
                } catch (t: Throwable) {
                    // Method.invoke wraps a helper's exception in InvocationTargetException, and
                    // rethrowing the cause surfaces the helper's own exception. The raw throwable
                    // is rethrown when it has no cause.
                    throw t.cause ?: t
                }
                decoded[index] = decodedChar
                // The loop body never advances state.position itself, so the loop ends only
                // because this second helper acts on the shared DecodeState.
                try {
                    var method = cache[-1165066525]
                    if (method == null) {
                        val modeChar = (View.MeasureSpec.getMode(0) + 59959).toChar()
                        val quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val owner = ReflectionCache.loadClass(
                            modeChar,
                            (if (quartSec > 0.0) 1 else if (quartSec == 0.0) 0 else -1) + 53,
                            (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 920
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(0, 0, 5, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1165066525] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
            }
            // Leaves out the four key chars, so the string is four chars shorter than the shuffled
            // array.
            out[0] = String(decoded, 4, decoded.size - 4)
        }

        /**
         * Decodes an obfuscated string through long values from reflectively resolved helpers; the result goes to out[0].
         */
        private fun decodeByLongs(source: String?, seed: Int, out: Array<Any?>) {
            val chars = source?.toCharArray()
            val state = DecodeState()
            // The seed reaches the helpers only through state, which both helper calls receive.
            state.seed = seed
            // values and the later result array share the source length, so the output has as many
            // chars as the input.
            val length = chars!!.size
            val values = LongArray(length)
            state.position = 0
            while (state.position < chars.size) {
                val index = state.position
                val cache = ReflectionCache.methodCache
                val value = try {
                    var method = cache[-386325545]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            Color.green(0).toChar(),
                            TextUtils.getTrimmedLength("") + 41,
                            2525 - TextUtils.indexOf("", '0', 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(0, 0, 0x21, name)
                        method = owner.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache[-386325545] = method
                    }
                    (method as Method).invoke(null, chars[index].code, state, state) as Long
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                // XORs the helper's long with a mask made of two constants. Only its low 16 bits
                // survive the toInt().toChar() in the second pass.
                values[index] = value xor (longKey xor 0x377f92c533f0b6ccL)
                // As in decodeByChars, position advances only through this helper call.
                try {
                    var method = cache[95116605]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            View.combineMeasuredStates(0, 0).toChar(),
                            43 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                            (android.os.Process.myTid() shr 22) + 682
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(0, 0, 0x1e, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[95116605] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
            }
            val result = CharArray(length)
            // The position is reset so the second pass walks the same indices from 0.
            state.position = 0
            while (state.position < chars.size) {
                val index = state.position
                // toInt() keeps the low 32 bits and toChar() the low 16. For example, 65601
                // (0x10041) becomes char code 65.
                result[index] = values[index].toInt().toChar()
                try {
                    val cache = ReflectionCache.methodCache
                    // This shares cache key 95116605 with the first pass, so once the first pass
                    // has run the lookup below is skipped.
                    var method = cache[95116605]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            43 - (android.os.Process.myPid() shr 22),
                            681 - MotionEvent.axisFromString("")
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        buildMethodName(0, 0, 0x1e, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[95116605] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
            }
            out[0] = String(result)
        }

        /**
         * Builds a reflective method name from the name table; the result goes to out[0].
         */
        private fun buildMethodName(seed: Byte, lengthSeed: Int, offset: Int, out: Array<Any?>) {
            // Every caller shown passes seed 0 and lengthSeed 0, giving length 1 and tableIndex 3.
            // The loop therefore writes one byte and returns on its first pass.
            val length = 1 - lengthSeed * 2
            var tableIndex = 3 - seed * 2
            // With a non-null table the single byte is offset + 68, so offset 0 gives char code
            // 68.
            var value = offset + 68
            val table = nameTable
            val bytes = ByteArray(length)
            var position = -1
            val last = length - 1
            if (table == null) {
                value = tableIndex + -value
            }
            while (true) {
                position++
                tableIndex++
                bytes[position] = value.toByte()
                // Returns as soon as the last slot is filled, before the table read below, so a
                // one-byte name never indexes nameTable.
                if (position == last) {
                    // Each byte becomes the char with its unsigned value
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                value += -table!![tableIndex]
            }
        }

        /**
         * Called only from the companion's init. nameTable becomes a non-null empty array, so
         * buildMethodName keeps offset + 68 as its value.
         */
        private fun initNameTable() {
            nameTable = byteArrayOf()
            nameSeed = 36
        }
    }
}
