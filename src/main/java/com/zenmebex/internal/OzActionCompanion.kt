/*
 * Drives the face-capture screen of a liveness check through static helpers in a companion object,
 * each taking the screen (an OzActionCompanion) and reading or changing its properties.
 * applyCustomization styles the toolbar, status text, logo, version text and hint once and wires
 * the click listeners. Work that needs measured view sizes is deferred with rootLayout.post. The
 * scan effect is a chain of ViewPropertyAnimator steps kept in scanAnimator (down, back up, then a
 * delayed reset), and cancelScan can break the chain. Results go through onCheckFinished, which
 * sets the presenter's finishing flag before handing off to finishCheck, where the code becomes
 * user text and analytics before finish is called.
 */
package com.zenmebex.internal

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.ColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.ErrorCodeChecker
import com.zenmebex.liveness.sdk.core.model.MediaSource
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.CustomizationParams
import com.zenmebex.liveness.sdk.customization.IconPosition
import com.zenmebex.liveness.sdk.customization.ViewSpec
import com.zenmebex.liveness.sdk.R

/**
 * Contract for the capture screen: implementations supply the binding, customization and presenter
 * that the static helpers below read and write, and the shared mutable state (currentIcon,
 * scanAnimator, lowLightWasDetected) lives on the implementation.
 */
interface OzActionCompanion : OzAttemptsSettings.LivenessView {
    companion object {
        @JvmStatic
        fun onCheckFinished(companion: OzActionCompanion, code: Int, mediaSources: List<MediaSource>?, message: String?) {
            // A null presenter makes this comparison false, so nothing finishes. The flag is set
            // before the UI runnable is posted, so a second call that arrives before finishCheck
            // runs is dropped. With a null activity the flag is still set but finishCheck never
            // runs.
            if (companion.presenter?.isFinishing() == false) {
                companion.presenter?.setFinishing(true)
                companion.activity?.runOnUiThread {
                    finishCheck(code, companion, message, mediaSources)
                }
            }
        }

        @JvmStatic
        fun onLowLightDetected(companion: OzActionCompanion, faceBrightnessMean: Float) {
            // The low-light message is shown on every call. Only the block below is limited to the
            // first detection.
            companion.showStatus(
                R.string.low_light
                , companion.customization
                    .feedback()
                    .messages()
                    .lowLight()
                    .icon()
            )
            // Skipped entirely in lite mode. lowLightWasDetected is set at the end, so later calls
            // only refresh the status message.
            if (!companion.lowLightWasDetected && !OzLivenessSDK.Mode.isLite()) {
                // Any default night mode other than MODE_NIGHT_NO, including follow-system, gets
                // the light palette from applyDarkThemeColors.
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                    applyDarkThemeColors(companion)
                }

                val activity = companion.activity

                if (activity != null) {
                    // Animates from the window's current brightness to full brightness (1f). If
                    // the window still has the negative default, which Android treats as the
                    // user's preferred brightness, the values stay below zero for the first part
                    // of the run. For example, from -1 the value reaches 0 around mid-run before
                    // rising to 1.
                    val animator = ValueAnimator.ofFloat(activity.window.attributes.screenBrightness, 1f)
                    animator.addUpdateListener { valueAnimator ->
                        animateBrightness(
                            activity,
                            valueAnimator
                        )
                    }
                    // A 250 ms ramp that slows down as it nears full brightness.
                    animator.setDuration(250)
                    animator.interpolator = DecelerateInterpolator()
                    animator.start()
                }

                // Logged once per screen instance, together with the mean face brightness that
                // triggered it.
                SdkLogger.log(
                    LogEvent.Type.LOW_LIGHT,
                    LogEvent.Data(lowLight = true, brightness = faceBrightnessMean)
                )

                companion.lowLightWasDetected = true
            }
        }

        @JvmStatic
        fun getLocalizedString(companion: OzActionCompanion, @StringRes resId: Int): String {
            // Uses the locale override context when one is set and falls back to uiContext when it
            // is null.
            return companion.localeContext?.getString(resId) ?: companion.uiContext.getString(resId)
        }

        @JvmStatic
        fun onDialogDismissed(companion: OzActionCompanion, dialog: DialogInterface) {
            // Dismissal is forwarded only to the presenter and does nothing when the presenter is
            // null.
            companion.presenter?.onAlertDismissed()
        }

        @JvmStatic
        fun showErrorDialog(companion: OzActionCompanion) {
            // The OK button has no listener of its own. Every way of closing the dialog (button,
            // back, tap outside) reaches onDialogDismissed through the dismiss listener.
            AlertDialog.Builder(companion.uiContext)
                .setTitle(getLocalizedString(companion, R.string.alert_title))
                .setMessage(getLocalizedString(companion, R.string.alert_message))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { dismissedDialog -> OzActionCompanion.onDialogDismissed(companion, dismissedDialog) }
                .show()
        }

        @JvmStatic
        fun attachPresenter(companion: OzActionCompanion, binding: FaceCaptureBinding) {
            // The presenter is bound with the root layout's context, not with uiContext.
            companion.presenter?.bind(binding, binding.rootLayout.context)
        }

        @JvmStatic
        fun startScanAnimation(binding: FaceCaptureBinding, companion: OzActionCompanion) {
            // measuredHeight is only valid after a measure pass, which is why postScanStart posts
            // this call.
            val rootLayoutHeight: Float = binding.rootLayout.height.toFloat()
            val throttleIndicatorViewHeight: Float = binding.statusText.measuredHeight.toFloat()

            // Moves statusText down until its bottom edge meets the root bottom: with a 2000 px
            // root and an 80 px status text, y becomes 1920. The animator is stored so that
            // cancelScan and resetScanPosition can reach it.
            companion.scanAnimator =
                binding.statusText.animate().y(rootLayoutHeight - throttleIndicatorViewHeight)
                    .setDuration(1000)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction {
                        // Starts the return leg once the downward move ends normally.
                        resetScanPosition(binding, companion)
                    }
            companion.scanAnimator?.start()
        }

        @JvmStatic
        fun updateStatusIcon(companion: OzActionCompanion, @StringRes default: Int, iconSpec: ViewSpec?) {
            // The text is set even when no icon is shown. getText keeps styled spans, and the
            // locale context is preferred over uiContext, as in getLocalizedString.
            companion.binding?.statusText?.text = companion.localeContext?.getText(default) ?: companion.uiContext.getText(default)
            // Only AnimatedIcon specs are drawn. null and other ViewSpec types take the else
            // branch, the same as when the icon style is hidden.
            val spec = iconSpec as? ViewSpec.AnimatedIcon
            if (spec != null && !companion.customization.statusIconStyle().isHidden()) {
                applyStatusIcon(companion, spec)
            } else {
                // Clearing currentIcon means the next AnimatedIcon is applied again, even if it
                // equals the one shown before, because applyStatusIcon compares against this
                // field.
                companion.currentIcon = null
                companion.binding?.faceFrame?.gradientOrientation = null
                companion.binding?.iconAnimation?.visibility = View.GONE
                companion.binding?.iconAnimation?.cancelAnimation()
            }
        }

        @JvmStatic
        fun updateFaceFitted(companion: OzActionCompanion, fitted: Boolean) {
            // Assigns only when the value differs. With a null binding the comparison differs, but
            // the safe-call assignment then does nothing.
            if (companion.binding?.faceFrame?.faceFitted != fitted) {
                companion.binding?.faceFrame?.faceFitted = fitted
            }
        }

        @JvmStatic
        fun postScanStart(companion: OzActionCompanion) {
            // Without a binding the scan silently does not start.
            val binding = companion.binding ?: return

            // Posted so that the root layout and status text have been measured before
            // startScanAnimation reads their heights.
            binding.rootLayout.post {
                startScanAnimation(binding, companion)
            }
        }

        @JvmStatic
        fun applyCustomization(companion: OzActionCompanion, binding: FaceCaptureBinding) {
            // applyButtonStyle also attaches the close listener, and applyTextFieldStyle posts the
            // first status-text positioning. The hint goes through the instance method, not the
            // static helper directly.
            applyButtonStyle(companion, binding)
            applyTextFieldStyle(companion, binding)
            applyIconVisibility(companion, binding)
            applyTitleStyle(companion, binding)
            bindClickListeners(companion, binding)
            companion.applyHintStyle(binding)
        }

        @JvmStatic
        fun applyHintStyle(companion: OzActionCompanion, data: FaceCaptureBinding) {
            // With no hint configured the hint views are left unchanged. layoutFrame also stops at
            // this check, so the hint container never becomes visible.
            val hint = companion.customization.hint() ?: return

            // The text appearance is applied first, so the explicit colour, font and size set
            // below override it.
            hint.textAppearance()?.let { appearance ->
                TextViewCompat.setTextAppearance(data.hintText, appearance)
            }
            data.hintText.text = hint.text()
            data.hintText.setTextColor(hint.textColor().resolveColor(data.rootLayout.context, hint.textOpacity()))
            hint.fontRes()?.let { font ->
                data.hintText.typeface = ResourcesCompat.getFont(
                    data.rootLayout.context,
                    font
                )
            }
            hint.textSize()?.let { textSize ->
                data.hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            }

            // Rounded background whose corner radius is given in dp and converted to pixels.
            data.hintContainer.background = GradientDrawable().apply {
                cornerRadius = hint.cornerRadius().dpToPx(data.rootLayout.context)
                color = ColorStateList.valueOf(
                    hint.backgroundColor().resolveColor(data.rootLayout.context, hint.backgroundOpacity())
                )
            }

            // KeyPath("**") matches every layer, so the whole Lottie hint animation is tinted one
            // colour. runCatching swallows any failure here, and the hint then keeps the
            // animation's own colours.
            runCatching {
                data.hintAnimation.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER,
                    LottieValueCallback<ColorFilter>(
                        SimpleColorFilter(hint.animationColor().resolveColor(data.rootLayout.context))
                    )
                )
            }
        }

        @JvmStatic
        fun applyTextFieldStyle(companion: OzActionCompanion, setAnalyses: FaceCaptureBinding) {
            val style = companion.customization.statusTextStyle()

            TextViewCompat.setTextAppearance(setAnalyses.statusText, style.textAppearance())
            // Hides statusText whenever its text becomes empty and shows it otherwise, so clearing
            // the text also hides its rounded background.
            setAnalyses.statusText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    setAnalyses.statusText.visibility = if (s == null || s.isEmpty()) View.GONE else View.VISIBLE
                }
            })

            setAnalyses.statusText.setTextColor(style.textColor().resolveColor(setAnalyses.rootLayout.context, style.textOpacity()))
            setAnalyses.statusText.background = GradientDrawable().apply {
                cornerRadius = style.cornerRadius().dpToPx(setAnalyses.rootLayout.context)
                color = ColorStateList.valueOf(
                    style.backgroundColor().resolveColor(setAnalyses.rootLayout.context, style.backgroundOpacity())
                )
            }

            style.fontRes()?.let { font ->
                setAnalyses.statusText.typeface = ResourcesCompat.getFont(
                    setAnalyses.rootLayout.context,
                    font
                )
            }

            style.textSize()?.let { textSize ->
                setAnalyses.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            }
            // Defaults to 45 percent of the parent height when no position is configured. The
            // position is posted so that the height is known.
            postSetY(companion, setAnalyses, style.verticalPositionPercent() ?: 45)
        }

        @JvmStatic
        fun applyTitleStyle(companion: OzActionCompanion, data: FaceCaptureBinding) {
            val style = companion.customization.versionStyle()

            TextViewCompat.setTextAppearance(data.versionText, style.textAppearance())

            // Visibility follows the SDK UI settings. The text is a fixed string.
            data.versionText.visibility =
                if (OzLivenessSDK.uiSettings().isVersionVisible()) View.VISIBLE else View.GONE
            data.versionText.text = "8.12.4.1"
            data.versionText.setTextColor(style.textColor().resolveColor(data.rootLayout.context, style.textOpacity()))
            style.fontRes()?.let { font ->
                data.versionText.typeface = ResourcesCompat.getFont(
                    data.rootLayout.context,
                    font
                )
            }

            style.textSize()?.let { textSize ->
                data.versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            }
        }

        @JvmStatic
        fun applyButtonStyle(companion: OzActionCompanion, data: FaceCaptureBinding) {
            val style = companion.customization.toolbar()
            // The close button ends the check through onCloseClicked with code 13.
            data.closeButton.setOnClickListener { view -> onCloseClicked(companion, view) }
            style.closeIconRes()?.let { iconRes -> data.closeButton.setImageResource(iconRes) }
            data.closeButton.imageTintList = ColorStateList.valueOf(
                style.closeIconTint().resolveColor(data.rootLayout.context)
            )
            style.titleTextSize()?.let { size ->
                data.titleText.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    size.toFloat()
                )
            }

            style.titleFontRes()?.let { font ->
                data.titleText.typeface = ResourcesCompat.getFont(
                    data.rootLayout.context,
                    font
                )
            }

            data.titleText.setTextColor(
                style.titleTextColor().resolveColor(data.rootLayout.context, style.titleTextOpacity())
            )
            data.titleText.text = style.title()

            // Removing CENTER_IN_PARENT leaves the title to its other layout rules. The title's
            // layout params must be RelativeLayout params, or this cast throws.
            if (!style.isTitleCentered()) {
                data.titleText.layoutParams =
                    (data.titleText.layoutParams as RelativeLayout.LayoutParams).apply {
                        removeRule(RelativeLayout.CENTER_IN_PARENT)
                    }
            }

            // The status bar background and the toolbar share one resolved colour.
            style.backgroundColor().resolveColor(data.rootLayout.context, style.backgroundOpacity()).let {
                data.statusBarBackground.setBackgroundColor(it)
                data.toolbar.setBackgroundColor(it)
            }
        }

        @JvmStatic
        fun applyDarkThemeColors(companion: OzActionCompanion) {
            val context = companion.uiContext
            // A freshly constructed CustomizationParams, not companion.customization, so these
            // colours come from its initial values rather than the integrator's customization.
            val addContext = CustomizationParams()
            val appCtx = context.applicationContext

            // A copy of the current configuration with uiMode set to night-off, so colours
            // resolved through ctx come from the non-night resource qualifiers.
            val config = Configuration(context.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_NO }
            val ctx = appCtx.createConfigurationContext(config)

            companion.binding?.faceFrame?.applyColors(ctx)
            companion.binding?.titleText?.setTextColor(addContext.toolbar().titleTextColor()
                .resolveColor(ctx))
            companion.binding?.closeButton?.imageTintList = (ColorStateList.valueOf(addContext.toolbar().closeIconTint()
                .resolveColor(ctx)))
            companion.binding?.versionText?.setTextColor(addContext.versionStyle().textColor()
                .resolveColor(ctx))
            // The toolbar and status bar backgrounds are read from the original context's
            // resources, not from ctx.
            companion.binding?.toolbar?.setBackgroundColor(
                context.resources.getColor(R.color.light_background)
            )
            companion.binding?.statusBarBackground?.setBackgroundColor(
                context.resources.getColor(R.color.light_background)
            )
        }


        @JvmStatic
        fun layoutFrame(binding: FaceCaptureBinding, totalHeightPixels: Float, companion: OzActionCompanion) {
            // The frame width is three quarters of the given height: 1600 px gives 1200.
            binding.faceFrame.relativeWidth = totalHeightPixels * 3 / 4
            if (!OzLivenessSDK.Mode.isLite()) {
                val frameWidth = binding.faceFrame.frameRect.width()
                // The status text is kept 16 dp narrower than the frame. A 900 px frame at density
                // 2.5 gives 900 - 40 = 860 px. Skipped in lite mode.
                binding.statusText.maxWidth = (frameWidth - 16.dpToPx(binding.rootLayout.context)).toInt()
            }

            companion.customization.hint() ?: return

            // Positioned and started only on the first layout pass that finds it hidden, 24 dp
            // above the frame top. With top 400, density 3 and a container height of 100, y = 400
            // - 72 - 100 = 228. Later layouts do not move it.
            if (binding.hintContainer.visibility != View.VISIBLE) {
                binding.hintContainer.y = binding.faceFrame.frameRect.top - 24.dpToPx(binding.rootLayout.context) - binding.hintContainer.height
                binding.hintContainer.visibility = View.VISIBLE
                binding.hintAnimation.playAnimation()
            }
        }

        @JvmStatic
        fun applyIconVisibility(companion: OzActionCompanion, data: FaceCaptureBinding) {
            val logo = companion.customization.logo()

            if (OzLivenessSDK.uiSettings().isLogoVisible()) {
                // The custom drawable is used only when the setting allows it and a logo is
                // supplied. Otherwise the built-in logo is shown.
                if (OzLivenessSDK.uiSettings().isCustomLogoEnabled() && logo != null) {
                    data.logoImage.visibility = View.VISIBLE
                    data.logoImage.setImageDrawable(logo)
                } else {
                    data.logoImage.visibility = View.VISIBLE
                    data.logoImage.setImageResource(R.drawable.logo)
                }
            } else {
                data.logoImage.visibility = View.GONE
            }
        }

        @JvmStatic
        fun finishCheck(
            code: Int,
            companion: OzActionCompanion,
            message: String?,
            mediaSources: List<MediaSource>?
        ) {
            // This is the text handed to finish and logged. Codes 3 and 33 fall back to the
            // default error when there is no message. Other unlisted codes keep the message only
            // if ErrorCodeChecker.isRecoverableError allows it, and get null otherwise.
            val stringMessage = when (code) {
                3, 33 -> message ?: getLocalizedString(companion, R.string.default_error)
                4 -> getLocalizedString(companion, R.string.attempts_exhausted)
                5 -> getLocalizedString(companion, R.string.error_prefix) + " " + message
                8 -> getLocalizedString(companion, R.string.error_code_8)
                9 -> getLocalizedString(companion, R.string.error_code_9)
                10 -> getLocalizedString(companion, R.string.error_code_10)
                else -> if (ErrorCodeChecker.isRecoverableError(code)) message else null
            }

            // The names of the configured actions go into the session-finished event.
            val analyticsDebugValues = companion.actions.map { action -> action.name }
            // Analytics text is fixed English for the listed codes and does not depend on the
            // locale. Other codes log the raw message, or an empty string when there is none.
            val analyticsError = when (code) {
                -1 -> "Success"
                4 -> "Attempts exhausted"
                7 -> "Force closed from application"
                12 -> "Face align timeout"
                13 -> "The check was interrupted by user"
                else -> if (message.isNullOrEmpty()) "" else message
            }
            SdkLogger.log(
                LogEvent.Type.SESSION_FINISHED,
                LogEvent.Data(actions = analyticsDebugValues, message = analyticsError)
            )
            // The plain log line is written only when there is user-facing text.
            if (stringMessage != null) {
                SdkLogger.log("OzLivenessSDK", stringMessage)
            }
            // The media list is converted to an array, and null stays null.
            companion.finish(code, stringMessage, mediaSources?.toTypedArray())
        }

        @JvmStatic
        fun applyStatusIcon(companion: OzActionCompanion, clone: ViewSpec.AnimatedIcon) {
            val context = companion.uiContext
            // An equal spec (==) returns early, so repeated status updates do not restart the same
            // animation.
            if (clone == companion.currentIcon) return

            companion.binding?.faceFrame?.gradientOrientation = clone.gradientOrientation()
            companion.binding?.iconAnimation?.visibility = View.VISIBLE

            val density = context.resources.displayMetrics.density
            // The size is in dp scaled by density: 48 dp at density 2.75 gives 132 px for each
            // side.
            companion.binding?.iconAnimation?.layoutParams?.height = (companion.customization.statusIconStyle().sizeDp() * density).toInt()
            companion.binding?.iconAnimation?.layoutParams?.width = (companion.customization.statusIconStyle().sizeDp() * density).toInt()

            val lottie = companion.binding?.iconAnimation
            val rect = companion.binding?.faceFrame?.frameRect

            // Visibility, size and gradient are already applied before this check, even when the
            // method returns here.
            if (lottie == null || rect == null) return

            val lp = lottie.layoutParams as RelativeLayout.LayoutParams

            // The icon sits inside the frame against the chosen edge and is centred on the other
            // axis. For LEFT with rect.left 100, centerY 800 and a height of 132, the position is
            // (100, 734).
            val (x, y) = when (clone.position()) {
                IconPosition.LEFT -> {
                    val iconX = rect.left.toInt()
                    val iconY = (rect.centerY() - lp.height / 2f).toInt()
                    iconX to iconY
                }

                IconPosition.RIGHT -> {
                    val iconX = (rect.right - lp.width).toInt()
                    val iconY = (rect.centerY() - lp.height / 2f).toInt()
                    iconX to iconY
                }

                IconPosition.TOP -> {
                    val iconX = (rect.centerX() - lp.width / 2f).toInt()
                    val iconY = rect.top.toInt()
                    iconX to iconY
                }

                IconPosition.BOTTOM -> {
                    val iconX = (rect.centerX() - lp.width / 2f).toInt()
                    val iconY = (rect.bottom - lp.height).toInt()
                    iconX to iconY
                }
            }

            // The position is expressed as start and top margins, so it assumes the icon is
            // anchored to the parent's top-start.
            lp.marginStart = x
            lp.topMargin = y
            lottie.layoutParams = lp

            lottie.setAnimation(clone.animation())
            // Each loop restarts from the first frame. The repeat count is not set here.
            lottie.setRepeatMode(ValueAnimator.RESTART)
            lottie.playAnimation()

            // Cached only after a full apply, so an early return above leaves the previous icon
            // recorded.
            companion.currentIcon = clone
        }

        @JvmStatic
        fun animateBrightness(activity: Activity, valueAnimator: ValueAnimator) {
            // runOnUiThread runs inline when already on the UI thread and posts otherwise.
            activity.runOnUiThread { applyBrightness(activity, valueAnimator) }
        }

        @JvmStatic
        fun applyBrightness(activity: Activity, valueAnimator: ValueAnimator) {
            // Window attributes must be assigned back for the new brightness to take effect.
            val layoutParams = activity.window.attributes
            layoutParams.screenBrightness = valueAnimator.animatedValue as Float
            activity.window.attributes = layoutParams
        }

        @JvmStatic
        fun launchTargetActivity(companion: OzActionCompanion, view: View) {
            // Does nothing when there is no activity.
            companion.activity?.startActivity(Intent(companion.activity, LogActivity::class.java))
        }

        @JvmStatic
        fun onCloseClicked(companion: OzActionCompanion, view: View) {
            // 13: the check was interrupted by the user
            companion.finishWithResult(13)
        }

        @JvmStatic
        fun bindClickListeners(companion: OzActionCompanion, data: FaceCaptureBinding) {
            // This button is visible only while debug visualization is on, as toggled below.
            data.debugButton.setOnClickListener { view ->
                launchTargetActivity(companion, view)
            }
            // Tapping the version text switches debug visualization, subject to
            // allowDebugVisualization.
            data.versionText.setOnClickListener { view ->
                toggleDebugVisualization(companion, data, view)
            }
        }

        @JvmStatic
        fun toggleDebugVisualization(companion: OzActionCompanion, data: FaceCaptureBinding, view: View) {
            if (!companion.allowDebugVisualization) return

            // The face frame's flag is the single source of truth. The overlay, the button, the
            // toast and the log all follow it.
            data.faceFrame.debugVisualization = data.faceFrame.debugVisualization.not()
            data.debugOverlay.visibility =
                if (data.faceFrame.debugVisualization) View.VISIBLE else View.GONE
            data.debugButton.visibility =
                if (data.faceFrame.debugVisualization) View.VISIBLE else View.GONE

            Toast.makeText(
                companion.uiContext,
                "Debug Visualization ${data.faceFrame.debugVisualization}",
                Toast.LENGTH_SHORT
            )
                .show()
            SdkLogger.log("OzLivenessSDK", "Debug Visualization ${data.faceFrame.debugVisualization}")
        }

        @JvmStatic
        fun postLayout(companion: OzActionCompanion, totalHeightPixels: Float) {
            // Like postScanStart, this returns silently without a binding and posts so that layout
            // has run.
            val binding = companion.binding ?: return;

            binding.rootLayout.post {
                layoutFrame(binding, totalHeightPixels, companion)
            }
        }

        @JvmStatic
        fun postSetY(companion: OzActionCompanion, binding: FaceCaptureBinding, percent: Int) = binding.rootLayout.post {
            setScrollPosition(binding, companion, percent)
        }

        @JvmStatic
        fun setScrollPosition(data: FaceCaptureBinding, companion: OzActionCompanion, percent: Int) {
            // Before layout the root height is 0, so the decor view height is used instead. If
            // that is missing too, the height is 0 and the text lands at y 0. For example, 45
            // percent of 2000 px puts the text at y 900.
            val parentHeight = when {
                data.rootLayout.height > 0 -> data.rootLayout.height
                else -> companion.activity?.window?.decorView?.height ?: 0
            }

            data.statusText.y = percent / 100f * parentHeight
        }

        @JvmStatic
        fun scheduleDelayedRestart(companion: OzActionCompanion, binding: FaceCaptureBinding) {
            // scanAnimator is cleared before the delay, so a cancelScan during the 200 ms has
            // nothing to cancel and the reset still runs.
            companion.scanAnimator = null
            Handler(Looper.getMainLooper()).postDelayed(
                { resetInstructions(companion, binding) },
                200
            )
        }

        @JvmStatic
        fun resetInstructions(companion: OzActionCompanion, data: FaceCaptureBinding) {
            postSetY(
                companion,
                data,
                companion.customization.statusTextStyle().verticalPositionPercent() ?: 45
            )
            // After repositioning, the status text shows the scan instruction again.
            data.statusText.text = getLocalizedString(companion, R.string.scan_instruction)
        }

        @JvmStatic
        fun resetScanPosition(binding: FaceCaptureBinding, companion: OzActionCompanion) {
            // Tells the face frame that the downward pass has finished before the return leg
            // starts.
            binding.faceFrame.onScanCompleted()

            // view.animate() returns the same animator per view, so this reuses it to move
            // statusText back to y 0 over 2000 ms, keeping the interpolator set earlier. It does
            // nothing when scanAnimator is already null.
            companion.scanAnimator = companion.scanAnimator?.y(0f)?.setDuration(2000)?.withEndAction {
                scheduleDelayedRestart(companion, binding)
            }

            companion.scanAnimator?.start()
        }

        @JvmStatic
        fun cancelScan(companion: OzActionCompanion) {
            // A cancelled ViewPropertyAnimator does not run its end action, so this cuts the chain
            // before the return leg or the delayed reset. The text is then put back at its
            // configured position.
            companion.scanAnimator?.cancel()

            companion.binding?.let {
                postSetY(
                    companion,
                    it,
                    companion.customization.statusTextStyle().verticalPositionPercent() ?: 45
                )
            }
        }
    }

    /**
     * Nullable; the helpers either use safe calls on it or return early when it is null.
     */
    val binding: FaceCaptureBinding?
    var currentIcon: ViewSpec?
    var scanAnimator: ViewPropertyAnimator?

    val customization: CustomizationParams
    val actions: List<OzAction>
    /**
     * Set by onLowLightDetected and limits the brightness ramp and low-light log to one
     * occurrence.
     */
    var lowLightWasDetected: Boolean

    /**
     * Optional context for a locale override, preferred over uiContext when strings are resolved.
     */
    val localeContext: Context?
    override fun getLifecycle(): Lifecycle
    val activity: Activity?

    val allowDebugVisualization: Boolean

    /**
     * Owns the finishing flag that onCheckFinished checks and sets, and receives alert dismissals.
     */
    val presenter: OzAttemptsSettings.Presenter?

    fun finish(resultCode: Int, description: String?, mediaSources: Array<MediaSource>?)
    /**
     * Screen callbacks redeclared from LivenessView; implementations are expected to route them to
     * the matching helpers above.
     */
    override fun startScan()
    override fun setFaceFitted(fitted: Boolean)
    override fun stopScan()
    override fun updateFrameWidth(width: Float)
    override fun onLowLight(brightness: Float)
    override fun finishWithResult(code: Int, sources: List<MediaSource>?, message: String?)
    override fun showStatus(@StringRes textRes: Int, icon: ViewSpec?)
    override fun showAlert()
    /**
     * Instance entry points for one-time setup; applyCustomization calls applyHintStyle through
     * this interface.
     */
    fun applyCustomization(binding: FaceCaptureBinding)
    fun attachPresenter(binding: FaceCaptureBinding)
    fun applyHintStyle(binding: FaceCaptureBinding)
}
