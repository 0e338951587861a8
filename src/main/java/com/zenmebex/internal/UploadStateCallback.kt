/*
 * Handles the outcome of configuring a camera capture session for a BaseCameraController. On
 * success it hands the session to the owner, stops repeating on API 24 and older, and then calls
 * abortSession and onSessionConfigured. On failure it builds a message from two decoded texts
 * around the camera id, logs it under a decoded tag and reports code 5 to the owner's error
 * listener. The texts come from decodeInto and decodeNext, which read the companion's tables and
 * counters and call helper methods found by reflection and kept in ReflectionCache.methodCache.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method

/**
 * The device only supplies its id for the failure message, and every result goes to the owner.
 */
class UploadStateCallback internal constructor(
    private val device: CameraDevice,
    private val owner: BaseCameraController,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigureFailed(session: CameraCaptureSession) {
        // decodeInto writes its text into slot 0 of a one-element array, and the caller reads that
        // slot right after the call.
        val prefix = arrayOfNulls<Any>(1)
        // Each argument feeds one part of the decoding: start index, key index, added offset,
        // helper seed and XOR byte. Changing any term changes the text produced.
        decodeInto(
            Color.rgb(0, 0, 0) - 1243708000,
            SystemClock.elapsedRealtime().compareTo(0L) + 1063670546,
            (-81 - TextUtils.indexOf("", "")).toShort(),
            TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) - 62,
            (-16777149 - Color.rgb(0, 0, 0)).toByte(),
            prefix,
        )
        val prefixText = (prefix[0] as String).intern()
        val id = device.id
        val suffix = arrayOfNulls<Any>(1)
        decodeInto(
            -1260485210 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
            1063670512 - TextUtils.indexOf("", ""),
            (-43 - (ViewConfiguration.getLongPressTimeout() shr 16)).toShort(),
            -41 - TextUtils.lastIndexOf("", '0', 0, 0),
            (-79 - (ViewConfiguration.getDoubleTapTimeout() shr 16)).toByte(),
            suffix,
        )
        // The message is the first decoded text, then the camera id, then the second decoded text,
        // so the id always sits between them.
        val message = prefixText + id + (suffix[0] as String).intern()
        val tag = arrayOfNulls<Any>(1)
        decodeInto(
            -1260485183 - KeyEvent.getModifierMetaStateMask().toByte(),
            1063670559 - TextUtils.getOffsetBefore("", 0),
            (-86 - KeyEvent.getModifierMetaStateMask().toByte()).toShort(),
            -56 - (ViewConfiguration.getWindowTouchSlop() shr 8),
            (-33 - ViewConfiguration.getScrollFriction().compareTo(0.0f)).toByte(),
            tag,
        )
        // The same message goes to the log under the decoded tag and, next, to the owner's error
        // listener.
        SdkLogger.log((tag[0] as String).intern(), message)
        // The failure is reported as code 5 with no exception, carrying the text that was just
        // logged.
        owner.errorListener().onError(5, null, message)
        val next = folderId + 55
        stateIndex = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
    }

    override fun onConfigured(session: CameraCaptureSession) {
        stateIndex = (folderId + 113) % 128
        // The session is stored on the owner first, so the owner calls that follow run with it
        // already set.
        owner.setCaptureSession(session)
        // On API 24 (N) and older, the session's repeating request is stopped before the owner is
        // told; newer versions skip this step.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            session.stopRepeating()
            stateIndex = (folderId + 71) % 128
        }
        owner.abortSession(session, false)
        // The owner gets the configuration time from the monotonic clock since boot, not from wall
        // time, so it can only be compared with other elapsedRealtime values.
        owner.onSessionConfigured(SystemClock.elapsedRealtime())
    }

    companion object {
        // 0x967203AFFD00D82F as a signed long
        private const val XOR_KEY = -0x698DFC5002FF27D1L

        /**
         * decodeNext subtracts one entry of this table from its running start at each step. When
         * the table is null, the start is first lowered by the output length instead.
         */
        private var keyTable: ByteArray? = byteArrayOf()
        private var keyOffset: Int = 219
        /**
         * decodeInto reads this short table when it does not take its byte path, indexing it from
         * decodeIndex and the folded seeds.
         */
        private var keyShorts: ShortArray? = null
        /**
         * counterA and counterB step by fixed amounts, kept in 0..127 by the mod 128, as decoding
         * runs. The parity of counterA + 9 picks the byte table over the short table.
         */
        private var counterA: Int = 0
        private var counterB: Int = 1
        private var folderId: Int = 0
        private var stateIndex: Int = 1
        /**
         * seedB goes raw to the length helper and seedA to the index helper, and seedC goes to the
         * builder helper. After XOR with XOR_KEY, seedA shifts indexes and seedB is added to
         * decoded lengths.
         */
        private var seedA: Int = -1239309745
        private var seedB: Int = -50276246
        private var seedC: Int = 1033467167
        /**
         * The byte table. Each entry is XORed with XOR_KEY and narrowed, so only the key's low
         * byte affects it.
         */
        private var keyBytes: ByteArray? = byteArrayOf()

        /**
         * Decodes an obfuscated string into sb[0].
         */
        private fun decodeInto(
            decodeIndex: Int,
            keyIndex: Int,
            remaining: Short,
            c: Int,
            counter: Byte,
            sb: Array<Any?>,
        ) {
            // DecodeState carries the running index, the count and the previous and current chars
            // through the loop and the reflected builder call.
            val status = DecodeState()
            val builder = StringBuilder()
            val seed = seedB
            // The first helper, called with c and seedB, gives the number of chars to produce. A
            // result of -1 sends decoding to the key tables for that number instead.
            var value = try {
                // Each helper is looked up only once: ReflectionCache.loadClass loads its class,
                // decodeNext gives its name, and the Method is cached under a fixed key that later
                // calls reuse.
                var method = ReflectionCache.methodCache[-2021586568]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (48634 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toChar(),
                        AudioTrack.getMinVolume().compareTo(0.0f) + 57,
                        811 - TextUtils.indexOf("", "", 0, 0),
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeNext(0, 5, 0, name)
                    method = owner.getMethod(name[0] as String, Int::class.java, Int::class.java)
                    ReflectionCache.methodCache[-2021586568] = method
                }
                (method as Method).invoke(null, c, seed) as Int
            } catch (e: Throwable) {
                // A thrown exception is replaced by its cause when it has one, so a failure inside
                // the invoked helper surfaces as itself rather than wrapped.
                throw e.cause ?: e
            }
            val fromKeys: Boolean
            // Only -1 takes the table path, and it also steps counterA from counterB as a side
            // effect.
            if (value == -1) {
                counterA = (counterB + 45) % 128
                fromKeys = true
            } else {
                fromKeys = false
            }
            if (fromKeys) {
                counterB = (counterA + 9) % 128
                // keys becomes a copy mapped byte by byte through another reflected helper, and
                // keyBytes itself is left unchanged.
                var keys = keyBytes
                if (keys != null) {
                    val decoded = ByteArray(keys.size)
                    for (i in keys.indices) {
                        val source = keys[i]
                        decoded[i] = try {
                            var method = ReflectionCache.methodCache[-1227139949]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    ExpandableListView.getPackedPositionForGroup(0).compareTo(0L).toChar(),
                                    44 - SystemClock.currentThreadTimeMillis().compareTo(-1L),
                                    1435 - Color.argb(0, 0, 0, 0),
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeNext(0, 0, 0, name)
                                method = owner.getMethod(name[0] as String, Int::class.java)
                                ReflectionCache.methodCache[-1227139949] = method
                            }
                            (method as Method).invoke(null, source.toInt()) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    keys = decoded
                }
                // With the byte table present, a reflected helper turns decodeIndex and seedA into
                // an index into keyBytes. Without it, keyShorts is read at decodeIndex plus the
                // folded seedA.
                if (keys != null) {
                    val source = keyBytes
                    val seedValue = seedA
                    val index = try {
                        var method = ReflectionCache.methodCache[-2021586568]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (PointF.length(0.0f, 0.0f).compareTo(0.0f) + 48634).toChar(),
                                Color.green(0) + 57,
                                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 811,
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeNext(0, 5, 0, name)
                            method = owner.getMethod(name[0] as String, Int::class.java, Int::class.java)
                            ReflectionCache.methodCache[-2021586568] = method
                        }
                        (method as Method).invoke(null, decodeIndex, seedValue) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The length is the XORed table entry plus the folded seedB, narrowed to a
                    // signed byte. A sum above 127 therefore wraps negative, and no chars are
                    // produced.
                    value = ((source!![index].toLong() xor XOR_KEY).toInt().toByte() +
                            (seedB.toLong() xor XOR_KEY).toInt()).toByte().toInt()
                } else {
                    value = ((keyShorts!![decodeIndex + (seedA.toLong() xor XOR_KEY).toInt()].toLong() xor XOR_KEY)
                        .toInt().toShort() + (seedB.toLong() xor XOR_KEY).toInt()).toShort().toInt()
                }
            }
            // A length of zero or less leaves the builder empty, so sb[0] receives an empty
            // string.
            if (value > 0) {
                var counterValue = counterA
                counterB = (counterValue + 73) % 128
                // Reading walks the table backwards from decodeIndex + length - 2 plus the folded
                // seedA, one further when the length came from the tables. For example,
                // decodeIndex 10, length 4 and a folded seedA of 0 read entries 12, 11 and 10.
                val init = decodeIndex + value - 2 + (seedA.toLong() xor XOR_KEY).toInt()
                val extra: Int
                if (fromKeys) {
                    counterValue += 59
                    counterB = counterValue % 128
                    extra = 1
                } else {
                    extra = 0
                }
                status.index = init + extra
                val seedValue = seedC
                // The builder helper gets the state, keyIndex, seedC and the builder and returns
                // the builder. The state's current char is then appended as the first char.
                val first = try {
                    var method = ReflectionCache.methodCache[1792116676]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            Color.alpha(0).toChar(),
                            KeyEvent.getModifierMetaStateMask().toByte() + 78,
                            (ViewConfiguration.getTouchSlop() shr 8) + 1652,
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeNext(0, 1, 0, name)
                        method = owner.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.java,
                            Int::class.java,
                            Any::class.java,
                        )
                        ReflectionCache.methodCache[1792116676] = method
                    }
                    (method as Method).invoke(null, status, keyIndex, seedValue, builder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                (first as StringBuilder).append(status.current)
                // previous is kept because every next char is derived from the one before it.
                status.previous = status.current
                // This XORed copy only serves the null check below; the loop reads keyBytes again
                // and XORs each entry itself.
                var keys = keyBytes
                if (keys != null) {
                    val decoded = ByteArray(keys.size)
                    for (i in keys.indices) {
                        decoded[i] = (keys[i].toLong() xor XOR_KEY).toInt().toByte()
                    }
                    keys = decoded
                }
                val useBytes: Boolean
                if (keys != null) {
                    // When the byte table exists, an odd counterA + 9 picks bytes: counterA 4
                    // gives 13, so keyBytes is read. An even sum, or no table, reads keyShorts.
                    val next = counterA + 9
                    counterB = next % 128
                    useBytes = next % 2 != 0
                } else {
                    useBytes = false
                }
                // count starts at 1 because the first char is already appended, so the loop adds
                // length - 1 more.
                status.count = 1
                while (status.count < value) {
                    if (useBytes) {
                        // Each char is the previous char's code plus ((entry + remaining),
                        // narrowed, XOR counter). toChar keeps only the low 16 bits, so the sums
                        // wrap.
                        val next = (keyBytes!![status.index--].toLong() xor XOR_KEY).toInt().toByte()
                        status.current =
                            (status.previous.code + ((next + remaining).toByte().toInt() xor counter.toInt())).toChar()
                    } else {
                        val next = (keyShorts!![status.index--].toLong() xor XOR_KEY).toInt().toShort()
                        status.current =
                            (status.previous.code + ((next + remaining).toShort().toInt() xor counter.toInt())).toChar()
                    }
                    builder.append(status.current)
                    status.previous = status.current
                    status.count++
                }
            }
            // sb[0] is always set, even when no chars were produced.
            sb[0] = builder.toString()
        }

        /**
         * Decodes a short obfuscated name into k[0]; each byte becomes one char.
         */
        private fun decodeNext(
            i: Int,
            staticKeyIndex: Short,
            keyContent: Byte,
            k: Array<Any?>,
        ) {
            val key = keyTable
            // keyContent 0 gives length 1: the loop stores start once and returns before the table
            // is read. keyContent 1 gives 4 chars.
            val length = keyContent * 3 + 1
            var start = 116 - staticKeyIndex
            // sIndex starts at 3 - 3i and is advanced before each read, so with i = 0 the first
            // table entry used is index 4.
            var sIndex = 3 - i * 3
            val bytes = ByteArray(length)
            if (key == null) {
                start -= length
            }
            var index = 0
            while (true) {
                val next = index + 1
                // Only the low byte of start is stored at each step, so a start outside -128..127
                // wraps.
                bytes[index] = start.toByte()
                if (next == length) {
                    // Bytes are masked to 0..255 so they map to chars without sign extension.
                    k[0] = String(CharArray(length) { (bytes[it].toInt() and 0xFF).toChar() })
                    return
                }
                sIndex++
                start -= key!![sIndex]
                index = next
            }
        }
    }
}
