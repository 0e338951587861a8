/*
 * Holds a session record and a nested User record, with JSON keys bound through Gson's
 * SerializedName annotations and value-based equals and hashCode over every field. The toString
 * methods join field values with labels that each companion's private decode helper produces at
 * run time instead of storing them as literals. The helpers find their worker methods through
 * ReflectionCache by numeric key. Each resolved Method is stored in the shared methodCache on
 * first use and reused after that, and the underlying cause of any reflective failure is rethrown.
 * Companion byte tables and seeds feed name builders that produce the method names passed to
 * getMethod.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

/**
 * All fields are private vars with defaults. Only accessToken, expireToken and expireDate have
 * public getters, and their setters stay private, so code outside the class can read them but not
 * reassign them.
 */
class Session {
    /**
     * Starts at 0 and is the starting value of the hashCode chain.
     */
    @SerializedName("session_id")
    private var sessionId: Int = 0

    @SerializedName("user_id")
    private var userId: String? = null
    /**
     * Declared non-null with an empty-string default, which is why hashCode calls
     * accessToken.hashCode() without a null check.
     */
    @SerializedName("access_token")
    var accessToken: String = ""
        private set
    @SerializedName("expire_token")
    var expireToken: String? = null
        private set
    /**
     * A nullable boxed Double. toString renders it with expireDate.toString(), which gives "null"
     * when it is absent.
     */
    @SerializedName("expire_date")
    var expireDate: Double? = null
        private set
    /**
     * Equality and hashing of this field go through User.equals and User.hashCode, so nested users
     * compare field by field.
     */
    @SerializedName("user")
    private var user: User? = null
    /**
     * Two sessions are equal only when all six fields match. The identity check returns early for
     * the same instance, and the type check rejects null and every other class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Session) return false
        if (sessionId != other.sessionId) return false
        if (userId != other.userId) return false
        if (accessToken != other.accessToken) return false
        if (expireToken != other.expireToken) return false
        // Compared with equals() semantics rather than IEEE 754
        if (expireDate as Any? != other.expireDate) return false
        // Two null users count as equal, and a null user never equals a non-null one.
        if (user != other.user) return false
        return true
    }

    /**
     * Each step multiplies by 31 and adds the next field's hash, with null adding 0, so the result
     * agrees with equals. For sessionId 5, accessToken "" and every nullable field null, the chain
     * is 5, 155, 4805, 148955, 4617605, 143145755.
     */
    override fun hashCode(): Int {
        var result = sessionId
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + accessToken.hashCode()
        result = 31 * result + (expireToken?.hashCode() ?: 0)
        result = 31 * result + (expireDate?.hashCode() ?: 0)
        result = 31 * result + (user?.hashCode() ?: 0)
        return result
    }

    /**
     * Each label comes from the companion decode, called with a shift byte, an empty encoded
     * string and a length, all worked out from platform queries. Each label is interned, so
     * repeated calls share one String instance per distinct label text.
     */
    override fun toString(): String {
        val prefix = decode((72 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).toByte(), "", Color.red(0) + 23).intern()
        val afterSessionId = decode(((ViewConfiguration.getDoubleTapTimeout() shr 16) + 36).toByte(), "", 9 - Color.alpha(0)).intern()
        val afterUserId = decode((113 - TextUtils.getOffsetAfter("", 0)).toByte(), "", 13 - TextUtils.lastIndexOf("", '0', 0)).intern()
        val afterAccessToken = decode((TextUtils.indexOf("", "") + 7).toByte(), "", (ViewConfiguration.getEdgeSlop() shr 16) + 14).intern()
        val afterExpireToken = decode(
            (92 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)).toByte(),
            "",
            (ViewConfiguration.getPressedStateDuration() shr 16) + 13
        ).intern()
        // Kotlin's toString on a nullable receiver returns "null" rather than throwing, so a
        // missing expireDate still renders.
        val expireDateText = expireDate.toString()
        val afterExpireDate = decode((View.combineMeasuredStates(0, 0) + 124).toByte(), "", (KeyEvent.getMaxKeyCode() shr 16) + 7).intern()
        // Field order is sessionId, userId, accessToken, expireToken, expireDate, user. Null
        // fields appear as "null", the user is rendered through User.toString, and the trailing
        // empty string adds nothing.
        return prefix + this.sessionId + afterSessionId + this.userId + afterUserId + this.accessToken + afterAccessToken + this.expireToken + afterExpireToken + expireDateText + afterExpireDate + this.user + ""
    }

    /**
     * Shared state read by decode and the name builders: two byte tables with their seeds, the
     * alphabet that is mapped before each substitution, and one encoded char from which the grid
     * width is derived. No code in this class writes to any of them after initialization.
     */
    companion object {
        private var methodNameBytes: ByteArray? = byteArrayOf()
        private var methodNameSeed = 81
        private var lookupNameBytes: ByteArray? = byteArrayOf()
        private var lookupNameSeed = 227
        private var cipherAlphabet: CharArray? = charArrayOf()
        /**
         * Passed through the same reflected char mapping as the alphabet. The resulting char code
         * is the width used for every row and column calculation in decode.
         */
        private var encodedWidth = '\uf5c3'

        /**
         * Packs two longs into one value, boxes it through a static Long method found by a
         * decode-built name, and passes it with the constant 204 to a method declared on
         * OzAbstractMediaCompanion, invoked on the value of that class's static field.
         */
        private fun reportCombined(low: Long, high: Long) {
            // high is moved into the upper 32 bits and XORed with low. low is not masked, so any
            // bits set in its upper half flip those bits of the result. For example, low 5 and
            // high 1 give 0x1_0000_0005.
            val combined = low xor (high shl 32)
            // Field.get with a null receiver reads a static field, so no instance is needed to get
            // the target object.
            val companion = OzAbstractMediaCompanion::class.java.getField("").get(null)
            try {
                val arguments = arrayOf<Any?>(combined)
                val converterName = decode(
                    (View.MeasureSpec.makeMeasureSpec(0, 0) + 18).toByte(),
                    "",
                    6 - MotionEvent.axisFromString("")
                ).intern()
                // Invoked with a null receiver, so the found Long method must be static. Its
                // result is handed on unchanged as the boxed Long argument below.
                val boxed = Long::class.javaObjectType.getMethod(converterName, Long::class.javaPrimitiveType).invoke(null, *arguments)
                // The seed is the byte at index 10 of methodNameBytes plus one, wrapped to a byte.
                // The same value is passed as all three seeds of buildMethodName.
                val nameSeed = (methodNameBytes!![10] + 1).toByte()
                val methodName = buildMethodName(nameSeed.toShort(), nameSeed.toInt(), nameSeed.toShort())
                // getDeclaredMethod searches only methods declared on that class itself, not
                // inherited ones. The parameter types must match a primitive int and a boxed Long
                // exactly.
                OzAbstractMediaCompanion::class.java
                    .getDeclaredMethod(methodName, Int::class.javaPrimitiveType, Long::class.javaObjectType)
                    .invoke(companion, 204, boxed)
            } catch (e: Throwable) {
                // Reflection wraps an exception thrown by the target in InvocationTargetException.
                // Rethrowing its cause exposes the real exception, and e itself is rethrown when
                // there is no cause. Every reflective call in this file handles failures the same
                // way.
                throw e.cause ?: e
            }
        }

        // Decodes an obfuscated string with a pair-substitution table resolved through reflection
        private fun decode(shift: Byte, encoded: String?, length: Int): String {
            val source = encoded?.toCharArray()
            // CipherState carries the pair position and the row and column values for the current
            // pair. The branches below read firstRow, secondRow and secondColumn right after the
            // reflected helpers run, relying on those helpers to fill them through the shared
            // state object.
            val state = CipherState()
            var alphabet = cipherAlphabet
            // When cipherAlphabet is set, each char is mapped into a fresh array and the shared
            // companion array is left untouched. A null alphabet stays null.
            if (alphabet != null) {
                val decodedAlphabet = CharArray(alphabet.size)
                for (index in alphabet.indices) {
                    val decodedChar = try {
                        val arguments = arrayOf<Any?>(alphabet[index].code)
                        val cache = ReflectionCache.methodCache
                        // Key -1726499333 is also used by the width lookup below, so whichever
                        // path runs first resolves the int-to-char method, and both reuse it
                        // afterwards.
                        var method = cache[-1726499333]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (35478 - (ViewConfiguration.getPressedStateDuration() shr 16)).toChar(),
                                59 - Color.blue(0),
                                1016 - View.combineMeasuredStates(0, 0)
                            ) as Class<*>
                            // With lookupNameSeed at 227, 227 and 5 is 1. That gives valueSeed 1
                            // and lengthSeed 0, so buildLookupName returns a one-byte name.
                            val valueSeed = (lookupNameSeed and 5).toByte()
                            val lengthSeed = (valueSeed - 1).toByte()
                            method = owner.getMethod(
                                buildLookupName(valueSeed.toShort(), lengthSeed.toShort(), lengthSeed),
                                Int::class.javaPrimitiveType
                            )
                            cache[-1726499333] = method
                        }
                        (method as Method).invoke(null, *arguments) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedAlphabet[index] = decodedChar
                }
                alphabet = decodedAlphabet
            }
            // The width is the char code returned by applying the same mapping to encodedWidth.
            val width = try {
                val arguments = arrayOf<Any?>(encodedWidth.code)
                val cache = ReflectionCache.methodCache
                var method = cache[-1726499333]
                if (method == null) {
                    val ownerKey = (35478 - KeyEvent.keyCodeFromString("")).toChar()
                    val ownerLength = (ViewConfiguration.getPressedStateDuration() shr 16) + 59
                    // threadTime is reduced to -1, 0 or 1 by comparing it with -1. The third
                    // loadClass argument is therefore 1018, 1017 or 1016.
                    val threadTime = SystemClock.currentThreadTimeMillis()
                    val owner = ReflectionCache.loadClass(
                        ownerKey,
                        ownerLength,
                        1017 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
                    ) as Class<*>
                    val valueSeed = (lookupNameSeed and 5).toByte()
                    val lengthSeed = (valueSeed - 1).toByte()
                    method = owner.getMethod(
                        buildLookupName(valueSeed.toShort(), lengthSeed.toShort(), lengthSeed),
                        Int::class.javaPrimitiveType
                    )
                    cache[-1726499333] = method
                }
                ((method as Method).invoke(null, *arguments) as Char).code
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The output always has exactly length chars, so source must hold at least length
            // chars.
            val output = CharArray(length)
            val pairEnd: Int
            // An odd length leaves one unpaired char at the end, which is only shifted back. For
            // length 7, pairEnd is 6, chars 0 to 5 are handled in pairs, and char 6 becomes
            // source[6] minus shift.
            if (length % 2 != 0) {
                pairEnd = length - 1
                output[pairEnd] = (source!![pairEnd].code - shift).toChar()
            } else {
                pairEnd = length
            }
            // Lengths 0 and 1 skip the pair loop entirely.
            if (pairEnd > 1) {
                state.position = 0
                // state.position moves by two per pass, at the bottom of the loop, and every
                // branch writes output at position and position + 1.
                while (state.position < pairEnd) {
                    var position = state.position
                    val firstChar = source!![position]
                    state.firstChar = firstChar
                    val secondChar = source[position + 1]
                    state.secondChar = secondChar
                    // A pair of identical chars is not looked up in the grid. Each char is only
                    // shifted back by shift, and the local position is bumped so the second write
                    // lands one place later.
                    if (firstChar == secondChar) {
                        output[position] = (firstChar.code - shift).toChar()
                        position++
                        output[position] = (secondChar.code - shift).toChar()
                    } else {
                        val cache = ReflectionCache.methodCache
                        // The reflected helper gets the state and width several times over and
                        // returns an Int. It is cached under key 1459370190 and compared below
                        // with state.secondColumn to choose the substitution case.
                        val column = try {
                            val arguments = arrayOf<Any?>(
                                state, state, width, state, state, width, state, state, width, state, state, width, state
                            )
                            var method = cache[1459370190]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                    41 - ((android.os.Process.getThreadPriority(0) + 20) shr 6),
                                    TextUtils.indexOf("", '0') + 113
                                ) as Class<*>
                                val intType = Int::class.javaPrimitiveType!!
                                val parameterTypes = arrayOf<Class<*>>(
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java
                                )
                                method = owner.getMethod("", *parameterTypes)
                                cache[1459370190] = method
                            }
                            (method as Method).invoke(null, *arguments) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondColumn = state.secondColumn
                        // Matching columns: a second reflected helper, cached under key
                        // 2053797486, returns the grid index for the first char. The second char's
                        // index is computed here from its own row and column.
                        if (column == secondColumn) {
                            val sourceIndex = try {
                                val arguments = arrayOf<Any?>(
                                    state, state, width, width, state, state, width, width, state, width, state
                                )
                                var method = cache[2053797486]
                                if (method == null) {
                                    val ownerKey = (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar()
                                    val ownerLength = 58 - (ViewConfiguration.getTouchSlop() shr 8)
                                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                                    val owner = ReflectionCache.loadClass(
                                        ownerKey,
                                        ownerLength,
                                        2660 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)
                                    ) as Class<*>
                                    val methodName = buildLookupName(0, 0, 0)
                                    val intType = Int::class.javaPrimitiveType!!
                                    val parameterTypes = arrayOf<Class<*>>(
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, intType, Any::class.java
                                    )
                                    method = owner.getMethod(methodName, *parameterTypes)
                                    cache[2053797486] = method
                                }
                                (method as Method).invoke(null, *arguments) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            // A grid index is row * width + column. With width 5, row 2 and column
                            // 3 give 13.
                            val secondIndex = state.secondRow * width + state.secondColumn
                            val current = state.position
                            output[current] = alphabet!![sourceIndex]
                            output[current + 1] = alphabet[secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // Same row: both columns step one place left and wrap at the start of
                            // the row. Adding width - 1 before the modulo keeps the value
                            // non-negative, so with width 5, column 0 becomes 4 and column 3
                            // becomes 2. The shifted columns are written back into state.
                            if (firstRow == secondRow) {
                                state.firstColumn = (state.firstColumn + width - 1) % width
                                val shiftedFirst = state.firstColumn
                                state.secondColumn = (secondColumn + width - 1) % width
                                val shiftedSecond = state.secondColumn
                                val current = state.position
                                output[current] = alphabet!![firstRow * width + shiftedFirst]
                                output[current + 1] = alphabet[secondRow * width + shiftedSecond]
                            } else {
                                // Different row and column: each char takes the other's column on
                                // its own row. With width 5, a pair at (1,0) and (3,4) reads
                                // indexes 1*5+4 = 9 and 3*5+0 = 15.
                                val secondIndex = secondRow * width + state.firstColumn
                                val current = state.position
                                output[current] = alphabet!![firstRow * width + secondColumn]
                                output[current + 1] = alphabet[secondIndex]
                            }
                        }
                    }
                    state.position += 2
                }
            }
            // Every output char is XORed with the same mask as the last step, including the
            // unpaired char and the shifted equal pairs. XOR of two 16-bit values stays within 16
            // bits, so the conversion back to Char loses nothing.
            for (index in 0 until length) {
                output[index] = (output[index].code xor 0x359a).toChar()
            }
            return String(output)
        }

        /**
         * Builds an ISO-8859-1 name one byte at a time, and each byte maps to one char. The first
         * byte is valueSeed * 3 + 103, and each later byte adds the next methodNameBytes entry
         * minus 7, reading from offset 4 - offsetSeed * 4 onward. Values are cut to their low 8
         * bits when stored. With all seeds 0, the name has 11 bytes and the steps are read from
         * indexes 4 to 13.
         */
        private fun buildMethodName(valueSeed: Short, offsetSeed: Int, lengthSeed: Short): String {
            val length = lengthSeed * 2 + 11
            var offset = 4 - offsetSeed * 4
            var value = valueSeed * 3 + 103
            val table = methodNameBytes
            val bytes = ByteArray(length)
            val last = length - 1
            var index = 0
            // A null table replaces the starting value with last + offset - 7 and moves the offset
            // on by one.
            if (table == null) {
                value = last + offset - 7
                offset++
            }
            while (true) {
                bytes[index] = value.toByte()
                if (index == last) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                val step = table!![offset]
                index++
                offset++
                value = value + step - 7
            }
        }

        /**
         * Same byte-chain scheme as buildMethodName but with different constants: lengthSeed * 3 +
         * 1 bytes, a first byte of 103 - valueSeed, and no per-step subtraction. offset is
         * incremented before each byte, so the first step is read from index 4 - offsetSeed * 4.
         * When lengthSeed is 0 the table is never read. decode's call with seeds 1, 0, 0 yields
         * the single byte 102, and the call with 0, 0, 0 yields 103.
         */
        private fun buildLookupName(valueSeed: Short, lengthSeed: Short, offsetSeed: Byte): String {
            val table = lookupNameBytes
            var offset = 3 - offsetSeed * 4
            var value = 103 - valueSeed
            val length = lengthSeed * 3 + 1
            val bytes = ByteArray(length)
            val last = length - 1
            var index = 0
            if (table == null) {
                value = last + offset
            }
            while (true) {
                offset++
                bytes[index] = value.toByte()
                val next = index + 1
                if (index == last) {
                    return String(bytes, Charsets.ISO_8859_1)
                }
                val step = table!![offset]
                index = next
                value += step
            }
        }
    }

    /**
     * The session's user, with the same value semantics as Session. equals and hashCode cover all
     * nine fields in declaration order.
     */
    class User {
        @SerializedName("user_id")
        private var userId: String = ""

        @SerializedName("user_type")
        private var userType: String? = null

        @SerializedName("first_name")
        private var firstName: String? = null

        @SerializedName("last_name")
        private var lastName: String? = null

        @SerializedName("middle_name")
        private var middleName: String? = null

        @SerializedName("email")
        private var email: String? = null

        @SerializedName("company_id")
        private var companyId: String? = null

        /**
         * A nullable Boolean, so there are three states. Null differs from false in equals, adds 0
         * to the hash, and prints as "null".
         */
        @SerializedName("is_admin")
        private var isAdmin: Boolean? = null

        @SerializedName("is_service")
        private var isService: Boolean? = null
        /**
         * Returns true only when all nine fields match. Nullable fields compare with ==, so two
         * nulls match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is User) return false

            if (userId != other.userId) return false
            if (userType != other.userType) return false
            if (firstName != other.firstName) return false
            if (lastName != other.lastName) return false
            if (middleName != other.middleName) return false
            if (email != other.email) return false
            if (companyId != other.companyId) return false
            if (isAdmin != other.isAdmin) return false
            if (isService != other.isService) return false

            return true
        }

        /**
         * Same 31-multiplier chain as Session.hashCode, seeded with userId's hash. A user whose
         * userId is "" and whose other fields are all null hashes to 0, because "".hashCode() is 0
         * and every null adds 0.
         */
        override fun hashCode(): Int {
            var result = userId.hashCode()
            result = 31 * result + (userType?.hashCode() ?: 0)
            result = 31 * result + (firstName?.hashCode() ?: 0)
            result = 31 * result + (lastName?.hashCode() ?: 0)
            result = 31 * result + (middleName?.hashCode() ?: 0)
            result = 31 * result + (email?.hashCode() ?: 0)
            result = 31 * result + (companyId?.hashCode() ?: 0)
            result = 31 * result + (isAdmin?.hashCode() ?: 0)
            result = 31 * result + (isService?.hashCode() ?: 0)
            return result
        }

        /**
         * Resolves to the User companion decode, not Session's, passing a length, an offset into
         * encodedChars and a key char. Each is computed from platform queries, several of them
         * reduced to -1, 0 or 1 by sign comparisons. Every label is interned.
         */
        override fun toString(): String {
            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
            val threadTime = SystemClock.currentThreadTimeMillis()
            val prefix = decode(
                (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 11,
                Color.red(0),
                (21399 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toChar()
            ).intern()
            val keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
            val afterUserId = decode(
                10 - TextUtils.lastIndexOf("", '0', 0),
                11 - TextUtils.indexOf("", '0'),
                (1 - (if (keyTimeout < 0L) -1 else if (keyTimeout == 0L) 0 else 1)).toChar()
            ).intern()
            val minVolume = AudioTrack.getMinVolume()
            val afterUserType = decode(
                12 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                23 - Drawable.resolveOpacity(0, 0),
                (41825 - (KeyEvent.getMaxKeyCode() shr 16)).toChar()
            ).intern()
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val afterFirstName = decode(
                11 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1),
                35 - View.MeasureSpec.getMode(0),
                TextUtils.indexOf("", "", 0, 0).toChar()
            ).intern()
            val afterLastName = decode(
                KeyEvent.normalizeMetaState(0) + 13,
                TextUtils.lastIndexOf("", '0', 0, 0) + 47,
                (49962 - ExpandableListView.getPackedPositionType(0L)).toChar()
            ).intern()
            val afterMiddleName = decode(
                View.getDefaultSize(0, 0) + 8,
                59 - (ViewConfiguration.getLongPressTimeout() shr 16),
                (Color.alpha(0) + 1404).toChar()
            ).intern()
            val afterEmail = decode(
                11 - TextUtils.indexOf("", '0', 0, 0),
                ExpandableListView.getPackedPositionGroup(0L) + 67,
                (26798 - TextUtils.indexOf("", '0')).toChar()
            ).intern()
            val elapsed = SystemClock.elapsedRealtimeNanos()
            val zoomTimeoutAgain = ViewConfiguration.getZoomControlsTimeout()
            val afterCompanyId = decode(
                10 - View.MeasureSpec.getMode(0),
                (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) + 78,
                (16426 - (if (zoomTimeoutAgain < 0L) -1 else if (zoomTimeoutAgain == 0L) 0 else 1)).toChar()
            ).intern()
            val isAdminText = isAdmin.toString()
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val afterIsAdmin = decode(
                (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 12,
                89 - Color.alpha(0),
                View.getDefaultSize(0, 0).toChar()
            ).intern()
            // isAdmin is rendered through toString and isService through concatenation, and both
            // give "null" when absent.
            return prefix + this.userId + afterUserId + this.userType + afterUserType + this.firstName + afterFirstName + this.lastName + afterLastName + this.middleName + afterMiddleName + this.email + afterEmail + this.companyId + afterCompanyId + isAdminText + afterIsAdmin + this.isService + ""
        }

        /**
         * State for the User decode. encodedChars is the char source read at offset + index,
         * cipherKey goes into the mixing helper for every char, and nameBytes feeds buildName.
         */
        companion object {
            private var nameBytes: ByteArray? = byteArrayOf()
            private var nameSeed = 53
            private var encodedChars: CharArray = charArrayOf()
            private var cipherKey = -4551620281747780386L

            // Decodes an obfuscated string from the shared table, mixing each char through reflected helpers
            private fun decode(length: Int, offset: Int, key: Char): String {
                // DecodeState.index is the loop counter. Both loops here only reset and read it,
                // and it is advanced by the reflected helper invoked with the cursor at the end of
                // each pass, so a loop ends only once that helper moves index to length.
                val cursor = DecodeState()
                val values = LongArray(length)
                cursor.index = 0
                while (cursor.index < length) {
                    val index = cursor.index
                    // Reads encodedChars[offset + index], so offset + length must not exceed
                    // encodedChars.size.
                    val encoded = encodedChars[offset + index]
                    val cache = ReflectionCache.methodCache
                    // Each encoded char code is widened to a Long by one reflected helper, cached
                    // under 1227808779. A second helper, cached under 243075381, then mixes it
                    // with the index, cipherKey and the key char's code.
                    val expanded = try {
                        val arguments = arrayOf<Any?>(encoded.code)
                        var method = cache[1227808779]
                        if (method == null) {
                            val complex = TypedValue.complexToFloat(0)
                            val owner = ReflectionCache.loadClass(
                                (if (complex > 0.0f) 1 else if (complex == 0.0f) 0 else -1).toChar(),
                                View.MeasureSpec.getSize(0) + 39,
                                1353 - (ViewConfiguration.getFadingEdgeLength() shr 16)
                            ) as Class<*>
                            method = owner.getMethod(buildName(0, 0, 0), Int::class.javaPrimitiveType)
                            cache[1227808779] = method
                        }
                        (method as Method).invoke(null, *arguments) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val mixed = try {
                        val arguments = arrayOf<Any?>(expanded, cursor.index.toLong(), cipherKey, key.code)
                        var method = cache[243075381]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getEdgeSlop() shr 16).toChar(),
                                KeyEvent.getModifierMetaStateMask().toByte() + 42,
                                KeyEvent.normalizeMetaState(0) + 434
                            ) as Class<*>
                            val methodName = buildName(2, 0, 0)
                            val longType = Long::class.javaPrimitiveType!!
                            method = owner.getMethod(methodName, longType, longType, longType, Int::class.javaPrimitiveType)
                            cache[243075381] = method
                        }
                        (method as Method).invoke(null, *arguments) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The mixed value is stored before the cursor is advanced, so values[index]
                    // uses the index read at the top of this pass.
                    values[index] = mixed
                    try {
                        val arguments = arrayOf<Any?>(cursor, cursor)
                        var method = cache[1477917524]
                        if (method == null) {
                            val ownerKey = (27264 - ExpandableListView.getPackedPositionGroup(0L)).toChar()
                            val ownerLength = 39 - TextUtils.getCapsMode("", 0, 0)
                            val elapsed = SystemClock.elapsedRealtimeNanos()
                            val owner = ReflectionCache.loadClass(
                                ownerKey,
                                ownerLength,
                                (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) + 2403
                            ) as Class<*>
                            method = owner.getMethod(buildName(3, 0, 0), Any::class.java, Any::class.java)
                            cache[1477917524] = method
                        }
                        (method as Method).invoke(null, *arguments)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // Each mixed Long becomes a char by keeping its low 16 bits: toInt drops the upper
                // 32 bits and toChar the next 16. For example, 0x1_0041 becomes 0x0041.
                val chars = CharArray(length)
                // The reset is needed because the first pass leaves cursor.index at or past
                // length.
                cursor.index = 0
                while (cursor.index < length) {
                    val index = cursor.index
                    chars[index] = values[index].toInt().toChar()
                    try {
                        val arguments = arrayOf<Any?>(cursor, cursor)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1477917524]
                        // Uses the same cache key as the first pass, so this resolution runs only
                        // if the method is not cached yet. The owner arguments come from different
                        // platform calls but go to the same loadClass.
                        if (method == null) {
                            val packed = ExpandableListView.getPackedPositionForGroup(0)
                            val owner = ReflectionCache.loadClass(
                                (27264 - (if (packed < 0L) -1 else if (packed == 0L) 0 else 1)).toChar(),
                                (ViewConfiguration.getScrollBarSize() shr 8) + 39,
                                android.os.Process.getGidForName("") + 2405
                            ) as Class<*>
                            method = owner.getMethod(buildName(3, 0, 0), Any::class.java, Any::class.java)
                            cache[1477917524] = method
                        }
                        (method as Method).invoke(null, *arguments)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                return String(chars)
            }

            /**
             * Same byte-chain scheme with 1 - lengthSeed * 4 bytes, a first byte of valueSeed +
             * 97, and a starting offset of offsetSeed * 3 + 4. Every call here passes lengthSeed
             * 0, so each name is one byte, 97, 99 or 100 for valueSeed 0, 2 or 3, and the table is
             * never read.
             */
            private fun buildName(valueSeed: Int, lengthSeed: Short, offsetSeed: Byte): String {
                val length = 1 - lengthSeed * 4
                var offset = offsetSeed * 3 + 4
                val table = nameBytes
                var value = valueSeed + 97
                val bytes = ByteArray(length)
                val last = length - 1
                var index = 0
                // A null table makes the starting value last + offset and moves the offset on by
                // one.
                if (table == null) {
                    value = last + offset
                    offset++
                }
                while (true) {
                    bytes[index] = value.toByte()
                    if (index == last) {
                        return String(bytes, Charsets.ISO_8859_1)
                    }
                    index++
                    val step = table!![offset]
                    offset++
                    value += step
                }
            }
        }
    }
}
