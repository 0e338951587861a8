/*
 * Forwards each outcome to the listener by launching a main-dispatcher coroutine that delivers it
 * through an AnalysisRequestBlock.
 */
package com.zenmebex.internal

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AnalysisRequestLaunch(
	private val listener: AnalysisRequest.AnalysisListener
) : (AnalysisRequest.Outcome) -> Unit {
	override operator fun invoke(outcome: AnalysisRequest.Outcome) {
		launchBlock(outcome)
	}

	// Hands the outcome to the listener on the main thread.
	private fun launchBlock(outcome: AnalysisRequest.Outcome) {
		// launch returns at once, so invoke does not wait for onResult, and each call builds a
		// fresh scope.
		CoroutineScope(Dispatchers.Main).launch { AnalysisRequestBlock(listener, outcome).deliver() }
	}
}
