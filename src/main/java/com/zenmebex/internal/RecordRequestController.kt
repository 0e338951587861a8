/*
 * Drives one repeating TEMPLATE_RECORD request that feeds the video encoder's input surface, plus
 * mediaSurface once it is assigned and, when asked, a persistent default surface. The companion's
 * static entry points take the instance as an argument: startRepeatingRequest builds and submits
 * the request and hands failures to onError, analysisSettings returns the stored settings, and
 * dispatch and analysisButtons hand out the encoder's lazy holder.
 */
package com.zenmebex.internal

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Range
import android.view.Surface
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import android.media.MediaCodec
import kotlinx.coroutines.CoroutineScope

/**
 * settings defaults to a fresh LivenessSettings(), and the same object goes both to the base class
 * and to livenessSettings.
 */
open class RecordRequestController(
    analyses: OzAttemptsSettings.View,
    scope: CoroutineScope,
    release: CaptureCallback,
    settings: LivenessSettings = LivenessSettings(),
) : BaseCameraController(analyses, scope, settings, release) {

    /**
     * Passed as the handler for setRepeatingRequest; the request is submitted with no capture
     * callback, so no per-frame callbacks are delivered through it.
     */
    private var uploadHandler: Handler? = null

    /**
     * When set, it becomes the request's CONTROL_AE_TARGET_FPS_RANGE; it starts null.
     */
    private var fpsRange: Range<Int>? = null

    private val livenessSettings: LivenessSettings = settings

    private var scope: CoroutineScope = scope

    private lateinit var mediaSurface: Surface

    private var statusRunningAnalysis: String? = null

    /**
     * A persistent input surface from MediaCodec, built on first use and then the same object for
     * every later request.
     */
    private val defaultSurface: Lazy<Surface> = lazy { MediaCodec.createPersistentInputSurface() }

    /**
     * Calls getVideoSize twice on first read, taking the width from one call and the height from
     * the other; the encoder is then built once and kept.
     */
    private val videoEncoder: Lazy<VideoEncoder> = lazy {
        VideoEncoder(getVideoSize().width, getVideoSize().height, livenessSettings, false, scope)
    }

    companion object {

        // Counters advanced by control-flow obfuscation; they do not affect results.
        private var obfuscationCounter = 0
        private var obfuscationState = 0

        // Arguments: instance, capture session, whether to add the default surface as a target.
        // Starts a repeating record request and returns its sequence id, or null on failure.
        @JvmStatic
        private fun startRepeatingRequest(args: Array<Any?>): Any? {
            // args must hold this instance, a CameraCaptureSession and a Boolean, in that order; a
            // wrong type fails these casts with ClassCastException before the try block, so that
            // error never reaches onError.
            val companion = args[0] as RecordRequestController
            val session = args[1] as CameraCaptureSession
            val addDefaultSurface = args[2] as Boolean
            var requestId: Int? = null
            try {
                val builder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                // mediaSurface is only added as a target once it has been assigned.
                if (companion::mediaSurface.isInitialized) {
                    builder.addTarget(companion.mediaSurface)
                } else {
                    obfuscationState = (obfuscationCounter + 5) % 128
                }
                // Reading value creates the videoEncoder source on the first request and
                // reuses it after that.
                builder.addTarget(companion.videoEncoder.value.getInputSurface())
                if (addDefaultSurface) {
                    // The default surface is only built once a caller asks for it here.
                    builder.addTarget(companion.defaultSurface.value)
                }
                val range = companion.fpsRange
                // With no range set, the key is left out and the record template's default frame
                // rate applies.
                if (range != null) {
                    obfuscationCounter = (obfuscationState + 9) % 128
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
                } else {
                    obfuscationCounter = (obfuscationState + 95) % 128
                }
                // This replaces any repeating request already running on this session.
                requestId = session.setRepeatingRequest(builder.build(), null, companion.uploadHandler)
            } catch (e: Exception) {
                // Failures such as a closed session are reported here instead of thrown, so
                // callers must handle a null id.
                companion.onError(e)
            }
            obfuscationState = (obfuscationCounter + 71) % 128
            return requestId
        }

        /**
         * Returns the settings given to the constructor, a default LivenessSettings when none was
         * passed; the counter writes around the read do not change the result.
         */
        @JvmStatic
        fun analysisSettings(obj: RecordRequestController): LivenessSettings {
            val state = obfuscationState
            obfuscationCounter = (state + 23) % 128
            val settings = obj.livenessSettings
            obfuscationCounter = (state + 1) % 128
            return settings
        }

        // call indirection of the obfuscated callers: 6 starts the record request, the rest give
        // the encoder's holder
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? =
            if (first + second == 6) startRepeatingRequest(args) else (args[0] as RecordRequestController).videoEncoder

        /**
         * The two ints sum to 5, not 6, so dispatch takes its else branch and returns the
         * videoEncoder Lazy itself without creating the encoder; dispatch ignores the time-based
         * salt.
         */
        @JvmStatic
        fun analysisButtons(obj: RecordRequestController): Lazy<*>? =
            dispatch(arrayOf<Any?>(obj), -927805789, 927805794, System.currentTimeMillis().toInt()) as Lazy<*>?
    }
}
