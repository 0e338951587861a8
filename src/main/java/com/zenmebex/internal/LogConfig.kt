/*
 * Keeps the SDK-wide log level and the latest podium rules in volatile holders that are replaced
 * whole.
 */
package com.zenmebex.internal

import com.zenmebex.liveness.sdk.customization.ABFlags

/** The SDK's log level as the remote flags' log_level sets it. */
enum class LogLevel {
    DEBUG, INFO, WARNING, ERROR;

    companion object {
        val DEFAULT = INFO

        /**
         * The match ignores case, so "debug" gives DEBUG; an unknown name gives null rather than
         * DEFAULT.
         */
        fun fromValue(value: String): LogLevel? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}

/** The SDK's log configuration: its level. */
class LogConfig(val level: LogLevel) {
    companion object {
        val DEFAULT = LogConfig(LogLevel.DEFAULT)

        @Volatile
        var current = DEFAULT
            private set

        /**
         * Swaps in a new LogConfig instead of changing the current one.
         */
        fun setLevel(level: LogLevel) {
            current = LogConfig(level)
        }
    }
}

/** The capture rules the remote flags last handed over (podium_rules). */
object PodiumRulesRegistry {
    @Volatile
    var rules: ABFlags.PodiumRules? = null
        private set

    /**
     * Until the first call, rules stays null.
     */
    fun update(rules: ABFlags.PodiumRules) {
        this.rules = rules
    }
}
