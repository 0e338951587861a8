package com.zenmebex.liveness.sdk.analysis.result

import analysis.request.AnalyseResult

/** The result of an analysis request: its finished analyses on the liveness server. */
data class AnalysisResult(val analyses: List<AnalyseResult>)
