/*
 * Adapts a function taking an AnalysisError into a ResultCallback by passing the error to onError;
 * when the callback is null, a call does nothing.
 */
package app.liveness.callbacks

import app.crypto.AnalysisError
import com.zenmebex.liveness.sdk.core.ResultCallback
import kotlin.jvm.internal.Lambda

internal class ErrorCallback(
    private var result: ResultCallback<String>?
) : Lambda<Unit>(1), (AnalysisError) -> Unit {

    fun process(error: AnalysisError) {
        result?.onError(error)
    }

    override fun invoke(error: AnalysisError) {
        process(error)
    }

}
