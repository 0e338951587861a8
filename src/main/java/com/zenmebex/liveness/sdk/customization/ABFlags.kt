/*
 * Defines the data classes that Gson fills from a JSON object of feature flags, matching each
 * property to the snake_case key in its @SerializedName. The top-level class holds optional
 * switches and numbers, plus four nested groups for recording, attempt counts, camera setup and
 * podium rules. Every top-level property is nullable with a null default, so each flag can be left
 * unset. The code here does not read or apply any of these values.
 */
package com.zenmebex.liveness.sdk.customization

import com.google.gson.annotations.SerializedName

/**
 * Several Kotlin names differ from their JSON keys. For example, disallowMultipleOutputs reads
 * "disable_mediarecorder" and encodersBanned reads "encoders_disabled". The annotation string, not
 * the property name, sets the wire format.
 */
data class ABFlags(
    @SerializedName("attempts_count") val attemptsCount: AttemptsCount? = null,
    @SerializedName("short_action_duration") val shortActionDuration: Int? = null,
    @SerializedName("log_level") val logLevel: String? = null,
    @SerializedName("record_settings") val recordSettings: RecordSettings? = null,
    @SerializedName("save_failed_align_video") val saveFailedAlignVideo: Boolean? = null,
    @SerializedName("save_failed_action_video") val saveFailedActionVideo: Boolean? = null,
    @SerializedName("disable_mediarecorder") val disallowMultipleOutputs: Boolean? = null,
    @SerializedName("optimize_semi_planar") val optimizeSemiPlanar: Boolean? = null,
    @SerializedName("send_best_shot") val sendBestShot: Boolean? = null,
    @SerializedName("send_lossless_frame") val sendLosslessFrame: Boolean? = null,
    @SerializedName("send_ondevice_frames") val sendOnDeviceFrames: Boolean? = null,
    @SerializedName("podium_rules") val podiumRules: PodiumRules? = null,
    @SerializedName("camerax_enabled") val cameraXEnabled: Boolean? = null,
    @SerializedName("camera_configuration") val cameraConfiguration: CameraConfiguration? = null,
    @SerializedName("encoders_disabled") val encodersBanned: List<String>? = null,
    @SerializedName("renderscript_enabled") val renderScriptEnabled: Boolean? = null,
    @SerializedName("ignore_cryptlex_unknown_error") val ignoreCryptlexUnknownErrors: Boolean? = null,
    @SerializedName("exposure_locked") val exposureLocked: Boolean? = null,
    @SerializedName("feature_enabled") val featureEnabled: Boolean? = null,
) {
    // These properties are var, so unlike the top-level flags the recording settings can be
    // changed after parsing. Bitrate and resolution are each optional.
    data class RecordSettings(
        @SerializedName("bitrate") var bitrate: Int? = null,
        @SerializedName("resolution") var resolution: Resolution? = null,
    ) {
        /**
         * Width and height are non-null with no defaults, so a Resolution built in Kotlin must
         * carry both dimensions.
         */
        data class Resolution(
            @SerializedName("width") var width: Int,
            @SerializedName("height") var height: Int
        )
    }

    // Holds two optional counts, read from the keys "common" and "single".
    data class AttemptsCount(
        @SerializedName("common") var common: Int? = null,
        @SerializedName("single") var single: Int? = null,
    )

    // All four camera fields are optional and read-only. Orientation and previewRotation are plain
    // integers with no range check here.
    data class CameraConfiguration(
        @SerializedName("orientation") val orientation: Int? = null,
        @SerializedName("preview_rotation") val previewRotation: Int? = null,
        @SerializedName("native_nv") val nativeNV: Boolean? = null,
        @SerializedName("swap_uv") val swapUV: Boolean? = null,
    )

    // Both version and base64 are required non-null strings in Kotlin. The base64 value is kept as
    // text and is not decoded here.
    data class PodiumRules(
        @SerializedName("version") var version: String,
        @SerializedName("base_64") var base64: String
    )
}
