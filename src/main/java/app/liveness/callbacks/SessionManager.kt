package app.liveness.callbacks

import com.zenmebex.internal.AnalysisStatus
import com.zenmebex.internal.AnalyzerType
import com.zenmebex.internal.CancelableAnalysis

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
            val errorAnalysis = AuthSession.withStatus(session.id, procId, session.config)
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
