package app.liveness.callbacks

import com.zenmebex.internal.StatusResult
import com.zenmebex.liveness.sdk.core.ResultCallback
import kotlin.jvm.internal.Lambda

internal class SuccessCallback(
    private var result: ResultCallback<String>?
) : Lambda<Unit>(1), (StatusResult?) -> Unit {

    fun process(data: StatusResult?) {
        result?.onSuccess(data?.getResult())
    }

    override fun invoke(data: StatusResult?) {
        process(data)
    }

}
