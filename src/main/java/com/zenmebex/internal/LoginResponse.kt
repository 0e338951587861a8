/*
 * Holds the three string fields of a login reply, filled by Gson through field annotations, and
 * hands out the activation token. toString builds its text from three pieces produced by the
 * companion's decode routine, placed between the three fields and a closing parenthesis. equals
 * and hashCode compare and combine all three fields. Every public member also steps the counters
 * defaultRun and runIndex, which live in the companion and are therefore shared by all instances
 * without locking. decode finds helper methods by reflection, keeps them in
 * ReflectionCache.methodCache under fixed integer keys, and builds its result one character at a
 * time.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Method

class LoginResponse(
    @field:SerializedName("activationToken")
    private val activationToken: String,
    @field:SerializedName("message")
    private val message: String,
    @field:SerializedName("code")
    private val code: String
) {

    /**
     * The getter reads defaultRun but writes only runIndex, so repeated reads see the same
     * defaultRun until another member changes it.
     */
    val token: String
        get() {
            // activationToken is returned only when defaultRun + 79 is odd, which is when
            // defaultRun is even; for example, defaultRun 0 gives 79, which is odd, so the token
            // is returned.
            val i = defaultRun + 79
            // Taking the value mod 128 keeps runIndex in 0..127 while defaultRun stays
            // non-negative.
            runIndex = i % 128
            if (i % 2 != 0) {
                return activationToken
            }
            // Reached only when defaultRun is odd.
            throw NullPointerException()
        }

    override fun toString(): String {
        // Each of the three decode calls takes five values built from platform queries plus
        // constants. The nested if expressions collapse a float or long to -1, 0 or 1 by its sign.
        val seed1 = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 373508691
        val maxVolume = AudioTrack.getMaxVolume()
        // Because the sign term is only -1, 0 or 1, length1 differs from the constant by at most
        // one.
        val length1 = 489454663 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
        val shortSeed1 = Drawable.resolveOpacity(0, 0).toShort()
        val position1 = -24 - (KeyEvent.getMaxKeyCode() shr 16)
        val byteSeed1 = Color.alpha(0).toByte()
        val buffer = arrayOfNulls<Any>(1)
        // decode writes into buffer[0] rather than returning a value. intern then gives back the
        // pooled instance equal to that string.
        decode(seed1, length1, shortSeed1, position1, byteSeed1, buffer)
        val p00: String = (buffer[0] as String).intern()
        val p1 = this.activationToken
        val p2 = 373508732 - ImageFormat.getBitsPerPixel(0)
        val p3 = (ViewConfiguration.getLongPressTimeout() shr 16) + 489454630
        val p4 = TextUtils.getOffsetBefore("", 0).toShort()
        val p5 = -24 - (android.os.Process.myPid() shr 22)
        val pointLength = PointF.length(0.0f, 0.0f)
        val p6 = (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1).toByte()
        val p7 = arrayOfNulls<Any>(1)
        decode(p2, p3, p4, p5, p6, p7)
        val p0: String = (p7[0] as String).intern()
        val p12 = this.message
        val minVolume = AudioTrack.getMinVolume()
        val p22 = 373508743 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
        val p32 = Color.blue(0) + 489454630
        val p42 = TextUtils.getOffsetAfter("", 0).toShort()
        val uptimeMillis = SystemClock.uptimeMillis()
        val p52 = (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) - 25
        val scrollFriction = ViewConfiguration.getScrollFriction()
        val p62 = ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toByte()
        val p72 = arrayOfNulls<Any>(1)
        decode(p22, p32, p42, p52, p62, p72)
        // Pieces join in a fixed order: first decoded piece, token, second piece, message, third
        // piece, code, then a closing parenthesis.
        val result = p00 + p1 + p0 + p12 + (p72[0] as String).intern() + code + ")"
        // Advances the shared defaultRun from runIndex, keeping it under 128, so later calls to
        // token and hashCode may take the other parity branch.
        defaultRun = (runIndex + 63) % 128
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A non-LoginResponse, including null, yields false. Both shared counters still move
        // before returning.
        if (other !is LoginResponse) {
            val i = defaultRun + 43
            runIndex = i % 128
            val i3 = runIndex + 37
            defaultRun = i3 % 128
            return false
        }
        // Fields are compared in the order token, message, code with Kotlin's structural ==, and
        // the first mismatch ends the comparison.
        if (this.activationToken == other.activationToken) {
            if (this.message != other.message) {
                val i = defaultRun + 119
                runIndex = i % 128
                return false
            }
            return this.code == other.code
        }
        val i = defaultRun + 67
        runIndex = i % 128
        return false
    }

    override fun hashCode(): Int {
        runIndex = (defaultRun + 121) % 128
        // Uses the usual multiply-by-31 combination: with field hashes a, b, c the result is (a*31
        // + b)*31 + c, wrapping on Int overflow. Equal objects under equals therefore get equal
        // values here.
        val result = (activationToken.hashCode() * 31 + message.hashCode()) * 31 + code.hashCode()
        val i3 = defaultRun + 119
        runIndex = i3 % 128
        // As in the token getter, the result is returned only when defaultRun + 119 is odd, which
        // is when defaultRun is even.
        if (i3 % 2 != 0) {
            return result
        }
        throw NullPointerException()
    }

    /**
     * Companion properties and the init block run in text order. keyBytes and keySeed are declared
     * first, so initKeys sets them before the later counters and seeds receive their initial
     * values.
     */
    private companion object {
        /** 0x967203affd00d82f as a signed long. */
        private const val MASK: Long = -0x698dfc5002ff27d1L

        /**
         * Byte table that buildName walks; it is set by initKeys.
         */
        private var keyBytes: ByteArray? = null
        private var keySeed: Int = 0

        init {
            initKeys()
        }

        /**
         * stateA and stateB are parity counters stepped inside decode. stateB + 79 chooses which
         * formula derives the length.
         */
        private var stateA: Int = 0
        private var stateB: Int = 1
        private var defaultRun: Int = 0
        private var runIndex: Int = 1
        private var encodedShorts: ShortArray? = null
        private var analysesSeed: Int = 347_893_122
        private var mediaSeedA: Int = -50_276_296
        private var mediaSeedB: Int = 533_945_385
        /**
         * Starts as a non-null empty array, so decode takes the byte-table paths rather than
         * encodedShorts while this stays non-null.
         */
        private var encodedBytes: ByteArray? = byteArrayOf()

        private fun initKeys() {
            keyBytes = byteArrayOf()
            keySeed = 133
        }

        /** Rebuilds the name of a reflectively looked-up method from keyBytes. */
        private fun buildName(offsetSeed: Short, lengthSeed: Byte, indexSeed: Short, output: Array<Any?>) {
            // Output length is lengthSeed * 4 + 1; for example, lengthSeed 0 gives one byte, which
            // is written before the table is ever read.
            var index = indexSeed * 2 + 4
            var value = offsetSeed + 111
            val table = keyBytes
            val size = lengthSeed * 4 + 1
            val name = ByteArray(size)
            var position = 0
            // With no table present, the starting value is rebuilt from index plus size and the
            // read position moves one step ahead.
            if (table == null) {
                value = index + size
                index++
            }
            // Each step stores the running value as a byte and then adds the next table byte. Byte
            // k is therefore the start value plus the first k table entries read, truncated to
            // eight bits.
            while (true) {
                name[position] = value.toByte()
                if (++position == size) {
                    // Each byte becomes one char with a zero high byte.
                    output[0] = String(name, Charsets.ISO_8859_1)
                    return
                }
                value += table!![index]
                index++
            }
        }

        /** Decodes an obfuscated string literal and stores it in output[0]. */
        private fun decode(
            seed: Int,
            length: Int,
            shortSeed: Short,
            position: Int,
            byteSeed: Byte,
            output: Array<Any?>
        ) {
            // DecodeState carries the read position, character count, and current and previous
            // characters across steps. It is also passed to the reflective call that yields the
            // first character.
            val statusTracker = DecodeState()
            val buffer = StringBuilder()

            val countSeed = mediaSeedA
            // The length comes from a reflective two-int call on position and mediaSeedA. The
            // Method is stored under a fixed key, so class loading and getMethod run only while
            // that cache entry is absent.
            var total: Int = try {
                val args = arrayOfNulls<Any>(2)
                args[1] = countSeed
                args[0] = position
                val cache = ReflectionCache.methodCache
                var method = cache[-2021586568]
                if (method == null) {
                    val classKey = (View.resolveSize(0, 0) + 48634).toChar()
                    val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                    val target = ReflectionCache.loadClass(
                        classKey,
                        58 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1),
                        811 - ExpandableListView.getPackedPositionType(0L)
                    ) as Class<*>
                    val nameOut = arrayOfNulls<Any>(1)
                    buildName(0, 0, 0, nameOut)
                    method = target.getMethod(
                        nameOut[0] as String,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                    cache[-2021586568] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                // Rethrows the cause of a reflective failure, such as the target's own exception
                // inside InvocationTargetException, and rethrows the throwable itself when it has
                // no cause.
                throw e.cause ?: e
            }

            // A length of -1 means the real length must be read from the stored tables.
            val isEncoded = total == -1
            if (isEncoded) {
                var bytes = encodedBytes
                if (bytes != null) {
                    val decoded = ByteArray(bytes.size)
                    // Each byte passes through a reflective one-int call that returns a Byte. Only
                    // the local copy is replaced; encodedBytes itself is left unchanged.
                    for (i in bytes.indices) {
                        val b1 = bytes[i]
                        decoded[i] = try {
                            val args = arrayOf<Any?>(b1.toInt())
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1227139949]
                            if (method == null) {
                                val target = ReflectionCache.loadClass(
                                    (KeyEvent.getMaxKeyCode() shr 16).toChar(),
                                    ExpandableListView.getPackedPositionChild(0L) + 44,
                                    Color.rgb(0, 0, 0) + 16778651
                                ) as Class<*>
                                // The name seed is the low five bits of keySeed; with keySeed 133,
                                // 133 and 0x1f is 5, so nameLength is 5 and nameIndex is 0.
                                val nameLength = (keySeed and 0x1f).toByte()
                                val nameIndex = (nameLength - 5).toByte()
                                val nameOut = arrayOfNulls<Any>(1)
                                buildName(nameLength.toShort(), nameIndex, nameIndex.toShort(), nameOut)
                                method = target.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                                cache[-1227139949] = method
                            }
                            (method as Method).invoke(null, *args) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    bytes = decoded
                }
                if (bytes != null) {
                    // stateA records the step mod 128, and the parity of the step selects one of
                    // two formulas for the length.
                    val branch = stateB + 79
                    stateA = branch % 128
                    val shifted: Int
                    if (branch % 2 != 0) {
                        val source = encodedBytes
                        val indexSeed = analysesSeed
                        // The table position comes from the same cached two-int method used above,
                        // here applied to seed and analysesSeed.
                        val index = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = indexSeed
                            args[0] = seed
                            val cache = ReflectionCache.methodCache
                            var method = cache[-2021586568]
                            if (method == null) {
                                val classKey = (View.MeasureSpec.makeMeasureSpec(0, 0) + 48634).toChar()
                                val threadTime = SystemClock.currentThreadTimeMillis()
                                val target = ReflectionCache.loadClass(
                                    classKey,
                                    58 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1),
                                    Drawable.resolveOpacity(0, 0) + 811
                                ) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                buildName(0, 0, 0, nameOut)
                                method = target.getMethod(
                                    nameOut[0] as String,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[-2021586568] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Odd branch: multiply, truncate to a byte, then shift left by the
                        // unmasked mediaSeedA.
                        shifted = (source!![index] * -7606012766276495313L).toInt().toByte().toInt() shl
                                (mediaSeedA.toLong() xor MASK).toInt()
                    } else {
                        val source = encodedBytes
                        val indexSeed = analysesSeed
                        val index = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = indexSeed
                            args[0] = seed
                            val cache = ReflectionCache.methodCache
                            var method = cache[-2021586568]
                            if (method == null) {
                                val classKey = (48633 - android.os.Process.getGidForName("")).toChar()
                                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                val target = ReflectionCache.loadClass(
                                    classKey,
                                    (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 57,
                                    (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 811
                                ) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                buildName(0, 0, 0, nameOut)
                                method = target.getMethod(
                                    nameOut[0] as String,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[-2021586568] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Even branch: XOR with MASK, truncate to a byte, then add the unmasked
                        // mediaSeedA.
                        shifted = (source!![index].toLong() xor MASK).toInt().toByte().toInt() +
                                (mediaSeedA.toLong() xor MASK).toInt()
                    }
                    // Truncating to a byte limits total to -128..127.
                    total = shifted.toByte().toInt()
                } else {
                    // Without a byte table, the length is read from encodedShorts at seed plus the
                    // unmasked analysesSeed and truncated to a short.
                    total = ((encodedShorts!![seed + (analysesSeed.toLong() xor MASK).toInt()].toLong() xor MASK)
                        .toInt().toShort() + (mediaSeedA.toLong() xor MASK).toInt()).toShort().toInt()
                }
            }

            // A length of zero or less skips all character building, so output[0] ends up as the
            // empty string.
            if (total > 0) {
                stateB = (stateA + 37) % 128
                // Sets the first read position. The loop below reads the table backwards from
                // here, and one is added when the length came from the table.
                statusTracker.index = seed + total - 2 + (analysesSeed.toLong() xor MASK).toInt() +
                        (if (isEncoded) 1 else 0)
                val step = mediaSeedB
                // A reflective four-argument call receives the tracker, length, mediaSeedB and
                // buffer. Its result is cast to StringBuilder and receives the first character.
                val first = try {
                    val args = arrayOfNulls<Any>(4)
                    args[3] = buffer
                    args[2] = step
                    args[1] = length
                    args[0] = statusTracker
                    val cache = ReflectionCache.methodCache
                    var method = cache[1792116676]
                    if (method == null) {
                        val classKey = (ViewConfiguration.getTapTimeout() shr 16).toChar()
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val target = ReflectionCache.loadClass(
                            classKey,
                            77 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1),
                            (ViewConfiguration.getScrollBarSize() shr 8) + 1652
                        ) as Class<*>
                        val nameLength = keyBytes!!.size.toByte()
                        val nameIndex = (nameLength - 4).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(nameLength.toShort(), nameIndex, nameIndex.toShort(), nameOut)
                        method = target.getMethod(
                            nameOut[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Any::class.java
                        )
                        cache[1792116676] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (first as StringBuilder).append(statusTracker.current)
                // Each following character is defined relative to the one before it, so previous
                // must be set before the loop starts.
                statusTracker.previous = statusTracker.current

                var bytes = encodedBytes
                if (bytes != null) {
                    stateB = (stateA + 7) % 128
                    val unmasked = ByteArray(bytes.size)
                    for (i in bytes.indices) {
                        unmasked[i] = (bytes[i].toLong() xor MASK).toInt().toByte()
                    }
                    bytes = unmasked
                }
                // True selects encodedBytes in the loop below; false selects encodedShorts.
                val useBytes = bytes != null

                // The count starts at 1 because one character was already appended; for example,
                // total 3 runs the loop twice.
                statusTracker.count = 1
                while (statusTracker.count < total) {
                    if (useBytes) {
                        val b1 = (encodedBytes!![statusTracker.index--].toLong() xor MASK).toInt().toByte()
                        // The next character is the previous one plus the unmasked entry, offset
                        // by shortSeed, truncated, and XORed with byteSeed. For example, previous
                        // 100 and a delta of 3 gives 103.
                        statusTracker.current =
                            statusTracker.previous + ((b1 + shortSeed).toByte().toInt() xor byteSeed.toInt())
                    } else {
                        val s1 = (encodedShorts!![statusTracker.index--].toLong() xor MASK).toInt().toShort()
                        statusTracker.current =
                            statusTracker.previous + ((s1 + shortSeed).toShort().toInt() xor byteSeed.toInt())
                    }
                    buffer.append(statusTracker.current)
                    statusTracker.previous = statusTracker.current
                    statusTracker.count++
                }
            }
            // Always written, including when total is not positive.
            output[0] = buffer.toString()
        }
    }
}
