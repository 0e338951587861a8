/*
 * Turns each two-Int callback into a Detection outcome for one media source and passes it to
 * onOutcome.
 */
package com.zenmebex.internal

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.core.model.MediaSource

internal class AnalysisRequestAnalysisListener(
	private val onOutcome: (AnalysisRequest.Outcome) -> Unit,
	private val mediaSource: MediaSource,
	private val index: Int,
	private val mediaSources: List<MediaSource>
) : (Int, Int) -> Unit {
	override operator fun invoke(p1: Int, p2: Int) {
		// The total count is mediaSources.size, while p1 and p2 pass through unchanged.
		onOutcome(AnalysisRequest.Outcome.Detection(mediaSource, index, mediaSources.size, p1, p2))
	}
}
