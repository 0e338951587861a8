/*
 * Hosts the face-capture UI and carries the state that the static helpers of OzActionCompanion
 * work on: the binding, icon, animator, customization and the action list from the launching
 * intent. Each interface callback forwards itself to the matching helper, so the behaviour lives
 * in the companion and this class supplies the Activity and its fields. onCreate runs the licence
 * check first, and only on success inflates the layout, stores the binding, and then applies
 * customization and attaches the presenter.
 */
package com.zenmebex.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.ViewPropertyAnimator
import androidx.appcompat.app.AppCompatActivity
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.MediaSource
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.CustomizationParams
import com.zenmebex.liveness.sdk.customization.ViewSpec

/**
 * The capture screen that OzLivenessSDK.c starts, on the contract of [OzActionCompanion]. It
 * checks the SDK's licence before anything else: a refusal finishes the check with code 3 and
 * the refusal's message, handed back in the result that OzLivenessSDK.k and e read. The
 * presenter that runs a check is not in this build, so a licensed screen shows its views only.
 */
class LivenessActivity : AppCompatActivity(), OzActionCompanion {
    override var binding: FaceCaptureBinding? = null
        private set
    override var currentIcon: ViewSpec? = null
    override var scanAnimator: ViewPropertyAnimator? = null
    override val customization = CustomizationParams()
    /**
     * Parsed from the launching intent on first access and then kept, so later changes to the
     * intent are not seen.
     */
    override val actions: List<OzAction> by lazy { OzLivenessSDK.actionsOf(intent) }
    override var lowLightWasDetected = false
    override val localeContext: Context? get() = this
    override val activity: Activity get() = this
    override val allowDebugVisualization = false
    override val presenter: OzAttemptsSettings.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching turns any Throwable from checkLicense into refusal, so a licence failure
        // never escapes onCreate.
        val refusal = runCatching { OzLivenessSDK.checkLicense() }.exceptionOrNull()
        if (refusal != null) {
            OzActionCompanion.finishCheck(3, this, refusal.message, null)
            // Returning here leaves binding null and inflates no layout.
            return
        }
        val binding = FaceCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set only after setContentView, so a non-null binding means the screen was inflated.
        this.binding = binding
        applyCustomization(binding)
        attachPresenter(binding)
    }

    override fun finish(resultCode: Int, description: String?, mediaSources: Array<MediaSource>?) {
        // A null mediaSources stays a null list rather than becoming an empty one before resultOf
        // packs it with description.
        setResult(resultCode, OzLivenessSDK.resultOf(mediaSources?.toList(), description))
        finish()
    }

    override fun getUiContext(): Context = this
    override fun startScan() = OzActionCompanion.postScanStart(this)
    override fun setFaceFitted(fitted: Boolean) = OzActionCompanion.updateFaceFitted(this, fitted)
    override fun stopScan() = OzActionCompanion.cancelScan(this)
    override fun updateFrameWidth(width: Float) = OzActionCompanion.postLayout(this, width)
    override fun onLowLight(brightness: Float) = OzActionCompanion.onLowLightDetected(this, brightness)
    override fun finishWithResult(code: Int, sources: List<MediaSource>?, message: String?) =
        OzActionCompanion.onCheckFinished(this, code, sources, message)
    override fun showStatus(textRes: Int, icon: ViewSpec?) = OzActionCompanion.updateStatusIcon(this, textRes, icon)
    override fun showAlert() = OzActionCompanion.showErrorDialog(this)
    override fun applyCustomization(binding: FaceCaptureBinding) = OzActionCompanion.applyCustomization(this, binding)
    override fun attachPresenter(binding: FaceCaptureBinding) = OzActionCompanion.attachPresenter(this, binding)
    override fun applyHintStyle(binding: FaceCaptureBinding) = OzActionCompanion.applyHintStyle(this, binding)
}
