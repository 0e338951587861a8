package com.zenmebex.internal

import android.content.Context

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
            anyOfChecks.any { it.isTriggered() } || allOfChecks.all { runCatching { it.isTriggered() }.getOrDefault(false) }
        if (triggered) TriggerHandler.instance.onTrigger()
    }
}
