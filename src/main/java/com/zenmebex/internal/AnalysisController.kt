/*
 * Lets callers start a capture's analysis and reach the notifier that its screen states are posted
 * to.
 */
package com.zenmebex.internal

import kotlinx.coroutines.Job

/** Starts the analysis of a capture and tells its [statusTarget] about it. */
internal interface AnalysisController {
    fun statusTarget(): StatusNotifier

    /** Starts the analysis; null when none started. */
    fun startAnalysis(): Job?

    companion object {
        /** Dispatcher: args hold the controller; starts its analysis. */
        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, salt: Int, seed: Int): Any? =
            (args[0] as AnalysisController).startAnalysis()
    }
}

/** Where an analysis posts the capture screen's state. */
internal fun interface StatusNotifier {
    fun post(state: ViewState)
}
