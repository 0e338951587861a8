/*
 * Wraps any Throwable as an AnalysisError, keeping its message and the throwable itself.
 */
package com.zenmebex.internal

import app.crypto.AnalysisError

internal object AnalysisErrorMapper : Function1<Throwable, AnalysisError> {
    override fun invoke(error: Throwable): AnalysisError {
        return AnalysisError(error.message, error)
    }
}
