/*
 * Pairs a listener with one outcome, so that delivering it can be deferred until deliver is
 * called.
 */
package com.zenmebex.internal

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest

internal class AnalysisRequestBlock(
	private val listener: AnalysisRequest.AnalysisListener,
	private val outcome: AnalysisRequest.Outcome
) {
	fun deliver() = listener.onResult(outcome)
}
