/*
 * Two EnvironmentCheck implementations whose isDetected never returns a value.
 */
package com.zenmebex.internal

/**
 * The two environment checks that [CheckAggregator] counts only together. What they look for is not
 * in this tree, so each says so by throwing, which the aggregator counts as not detected.
 */
class FirstRequiredCheck : EnvironmentCheck {
    /**
     * Every call ends in UnsupportedOperationException, so the Boolean type is never actually
     * produced.
     */
    override fun isDetected(): Boolean = throw UnsupportedOperationException("this environment check is not in this build")
}

class SecondRequiredCheck : EnvironmentCheck {
    override fun isDetected(): Boolean = throw UnsupportedOperationException("this environment check is not in this build")
}
