/*
 * Collects log lines in one shared StringBuilder, each ending in a newline; append and clear lock
 * on the buffer, so lines from different threads never interleave mid-line.
 */
package com.zenmebex.internal

/** The SDK's log as LogActivity shows it. */
class LogBuffer {
    private val text = StringBuilder()

    @Synchronized
    fun append(line: String) {
        text.append(line).append('\n')
    }

    @Synchronized
    fun clear() {
        text.setLength(0)
    }

    companion object {
        @JvmField
        val instance = LogBuffer()

        // call indirection of the obfuscated callers: LogActivity reads the buffer's text through it
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? = (args[0] as LogBuffer).text.toString()
    }
}
