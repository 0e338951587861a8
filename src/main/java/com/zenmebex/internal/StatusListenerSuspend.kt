// SuspendLambda is internal to the standard library, hence the suppressed visibility checks.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.zenmebex.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.tensorflow.lite.support.image.TensorImage

/**
 * Implements a two-argument suspend lambda that takes a TensorImage and returns a cold Flow built
 * from a request holding the StatusListener and that image. A call runs invoke, then runSuspend,
 * then create, which makes a fresh copy holding the image in suspendLambdaScope, and then
 * invokeSuspend on that copy, which builds the flow. Each step first advances the two companion
 * counters, which all instances share, and throws a NullPointerException when the sum it checks is
 * odd.
 */
internal class StatusListenerSuspend(private val suspendLambda: StatusListener, continuation: Continuation<Any?>?) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Only create sets this, on the copy; invokeSuspend casts it back to TensorImage.
     */
    private var suspendLambdaScope: Any? = null

    companion object {
        // Counters that decide between the regular path and a NullPointerException below.
        private var orderNumber = 0
        private var shuffleIndex = 1
    }

    private fun runSuspend(argument: TensorImage, continuation: Continuation<Any?>): Any? {
        val next = orderNumber + 31
        // Each counter update adds an odd constant to the other counter, and reducing modulo 128
        // keeps parity. So from the starting values shuffleIndex stays odd and orderNumber stays
        // even while calls run one at a time. For example, 0+31=31 here and then 31+69=100 in
        // create, so the regular path is taken.
        shuffleIndex = next % 128
        // The copy from create runs the body, not this receiver.
        val created = create(argument, continuation) as StatusListenerSuspend
        if (next % 2 != 0) {
            return created.invokeSuspend(Result.success(Unit))
        }
        created.invokeSuspend(Result.success(Unit))
        throw NullPointerException()
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val statusListener2 = StatusListenerSuspend(suspendLambda, completion as Continuation<Any?>?)
        statusListener2.suspendLambdaScope = value
        val next = shuffleIndex + 69
        orderNumber = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        return statusListener2 as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val next = shuffleIndex + 63
        orderNumber = next % 128
        val argument = p1 as TensorImage
        val continuation = p2 as Continuation<Any?>
        if (next % 2 == 0) {
            val result = runSuspend(argument, continuation)
            val after = shuffleIndex + 79
            orderNumber = after % 128
            return result
        }
        runSuspend(argument, continuation)
        throw NullPointerException()
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val next = shuffleIndex + 93
        orderNumber = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        val argument = suspendLambdaScope as TensorImage
        val requestCall = StatusListener.AnalysisRequest(
            arrayOf<Any?>(suspendLambda, argument),
            729317884,
            -729317880,
            System.currentTimeMillis().toInt()
        ) as Map<*, *>
        // Returning the flow runs none of these stages; they run only when a caller collects it.
        // With flowOf giving one element, flatMapLatest starts one inner flow.
        val mapped = flowOf(requestCall).distinctUntilChanged().map(StatusListenerSuspend2(null) as suspend (Any?) -> Any?)
        val withEach = mapped.onEach(StatusListenerSuspend5(suspendLambda, null) as suspend (Any?) -> Unit)
        val flatMapped = withEach.flatMapLatest(StatusListenerSuspend4(suspendLambda, argument, null) as suspend (Any?) -> Flow<Any?>)
        val after = shuffleIndex + 21
        orderNumber = after % 128
        if (after % 2 != 0) {
            throw NullPointerException()
        }
        return flatMapped
    }
}
