/*
 * Tags captured media; its constants have the same names as OzAction's.
 */
package com.zenmebex.liveness.sdk.core.model

/** The tag of a captured medium: the action it was recorded for. */
enum class MediaReference {
    BLINK, SMILE, TURN_LEFT, TURN_RIGHT, TILT_UP, TILT_DOWN, SCAN, HOLD_STILL, SELFIE
}
