/*
 * Scores a pair of bitmaps with a TensorFlow Lite model obtained from the superclass's interpreter
 * future, and supplies that model's path as a string decoded at run time. process passes the pair
 * to runModel, which converts both bitmaps into one two-entry float tensor and reads the single
 * output value. getModelPath calls the companion's decrypt, which uses decodeString to build
 * method names and calls helpers looked up by reflection and cached in ReflectionCache. The
 * companion counters are shared by every instance and are rewritten modulo 128 on most calls, so
 * their values depend on the order of earlier calls.
 */
package com.zenmebex.internal

import android.graphics.Bitmap
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import org.tensorflow.lite.Interpreter

/**
 * Runs the TensorFlow Lite interpreter on a pair of bitmaps and returns the model's single output value.
 */
class LivenessResultContract : LivenessResultUserClosed<Pair<Bitmap, Bitmap>, Float>() {
    private val converter = BitmapToFloatTensor
    /**
     * One-element output buffer that the interpreter writes into; it belongs to the instance and
     * is overwritten on each run, so a score must be read before the next call.
     */
    private val result = floatArrayOf(0.0f)

    override fun process(
        mediaSet: Pair<Bitmap, Bitmap>
    ): Float {
        // The parity of this sum picks the branch: with mediaSetCounter at 1 the sum is 18, which
        // is even, so the score is returned and analysesCounter becomes 92.
        val counter = mediaSetCounter + 17
        analysesCounter = counter % 128
        if (counter % 2 == 0) {
            val value = runModel(mediaSet)
            analysesCounter = (mediaSetCounter + 91) % 128
            return value
        }
        runModel(mediaSet)
        throw NullPointerException()
    }

    override fun getModelPath(): String {
        val counter = mediaSetCounter + 49
        analysesCounter = counter % 128
        // decrypt writes its result into slot 0 of this holder rather than returning it.
        val decoded = arrayOfNulls<Any>(1)
        decrypt(false, "", IntArray(0), decoded)
        // Interning makes equal path strings share one instance across calls.
        val name = (decoded[0] as String).intern()
        val check = mediaSetCounter + 111
        analysesCounter = check % 128
        if (check % 2 == 0) {
            return name
        }
        throw NullPointerException()
    }

    private fun runModel(mediaSet: Pair<Bitmap, Bitmap>): Float {
        // Waits at most five seconds for the interpreter; if it is still absent after that wait,
        // the method returns 0 instead of running the model.
        val interpreter: Interpreter? = interpreterFuture.get(5, TimeUnit.SECONDS)
        if (interpreter == null) {
            mediaSetCounter = (analysesCounter + 21) % 128
            return 0.0f
        }
        val data_size = 2
        // 3 floats per pixel, R, G and B
        analysesCounter = (mediaSetCounter + 85) % 128
        // The batch dimension holds both frames, and its height and width come from the first
        // bitmap; both slots are replaced below by the converter's output.
        val input = Array(data_size) { Array(mediaSet.first.height) { Array(mediaSet.first.width) { FloatArray(3) } } }
        // The converter returns a batched array, and only its first entry is kept for each frame.
        input[0] = BitmapToFloatTensor.convert(mediaSet.first)[0]
        input[1] = BitmapToFloatTensor.convert(mediaSet.second)[0]
        var score = 0.0f
        try {
            // The model fills result in place, so the score is read from result[0] only after this
            // call succeeds.
            interpreter.run(input, result)
            score = result[0]
        } catch (exception: java.lang.Exception) {
            return score
        }
        analysesCounter = (mediaSetCounter + 53) % 128
        return score
    }

    companion object {
        private var cipherBytes : ByteArray? = null
        private var keyOffset2 : Int = 0

        private var stateA: Int = 0
        private  var stateB: Int = 1
        /**
         * These counters are kept in 0..127 by the modulo applied after each update, and they are
         * shared across all instances.
         */
        private var analysesCounter = 0
        private var mediaSetCounter = 1
        private var encodedChars: CharArray? = CharArray(0)

        /**
         * Runs once when the companion is loaded, so cipherBytes and keyOffset2 are set before any
         * decode.
         */
        init {
            initCipher()
        }

        private fun initCipher(): Unit {
            cipherBytes = ByteArray(0)
            keyOffset2 = 209
        }

        // Builds a string whose bytes accumulate the deltas stored in cipherBytes.
        private fun decodeString(offset: Short, length: Int, decrypted: Byte, decodedArr:  Array<Any?>): Unit {
            val arr: ByteArray? = cipherBytes
            // The first output byte is this key; each later byte adds the next stored delta to the
            // running key, wrapping to a byte.
            var key: Int = 110 - decrypted
            // The output size is 1 minus three times length, so only zero or negative lengths give
            // a positive size; a length of 0 gives a one-byte string.
            val decodedSize: Int = 1 - length * 3
            var offset1: Int = 4 - offset * 3
            val decodedBytes = kotlin.ByteArray(decodedSize)
            if (arr == null) {
                offset1++
                key += decodedSize
            }
            var byteIndex = 0
            while (true) {
                decodedBytes[byteIndex] = key.toByte()
                if (++byteIndex == decodedSize) {
                    // Each byte becomes one char with a zero high byte
                    decodedArr[0] = String(CharArray(decodedSize) { (decodedBytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Deltas are read forward from offset1, one per output byte after the first.
                key += arr!![offset1]
                offset1++
            }
        }

        // Decodes a string from the encoded character table through reflectively loaded helpers.
        @JvmStatic
        private fun decrypt(reverse: Boolean, key: String?, params: IntArray, out: Array<Any?>): Unit {
            stateA = (stateB + 101) % 128
            // A null key skips the key-driven pass below entirely.
            val keyBytes: ByteArray? = key?.toByteArray(charset(""))
            val positionHolder = DecodeState()
            // params carries, in order, the start index, the count of chars to take, the value
            // subtracted at the end and the rotation amount.
            val state: Int = params[0]
            val size: Int = params[1]
            val revert: Int = params[2]
            val offset: Int = params[3]
            var encrypted: CharArray? = encodedChars
            try {
                // When an encoded table is present, each of its chars is first mapped through a
                // one-argument helper into a new array of the same length.
                if (encrypted != null) {
                    stateA = (stateB + 21) % 128
                    val length = encrypted.size
                    val plain = CharArray(length)
                    for (index in 0 until length) {
                        val cache = ReflectionCache.methodCache
                        // Each reflected helper is looked up once, stored under its integer key
                        // and reused from the cache on later calls.
                        var method = cache[-1784019030]
                        if (method == null) {
                            val elapsed = SystemClock.elapsedRealtime()
                            val type = ReflectionCache.loadClass(
                                (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                                40 - TextUtils.indexOf("", '0', 0),
                                (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) + 2801
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeString(0, 0, 2, name)
                            method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-1784019030] = method
                        }
                        plain[index] = (method as Method).invoke(null, encrypted[index].code) as Char
                    }
                    encrypted = plain
                }
                var decrypted = CharArray(size)
                // Takes size chars starting at the start index; a range beyond the table's end
                // makes arraycopy throw.
                System.arraycopy(encrypted, state, decrypted, 0, size)
                if (keyBytes != null) {
                    val temp = CharArray(size)
                    positionHolder.position = 0
                    var previous = '\u0000'
                    while (true) {
                        val j = positionHolder.position
                        if (j >= size) {
                            decrypted = temp
                            break
                        }
                        stateB = (stateA + 111) % 128
                        // A key byte equal to 1 picks one two-argument helper and any other value
                        // picks the other; both combine the current char with the previous output
                        // char.
                        if (keyBytes[j] == 1.toByte()) {
                            val cache = ReflectionCache.methodCache
                            var method = cache[1515016456]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    (7653 - KeyEvent.getDeadChar(0, 0)).toChar(),
                                    (Process.myTid() shr 22) + 37,
                                    1931 - TextUtils.lastIndexOf("", '0')
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeString(0, 0, 0, name)
                                method = type.getMethod(
                                    name[0] as String,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[1515016456] = method
                            }
                            temp[j] = (method as Method).invoke(null, decrypted[j].code, previous.code) as Char
                            stateA = (stateB + 107) % 128
                        } else {
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1505115199]
                            if (method == null) {
                                val nanos = SystemClock.elapsedRealtimeNanos()
                                val type = ReflectionCache.loadClass(
                                    (1 - (if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1)).toChar(),
                                    40 - TextUtils.lastIndexOf("", '0', 0),
                                    (ViewConfiguration.getScrollDefaultDelay() shr 16) + 112
                                ) as Class<*>
                                method = type.getMethod(
                                    "",
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[-1505115199] = method
                            }
                            temp[j] = (method as Method).invoke(null, decrypted[j].code, previous.code) as Char
                        }
                        // Chaining on the previous output char means every char depends on all the
                        // chars before it.
                        previous = temp[positionHolder.position]
                        val cache = ReflectionCache.methodCache
                        var method = cache[-886643250]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionType(0L).toChar(),
                                53 - TextUtils.getTrimmedLength(""),
                                ExpandableListView.getPackedPositionChild(0L) + 553
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeString(0, 0, 3, name)
                            method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-886643250] = method
                        }
                        // Advances the shared position
                        (method as Method).invoke(null, positionHolder, positionHolder)
                    }
                }
                // Rotates left by offset: with size 5 and offset 2, the sequence abcde becomes
                // cdeab.
                if (offset > 0) {
                    val copy = CharArray(size)
                    System.arraycopy(decrypted, 0, copy, 0, size)
                    val copyLength = size - offset
                    System.arraycopy(copy, 0, decrypted, copyLength, offset)
                    System.arraycopy(copy, offset, decrypted, 0, copyLength)
                    stateA = (stateB + 97) % 128
                }
                // Reversal runs after rotation, so their order changes the result.
                if (reverse) {
                    stateB = (stateA + 91) % 128
                    val reversed = CharArray(size)
                    for (k in 0 until size) {
                        positionHolder.position = k
                        reversed[k] = decrypted[size - k - 1]
                    }
                    decrypted = reversed
                }
                // Each char is lowered by the value in params[2], the same value tested here.
                if (revert > 0) {
                    for (l in 0 until size) {
                        positionHolder.position = l
                        decrypted[l] = decrypted[l] - params[2]
                    }
                }
                out[0] = String(decrypted)
            } catch (e: Throwable) {
                // Reflective calls wrap failures in InvocationTargetException, so the underlying
                // cause is rethrown when there is one.
                throw e.cause ?: e
            }
        }
    }
}
