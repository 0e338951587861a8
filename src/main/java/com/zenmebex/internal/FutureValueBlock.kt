package com.zenmebex.internal

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that waits for the given future on the calling thread
 * and returns its value.
 */
internal class FutureValueBlock(
    private val future: ListenableFuture<ProcessCameraProvider>
) : suspend (CoroutineScope) -> ProcessCameraProvider {

    override suspend fun invoke(scope: CoroutineScope): ProcessCameraProvider {
        return future.get()
    }
}
