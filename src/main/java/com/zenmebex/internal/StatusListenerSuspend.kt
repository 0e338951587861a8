// SuspendLambda is internal to the standard library, hence the suppressed visibility checks.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.zenmebex.internal

import k.a.z2.e_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import org.tensorflow.lite.h.b.g_2

internal class StatusListenerSuspend(private val suspendLambda: statusListener, continuation: Continuation<Any?>?) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    private var suspendLambdaScope: Any? = null

    companion object {
        // Counters that decide between the regular path and a NullPointerException below.
        private var orderNumber = 0
        private var shuffleIndex = 1
    }

    private fun runSuspend(argument: g_2, continuation: Continuation<Any?>): Any? {
        val next = orderNumber + 31
        shuffleIndex = next % 128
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
        val argument = p1 as g_2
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
        val argument = suspendLambdaScope as g_2
        val requestCall = statusListener.AnalysisRequest(
            arrayOf<Any?>(suspendLambda, argument),
            729317884,
            -729317880,
            System.currentTimeMillis().toInt()
        ) as Map<*, *>
        val mapped = e_2.d(e_2.f(e_2.m(requestCall)), StatusListenerSuspend2(null))
        val withEach = e_2.n(mapped, StatusListenerSuspend5(suspendLambda, null))
        val flatMapped = e_2.j(withEach, StatusListenerSuspend4(suspendLambda, argument, null))
        val after = shuffleIndex + 21
        orderNumber = after % 128
        if (after % 2 != 0) {
            throw NullPointerException()
        }
        return flatMapped
    }
}
