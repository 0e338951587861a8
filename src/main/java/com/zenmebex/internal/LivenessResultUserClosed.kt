package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import java.lang.reflect.Method
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.tensorflow.lite.Interpreter

/**
 * Subclasses supply the model location and the processing step, and read the interpreter from
 * interpreterFuture; get() on it blocks until loading and the onInterpreterLoaded callback have
 * both finished.
 */
public abstract class LivenessResultUserClosed<I, O> {

    // The model is decrypted and loaded on a background thread as soon as the instance is created.
    protected val interpreterFuture: Future<Interpreter?> =
        Executors.newSingleThreadExecutor().submit(Callable<Interpreter?> { loadInterpreter() })

    /**
     * Runs on the executor thread and returns null when the asset call throws, so callers of
     * interpreterFuture must handle a null interpreter.
     */
    private fun loadInterpreter(): Interpreter? {
        // The value returned by decryptAsset is cast to Interpreter further down, so it must be an
        // Interpreter instance.
        val result = runCatching {
            NativeLibWrapper.decryptAsset(getModelPath() + decrypt("", 4 - View.resolveSize(0, 0)).intern())
        }
        // On failure, the log entry holds the exception message (empty if null), a newline, then
        // every stack frame joined by a decoded separator.
        val error = result.exceptionOrNull()
        if (error != null) {
            val tag = decrypt("", 13 - ExpandableListView.getPackedPositionGroup(0L)).intern()
            val builder = StringBuilder()
            val message = error.message ?: ""
            SdkLogger.log(
                tag,
                builder.append(message).append('\n').append(
                    error.stackTrace.joinToString(
                        decrypt("", 1 - (ViewConfiguration.getScrollDefaultDelay() shr 16)).intern()
                    )
                ).toString()
            )
        }
        // The callback runs before the future completes, so setup done inside it is visible to
        // anyone who waits on interpreterFuture.
        if (result.isSuccess) {
            onInterpreterLoaded(result.getOrNull() as Interpreter)
        }
        // Success and failure are exclusive here, so null is returned exactly when the callback
        // was skipped.
        return if (result.isFailure) null else result.getOrNull() as Interpreter
    }

    // Called on the loading thread once the model has been loaded successfully.
    public open fun onInterpreterLoaded(interpreter: Interpreter) {
    }

    /**
     * Implementations will usually need the loaded interpreter from interpreterFuture.
     */
    public abstract fun process(input: I): O

    /**
     * This is read during base-class construction, on the loading thread, as soon as the instance
     * is created.
     */
    public abstract fun getModelPath(): String

    private companion object {
        /**
         * Each key is widened to Long, XORed with a 64-bit mask and cut back to its low 16 bits by
         * toInt().toChar() before use.
         */
        private const val SECOND_MIX_KEY = '\u8feb'
        private const val SECOND_ROUND_KEY = '\u65f4'
        private const val FIRST_MIX_KEY = '\u5992'
        private const val FIRST_ROUND_KEY = '\u6e29'

        /**
         * decodeName reads this table only when asked for more than one byte.
         */
        private val NAME_TABLE: ByteArray? = byteArrayOf()

        /**
         * Decodes an encoded string constant two characters at a time through sixteen cipher rounds.
         * The round and advance steps are resolved by reflection and cached.
         */
        private fun decrypt(encrypted: String, length: Int): String {
            // The input is read in pairs, so it needs an even number of characters; an odd count
            // fails on the second read of the last pair.
            val input = encrypted.toCharArray()
            val state = CipherState()
            val output = CharArray(input.size)
            state.index = 0
            val block = CharArray(2)
            // Nothing in this loop changes state.index except the reflective advance call at its
            // end, so the loop relies on that call to move forward.
            while (state.index < input.size) {
                var position = state.index
                block[0] = input[position]
                position++
                block[1] = input[position]
                // The sum starts at 58224 and drops by 40503 each round, for example 58224, then
                // 17721, then -22782, giving a different offset in every round.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val right = block[1]
                    // The left character is combined with the sum and with itself shifted left by
                    // 4 plus the masked key; the step method then receives this value, the right
                    // character, the left character shifted right by 5, and the round key.
                    val firstMixed = (block[0].code + sum) xor
                        ((block[0].code shl 4) + (FIRST_MIX_KEY.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val firstShifted = block[0].code ushr 5
                    val methodCache = ReflectionCache.methodCache
                    val firstResult: Char
                    try {
                        // The step method is resolved once and then reused from the cache for
                        // every later round and call.
                        var method = methodCache[709207841]
                        if (method == null) {
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val complexToFloat = TypedValue.complexToFloat(0)
                            val owner = ReflectionCache.loadClass(
                                (1 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)).toChar(),
                                39 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                                1353 - (ViewConfiguration.getTouchSlop() shr 8)
                            ) as Class<*>
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(decodeName(0, 1.toByte(), 0), intType, intType, intType, intType)
                            methodCache[709207841] = method
                        }
                        firstResult = (method as Method).invoke(
                            null, right.code, firstMixed, firstShifted, FIRST_ROUND_KEY.code
                        ) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps exceptions thrown by the target, so the underlying
                        // cause is rethrown when present.
                        throw e.cause ?: e
                    }
                    // The new right character feeds the second half-round straight away, so these
                    // two half-rounds must stay in this order.
                    block[1] = firstResult
                    val left = block[0]
                    val secondMixed = (block[1].code + sum) xor
                        ((block[1].code shl 4) + (SECOND_MIX_KEY.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code)
                    val secondShifted = block[1].code ushr 5
                    val secondResult: Char
                    try {
                        // This uses the same cache key as the first half-round, so the method
                        // stored there earlier in the round is the one reused.
                        var method = methodCache[709207841]
                        if (method == null) {
                            val loaderKey = (-16777216 - Color.rgb(0, 0, 0)).toChar()
                            val loaderLength = 39 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(
                                loaderKey,
                                loaderLength,
                                1354 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                            ) as Class<*>
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(decodeName(0, 1.toByte(), 0), intType, intType, intType, intType)
                            methodCache[709207841] = method
                        }
                        secondResult = (method as Method).invoke(
                            null, left.code, secondMixed, secondShifted, SECOND_ROUND_KEY.code
                        ) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = secondResult
                    // Both block characters are written back on every round, so after sixteen
                    // rounds the pair holds the fully transformed characters.
                    sum -= 40503
                    round++
                }
                // The output pair goes to the same positions as the input pair, so output stays
                // the same length as the input.
                val outputIndex = state.index
                output[outputIndex] = block[0]
                output[outputIndex + 1] = block[1]
                try {
                    val methodCache = ReflectionCache.methodCache
                    var method = methodCache[522067635]
                    if (method == null) {
                        val complexToFloat = TypedValue.complexToFloat(0)
                        val loaderKey =
                            ((if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 15034).toChar()
                        val loaderLength = 45 - (ViewConfiguration.getScrollBarSize() shr 8)
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val owner = ReflectionCache.loadClass(
                            loaderKey,
                            loaderLength,
                            2843 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1)
                        ) as Class<*>
                        // The advance method takes two Object parameters and is called with the
                        // state object in both.
                        method = owner.getMethod(decodeName(0, 0.toByte(), 0), Any::class.java, Any::class.java)
                        methodCache[522067635] = method
                    }
                    // Advances the state to the next pair of characters.
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length characters are returned, so length must not exceed the input
            // size.
            return String(output, 0, length)
        }

        /**
         * Builds a name of count*4+1 characters, each the running total of a start value of 105
         * minus seed plus bytes from NAME_TABLE beginning at offset*4+4.
         */
        private fun decodeName(offset: Int, seed: Byte, count: Int): String {
            var value = 105 - seed
            val size = count * 4 + 1
            val table = NAME_TABLE
            var position = offset * 4 + 4
            val bytes = ByteArray(size)
            val last = size - 1
            // With no table, the start value and read position are shifted by one step.
            if (table == null) {
                value += last
                position++
            }
            var index = 0
            // With count 0, as in every call in this class, the loop exits after one byte, so the
            // name is a single character with code 105 minus seed and the table is never read.
            while (true) {
                bytes[index] = value.toByte()
                if (index == last) {
                    return String(CharArray(size) { (bytes[it].toInt() and 0xFF).toChar() })
                }
                // Each table byte is added to the running value, which is then truncated to a byte
                // when stored.
                value += table!![position]
                position++
                index++
            }
        }
    }
}
