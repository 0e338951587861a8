/*
 * Adapts two lambdas into a ResultCallback. Each success value and each AnalysisError goes
 * straight to the matching handler, with no buffering and no change of thread.
 */
package com.zenmebex.liveness.sdk.core

import app.crypto.AnalysisError

// onMessageHandler is accepted but not used by the returned callback.
fun <T> createCallback(
    onSuccessHandler: (T) -> Unit,
    onErrorHandler: (AnalysisError) -> Unit,
    onMessageHandler: (String) -> Unit = {}
): ResultCallback<T> {
    return object : ResultCallback<T> {
        override fun onSuccess(t: T) {
            onSuccessHandler.invoke(t)
        }

        override fun onError(error: AnalysisError) {
            onErrorHandler.invoke(error)
        }
    }
}
