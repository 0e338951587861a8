/*
 * Models the states a view moves through as one sealed hierarchy. Eight states carry no data and
 * are singletons reached through INSTANCE. Failure, Hint, Detailed and Frame carry a Throwable, an
 * id with an optional ViewSpec, optional StateDetails or a Bitmap. Each of these four compares and
 * hashes by its payload and exposes it through one accessor. Their toString prepends a label built
 * by a private decode routine, whose steps call static helpers found through invokeCached: a class
 * comes from ReflectionCache.loadClass and a method name from methodName, resolved once per
 * integer key. Each of these four also keeps a companion pair of counters that many of its calls
 * update.
 */
package com.zenmebex.internal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.customization.ViewSpec
import java.lang.reflect.Method

/**
 * Sealed base, so a when over ViewState lists every subclass below and needs no else branch; the
 * eight data-free states are compared by identity because they do not override equals.
 */
sealed class ViewState {

    /**
     * Failed state holding the Throwable that caused it; equality, hashing and the label all come
     * from that Throwable.
     */
    class Failure(private val exception: Throwable) : ViewState() {

        /**
         * Hash equals the wrapped exception's own hashCode, so two Failures hashing alike depends
         * entirely on how that Throwable hashes.
         */
        override fun hashCode(): Int {
            // The counter writes keep both companion fields in 0..127 because every update is a
            // non-negative sum taken modulo 128, e.g. accessCounter 0 gives accessToggle 81.
            accessToggle = (accessCounter + 81) % 128
            val hashCode = exception.hashCode()
            accessCounter = (accessToggle + 99) % 128
            return hashCode
        }

        /**
         * Equal when it is the same object, or another Failure whose exception is equal by the
         * Throwable's equals; any other type, including null, gives false.
         */
        override fun equals(other: Any?): Boolean {
            val toggle = accessToggle
            val step = toggle + 33
            accessCounter = step % 128
            if (step % 2 != 0) {
                throw ArithmeticException("/ by zero")
            }
            if (this === other) {
                accessCounter = (toggle + 119) % 128
                return true
            }
            if (other is Failure) {
                if (exception != other.exception) {
                    accessCounter = (accessToggle + 79) % 128
                    return false
                }
                return true
            }
            return false
        }

        /**
         * The three decode arguments (label length, start offset into charTable and a salt char)
         * are computed from platform calls rather than written as literals; the label is followed
         * by the exception's own toString.
         */
        override fun toString(): String {
            val length = 17 - KeyEvent.getModifierMetaStateMask().toByte()
            val offset = signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0))
            val salt = (60942 - ExpandableListView.getPackedPositionChild(0L)).toChar()
            // intern() returns the pooled copy of the decoded label, so repeated calls share one
            // String instance for the label part.
            val text = decode(length, offset, salt).intern() + exception + ""
            val step = accessCounter + 41
            accessToggle = step % 128
            if (step % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            return text
        }

        /**
         * Accessor for the wrapped Throwable; it also advances the companion counters from
         * accessToggle.
         */
        fun throwable(): Throwable {
            val toggle = accessToggle
            val step = toggle + 39
            accessCounter = step % 128
            if (step % 2 == 0) {
                val value = exception
                accessCounter = (toggle + 17) % 128
                return value
            }
            throw NullPointerException()
        }

        companion object {
            /**
             * Byte table read by methodName when it builds names longer than one byte;
             * initNameTable replaces the null start value with an empty array when the companion
             * is initialized.
             */
            private var nameBytes: ByteArray? = null
            private var nameSeed = 0

            init {
                initNameTable()
            }

            /**
             * Counter pairs shared by every Failure instance and every thread, since they live in
             * the companion; decode updates the decode pair and the public methods update the
             * access pair.
             */
            private var decodeCounter = 0
            private var decodeToggle = 1
            private var accessCounter = 0
            private var accessToggle = 1
            /**
             * Encoded source chars for decode; decode reads entries offset until offset plus
             * length, so that range must fit inside this array.
             */
            private var charTable = charArrayOf()
            /**
             * Key passed unchanged to the per-char helper together with the position and the salt.
             */
            private var charKey = 7543740425122977497L

            private fun initNameTable() {
                nameBytes = byteArrayOf()
                nameSeed = 121
            }

            // Decodes an embedded text used by toString() through the cached reflective helpers.
            private fun decode(length: Int, offset: Int, salt: Char): String {
                // DecodeState carries the loop position; it is handed to the advancing helper so
                // that helper and this method share one index.
                val state = DecodeState()
                val values = LongArray(length)
                state.index = 0
                // state.index changes only through the call under key 1477917524, the one call
                // that receives state, so the loop ends only if that helper moves the index
                // forward.
                while (state.index < length) {
                    val index = state.index
                    val code = charTable[offset + index]
                    // First helper maps the raw char code to a Long; the Method is resolved only
                    // on the first use of this key and reused afterwards.
                    val value = invokeCached(1227808779, arrayOf(code.code)) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                            Process.getGidForName("") + 40,
                            Gravity.getAbsoluteGravity(0, 0) + 1353
                        ) as Class<*>
                        type.getMethod(methodName(0, 0, 0), Int::class.javaPrimitiveType)
                    } as Long
                    // Second helper combines the first result with the position, charKey and the
                    // salt code into the final Long for this position, so one source char can
                    // decode differently at different positions.
                    values[index] = invokeCached(243075381, arrayOf(value, index.toLong(), charKey, salt.code)) {
                        val type = ReflectionCache.loadClass(
                            (-1 - MotionEvent.axisFromString("")).toChar(),
                            Drawable.resolveOpacity(0, 0) + 41,
                            Process.getGidForName("") + 435
                        ) as Class<*>
                        val longType = Long::class.javaPrimitiveType
                        type.getMethod(methodName(0, 2, 0), longType, longType, longType, Int::class.javaPrimitiveType)
                    } as Long
                    // Passes the same DecodeState twice; this is the step the loop relies on to
                    // move state.index.
                    invokeCached(1477917524, arrayOf(state, state)) {
                        val type = ReflectionCache.loadClass(
                            (27264 - TextUtils.indexOf("", "", 0, 0)).toChar(),
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 39,
                            signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)) + 2404
                        ) as Class<*>
                        type.getMethod(methodName(0, 3, 0), Any::class.java, Any::class.java)
                    }
                }
                // Second pass turns the collected Longs into chars, again driven by the helper
                // under the same key after resetting state.index to 0.
                val chars = CharArray(length)
                state.index = 0
                decodeToggle = (decodeCounter + 45) % 128
                while (state.index < length) {
                    val index = state.index
                    decodeCounter = (decodeToggle + 81) % 128
                    // Only the low 16 bits survive: toInt() keeps the low 32 bits and toChar() the
                    // low 16, so 0x10041L becomes the char with code 0x41.
                    chars[index] = values[index].toInt().toChar()
                    invokeCached(1477917524, arrayOf(state, state)) {
                        val type = ReflectionCache.loadClass(
                            (27264 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar(),
                            39 - signOf(TypedValue.complexToFloat(0)),
                            TextUtils.indexOf("", "", 0) + 2404
                        ) as Class<*>
                        type.getMethod(methodName(0, 3, 0), Any::class.java, Any::class.java)
                    }
                }
                return String(chars)
            }

            /**
             * Builds a helper method name as bytes: length is 1 - size * 3, so size 0 yields one
             * byte of value seed + 97 and returns before nameBytes is read; each further byte
             * subtracts the next table entry from the running value, starting after position 3 -
             * offset * 2.
             */
            private fun methodName(offset: Short, seed: Int, size: Short): String {
                val length = 1 - size * 3
                var value = seed + 97
                var position = 3 - offset * 2
                val table = nameBytes
                val bytes = ByteArray(length)
                val last = length - 1
                if (table == null) {
                    value = -position + last
                }
                var index = 0
                while (true) {
                    position++
                    bytes[index] = value.toByte()
                    if (index == last) {
                        return bytesToString(bytes)
                    }
                    index++
                    value = -table!![position] + value
                }
            }
        }
    }

    /**
     * Singleton state; the private constructor leaves INSTANCE as the only object, so identity
     * comparison is enough.
     */
    class Started private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Started()
        }
    }

    /**
     * Singleton state, compared by identity through its one INSTANCE.
     */
    class Waiting private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Waiting()
        }
    }

    /**
     * Hint state naming a hint by integer id with an optional ViewSpec; both take part in
     * equality, hashing and the label.
     */
    class Hint(private val id: Int, private val spec: ViewSpec? = null) : ViewState() {
        /**
         * Label is a decoded prefix, the id, a decoded separator and the spec's toString, which
         * prints "null" when no spec was given.
         */
        override fun toString(): String {
            val prefix = decode("", KeyEvent.getDeadChar(0, 0) + 14797).intern()
            val separator = decode("", compareSign(SystemClock.elapsedRealtime(), 0L) + 24546).intern()
            val text = prefix + id + separator + spec + ""
            accessToggle = (accessCounter + 35) % 128
            return text
        }

        /**
         * Accessor for the hint id that also advances the companion counters from accessToggle.
         */
        fun hintId(): Int {
            val toggle = accessToggle
            accessCounter = (toggle + 3) % 128
            val value = id
            accessCounter = (toggle + 27) % 128
            return value
        }

        /**
         * Accessor for the optional ViewSpec; null when the Hint was built with only an id.
         */
        fun viewSpec(): ViewSpec? {
            val toggle = accessToggle
            accessCounter = (toggle + 47) % 128
            val value = spec
            accessCounter = (toggle + 123) % 128
            return value
        }

        /**
         * Standard 31-multiplier combination: id 2 with no spec gives 62, and with a spec the
         * spec's hash is added to 62.
         */
        override fun hashCode(): Int {
            val result = id * 31
            var specHash = 0
            if (spec == null) {
                accessCounter = (accessToggle + 121) % 128
                accessToggle = (accessCounter + 77) % 128
            } else {
                specHash = spec.hashCode()
            }
            return result + specHash
        }

        /**
         * The same object is always equal and a non-Hint never is; when the ids match the result
         * falls to ViewSpec equality, where two null specs count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is Hint) {
                accessToggle = (accessCounter + 93) % 128
                return false
            }
            if (id != other.id) {
                val step = accessToggle + 117
                accessCounter = step % 128
                return step % 2 != 0
            }
            return spec == other.spec
        }

        companion object {
            /**
             * Constant mixed with charKey in both decode paths, ORed in the dividing path and
             * XORed in the other.
             */
            private const val CHAR_MASK = 0x377f92c533f0b6ccL

            private var nameBytes: ByteArray? = null
            private var nameSeed = 0

            init {
                initNameTable()
            }

            /**
             * Companion counters shared by every Hint instance; decode updates the decode pair
             * while the accessors and toString update the access pair.
             */
            private var decodeCounter = 0
            private var decodeToggle = 1
            private var accessCounter = 0
            private var accessToggle = 1
            private var charKey = -1794968730634429279L

            private fun initNameTable() {
                nameBytes = byteArrayOf()
                nameSeed = 92
            }

            // Decodes an embedded text used by toString() through the cached reflective helpers.
            private fun decode(encoded: String, key: Int): String {
                // Decodes each char of encoded in two passes, using key stored in the
                // RunningAnalysis state that every helper call receives.
                val chars = encoded.toCharArray()
                decodeCounter = (decodeToggle + 5) % 128
                val state = RunningAnalysis()
                state.key = key
                val length = chars.size
                val values = LongArray(length)
                state.index = 0
                // state.index is moved only by the helper under key 95116605, so each iteration
                // depends on that call; the parity of decodeToggle + 65 picks which of two paths
                // handles the current char.
                while (state.index < chars.size) {
                    val index = state.index
                    val step = decodeToggle + 65
                    decodeCounter = step % 128
                    val code = chars[index]
                    if (step % 2 != 0) {
                        // Helper maps the char code plus the shared state to a Long; both paths
                        // use key -386325545, so whichever path runs first fixes the resolved
                        // Method for both.
                        val value = invokeCached(-386325545, arrayOf(code.code, state, state)) {
                            val type = ReflectionCache.loadClass(
                                (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                (ViewConfiguration.getEdgeSlop() shr 16) + 41,
                                2526 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
                            ) as Class<*>
                            type.getMethod(methodName(0, 0, 0), Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                        } as Long
                        // On this path the Long is divided by charKey OR CHAR_MASK; the divisor is
                        // non-zero whenever CHAR_MASK is non-zero, since OR cannot clear its bits.
                        values[index] = value / (charKey or CHAR_MASK)
                        invokeCached(95116605, arrayOf(state, state)) {
                            val type = ReflectionCache.loadClass(
                                Color.blue(0).toChar(),
                                42 - KeyEvent.getModifierMetaStateMask().toByte(),
                                compareSign(SystemClock.currentThreadTimeMillis(), -1L) + 681
                            ) as Class<*>
                            type.getMethod(methodName(1, 0, 0), Any::class.java, Any::class.java)
                        }
                    } else {
                        val value = invokeCached(-386325545, arrayOf(code.code, state, state)) {
                            val type = ReflectionCache.loadClass(
                                View.MeasureSpec.getSize(0).toChar(),
                                TextUtils.indexOf("", "", 0, 0) + 41,
                                2525 - TextUtils.lastIndexOf("", '0', 0)
                            ) as Class<*>
                            type.getMethod(methodName(0, 0, 0), Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                        } as Long
                        // On this path the Long is XORed with charKey XOR CHAR_MASK; XOR with a
                        // fixed value is its own inverse, so applying it twice returns the input.
                        values[index] = value xor (charKey xor CHAR_MASK)
                        invokeCached(95116605, arrayOf(state, state)) {
                            val type = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionType(0L).toChar(),
                                (ViewConfiguration.getTouchSlop() shr 8) + 43,
                                Gravity.getAbsoluteGravity(0, 0) + 682
                            ) as Class<*>
                            type.getMethod(methodName(1, 0, 0), Any::class.java, Any::class.java)
                        }
                    }
                }
                // Second pass narrows each Long to its low 16 bits as a char, advancing through
                // the same keyed helper.
                val result = CharArray(length)
                state.index = 0
                while (state.index < chars.size) {
                    val index = state.index
                    decodeToggle = (decodeCounter + 55) % 128
                    result[index] = values[index].toInt().toChar()
                    invokeCached(95116605, arrayOf(state, state)) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                            43 - signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)),
                            682 - (ViewConfiguration.getFadingEdgeLength() shr 16)
                        ) as Class<*>
                        type.getMethod(methodName(1, 0, 0), Any::class.java, Any::class.java)
                    }
                }
                return String(result)
            }

            /**
             * Name builder for Hint's helpers: size 0 gives a single byte of value 101 - seed * 3,
             * so seed 1 yields 98; longer names subtract successive nameBytes entries starting at
             * 4 - offset * 2.
             */
            private fun methodName(seed: Int, offset: Short, size: Int): String {
                val table = nameBytes
                var position = 4 - offset * 2
                val length = 1 - size * 2
                var value = 101 - seed * 3
                val bytes = ByteArray(length)
                var index = -1
                val last = length - 1
                if (table == null) {
                    value = position + -value
                    position++
                    index = -1
                }
                while (true) {
                    index++
                    bytes[index] = value.toByte()
                    if (index == last) {
                        return bytesToString(bytes)
                    }
                    value += -table!![position]
                    position++
                }
            }
        }
    }

    /**
     * Singleton state; only INSTANCE exists because the constructor is private.
     */
    class Idle private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Idle()
        }
    }

    /**
     * Singleton state reachable only through INSTANCE.
     */
    class Initial private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Initial()
        }
    }

    /**
     * Singleton state reachable only through INSTANCE.
     */
    class Stopped private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Stopped()
        }
    }

    /**
     * Singleton state reachable only through INSTANCE.
     */
    class Cancelled private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Cancelled()
        }
    }

    /**
     * Singleton state reachable only through INSTANCE.
     */
    class Completed private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Completed()
        }
    }

    /**
     * Singleton state reachable only through INSTANCE.
     */
    class Paused private constructor() : ViewState() {
        companion object {
            @JvmField
            val INSTANCE = Paused()
        }
    }

    /**
     * State carrying optional StateDetails; a Detailed built without details holds null and labels
     * it "null".
     */
    class Detailed(private val stateDetails: StateDetails? = null) : ViewState() {
        /**
         * Five decode arguments (start position, builder seed, per-char shift, length seed and XOR
         * mask) are computed from platform calls; the details' toString follows the label.
         */
        override fun toString(): String {
            val start = (ViewConfiguration.getKeyRepeatDelay() shr 16) + 437161515
            val builderSeed = -1736235370 - TextUtils.getOffsetBefore("", 0)
            val shift = (90 - (ViewConfiguration.getTouchSlop() shr 8)).toShort()
            val lengthSeed = -117 - TextUtils.indexOf("", "", 0)
            val mask = View.MeasureSpec.makeMeasureSpec(0, 0).toByte()
            val text = decode(start, builderSeed, shift, lengthSeed, mask).intern() + stateDetails + ""
            accessCounter = (accessToggle + 61) % 128
            return text
        }

        /**
         * A null stateDetails hashes to 0 on the non-throwing branch, otherwise the details' own
         * hashCode is returned.
         */
        override fun hashCode(): Int {
            val step = accessCounter + 75
            var counter = step % 128
            accessToggle = counter
            if (step % 2 != 0) {
                if (stateDetails == null) {
                    counter += 47
                    accessCounter = counter % 128
                    return 0
                }
            } else {
                throw ArithmeticException("/ by zero")
            }
            return stateDetails.hashCode()
        }

        /**
         * Another Detailed is equal when both details are equal by StateDetails.equals, two nulls
         * included; a non-Detailed gives false.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                val step = accessToggle + 13
                accessCounter = step % 128
                return step % 2 == 0
            }
            if (other !is Detailed) {
                return false
            }
            if (stateDetails != other.stateDetails) {
                val toggle = accessToggle
                accessCounter = (toggle + 79) % 128
                accessCounter = (toggle + 1) % 128
                return false
            }
            accessCounter = (accessToggle + 57) % 128
            return true
        }

        /**
         * Accessor for the optional details, null when none were given at construction.
         */
        fun details(): StateDetails? {
            val toggle = accessToggle
            accessCounter = (toggle + 77) % 128
            val value = stateDetails
            accessCounter = (toggle + 69) % 128
            return value
        }

        companion object {
            /**
             * Every stored key and table entry is XORed with this mask before use, so the stored
             * numbers differ from the values decode works with.
             */
            private const val BYTE_MASK = -7606012766276495313L

            private var nameBytes: ByteArray? = null
            private var nameSeed = 0

            init {
                initNameTable()
            }

            /**
             * Fallback table of 16-bit entries, read only when byteTable is null.
             */
            private var shortTable: ShortArray? = null
            private var decodeCounter = 0
            private var decodeToggle = 1
            private var accessCounter = 0
            private var accessToggle = 1
            /**
             * offsetKey, countKey and builderKey are used only after XOR with BYTE_MASK or inside
             * helpers; offsetKey shifts table positions and countKey adjusts the char count.
             */
            private var offsetKey = 418490874
            private var countKey = -50276261
            private var builderKey = -1703149165
            private var byteTable: ByteArray? = byteArrayOf()

            private fun initNameTable() {
                nameBytes = byteArrayOf()
                nameSeed = 41
            }

            // Decodes an embedded text used by toString() through the cached reflective helpers.
            private fun decode(start: Int, builderSeed: Int, shift: Short, lengthSeed: Int, mask: Byte): String {
                val state = DecodeState()
                val builder = StringBuilder()
                // Helper turns lengthSeed and countKey into the number of chars to produce; a
                // result of -1 means the count must instead be read from a table.
                var count = invokeCached(-2021586568, arrayOf(lengthSeed, countKey)) {
                    val type = ReflectionCache.loadClass(
                        ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 48634).toChar(),
                        (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 57,
                        811 - signOf(TypedValue.complexToFloat(0))
                    ) as Class<*>
                    type.getMethod(methodName(0, 0, 0), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                } as Int
                var fromBytes = false
                // Sentinel -1 switches to the table-driven count and later moves the start
                // position one entry further.
                if (count == -1) {
                    decodeCounter = (decodeToggle + 77) % 128
                    fromBytes = true
                }
                if (fromBytes) {
                    // Makes a helper-decoded copy of byteTable only when it is non-null; the copy
                    // decides which branch below runs.
                    var table = byteTable
                    if (table != null) {
                        decodeToggle = (decodeCounter + 99) % 128
                        val length = table.size
                        val decoded = ByteArray(length)
                        for (i in 0 until length) {
                            decoded[i] = invokeCached(-1227139949, arrayOf(table[i].toInt())) {
                                val type = ReflectionCache.loadClass(
                                    (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                    signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)) + 43,
                                    compareSign(SystemClock.currentThreadTimeMillis(), -1L) + 1434
                                ) as Class<*>
                                type.getMethod(methodName(5, 0, 0), Int::class.javaPrimitiveType)
                            } as Byte
                        }
                        table = decoded
                    }
                    if (table != null) {
                        val raw = byteTable
                        // Helper maps start and offsetKey to the table index that holds the count.
                        val index = invokeCached(-2021586568, arrayOf(start, offsetKey)) {
                            val type = ReflectionCache.loadClass(
                                (48634 - View.combineMeasuredStates(0, 0)).toChar(),
                                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 57,
                                TextUtils.indexOf("", "", 0, 0) + 811
                            ) as Class<*>
                            type.getMethod(methodName(0, 0, 0), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        } as Int
                        // Byte arithmetic wraps: the sum is narrowed by toByte(), so the count
                        // lies in -128..127, and a count of 0 or less makes decode return an empty
                        // string.
                        count = ((raw!![index].toLong() xor BYTE_MASK).toInt().toByte() +
                                (countKey.toLong() xor BYTE_MASK).toInt()).toByte().toInt()
                    } else {
                        // Same count derivation from the 16-bit table, using start shifted by the
                        // unmasked offsetKey as the index and wrapping through toShort().
                        count = ((shortTable!![start + (offsetKey.toLong() xor BYTE_MASK).toInt()].toLong() xor BYTE_MASK)
                            .toInt().toShort() + (countKey.toLong() xor BYTE_MASK).toInt()).toShort().toInt()
                        decodeToggle = (decodeCounter + 103) % 128
                    }
                }
                if (count > 0) {
                    // Position of the last entry for this text: start + count - 2 plus the
                    // unmasked offsetKey, one more when the count came from a table; entries are
                    // read from there downward.
                    var position = start + count - 2 + (offsetKey.toLong() xor BYTE_MASK).toInt()
                    if (fromBytes) {
                        decodeCounter = (decodeToggle + 31) % 128
                        position += 1
                    }
                    state.position = position
                    // Helper writes the first char into state.current and returns the builder it
                    // appended to; its name length is derived from the size of nameBytes.
                    val target = invokeCached(1792116676, arrayOf(state, builderSeed, builderKey, builder)) {
                        val charSign = signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0))
                        val classId = (ViewConfiguration.getLongPressTimeout() shr 16) + 77
                        val type = ReflectionCache.loadClass(
                            charSign.toChar(),
                            classId,
                            signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)) + 1652
                        ) as Class<*>
                        val lengthByte = nameBytes!!.size.toByte()
                        val offsetByte = (lengthByte - 4).toByte()
                        type.getMethod(
                            methodName(lengthByte, offsetByte.toShort(), offsetByte),
                            Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java
                        )
                    }
                    (target as StringBuilder).append(state.current)
                    // Keeps the first char as the base for the next delta, since every later char
                    // is built from the one before it.
                    state.previous = state.current
                    var table = byteTable
                    if (table != null) {
                        decodeCounter = (decodeToggle + 85) % 128
                        val length = table.size
                        val decoded = ByteArray(length)
                        var i = 0
                        while (i < length) {
                            val step = decodeCounter + 113
                            decodeToggle = step % 128
                            if (step % 2 == 0) {
                                decoded[i] = (table[i] + BYTE_MASK).toInt().toByte()
                                i /= 1
                                continue
                            }
                            decoded[i] = (table[i].toLong() xor BYTE_MASK).toInt().toByte()
                            i++
                        }
                        table = decoded
                    }
                    // Chooses for the whole text whether chars come from byteTable or shortTable,
                    // based on whether byteTable was non-null.
                    val fromTable = table != null
                    state.count = 1
                    // Produces chars 2..count: each reads the current table entry, steps
                    // state.position down by one and adds a delta to the previous char.
                    while (state.count < count) {
                        if (fromTable) {
                            decodeToggle = (decodeCounter + 79) % 128
                            val value = (byteTable!![state.position--].toLong() xor BYTE_MASK).toInt().toByte()
                            // Delta is (entry + shift) narrowed to a byte, then XORed with mask;
                            // with previous code 100, entry 5, shift 2 and mask 0 the next code is
                            // 107, and an entry plus shift of 130 wraps to -126, giving a negative
                            // delta.
                            state.current = (state.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                        } else {
                            val value = (shortTable!![state.position--].toLong() xor BYTE_MASK).toInt().toShort()
                            // Same delta rule for 16-bit entries, wrapping through toShort()
                            // instead of toByte().
                            state.current = (state.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                        }
                        builder.append(state.current)
                        state.previous = state.current
                        state.count++
                    }
                }
                return builder.toString()
            }

            private fun methodName(seed: Byte, offset: Short, size: Byte): String {
                var position = 3 - offset * 3
                val table = nameBytes
                var value = seed + 111
                val length = 1 - size * 3
                val bytes = ByteArray(length)
                val last = length - 1
                if (table == null) {
                    value = position + last
                }
                var index = 0
                while (true) {
                    bytes[index] = value.toByte()
                    if (index == last) {
                        return bytesToString(bytes)
                    }
                    index++
                    position++
                    value += table!![position]
                }
            }
        }
    }

    /**
     * State carrying a Bitmap; equality, hashing and the label all use the Bitmap object's own
     * equals, hashCode and toString.
     */
    class Frame(private val image: Bitmap) : ViewState() {

        /**
         * The same object is equal; another Frame is compared by Bitmap.equals on the two images;
         * any other type gives false.
         */
        override fun equals(other: Any?): Boolean {
            val step = accessCounter + 13
            var counter = step % 128
            accessToggle = counter
            if (this === other) {
                counter += 25
                accessCounter = counter % 128
                return true
            }
            if (other is Frame) {
                if (image != other.image) {
                    val check = accessCounter + 123
                    accessToggle = check % 128
                    if (check % 2 != 0) {
                        return false
                    }
                    throw NullPointerException()
                }
                return true
            }
            return false
        }

        /**
         * Hash is the Bitmap's own hashCode, with counter updates on either side of the call.
         */
        override fun hashCode(): Int {
            accessCounter = (accessToggle + 83) % 128
            val hashCode = image.hashCode()
            val step = accessCounter + 83
            accessToggle = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return hashCode
        }

        /**
         * Label is decode's output followed by the Bitmap's toString; the length argument gives
         * how many decoded chars are kept.
         */
        override fun toString(): String {
            val input = intArrayOf()
            val length = (ViewConfiguration.getLongPressTimeout() shr 16) + 22
            val text = decode(input, length).intern() + image + ""
            accessToggle = (accessCounter + 3) % 128
            return text
        }

        /**
         * Accessor for the Bitmap, returned as stored rather than copied here.
         */
        fun bitmap(): Bitmap {
            val toggle = accessToggle
            accessCounter = (toggle + 55) % 128
            val value = image
            accessCounter = (toggle + 35) % 128
            return value
        }

        companion object {
            private var nameBytes: ByteArray? = null
            private var nameSeed = 0

            init {
                initNameTable()
            }

            private var decodeCounter = 0
            private var decodeToggle = 1
            private var accessCounter = 0
            private var accessToggle = 1
            /**
             * Encoded key words; decode runs each entry through the keyed helper before using it
             * as a round subkey.
             */
            private var keyTable: IntArray? = intArrayOf()

            private fun initNameTable() {
                nameBytes = byteArrayOf()
                nameSeed = 176
            }

            // Decodes an embedded text used by toString() block by block with the decoded key table.
            private fun decode(input: IntArray, length: Int): String {
                // Decrypts input with a 16-round Feistel network over pairs of ints, writing two
                // chars per input int.
                val state = CipherState()
                val block = CharArray(4)
                val output = CharArray(input.size * 2)
                // This decoded copy is used only to size the subkey array; the copy actually
                // loaded into subkeys is made again from keyTable below.
                var keys = keyTable
                if (keys != null) {
                    val size = keys.size
                    val decoded = IntArray(size)
                    var i = 0
                    while (i < size) {
                        val step = decodeToggle + 115
                        decodeCounter = step % 128
                        if (step % 2 != 0) {
                            // Both parity branches call the same key -132022066, so one resolved
                            // Method serves every entry no matter which branch runs first.
                            decoded[i] = invokeCached(-132022066, arrayOf(keys[i])) {
                                val charValue = compareSign(SystemClock.elapsedRealtime(), 0L) - 1
                                val classId = 48 - (ViewConfiguration.getTapTimeout() shr 16)
                                val type = ReflectionCache.loadClass(
                                    charValue.toChar(),
                                    classId,
                                    compareSign(Process.getElapsedCpuTime(), 0L) + 2201
                                ) as Class<*>
                                type.getMethod(methodName(0, 0, 1), Int::class.javaPrimitiveType)
                            } as Int
                            i *= 1
                        } else {
                            decoded[i] = invokeCached(-132022066, arrayOf(keys[i])) {
                                val charValue = TextUtils.lastIndexOf("", '0', 0, 0) + 1
                                val classId = ExpandableListView.getPackedPositionGroup(0L) + 48
                                val type = ReflectionCache.loadClass(
                                    charValue.toChar(),
                                    classId,
                                    2203 - compareSign(SystemClock.elapsedRealtimeNanos(), 0L)
                                ) as Class<*>
                                type.getMethod(methodName(0, 0, 1), Int::class.javaPrimitiveType)
                            } as Int
                            i++
                        }
                        decodeCounter = (decodeToggle + 7) % 128
                    }
                    keys = decoded
                }
                // Subkey count equals the key table size; the rounds read subkeys[0] to
                // subkeys[15] and the final step reads subkeys[16] and subkeys[17], so at least 18
                // entries are needed.
                val count = keys!!.size
                val subkeys = IntArray(count)
                var source = keyTable
                if (source != null) {
                    val size = source.size
                    val decoded = IntArray(size)
                    for (i in 0 until size) {
                        decoded[i] = invokeCached(-132022066, arrayOf(source[i])) {
                            val charValue = TextUtils.indexOf("", '0', 0, 0) + 1
                            val classId = (ViewConfiguration.getEdgeSlop() shr 16) + 48
                            val type = ReflectionCache.loadClass(
                                charValue.toChar(),
                                classId,
                                2203 - signOf(ViewConfiguration.getScrollFriction())
                            ) as Class<*>
                            type.getMethod(methodName(0, 0, 1), Int::class.javaPrimitiveType)
                        } as Int
                    }
                    source = decoded
                }
                // Copies the decoded keys into subkeys, which every block then shares, so whatever
                // prepareKey does to it carries into the next block.
                System.arraycopy(source, 0, subkeys, 0, count)
                state.offset = 0
                // Each block consumes input[offset] and input[offset + 1]; state.offset can change
                // only through the reflective calls that receive state.
                while (state.offset < input.size) {
                    decodeToggle = (decodeCounter + 73) % 128
                    val offset = state.offset
                    block[0] = (input[offset] shr 16).toChar()
                    block[1] = input[offset].toChar()
                    block[2] = (input[offset + 1] shr 16).toChar()
                    block[3] = input[offset + 1].toChar()
                    // Splitting an int into high and low 16-bit chars and rejoining them restores
                    // it: input 0x00010002 gives chars 1 and 2, and (1 shl 16) + 2 is the same
                    // int.
                    state.left = (block[0].code shl 16) + block[1].code
                    state.right = (block[2].code shl 16) + block[3].code
                    CipherState.prepareKey(subkeys)
                    // Each round XORs the left half with that round's subkey, feeds the
                    // transformed value to the round helper together with state, and then shifts
                    // the halves so the old right becomes left and the helper result becomes
                    // right.
                    for (round in 0 until 16) {
                        state.left = state.left xor subkeys[round]
                        val mixed = CipherState.transform(state.left)
                        val value = invokeCached(-598998207, arrayOf(state, mixed, state, state)) {
                            val type = ReflectionCache.loadClass(
                                ((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 41401).toChar(),
                                43 - TextUtils.getOffsetAfter("", 0),
                                ((Process.getThreadPriority(0) + 20) shr 6) + 768
                            ) as Class<*>
                            type.getMethod(
                                methodName(0, 0, 0),
                                Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java
                            )
                        } as Int
                        state.left = state.right
                        state.right = value
                    }
                    // Undoes the last round's exchange, then XORs right with subkeys[16] and left
                    // with subkeys[17] to finish the block.
                    val left = state.left
                    val right = state.right
                    state.left = right
                    state.right = left
                    val newRight = left xor subkeys[16]
                    state.right = newRight
                    val newLeft = subkeys[17] xor right
                    state.left = newLeft
                    // ushr splits each half into two 16-bit chars without sign fill, so the high
                    // char of a negative int keeps its original bits.
                    block[0] = (newLeft ushr 16).toChar()
                    block[1] = newLeft.toChar()
                    block[2] = (newRight ushr 16).toChar()
                    block[3] = newRight.toChar()
                    CipherState.prepareKey(subkeys)
                    val position = state.offset
                    // The four chars land at offset * 2 onward, matching an output array sized at
                    // two chars per input int.
                    output[position * 2] = block[0]
                    output[position * 2 + 1] = block[1]
                    output[position * 2 + 2] = block[2]
                    output[position * 2 + 3] = block[3]
                    invokeCached(2060439031, arrayOf(state, state)) {
                        val charValue = 1 - compareSign(SystemClock.elapsedRealtime(), 0L)
                        val classId = 45 - KeyEvent.keyCodeFromString("")
                        val type = ReflectionCache.loadClass(
                            charValue.toChar(),
                            classId,
                            2359 - compareSign(ExpandableListView.getPackedPositionForGroup(0), 0L)
                        ) as Class<*>
                        type.getMethod(methodName(0, 0, 2), Any::class.java, Any::class.java)
                    }
                }
                // Keeps only the first length chars of the decrypted output.
                return String(output, 0, length)
            }

            /**
             * Name builder for Frame's helpers: size 0 gives one byte of value seed + 112, so
             * seeds 0, 1 and 2 give 112, 113 and 114; longer names subtract nameBytes entries
             * starting at 4 - offset * 3.
             */
            private fun methodName(offset: Int, size: Byte, seed: Short): String {
                var value = seed + 112
                var position = 4 - offset * 3
                val table = nameBytes
                val length = 1 - size * 3
                val bytes = ByteArray(length)
                var index = -1
                val last = length - 1
                if (table == null) {
                    value = last + -position
                    position++
                    index = -1
                }
                while (true) {
                    index++
                    bytes[index] = value.toByte()
                    if (index == last) {
                        return bytesToString(bytes)
                    }
                    value += -table!![position]
                    position++
                }
            }
        }
    }
}

// Builds a string from bytes with a zero high byte for every char.
private fun bytesToString(bytes: ByteArray): String =
    String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })

// Looks the method up once per key, invokes it statically and rethrows the underlying cause of a failure.
private fun invokeCached(key: Int, args: Array<Any?>, resolve: () -> Method): Any? {
    try {
        val cache = ReflectionCache.methodCache
        // The cache is keyed by the integer passed in, so a key must always stand for the same
        // Method; once stored, later resolve lambdas for that key never run.
        var method = cache.get(key)
        if (method == null) {
            method = resolve()
            cache.put(key, method)
        }
        // A null receiver means every cached Method is invoked as a static method, with args
        // spread as its parameters.
        return (method as Method).invoke(null, *args)
    } catch (e: Throwable) {
        // Reflection wraps exceptions thrown inside the helper, so their cause is rethrown; an
        // exception with no cause, such as one from resolve or the cache, is rethrown as it is.
        throw e.cause ?: e
    }
}

/**
 * Returns -1, 0 or 1 in the manner of Long.compare, e.g. compareSign(5L, 0L) is 1.
 */
private fun compareSign(value: Long, other: Long): Int =
    if (value < other) -1 else if (value == other) 0 else 1

/**
 * Gives 1 for positive, 0 for both zeros and -1 otherwise, so NaN, failing both tests, yields -1.
 */
private fun signOf(value: Float): Int =
    if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

/**
 * Double version of the same sign rule, where NaN also yields -1 because both comparisons are
 * false.
 */
private fun signOf(value: Double): Int =
    if (value > 0.0) 1 else if (value == 0.0) 0 else -1
