/*
 * Checks a camera's characteristics for eight sensor keys and reports whether any are absent,
 * along with the string names of the absent keys in list order.
 */
package com.zenmebex.internal

import android.hardware.camera2.CameraCharacteristics

internal object CameraCharacteristicsChecker {

    @JvmStatic
    fun getMissingKeys(characteristics: CameraCharacteristics): Pair<Boolean, List<String>> {
        val mandatoryCameraKeys = listOf(
            CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN,
            CameraCharacteristics.SENSOR_COLOR_TRANSFORM1,
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION,
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
            CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL,
            CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY,
            CameraCharacteristics.SENSOR_ORIENTATION
        )
        val missingKeys: List<String> = mandatoryCameraKeys
            .filter { characteristics[it] == null }
            .map { it.name }

        // The flag is true exactly when the list is non-empty, so a camera that has every key
        // yields false and an empty list.
        return missingKeys.isNotEmpty() to missingKeys
    }
}
