/*
 * Holds a device report that Gson serializes under the snake_case keys given by @SerializedName.
 * Most sections are fixed at construction. Recording conditions, gs checks and suspicious files
 * are mutable and filled in later through setters, so they must be set before serialization or
 * they keep their empty or null defaults.
 */
package com.zenmebex.internal

import com.google.gson.annotations.SerializedName

internal data class DeviceReport(
    @SerializedName("software_info")
    private val softwareInfo: SoftwareInfo? = null,
    @SerializedName("device_info")
    private val deviceInfo: DeviceInfo? = null,
    @SerializedName("display_info")
    private val displayInfo: DisplayInfo? = null,
    @SerializedName("network_info")
    private val networkInfo: List<NetworkInfo> = emptyList(),
    @SerializedName("memory_info")
    private val memoryInfo: DeviceMemoryInfo? = null,
    @SerializedName("cpu_info")
    private val cpuInfo: CpuInfo? = null,
    @SerializedName("recording_conditions")
    private var recordingConditions: CameraConfig? = null,
    @SerializedName("cameras_info")
    private val camerasInfo: Map<String, CameraCharacteristicsData> = emptyMap(),
    @SerializedName("gs_checks")
    private var gsChecks: List<GsCheck> = emptyList(),
    @SerializedName("suspicious_files")
    private var suspiciousFiles: List<String> = emptyList()
) {
    /**
     * This replaces the whole list instead of appending to it, so any earlier list is lost.
     */
    fun setSuspiciousFiles(suspiciousFiles: List<String>) {
        this.suspiciousFiles = suspiciousFiles
    }

    fun setRecordingConditions(recordingConditions: CameraConfig?) {
        this.recordingConditions = recordingConditions
    }

    /**
     * Replaces the list, like setSuspiciousFiles.
     */
    fun setGsChecks(gsChecks: List<GsCheck>) {
        this.gsChecks = gsChecks
    }
}
