package oz.liveness.sdk.analysis.errors

import com.zenmebex.liveness.sdk.analysis.result.AnalysisItem

/** An analysis was added to a request without media. */
class EmptyAnalysisException(val item: AnalysisItem) : IllegalArgumentException("analysis ${item.type} has no media")
