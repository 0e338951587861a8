package com.zenmebex.liveness.sdk.customization

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.ColorUtils

// A colour given as a resource id, a hex string or a colour int. `resolveColor` turns
// whichever form was given into an actual int colour with the requested alpha percentage.
sealed class AuthType {

    data class ColorResource(private val resourceId: Int) : AuthType() {
        fun getResourceId(): Int = resourceId
    }

    data class HexColor(private var hex: String) : AuthType() {
        fun getHex(): String = hex
    }

    data class ColorInt(private var color: Int) : AuthType() {
        fun getColor(): Int = color
    }

    fun resolveColor(context: Context, alpha: Int? = null): Int {
        val base = when (val colorVal = this) {
            is ColorInt -> colorVal.getColor()
            is ColorResource -> context.resources.getColor(colorVal.getResourceId())
            is HexColor -> Color.parseColor(colorVal.getHex())
        }
        // alpha is a percentage (0..100), scaled to 0..255
        val percent = alpha ?: 100
        return ColorUtils.setAlphaComponent(base, (percent * 2.55f).toInt())
    }
}
