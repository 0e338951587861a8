package app.liveness.callbacks

import app.liveness.callbacks.AuthSession as StatusResult
import com.zenmebex.liveness.sdk.core.ResultCallback
import kotlin.jvm.internal.Lambda

internal class SuccessCallback(
    private var result: ResultCallback<String>?
) : Lambda<Unit>(1), (StatusResult?) -> Unit {

    fun process(data: StatusResult?) {
        result?.onSuccess(data?.accessToken)
    }

    override fun invoke(data: StatusResult?) {
        process(data)
    }

}
