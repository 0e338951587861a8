package com.zenmebex.internal

import android.content.Context
import com.zenmebex.internal.EnvironmentCheck as TriggerCheck
import com.zenmebex.internal.FilePresenceCheck as SimpleCheck
import com.zenmebex.internal.OzAbstractMediaOzVideo as ContextCheck

class CheckAggregator(context: Context) {
    private val anyOfChecks: List<TriggerCheck> = listOf(
        ContextCheck(context),
        SimpleCheck(),
    )

    private val allOfChecks: List<TriggerCheck> = listOf(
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
