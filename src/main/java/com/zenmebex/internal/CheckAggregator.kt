package com.zenmebex.internal

import android.content.Context

class CheckAggregator(context: Context) {
    private val anyOfChecks: List<EnvironmentCheck> = listOf(
        OzAbstractMediaOzVideo(context),
        FilePresenceCheck(),
    )

    private val allOfChecks: List<EnvironmentCheck> = listOf(
        FirstRequiredCheck(),
        SecondRequiredCheck()
    )

    // Notifies when any check of the first list is triggered or every check of the second list is;
    // a check of the second list that throws counts as not triggered.
    fun checkPaths() {
        val triggered =
            anyOfChecks.any { it.isDetected() } || allOfChecks.all { runCatching { it.isDetected() }.getOrDefault(false) }
        if (triggered) OzAbstractMediaCompanion.setAnalyses()
    }
}
