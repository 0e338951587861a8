/*
 * Runs a coroutine that collects the flow returned by listener.getAnalyses(), passing each item to
 * a TagCollector and any upstream error to an OnErrorCoroutine, both built around the same count.
 * The class is a hand-written SuspendLambda state machine: create makes a fresh copy, runOn starts
 * it through invokeSuspend, and label records whether collection has started. The companion holds
 * counters shared by every instance, each kept in 0..127 by % 128. It also holds a string decoder
 * that builds the exception message for an unknown state by calling helpers found through
 * reflection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch

/**
 * The arity 2 passed to SuspendLambda matches the Function2 of scope and continuation. The
 * completion given to the superclass is the continuation that receives this coroutine's final
 * result.
 */
internal class GetSingleCountOnError(private val listener: StatusListener, private val count: SingleCount, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    // State machine position of this coroutine
    private var label = 0

    /**
     * Runs on a fresh copy from create rather than on this instance, so each run starts at label
     * 0. It starts the copy by passing success(Unit), which the label 0 branch expects.
     */
    fun runOn(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val counter = analysesState + 81
        runState = counter % 128
        val parity = counter % 2
        val result = (create(scope, continuation) as GetSingleCountOnError).invokeSuspend(Result.success(Unit))
        val nextCounter = runState + 41
        analysesState = nextCounter % 128
        val nextParity = nextCounter % 2
        return result
    }

    /**
     * The copy shares listener and count but has its own label and completion. The value argument
     * (the scope) is not stored.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val continuation: Continuation<Unit> = GetSingleCountOnError(
            this.listener,
            this.count, completion as Continuation<Any?>)
        val counter = runState + 23
        analysesState = counter % 128
        if (counter % 2 == 0) {
            return continuation
        }
        throw NullPointerException()
    }

    /**
     * Entry point when the lambda is called as a Function2; it only forwards to runOn.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        val counter = analysesState + 59
        runState = counter % 128
        val parity = counter % 2
        val result = runOn(p1, p2)
        val nextCounter = analysesState + 63
        runState = nextCounter % 128
        if (nextCounter % 2 != 0) {
            return result
        }
        @Suppress("DIVISION_BY_ZERO")
        val quotient = 63 / 0
        return result
    }

    /**
     * Resumed once with label 0 to start collection, then with label 1 if collect suspended.
     * Shared counters advance before dispatch, for example analysesState 10 gives runState 43.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val counter = analysesState + 33
        runState = counter % 128
        val parity = counter % 2
        val suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                result.throwOnFailure()
                // The catch operator routes upstream exceptions to OnErrorCoroutine. Its
                // FlowCollector receiver lets that handler emit replacement values instead of
                // failing the collection.
                val flow: Flow<*> = this.listener.getAnalyses().catch(
                    OnErrorCoroutine(this.count, null) as suspend FlowCollector<Any?>.(Throwable) -> Unit
                )
                val collector = TagCollector(this.count)
                // Label is set before collect runs, so a later resumption of this continuation
                // enters branch 1. Collection is not started a second time.
                this.label = 1
                // collect() suspends, so it is called through its compiled form with this continuation
                val collectSuspending: suspend (Flow<Any?>, FlowCollector<Any?>) -> Unit = Flow<Any?>::collect
                @Suppress("UNCHECKED_CAST")
                val collect = collectSuspending as (Flow<*>, FlowCollector<*>, Continuation<*>) -> Any?
                if (collect(flow, collector, this) === suspended) {
                    val suspendCounter = analysesState + 57
                    runState = suspendCounter % 128
                    if (suspendCounter % 2 != 0) {
                        return suspended
                    }
                    throw NullPointerException()
                }
            }
            1 -> {
                // Collection has ended by now; a failed result is rethrown here to the completion.
                result.throwOnFailure()
            }
            else -> {
                // Any label other than 0 or 1 is an illegal state. The message text comes from
                // decryptString, with arguments computed from platform queries.
                val length = 47 - (ViewConfiguration.getLongPressTimeout() shr 16)
                val offset = 197 - Color.alpha(0)
                val shift = Color.green(0) + 46
                val decoded = arrayOfNulls<Any>(1)
                decryptString(
                    "",
                    false,
                    length,
                    offset,
                    shift,
                    decoded)
                val message = (decoded[0] as String).intern()
                throw IllegalStateException(message)
            }
        }
        // Reached when collect finished without suspending (label 0) or after resuming in branch
        // 1.
        val unit = Unit
        val endCounter = runState + 23
        analysesState = endCounter % 128
        if (endCounter % 2 == 0) {
            return unit
        }
        throw NullPointerException()
    }

    companion object {
        /**
         * Shared by all instances and updated in turn by each method, each one always reduced
         * modulo 128.
         */
        private var analysesState = 0
        private var runState = 1
        /**
         * Step source for decodeBytes: each byte after the first is subtracted from a running
         * value.
         */
        private var keyBytes: ByteArray? = ByteArray(0)

        /**
         * Passed as the second int argument of the per-character reflective call in decryptString.
         */
        private var seedValue: Int = 1880453894

        /**
         * Counters used only by decryptString, handled the same way as analysesState and runState.
         */
        private var stateA = 0
        private var stateB = 1

        init {
            analysesState = 0
            runState = 1
        }

        // Builds a reflective method name from keyBytes
        @Suppress("DEPRECATION", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        private fun decodeBytes(start: Byte, count: Int, offset: Byte, out: Array<Any?>) {
            // The first output byte is start + 120, and position advances before each source read.
            // With count 0, size is 1 and last is 0, so one byte is written and the loop returns
            // before reading source.
            var value = start + 120
            val source = keyBytes
            var position = offset + 4
            val size = count * 4 + 1
            val buffer = ByteArray(size)
            val last = size - 1
            var index: Int
            if (source == null) {
                // Without a source, the running value starts from last minus position instead.
                value = last + -position
                index = 0
            } else {
                index = 0
            }
            while (true) {
                position++
                buffer[index] = value.toByte()
                val next = index + 1
                if (index == last) {
                    // The hibyte constructor with 0 maps each byte to a char in 0..255.
                    out[0] = java.lang.String(buffer, 0).toString()
                    return
                }
                val step = source!![position]
                index = next
                value += -step
            }
        }

        // Decodes a scrambled string, then optionally rotates and reverses it
        private fun decryptString(
            source: String?,
            reverse: Boolean,
            length: Int,
            offset: Int,
            shift: Int,
            out: Array<Any?>
        ) {
            // The whole decode runs only on the branch where this sum is even.
            val counter = stateB + 107
            stateA = counter % 128
            if (counter % 2 == 0) {
                val chars = source?.toCharArray()
                val folderMeta = FolderMeta()
                var decoded = CharArray(length)
                folderMeta.index = 0
                while (true) {
                    val index = folderMeta.index
                    if (index >= length) {
                        break
                    }
                    val step = stateA + 17
                    stateB = step % 128
                    val stepParity = step % 2
                    // Each character is first shifted by offset, then replaced by the reflective
                    // call's result with seedValue.
                    folderMeta.current = chars!![index].code
                    decoded[index] = (offset + folderMeta.current).toChar()
                    val value = decoded[index]
                    val seed = seedValue
                    val methodCache = ReflectionCache.methodCache
                    try {
                        // Methods are cached in ReflectionCache.methodCache under fixed int keys.
                        // Each is loaded and looked up by a decoded name only on its first use.
                        var method = methodCache[1872778960]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (34357 - TextUtils.lastIndexOf("", '0')).toChar(),
                                41 - Drawable.resolveOpacity(0, 0),
                                (ViewConfiguration.getWindowTouchSlop() shr 8) + 2567
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeBytes(0, 0, -1, name)
                            method = type.getMethod(
                                name[0] as String, *arrayOf<Class<*>>(
                                    Int::class.javaPrimitiveType as Class<*>,
                                    Int::class.javaPrimitiveType as Class<*>
                                )
                            )
                            methodCache[1872778960] = method
                        }
                        decoded[index] = (method as Method).invoke(null, value.code, seed) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps a thrown exception, so the cause is rethrown to show
                        // the callee's own exception.
                        throw e.cause ?: e
                    }
                    // This call receives folderMeta twice. Nothing else in the loop changes
                    // folderMeta.index, so the loop ends only once that call has moved it to
                    // length.
                    try {
                        var method = methodCache[755709374]
                        if (method == null) {
                            val classKey = ((ViewConfiguration.getKeyRepeatDelay() shr 16) + 40374).toChar()
                            val complexToFloat = TypedValue.complexToFloat(0)
                            val type = ReflectionCache.loadClass(
                                classKey,
                                (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 42,
                                (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1158
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeBytes(1, 0, -1, name)
                            method = type.getMethod(
                                name[0] as String, *arrayOf<Class<*>>(
                                    Any::class.java,
                                    Any::class.java
                                )
                            )
                            methodCache[755709374] = method
                        }
                        (method as Method).invoke(null, folderMeta, folderMeta)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // Rotates left by shift: the first shift chars move to the end. With length 5 and
                // shift 2, "abcde" becomes "cdeab"; shift must not exceed length.
                if (shift > 0) {
                    folderMeta.status = shift
                    val copy = CharArray(length)
                    System.arraycopy(decoded, 0, copy, 0, length)
                    val tail = folderMeta.status
                    System.arraycopy(copy, 0, decoded, length - tail, tail)
                    val head = folderMeta.status
                    System.arraycopy(copy, head, decoded, 0, length - head)
                }

                // Writes characters from the end of decoded to the front of reversed. The same
                // folderMeta call advances the index here too, and decoded is replaced only once
                // every position is filled.
                if (reverse) {
                    val reversed = CharArray(length)
                    folderMeta.index = 0

                    while (true) {
                        val index = folderMeta.index
                        if (index >= length) {
                            decoded = reversed
                            break
                        }
                        val step = stateB + 71
                        stateA = step % 128
                        val stepParity = step % 2
                        reversed[index] = decoded[length - index - 1]
                        try {
                            val methodCache = ReflectionCache.methodCache
                            var method = methodCache[755709374]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    (40373 - ImageFormat.getBitsPerPixel(0)).toChar(),
                                    42 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                                    1157 - ImageFormat.getBitsPerPixel(0)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeBytes(1, 0, -1, name)
                                method = type.getMethod(
                                    name[0] as String, *arrayOf<Class<*>>(
                                        Any::class.java,
                                        Any::class.java
                                    )
                                )
                                methodCache[755709374] = method
                            }
                            (method as Method).invoke(null, folderMeta, folderMeta)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                }
                // The result goes back through out[0], as decodeBytes also does.
                out[0] = String(decoded)
                return
            }
            throw NullPointerException()
        }
    }
}
