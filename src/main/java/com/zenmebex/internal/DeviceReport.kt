package com.zenmebex.internal

import com.google.gson.annotations.SerializedName
import com.zenmebex.internal.CameraCharacteristicsData as CameraInfo
import com.zenmebex.internal.CameraConfig as RecordingConditions
import com.zenmebex.internal.DeviceMemoryInfo as MemoryInfo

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
    private val memoryInfo: MemoryInfo? = null,
    @SerializedName("cpu_info")
    private val cpuInfo: CpuInfo? = null,
    @SerializedName("recording_conditions")
    private var recordingConditions: RecordingConditions? = null,
    @SerializedName("cameras_info")
    private val camerasInfo: Map<String, CameraInfo> = emptyMap(),
    @SerializedName("gs_checks")
    private var gsChecks: List<GsCheck> = emptyList(),
    @SerializedName("suspicious_files")
    private var suspiciousFiles: List<String> = emptyList()
) {
    fun setSuspiciousFiles(suspiciousFiles: List<String>) {
        this.suspiciousFiles = suspiciousFiles
    }

    fun setRecordingConditions(recordingConditions: RecordingConditions?) {
        this.recordingConditions = recordingConditions
    }

    fun setGsChecks(gsChecks: List<GsCheck>) {
        this.gsChecks = gsChecks
    }
}
