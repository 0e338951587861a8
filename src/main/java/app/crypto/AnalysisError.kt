/*
 * Each public constructor fills the code, message and cause it is given and leaves the others
 * null.
 */
package app.crypto

/**
 * An error of the liveness SDK as its callbacks receive it: the message, the HTTP or result code
 * where there is one, and the failure it stands for.
 */
class AnalysisError private constructor(val code: Int?, message: String?, cause: Throwable?) : Exception(message, cause) {
    constructor(message: String?) : this(null, message, null)
    constructor(code: Int, message: String?) : this(code, message, null)
    /**
     * A cause without a message gives its toString instead, so this constructor never leaves the
     * message null.
     */
    constructor(cause: Throwable) : this(null, cause.message ?: cause.toString(), cause)
    constructor(message: String?, cause: Throwable?) : this(null, message, cause)
}
