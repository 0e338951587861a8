/*
 * Runs a coroutine body that, on its first resume, asks AnalysisController.dispatch to launch work
 * for the owner and, when a Job comes back, posts ViewState.Started to the owner's status target.
 * invoke goes through execute, which makes a fresh copy with create and runs its invokeSuspend
 * with a Unit result. When label is not zero, invokeSuspend instead builds a message with
 * decodeStatusText and throws it as IllegalStateException. The companion keeps four counters
 * (stateA, stateB, decodeFlowA, decodeFlowB) that every method moves modulo 128, and all instances
 * share them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.lang.reflect.Method
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Arity 2 matches Function2 (scope and continuation); owner is carried unchanged into every copy
 * made by create.
 */
internal class AnalysisCoroutine(
    private val owner: AnalysisController,
    completion: Continuation<in AnalysisCoroutine>?
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<in Unit>, Any?> {
    /**
     * Zero selects the dispatch path in invokeSuspend; any other value leads to the thrown
     * message.
     */
    private var label = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val created = AnalysisCoroutine(owner, completion as Continuation<in AnalysisCoroutine>)
        // Each counter update adds a constant to the other counter and keeps the remainder modulo
        // 128, so both stay in 0..127 from non-negative starts; with stateA = 0, step is 23,
        // stateB becomes 23 and the odd step returns at once.
        val step = stateA + 23
        stateB = step % 128
        if (step % 2 != 0) {
            return created as Continuation<Unit>
        }
        // Opaque branch: fails with ArithmeticException
        val crash = 96 / 0
        return created as Continuation<Unit>
    }

    /**
     * Returns whatever execute yields, moving stateB before the call and stateA after it.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<in Unit>): Any? {
        val step = stateA + 31
        stateB = step % 128
        val parity = step % 2
        val result = execute(scope, continuation)
        val next = stateB + 21
        stateA = next % 128
        val nextParity = next % 2
        return result
    }

    /**
     * Runs a fresh copy rather than this instance, so each call starts from label zero;
     * Result.success(Unit) is the first resume value that getOrThrow in invokeSuspend accepts.
     */
    private fun execute(scope: CoroutineScope, continuation: Continuation<in Unit>): Any? {
        val step = stateB + 73
        stateA = step % 128
        val parity = step % 2
        val result = (create(scope, continuation) as AnalysisCoroutine).invokeSuspend(Result.success(Unit))
        val next = stateA + 97
        stateB = next % 128
        val nextParity = next % 2
        return result
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label == 0) {
            // Rethrows if the coroutine was resumed with a failure, before any work is started.
            result.getOrThrow()
            // dispatch receives the owner wrapped in an array, two integer selectors and the
            // current time truncated to Int; a null result skips the Started post but still
            // completes with Unit.
            if ((AnalysisController.dispatch(arrayOf<Any?>(owner), -1556328596, 1556328602, System.currentTimeMillis().toInt()) as Job?) != null) {
                // Started is posted only after a non-null Job is returned, so observers see it
                // only for launched work.
                owner.statusTarget().post(ViewState.Started.INSTANCE)
                val step = stateB + 123
                stateA = step % 128
                val parity = step % 2
            }
            val done = Unit
            val step = stateB + 79
            stateA = step % 128
            val parity = step % 2
            return done
        }
        // The arguments below come from Android calls made with zero or fixed inputs and from
        // ViewConfiguration values shifted right by 16; decodeStatusText mixes them with the
        // companion constants to pick and transform characters.
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        val start = -2116122404 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
        val packed = ExpandableListView.getPackedPositionForGroup(0)
        val key = -1256549199 - (if (packed < 0L) -1 else if (packed == 0L) 0 else 1)
        val delta = View.MeasureSpec.makeMeasureSpec(0, 0).toShort()
        val seed = (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 21
        val mask = (ViewConfiguration.getMaximumFlingVelocity() shr 16).toByte()
        val out = arrayOfNulls<Any>(1)
        decodeStatusText(start, key, delta, seed, mask, out)
        // intern returns the pooled instance of the decoded text, which becomes the exception
        // message.
        val message = (out[0] as String).intern()
        throw IllegalStateException(message)
    }

    companion object {
        /**
         * Table entries and the offset and seed constants are combined with this key by XOR and
         * then narrowed before use.
         */
        private const val XOR_KEY = -0x698DFC5002FF27D1L

        /**
         * decodeName reads its step bytes from here, starting at index offset * 4 + 4.
         */
        private val decodeKey: ByteArray? = byteArrayOf()
        private val decodeKeyOffset = 20
        /**
         * Used only when decodeTable is null, as a 16-bit source for both the character count and
         * the characters.
         */
        private var charTable: ShortArray? = null
        /**
         * Step counters moved modulo 128 while decoding; their parity picks branches in the
         * transform and character loops.
         */
        private var decodeFlowA = 0
        private var decodeFlowB = 1
        /**
         * Shared by all instances and calls; create branches on the parity of stateA + 23.
         */
        private var stateA = 0
        private var stateB = 1
        private val decodeOffset = -2094944501
        private val decodeSeed = -50276299
        private val decodeMode = -1209683043
        private var decodeTable: ByteArray? = byteArrayOf()

        // Decodes an obfuscated message into out[0], resolving helper methods reflectively.
        private fun decodeStatusText(start: Int, key: Int, delta: Short, seed: Int, mask: Byte, out: Array<Any?>) {
            val state = DecodeState()
            val builder = StringBuilder()
            val seedKey = decodeSeed
            // The character count first comes from a reflective method called with seed and
            // decodeSeed; -1 means the count must instead be read from decodeTable or charTable.
            var charCount = try {
                val args = arrayOf<Any?>(seed, seedKey)
                val cache = ReflectionCache.methodCache
                // Each method is looked up once per cache key and reused; its class comes from
                // ReflectionCache.loadClass and its name from decodeName.
                var method = cache[-2021586568]
                if (method == null) {
                    val type = ReflectionCache.loadClass(
                        (KeyEvent.normalizeMetaState(0) + 48634).toChar(),
                        ExpandableListView.getPackedPositionType(0L) + 57,
                        811 - TextUtils.indexOf("", "", 0)
                    ) as Class<*>
                    val first: Byte = 0
                    val second = (first + 5).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeName(first.toInt(), second, (second - 5).toByte().toShort(), nameOut)
                    method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    cache[-2021586568] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                // Reflection wraps a callee's failure in InvocationTargetException; throwing the
                // cause surfaces the callee's own exception.
                throw e.cause ?: e
            }
            val fromTable = charCount == -1
            if (fromTable) {
                var table = decodeTable
                if (table != null) {
                    // Each table byte goes through a reflective Int-to-Byte method into a new
                    // array; decodeTable itself stays unchanged and only the local copy is
                    // replaced.
                    val size = table.size
                    val decoded = ByteArray(size)
                    for (pos in 0 until size) {
                        val step = decodeFlowB + 43
                        decodeFlowA = step % 128
                        val parity = step % 2
                        val raw = table[pos]
                        val value = try {
                            val args = arrayOf<Any?>(raw.toInt())
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1227139949]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    View.combineMeasuredStates(0, 0).toChar(),
                                    43 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                                    1435 - Color.argb(0, 0, 0, 0)
                                ) as Class<*>
                                val first: Byte = 0
                                val second = first
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeName(first.toInt(), second, second.toShort(), nameOut)
                                method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                                cache[-1227139949] = method
                            }
                            (method as Method).invoke(null, *args) as Byte
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[pos] = value
                    }
                    table = decoded
                }
                if (table != null) {
                    val step = decodeFlowA + 103
                    decodeFlowB = step % 128
                    val parity = step % 2
                    val source = decodeTable
                    val offset = decodeOffset
                    // The index into decodeTable comes from the same cached two-Int method, this
                    // time called with start and decodeOffset.
                    val index = try {
                        val args = arrayOf<Any?>(start, offset)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-2021586568]
                        if (method == null) {
                            val marker = (View.resolveSizeAndState(0, 0, 0) + 48634).toChar()
                            val size = 57 - (KeyEvent.getMaxKeyCode() shr 16)
                            val length = PointF.length(0.0f, 0.0f)
                            val type = ReflectionCache.loadClass(
                                marker,
                                size,
                                (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 811
                            ) as Class<*>
                            val first: Byte = 0
                            val second = (first + 5).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(first.toInt(), second, (second - 5).toByte().toShort(), nameOut)
                            method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            cache[-2021586568] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The entry is XORed with the key and narrowed to a byte, added to the keyed
                    // seed and narrowed again, so the count lies in -128..127.
                    charCount = ((source!![index].toLong() xor XOR_KEY).toInt().toByte() +
                            (decodeSeed.toLong() xor XOR_KEY).toInt()).toByte().toInt()
                    val next = decodeFlowB + 5
                    decodeFlowA = next % 128
                    val nextParity = next % 2
                } else {
                    // Without a decode table the count is read from charTable at start plus the
                    // keyed offset, narrowed to 16 bits instead of 8.
                    charCount = ((charTable!![start + (decodeOffset.toLong() xor XOR_KEY).toInt()].toLong() xor XOR_KEY).toInt().toShort() +
                            (decodeSeed.toLong() xor XOR_KEY).toInt()).toShort().toInt()
                }
            }
            // A count of zero or less appends nothing before out[0] is written.
            if (charCount > 0) {
                // Reading starts at the far end of the run and moves down, since the character
                // loop decrements state.index; one extra position is added when the count came
                // from a table.
                state.index = start + charCount - 2 + (decodeOffset.toLong() xor XOR_KEY).toInt() + (if (fromTable) 1 else 0)
                val mode = decodeMode
                // A reflective method receives the state, key, decodeMode and builder and fills
                // state.current with the first character; its result is cast to StringBuilder and
                // that character is appended to it.
                val appended = try {
                    val args = arrayOf<Any?>(state, key, mode, builder)
                    val cache = ReflectionCache.methodCache
                    var method = cache[1792116676]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 77,
                            1652 - TextUtils.getCapsMode("", 0, 0)
                        ) as Class<*>
                        val first: Byte = 0
                        val second = (first + 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(first.toInt(), second, (second - 1).toByte().toShort(), nameOut)
                        method = type.getMethod(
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
                (appended as StringBuilder).append(state.current)
                // previous seeds the chain: each later character is the one before plus a
                // transformed table value.
                state.previous = state.current
                var table = decodeTable
                if (table != null) {
                    val step = decodeFlowB + 23
                    decodeFlowA = step % 128
                    val decoded: ByteArray
                    val size: Int
                    var pos: Int
                    // The parity of the step chooses whether the XOR copy starts at index 0 or 1.
                    if (step % 2 != 0) {
                        size = table.size
                        decoded = ByteArray(size)
                        pos = 1
                    } else {
                        size = table.size
                        decoded = ByteArray(size)
                        pos = 0
                    }
                    while (pos < size) {
                        val inner = decodeFlowB + 69
                        decodeFlowA = inner % 128
                        if (inner % 2 != 0) {
                            decoded[pos] = (table[pos].toLong() % XOR_KEY).toInt().toByte()
                            pos = pos ushr 0
                            continue
                        }
                        // XOR with the key and narrowing to Byte keep only the low eight bits of
                        // the result.
                        decoded[pos] = (table[pos].toLong() xor XOR_KEY).toInt().toByte()
                        pos++
                    }
                    val after = decodeFlowA + 51
                    decodeFlowB = after % 128
                    val parity = after % 2
                    table = decoded
                }
                // The loop below still reads the original decodeTable entries; this flag only
                // chooses between the byte and short sources.
                val useTable = table != null
                // The first character is already appended, so the loop adds charCount - 1 more;
                // with charCount 3 it runs for count 1 and 2.
                state.count = 1
                while (state.count < charCount) {
                    val step = decodeFlowA + 77
                    decodeFlowB = step % 128
                    if (step % 2 != 0) {
                        if (useTable) {
                            val raw = (decodeTable!![state.index--].toLong() xor XOR_KEY).toInt().toByte()
                            // Each character is the previous code plus ((raw + delta) narrowed to
                            // Byte) XOR mask; for example previous 65, raw 2, delta 0 and mask 0
                            // give 67.
                            state.current = (state.previous.code + ((raw + delta).toByte().toInt() xor mask.toInt())).toChar()
                        } else {
                            // The charTable path narrows raw + delta to 16 bits instead of 8
                            // before the XOR with mask.
                            val raw = (charTable!![state.index--].toLong() xor XOR_KEY).toInt().toShort()
                            state.current = (state.previous.code + ((raw + delta).toShort().toInt() xor mask.toInt())).toChar()
                        }
                        builder.append(state.current)
                        state.previous = state.current
                        state.count++
                        continue
                    }
                    throw NullPointerException()
                }
            }
            out[0] = builder.toString()
        }

        // Builds a reflective method name into out[0]; each byte becomes one char with a zero high byte.
        private fun decodeName(count: Int, shift: Byte, offset: Short, out: Array<Any?>) {
            // The first value is 116 minus shift; each later one adds the next key byte, so the
            // characters form a running sum narrowed to a byte.
            var value = 116 - shift
            var keyIndex = offset * 4 + 4
            // Length is count * 3 + 1; every caller passes count 0, so size is 1 and the loop
            // stores one value and returns before reading decodeKey.
            val size = count * 3 + 1
            val key = decodeKey
            val chars = ByteArray(size)
            val last = size - 1
            var pos: Int
            // With no key, last is added to the start value and the key index moves forward one.
            if (key == null) {
                keyIndex++
                pos = 0
                value = last + value
            } else {
                pos = 0
            }
            while (true) {
                chars[pos] = value.toByte()
                val next = pos + 1
                if (pos == last) {
                    // Masking with 0xff maps bytes -128..-1 to chars 128..255 rather than negative
                    // codes.
                    out[0] = String(CharArray(chars.size) { (chars[it].toInt() and 0xff).toChar() })
                    return
                }
                val step = key!![keyIndex]
                keyIndex++
                pos = next
                value += step
            }
        }
    }
}
