/*
 * c and actionsOf pass these actions through intents by their constant names.
 */
package com.zenmebex.liveness.sdk.core.model

/** An action the person performs in front of the camera during the check. */
enum class OzAction {
    BLINK, SMILE, TURN_LEFT, TURN_RIGHT, TILT_UP, TILT_DOWN, SCAN, HOLD_STILL, SELFIE
}
