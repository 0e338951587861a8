/*
 * Holds the capture screen's style values in classes whose fields are private and read through one
 * getter each, so a style is fixed by its constructor. Colours are AuthType values that default to
 * the capture_text and capture_background colour resources. A null size, font, opacity, icon or
 * text means that none was given. Feedback nests its lowLight message down to an optional icon.
 */
package com.zenmebex.liveness.sdk.customization

import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StyleRes
import com.zenmebex.liveness.sdk.R

/*
 * The capture screen's styles that CustomizationParams hands to OzActionCompanion: light text on
 * the dark capture background by default.
 */

/** The style of a text of the capture screen: the status text, the version and the hint. */
class TextStyle(
    @StyleRes private val textAppearance: Int = android.R.style.TextAppearance_Material_Body1,
    private val text: String? = null,
    private val textColor: AuthType = AuthType.ColorResource(R.color.capture_text),
    private val textOpacity: Int? = null,
    @FontRes private val fontRes: Int? = null,
    private val textSize: Int? = null,
    private val cornerRadius: Int = 0,
    private val backgroundColor: AuthType = AuthType.ColorResource(R.color.capture_background),
    private val backgroundOpacity: Int? = 0,
    private val animationColor: AuthType = AuthType.ColorResource(R.color.capture_text),
    private val verticalPositionPercent: Int? = null
) {
    fun textAppearance(): Int = textAppearance
    fun text(): String? = text
    fun textColor(): AuthType = textColor
    fun textOpacity(): Int? = textOpacity
    fun fontRes(): Int? = fontRes
    fun textSize(): Int? = textSize
    fun cornerRadius(): Int = cornerRadius
    fun backgroundColor(): AuthType = backgroundColor
    /**
     * This defaults to 0, unlike ToolbarStyle's null, so a default text style has its background
     * opacity set to zero rather than left unset.
     */
    fun backgroundOpacity(): Int? = backgroundOpacity
    fun animationColor(): AuthType = animationColor
    fun verticalPositionPercent(): Int? = verticalPositionPercent
}

/** The capture screen's toolbar: its close button and title. */
class ToolbarStyle(
    @DrawableRes private val closeIconRes: Int? = null,
    private val closeIconTint: AuthType = AuthType.ColorResource(R.color.capture_text),
    private val titleTextSize: Int? = null,
    @FontRes private val titleFontRes: Int? = null,
    private val titleTextColor: AuthType = AuthType.ColorResource(R.color.capture_text),
    private val titleTextOpacity: Int? = null,
    private val title: String? = null,
    private val isTitleCentered: Boolean = true,
    private val backgroundColor: AuthType = AuthType.ColorResource(R.color.capture_background),
    private val backgroundOpacity: Int? = null
) {
    /**
     * A null icon resource means none was given; the tint still defaults to the capture text
     * colour.
     */
    fun closeIconRes(): Int? = closeIconRes
    fun closeIconTint(): AuthType = closeIconTint
    fun titleTextSize(): Int? = titleTextSize
    fun titleFontRes(): Int? = titleFontRes
    fun titleTextColor(): AuthType = titleTextColor
    fun titleTextOpacity(): Int? = titleTextOpacity
    fun title(): String? = title
    fun isTitleCentered(): Boolean = isTitleCentered
    fun backgroundColor(): AuthType = backgroundColor
    fun backgroundOpacity(): Int? = backgroundOpacity
}

/** The status icon: hidden or shown at this size. */
class StatusIconStyle(private val isHidden: Boolean = false, private val sizeDp: Int = 48) {
    /**
     * By default the icon is shown, at 48 dp.
     */
    fun isHidden(): Boolean = isHidden
    fun sizeDp(): Int = sizeDp
}

/** The feedback the capture screen gives: its messages, each with the icon it shows. */
class Feedback(private val messages: Messages = Messages()) {
    /**
     * With all defaults, messages().lowLight().icon() ends in null, so a caller must handle a
     * missing icon.
     */
    fun messages(): Messages = messages

    class Messages(private val lowLight: Message = Message()) {
        fun lowLight(): Message = lowLight
    }

    class Message(private val icon: ViewSpec? = null) {
        fun icon(): ViewSpec? = icon
    }
}
