package com.zenmebex.internal

import androidx.camera.lifecycle.e_2
import g.i.b.d.a.l_2
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that waits for the given future on the calling thread
 * and returns its value.
 */
internal class FutureValueBlock(
    private val future: l_2<e_2>
) : suspend (CoroutineScope) -> e_2 {

    override suspend fun invoke(scope: CoroutineScope): e_2 {
        return future.get()
    }
}
