package app.sdk.core.common.crypto

/** The licence was refused: the licence checks throw it with the reason. */
class SoundSettings(message: String) : Exception(message)
