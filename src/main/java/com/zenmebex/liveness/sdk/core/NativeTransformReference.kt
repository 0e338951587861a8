/*
 * Wraps NativeLibWrapper.transform as a two-argument Kotlin function reference that takes a byte
 * array and a length, bound to the receiver given at construction. A call to invoke passes through
 * transformBytes, which casts the bound receiver and forwards both arguments to the native
 * wrapper. Both methods read and write the companion's counterA and counterB, which every instance
 * shares. Their parity decides whether the transformed bytes come back or an exception is thrown.
 * The companion also holds the routines that build the reference's name and signature strings,
 * resolving helper methods by reflection and caching them in ReflectionCache.methodCache.
 */
package com.zenmebex.liveness.sdk.core

import android.media.AudioTrack
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.internal.IntHolder
import com.zenmebex.internal.ReflectionCache
import java.lang.reflect.Method
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference bound to a [NativeLibWrapper] that transforms a byte array;
 * the referenced name and signature are decoded when the reference is created.
 */
internal class NativeTransformReference(receiver: Any?) : FunctionReferenceImpl(
    2,
    receiver,
    NativeLibWrapper::class.java,
    decodeString("", 17 + java.lang.Long.signum(ExpandableListView.getPackedPositionForChild(0, 0))).intern(),
    decodeString("", 23 - (ViewConfiguration.getEdgeSlop() shr 16)).intern(),
    0
), (ByteArray, Int) -> Any? {

    /**
     * Returns the transformed bytes only when counterB is odd on entry. Adding 3 to an odd
     * counterB gives an even counterA, which transformBytes needs, and the net additions of 109,
     * 45 and 55 make exit odd. Because counterB then becomes exit % 128, it stays odd for the next
     * call. Trace from the initial counterB = 1: counterA = 4, transformBytes leaves counterA =
     * 30, exit = 85, counterB = 85, and the result is returned.
     */
    override fun invoke(data: ByteArray, length: Int): ByteArray {
        val entry = counterB + 3
        counterA = entry % 128
        val result = transformBytes(data, length)
        // Counter check; the expected path returns the result.
        val exit = counterA + 55
        counterB = exit % 128
        if (exit % 2 != 0) {
            return result
        }
        throw NullPointerException()
    }

    /**
     * Forwards data and length to NativeLibWrapper.transform with boundReceiver, which must be a
     * NativeLibWrapper or the cast throws ClassCastException. The native call runs before the
     * parity checks, so it has already happened when either exception below is thrown. With
     * counterA even on entry, entry is odd and exit keeps counterA's parity, so the result is
     * returned; with counterA odd, the ArithmeticException fires. Example: counterA = 4 gives
     * entry 113, counterB = 113, exit 158, counterA = 30.
     */
    private fun transformBytes(data: ByteArray, length: Int): ByteArray {
        val entry = counterA + 109
        counterB = entry % 128
        val result = NativeLibWrapper.transform(boundReceiver as NativeLibWrapper, data, length)
        if (entry % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        // Counter check; the expected path returns the result.
        val exit = counterB + 45
        counterA = exit % 128
        if (exit % 2 == 0) {
            return result
        }
        throw NullPointerException()
    }

    companion object {
        /**
         * Table read by decodeAscii for every byte after the first; initStatics replaces the null
         * initializer with an empty array.
         */
        private var buffer: ByteArray? = null
        private var bufferSize: Int = 0
        private fun initStatics() {
            buffer = ByteArray(0)
            bufferSize = 130
        }

        /**
         * Must stay below buffer and bufferSize. Companion initializers run in textual order, so a
         * block placed above them would have its assignments overwritten by their null and zero
         * initializers.
         */
        init {
            initStatics()
        }

        /**
         * Counters kept modulo 128 by decodeString; their parity picks how each character pair is
         * loaded.
         */
        private var indexA = 0
        private var indexB = 1
        /**
         * Shared by invoke and transformBytes across all instances and never reset, so each call's
         * outcome depends on every earlier call.
         */
        private var counterA = 0
        private var counterB = 1
        /**
         * Key characters for the per-round mixing in decodeString: charKeyA and charKeyB feed the
         * high half, charKeyC and charKeyD the low half.
         */
        private var charKeyA = '\u011a'
        private var charKeyB = '\u8a30'
        private var charKeyC = '\u1d25'
        private var charKeyD = '\u045b'

        /**
         * Runs the three-argument decoder into a one-slot array and casts its single entry back to
         * String.
         */
        private fun decodeString(ptr: String, len: Int): String {
            val resultArray = arrayOfNulls<Any>(1)
            decodeString(ptr, len, resultArray)
            return resultArray[0] as String
        }

        /**
         * Walks the source two characters at a time, using cursor.getMediaSet as the position.
         * Each pair goes through up to 16 rounds. In each round a helper found by reflection
         * computes a new low character from the pair, the round value d and a key, then a new high
         * character the same way from the updated low one. The pair is stored at the cursor
         * position, a second helper advances the cursor, and the output is cut to len characters.
         */
        private fun decodeString(ptr: String, len: Int, resultArray: Array<Any?>) {
            val source = ptr.toCharArray()
            val cursor = IntHolder()
            val decoded = CharArray(source.size)
            cursor.getMediaSet = 0
            val chunk = CharArray(2)
            while (cursor.getMediaSet < source.size) {
                val step = indexB + 107
                indexA = step % 128
                var d = 58224
                var position = cursor.getMediaSet
                var round: Int
                // The parity of indexB + 107 chooses how the pair is loaded and whether the rounds
                // start at 1 instead of 0.
                if (step % 2 != 0) {
                    chunk[1] = source[position]
                    chunk[0] = source[position shl 0]
                    round = 1
                } else {
                    chunk[0] = source[position]
                    position++
                    chunk[1] = source[position]
                    round = 0
                }
                while (round < 16) {
                    indexB = (indexA + 61) % 128
                    val cache = ReflectionCache.methodCache
                    val low = chunk[1]
                    val lowMix = (chunk[0].code + d) xor
                        ((chunk[0].code shl 4) + (charKeyC.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val lowShift = chunk[0].code ushr 5
                    val lowKey = charKeyD
                    // The helper is looked up once under key 709207841 and then reused. Its class
                    // comes from ReflectionCache.loadClass with computed arguments, and its name
                    // from decodeAscii.
                    chunk[1] = try {
                        var method = cache[709207841]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (48 - AndroidCharacter.getMirror('0').code).toChar(),
                                ((android.os.Process.getThreadPriority(0) + 20) shr 6) + 39,
                                java.lang.Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 1352
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeAscii(0, 0, 0, name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, intType, intType, intType, intType)
                            cache[709207841] = method
                        }
                        (method as Method).invoke(null, low.code, lowMix, lowShift, lowKey.code) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps a helper's own exception in InvocationTargetException,
                        // so rethrowing the cause surfaces the original failure; a failure with no
                        // cause is rethrown as it is.
                        throw e.cause ?: e
                    }
                    val high = chunk[0]
                    val highMix = (chunk[1].code + d) xor
                        ((chunk[1].code shl 4) + (charKeyA.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val highShift = chunk[1].code ushr 5
                    val highKey = charKeyB
                    chunk[0] = try {
                        // Uses the same cache key as the low-half helper, so after the first round
                        // this lookup reuses the method already stored.
                        var method = cache[709207841]
                        if (method == null) {
                            val maxVolume = AudioTrack.getMaxVolume()
                            val owner = ReflectionCache.loadClass(
                                (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                                40 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                                1352 - TextUtils.indexOf("", '0')
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeAscii(0, 0, 0, name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, intType, intType, intType, intType)
                            cache[709207841] = method
                        }
                        (method as Method).invoke(null, high.code, highMix, highShift, highKey.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Changed only after both halves, so the low and high updates of one round
                    // share the same d; it starts at 58224 and drops by 40503 per round.
                    d -= 40503
                    round++
                }
                val target = cursor.getMediaSet
                // The output pair lands at the same position the input pair was read from.
                decoded[target] = chunk[0]
                decoded[target + 1] = chunk[1]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[522067635]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            ((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 15034).toChar(),
                            TextUtils.indexOf("", '0', 0, 0) + 46,
                            2843 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeAscii(0, 1, 0, name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[522067635] = method
                    }
                    // Advances the cursor past the decoded pair.
                    (method as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            resultArray[0] = String(decoded, 0, len)
        }

        /**
         * Builds an ISO-8859-1 string of 1 - len * 2 bytes, so len 0 yields a single character.
         * While buffer is set, the first byte is hi + 104; each later byte subtracts the next
         * buffer entry, starting at index 4 - lo * 2, from the running value.
         */
        private fun decodeAscii(len: Byte, hi: Short, lo: Short, resultArray: Array<Any?>) {
            var value = hi + 104
            val buf = buffer
            val size = 1 - len * 2
            var keyIndex = 3 - lo * 2
            val result = ByteArray(size)
            var i1 = -1
            val last = size - 1
            if (buf == null) {
                value = -last + keyIndex
                i1 = -1
            }
            while (true) {
                i1++
                result[i1] = value.toByte()
                keyIndex++
                if (i1 == last) {
                    resultArray[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                value = -buf!![keyIndex] + value
            }
        }
    }
}
