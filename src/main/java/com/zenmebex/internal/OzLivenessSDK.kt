/*
 * Wraps a coroutine Job as a Cancellable whose cancel() cancels that job.
 */
@file:JvmName("OzLivenessSDK")

package com.zenmebex.internal

import com.zenmebex.liveness.sdk.core.Cancellable
import kotlinx.coroutines.Job

fun Job.asCancellable(): Cancellable {
    return object : Cancellable {
        override fun cancel() {
            this@asCancellable.cancel()
        }
    }
}
