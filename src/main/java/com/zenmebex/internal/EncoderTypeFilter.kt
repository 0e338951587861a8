/*
 * Acts as a predicate over MediaCodecInfo that accepts only encoders whose supported MIME types
 * include one type string, which it rebuilds at call time. invoke hands each codec to
 * isMatchingEncoder, which asks decodeString for the type string. decodeString derives round keys
 * from encodedInts through a reflectively loaded int method and deciphers its input in two-int
 * blocks with a 16-round Feistel network. Every method name it looks up comes from decodeName,
 * which walks the encodedData byte table. The counters are unsynchronized vars on a singleton, so
 * concurrent calls interleave their updates.
 */
package com.zenmebex.internal

import android.graphics.ImageFormat
import android.media.MediaCodecInfo
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method

internal object EncoderTypeFilter : (MediaCodecInfo) -> Boolean {
    /**
     * Step counters for decodeString that only feed each other and never change what it returns.
     */
    private var cursorA = 0
    private var cursorB = 1

    // Obfuscation counters; their parity keeps the NullPointerException branches unreachable.
    private var counterA = 0
    private var counterB = 1
    /**
     * Integer table that becomes the round keys; the Feistel loop reads indexes 0 to 17 of it.
     */
    private var encodedInts: IntArray? = intArrayOf()
    private val dataOffset = 88
    /**
     * Byte table that decodeName walks to rebuild method names; it is not read when a name is one
     * byte long.
     */
    private var encodedData: ByteArray? = byteArrayOf()

    init {
        // With counterB at 1 the step is 20, which is even, so loading the object does not throw
        // and counterA becomes 20.
        val step = counterB + 19
        counterA = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
    }

    override fun invoke(codecInfo: MediaCodecInfo): Boolean {
        // On the first call counterB is still 1, which gives 94, so the even branch runs and
        // counterA becomes 94.
        val step = counterB + 93
        counterA = step % 128
        if (step % 2 == 0) {
            val result = isMatchingEncoder(codecInfo)
            // Reseeds counterB from counterA, which isMatchingEncoder may have changed: 12 after a
            // first-call match gives 101, and 94 after a miss gives 55, both of which make the
            // next step even.
            counterB = (counterA + 89) % 128
            return result
        }
        isMatchingEncoder(codecInfo)
        throw NullPointerException()
    }

    private fun isMatchingEncoder(codecInfo: MediaCodecInfo): Boolean {
        // After a first invoke counterA is 94, so the step is 211 and the odd, working branch
        // runs.
        val step = counterA + 117
        counterB = step % 128
        if (step % 2 != 0) {
            var matches = false
            // Decoders are rejected before any decoding, so the reflective lookups run only for
            // encoders.
            if (codecInfo.isEncoder) {
                val supportedTypes = codecInfo.supportedTypes
                val decoded = arrayOfNulls<Any>(1)
                // decodeString writes its result into the one-slot array instead of returning it.
                decodeString(intArrayOf(), 8 - TextUtils.lastIndexOf("", '0'), decoded)
                // contains compares with equals, so an encoder passes when any supported type
                // equals the decoded string exactly, case included.
                if (supportedTypes.contains((decoded[0] as java.lang.String).intern())) {
                    val next = counterB + 57
                    counterA = next % 128
                    matches = true
                }
            }
            return matches
        }
        codecInfo.isEncoder
        throw NullPointerException()
    }

    // Rethrows the cause of a failed reflective call when there is one.
    private inline fun <T> unwrapCause(block: () -> T): T =
        try {
            block()
        } catch (e: Throwable) {
            // Method.invoke wraps whatever the target throws in InvocationTargetException, so this
            // rethrows the original; a Throwable with no cause is rethrown unchanged.
            throw e.cause ?: e
        }

    // Decodes a string with a 16-round Feistel cipher whose key schedule and round function are loaded reflectively.
    private fun decodeString(encoded: IntArray, length: Int, out: Array<Any?>) {
        // Carries left, right and position between this loop and the reflective round and step
        // methods, which receive it as arguments.
        val state = CipherState()
        val block = CharArray(4)
        // Each encoded int yields two 16-bit chars, so 4 ints fill 8 chars.
        val decoded = CharArray(encoded.size * 2)
        // Keys are derived from encodedInts twice through the same reflective int method; the
        // first pass only fixes keyCount, and the second supplies the values.
        var keys = encodedInts
        if (keys != null) {
            val step = cursorB + 109
            cursorA = step % 128
            val transformed = IntArray(keys.size)
            for (index in keys.indices) {
                val innerStep = cursorA + 105
                cursorB = innerStep % 128
                val key = keys[index]
                transformed[index] = unwrapCause {
                    val cache = ReflectionCache.methodCache
                    // Lookups are cached under a fixed id, so the class load and name decoding run
                    // only while ReflectionCache has no entry.
                    var method = cache.get(-132022066)
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                            View.MeasureSpec.getSize(0) + 48,
                            2201 - ImageFormat.getBitsPerPixel(0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 1, name)
                        // The method is looked up as static with one primitive int parameter,
                        // which is why invoke passes null as its receiver.
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache.put(-132022066, method)
                    }
                    (method as Method).invoke(null, key) as Int
                }
            }
            keys = transformed
        }
        // A null encodedInts fails here with NullPointerException before any block is read.
        val keyCount = keys!!.size
        val roundKeys = IntArray(keyCount)
        var sourceKeys = encodedInts
        if (sourceKeys != null) {
            val step = cursorA + 31
            cursorB = step % 128
            val transformed = IntArray(sourceKeys.size)
            for (index in sourceKeys.indices) {
                val key = sourceKeys[index]
                transformed[index] = unwrapCause {
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(-132022066)
                    if (method == null) {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val type = ReflectionCache.loadClass(
                            View.MeasureSpec.getMode(0).toChar(),
                            (Process.myTid() shr 22) + 48,
                            (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 2201
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 1, name)
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache.put(-132022066, method)
                    }
                    (method as Method).invoke(null, key) as Int
                }
            }
            sourceKeys = transformed
        }
        // keyCount entries are copied, but the rounds read indexes up to 17, so at least 18 keys
        // are required.
        System.arraycopy(sourceKeys, 0, roundKeys, 0, keyCount)

        state.position = 0
        // The loop ends only once state.position reaches encoded.size; only the reflective calls
        // that receive state can move it.
        while (state.position < encoded.size) {
            var position = state.position
            // Each block spans two ints, whose high and low halves become four chars; for example
            // 0x00410042 gives 0x0041 and 0x0042. Because encoded[position + 1] is read, encoded
            // must have an even size.
            block[0] = (encoded[position] shr 16).toChar()
            block[1] = encoded[position].toChar()
            block[2] = (encoded[position + 1] shr 16).toChar()
            position++
            block[3] = encoded[position].toChar()
            // Reassembles the chars into two 32-bit halves, the inverse of the split above.
            state.left = (block[0].code shl 16) + block[1].code
            state.right = (block[2].code shl 16) + block[3].code
            CipherState.prepare(roundKeys)
            // Each round XORs a key into left and runs the mix on it; then right moves into left,
            // and the value the reflective round method returns becomes the new right.
            for (round in 0 until 16) {
                state.left = state.left xor roundKeys[round]
                val mixed = CipherState.mix(state.left)
                val result = unwrapCause {
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(-598998207)
                    if (method == null) {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val type = ReflectionCache.loadClass(
                            ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 41400).toChar(),
                            TextUtils.indexOf("", '0', 0, 0) + 44,
                            768 - (KeyEvent.getMaxKeyCode() shr 16)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = type.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                            Any::class.java
                        )
                        cache.put(-598998207, method)
                    }
                    (method as Method).invoke(null, state, mixed, state, state) as Int
                }
                state.left = state.right
                state.right = result
            }
            // Undoes the last round's swap, then XORs keys 16 and 17 into the halves.
            val left = state.left
            val swapped = state.right
            state.left = swapped
            state.right = left
            val right = left xor roundKeys[16]
            state.right = right
            val newLeft = swapped xor roundKeys[17]
            state.left = newLeft
            block[0] = (newLeft ushr 16).toChar()
            block[1] = newLeft.toChar()
            block[2] = (right ushr 16).toChar()
            block[3] = right.toChar()
            CipherState.prepare(roundKeys)
            val offset = state.position
            // Chars are written at twice the block's int offset, matching two chars per int.
            decoded[offset * 2] = block[0]
            decoded[offset * 2 + 1] = block[1]
            decoded[offset * 2 + 2] = block[2]
            decoded[offset * 2 + 3] = block[3]
            unwrapCause {
                val cache = ReflectionCache.methodCache
                var method = cache.get(2060439031)
                if (method == null) {
                    val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                    val type = ReflectionCache.loadClass(
                        (TextUtils.lastIndexOf("", '0') + 1).toChar(),
                        Process.getGidForName("") + 46,
                        2358 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 2, name)
                    method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                    cache.put(2060439031, method)
                }
                (method as Method).invoke(null, state, state)
            }
        }
        // Only the first length chars are kept, so trailing chars of the last block are dropped.
        out[0] = String(decoded, 0, length)
    }

    // Rebuilds a reflective method name from the byte table.
    private fun decodeName(count: Byte, start: Int, seed: Byte, out: Array<Any?>) {
        // The first char is seed + 112, and each later char is the previous value minus the next
        // table byte, giving count * 3 + 1 chars; with count 0 the loop returns after one byte
        // without reading the table.
        var current = seed + 112
        val source = encodedData
        val size = count * 3 + 1
        var position = 4 - start * 2
        val bytes = ByteArray(size)
        var index = -1
        val last = size - 1
        if (source == null) {
            val next = position + 1
            current = position - current
            position = next
        }
        while (true) {
            index++
            bytes[index] = current.toByte()
            if (index == last) {
                // Masking with 0xff maps bytes above 127 to chars 128 to 255 instead of negative
                // values.
                out[0] = String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                return
            }
            val value = source!![position]
            position++
            current -= value
        }
    }
}
