/*
 * Forwards an AuthSession's access token to onSuccess; a null session passes a null token, and a
 * null callback makes the call do nothing.
 */
package app.liveness.callbacks

import com.zenmebex.liveness.sdk.core.ResultCallback
import kotlin.jvm.internal.Lambda

internal class SuccessCallback(
    private var result: ResultCallback<String>?
) : Lambda<Unit>(1), (AuthSession?) -> Unit {

    fun process(data: AuthSession?) {
        result?.onSuccess(data?.accessToken)
    }

    override fun invoke(data: AuthSession?) {
        process(data)
    }

}
