package app.liveness.callbacks

import com.zenmebex.internal.ClientType
import com.zenmebex.internal.StatusChanged
import com.zenmebex.liveness.sdk.core.Cancellable

// Requests the status for one analyzer, starts its analyses and stores the results on the controller.
private class LivenessCheckJob(
    private val session: AuthSession?,
    private val controller: SessionManager,
    private val analyzerType: ClientType,
    private val allowRetry: Boolean,
) {

    suspend operator fun invoke(): StatusChanged? {
        val (procId, analysis, errorAnalysis) = if (session == null) {
            Triple(null, null, null)
        } else {
            val procId: StatusChanged = controller.requestStatus(session, analyzerType)
            val errorAnalysis = AuthSession.createFromStatus(session.baseUrl, procId, session.sslPins)
                .copy(username = session.username)
            val analysis: Cancellable =
                controller.analysesProvider.getAnalyses(
                    session,
                    procId,
                    analyzerType,
                    !allowRetry
                )
            Triple(procId, analysis, errorAnalysis)
        }
        controller.handleAnalysis(analyzerType = analyzerType, analysis = errorAnalysis)
        when (analyzerType) {
            ClientType.PRIMARY -> {
                controller.setPrimarySession(session)
                controller.setPrimaryJob(analysis)
            }
            ClientType.SECONDARY -> {
                controller.setSecondarySession(session)
                controller.setSecondaryJob(analysis)
            }
            else -> Unit
        }
        return procId
    }
}

/**
 * The SDK's sessions with its servers, one per connection ([ClientType]): signs in, keeps each
 * connection's credentials, token session and running analyses. Nothing in this build implements it.
 */
internal interface SessionManager {
    val analysesProvider: AnalysesProvider

    /** Signs in with [session]'s credentials on the connection: the tokens the server issued. */
    suspend fun requestStatus(session: AuthSession, analyzerType: ClientType): StatusChanged

    /** Keeps the token session of the connection. */
    fun handleAnalysis(analyzerType: ClientType, analysis: AuthSession?)

    fun setPrimarySession(session: AuthSession?)

    fun setPrimaryJob(job: Cancellable?)

    fun setSecondarySession(session: AuthSession?)

    fun setSecondaryJob(job: Cancellable?)
}

/** Starts the analyses of a signed-in connection; [once] leaves out retries. */
internal interface AnalysesProvider {
    fun getAnalyses(session: AuthSession, status: StatusChanged, analyzerType: ClientType, once: Boolean): Cancellable
}
