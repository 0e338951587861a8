package com.zenmebex.internal

/** The Wi-Fi network and the mobile operators, as the device report sends them. */
internal data class NetworkInfo(private val ssid: String?, private val operators: List<DeviceOperatorInfo>)
