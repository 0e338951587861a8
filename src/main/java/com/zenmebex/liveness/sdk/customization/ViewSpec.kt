/*
 * Defines how statuses are shown. AnimatedIcon carries a raw animation resource with its position
 * and an optional gradient direction. LevelSpec carries a string label with an optional
 * LevelOption.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.drawable.GradientDrawable
import androidx.annotation.RawRes
import androidx.annotation.StringRes

/** The option a level of SdkSettings sets. */
enum class LevelOption { CONF, WHITE_BALANCE, MIN_BRIGHTNESS }

/** Where a status icon sits against the face frame. */
enum class IconPosition { LEFT, RIGHT, TOP, BOTTOM }

/** How the capture screen shows a status. */
sealed class ViewSpec {
    /** A Lottie animation beside the face frame, with the frame's gradient turned towards it. */
    class AnimatedIcon(
        @RawRes private val animation: Int,
        private val position: IconPosition,
        private val gradientOrientation: GradientDrawable.Orientation?
    ) : ViewSpec() {
        fun animation(): Int = animation

        fun position(): IconPosition = position

        /**
         * Null means no gradient, just as FaceFrameView's gradientOrientation of the same type
         * draws none when it is null.
         */
        fun gradientOrientation(): GradientDrawable.Orientation? = gradientOrientation
    }

    /** A level of SdkSettings: its label and the option it sets, if any. */
    class LevelSpec(@StringRes private val label: Int, private val option: LevelOption? = null) : ViewSpec()
}
