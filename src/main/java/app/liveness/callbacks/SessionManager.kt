package app.liveness.callbacks

import com.zenmebex.internal.ClientType as AnalyzerType
import com.zenmebex.internal.StatusChanged as AnalysisStatus
import com.zenmebex.liveness.sdk.core.Cancellable as CancelableAnalysis

// Requests the status for one analyzer, starts its analyses and stores the results on the controller.
private class LivenessCheckJob(
    private val session: AuthSession?,
    private val controller: SessionManager,
    private val analyzerType: AnalyzerType,
    private val allowRetry: Boolean,
) {

    suspend operator fun invoke(): AnalysisStatus? {
        val (procId, analysis, errorAnalysis) = if (session == null) {
            Triple(null, null, null)
        } else {
            val procId: AnalysisStatus = controller.requestStatus(session, analyzerType)
            val errorAnalysis = AuthSession.createFromStatus(session.baseUrl, procId, session.sslPins)
                .copy(username = session.username)
            val analysis: CancelableAnalysis =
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
            AnalyzerType.PRIMARY -> {
                controller.setPrimarySession(session)
                controller.setPrimaryJob(analysis)
            }
            AnalyzerType.SECONDARY -> {
                controller.setSecondarySession(session)
                controller.setSecondaryJob(analysis)
            }
            else -> Unit
        }
        return procId
    }
}

/**
 * The SDK's sessions with its servers, one per connection ([AnalyzerType]): signs in, keeps each
 * connection's credentials, token session and running analyses. Nothing in this build implements it.
 */
internal interface SessionManager {
    val analysesProvider: AnalysesProvider

    /** Signs in with [session]'s credentials on the connection: the tokens the server issued. */
    suspend fun requestStatus(session: AuthSession, analyzerType: AnalyzerType): AnalysisStatus

    /** Keeps the token session of the connection. */
    fun handleAnalysis(analyzerType: AnalyzerType, analysis: AuthSession?)

    fun setPrimarySession(session: AuthSession?)

    fun setPrimaryJob(job: CancelableAnalysis?)

    fun setSecondarySession(session: AuthSession?)

    fun setSecondaryJob(job: CancelableAnalysis?)
}

/** Starts the analyses of a signed-in connection; [once] leaves out retries. */
internal interface AnalysesProvider {
    fun getAnalyses(session: AuthSession, status: AnalysisStatus, analyzerType: AnalyzerType, once: Boolean): CancelableAnalysis
}
