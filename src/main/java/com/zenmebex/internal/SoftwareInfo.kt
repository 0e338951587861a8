package com.zenmebex.internal

/** The device's software, as the device report sends it. */
internal data class SoftwareInfo(
    private val os: String,
    private val version: String?,
    private val buildId: String?,
    private val buildTags: String?,
    private val sdkVersion: Int,
    private val codename: String?,
    private val buildHost: String?,
    private val installer: String?,
    private val globalSetting: Int,
)
