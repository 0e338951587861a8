package app.liveness.callbacks

/** How an [AuthSession] signs in: with a login and password, or with tokens of an earlier login. */
enum class AuthType { TOKENS, CREDENTIALS }
