package com.zenmebex.internal

/** The display's density and size in pixels, as the device report sends them. */
internal data class DisplayInfo(private val densityDpi: Int, private val size: ScreenPoint)
