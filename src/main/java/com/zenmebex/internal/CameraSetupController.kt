/*
 * Sets up a camera for capture. configure picks the back lens when
 * livenessSettings.isAnalysisDone() is true and the front lens otherwise, then finds the first
 * camera with that facing. From that camera's characteristics it derives the orientation, video
 * size, preview size and a fixed frame-rate range, and hands them to configureCamera. Each of its
 * three stages catches its own exceptions, passes them to onError and stops. A missing camera or
 * an unmatched orientation is reported through errorListener with a numeric code.
 */
package com.zenmebex.internal

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.util.Range
import android.view.Surface
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ExpandableListView
import androidx.annotation.RequiresApi
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Only create builds instances. It passes no orientation and a fresh default LivenessSettings, so
 * livenessSettings and the base class share that one settings object.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal open class CameraSetupController private constructor(
    attemptsSettings: OzAttemptsSettings.View,
    baseScope: CoroutineScope,
    externalScope: CaptureCallback,
    orientation: Orientation? = null,
    settings: LivenessSettings = LivenessSettings(),
) : BaseCameraController(attemptsSettings, baseScope, settings, externalScope) {

    companion object {
        fun create(
            analyses: OzAttemptsSettings.View,
            scope: CoroutineScope,
            release: CaptureCallback,
        ): CameraSetupController = CameraSetupController(analyses, scope, release)

        // this class's hidden strings are not in this build: the decoder finds nothing and says so
        private fun decodeString(offset: Int, codes: IntArray?, chars: String?, bytes: String?, out: Array<Any?>) {
            throw NoSuchElementException("hidden string $offset is not in this build")
        }
    }

    private lateinit var job: Job

    private val livenessSettings: LivenessSettings = settings

    private var surface: Surface? = null

    /**
     * Created on first access and reads getVideoSize() at that moment, so using it before
     * configure has called setVideoSize builds the encoder with whatever size was stored then.
     */
    private val videoEncoder: Lazy<VideoEncoder> = lazy {
        VideoEncoder(getVideoSize().width, getVideoSize().height, livenessSettings, false, baseScope)
    }

    /**
     * Stays null until configure runs, and also stays null when the camera lists no range whose
     * lower and upper bounds are equal.
     */
    private var fpsRange: Range<Int>? = null

    private val resultCode: Lazy<*> = lazy { OzLivenessResultCode(livenessSettings, getContext()) }

    private var recorder: MediaRecorder? = null

    /**
     * Assigned inside configure's second stage; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraManager: CameraManager

    /**
     * Left null when no camera matches, because configure returns before this is set.
     */
    private var cameraId: String? = null

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun configure(context: Context) {
        val windowServiceName = arrayOfNulls<Any>(1)
        decodeString(127 - (ViewConfiguration.getDoubleTapTimeout() shr 16), null, null, "", windowServiceName)
        val windowManager = context.getSystemService((windowServiceName[0] as String).intern()) as WindowManager
        // Any exception while choosing the lens facing ends configure through onError before the
        // camera service is touched.
        val lensFacing = try {
            val firstArgument = arrayOfNulls<Any>(1)
            decodeString((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 127, null, null, "", firstArgument)
            val secondArgument = arrayOfNulls<Any>(1)
            decodeString(127 - ExpandableListView.getPackedPositionGroup(0L), null, null, "", secondArgument)
            SdkLogger.log((firstArgument[0] as String).intern(), (secondArgument[0] as String).intern())
            if (livenessSettings.isAnalysisDone()) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        } catch (e: Exception) {
            onError(e)
            return
        }
        val cameraCharacteristics = try {
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Cameras are tried in cameraIdList order and only the first one with the wanted
            // facing is kept, so a second camera with the same facing is never chosen here.
            val camera = cameraManager.cameraIdList
                .asSequence()
                .map { it to cameraManager.getCameraCharacteristics(it) }
                .firstOrNull {
                    it.second.get(CameraCharacteristics.LENS_FACING) == lensFacing
                }
            // The code tells which lens was missing: 9 when a back camera was wanted, 8 for a
            // front one.
            if (camera == null) {
                if (livenessSettings.isAnalysisDone()) {
                    errorListener().onError(9, null, null)
                } else {
                    errorListener().onError(8, null, null)
                }
                return
            }
            cameraId = camera.first
            camera.second
        } catch (e: Exception) {
            onError(e)
            return
        }
        try {
            // A camera that reports no sensor orientation is treated as mounted at 90 degrees.
            val sensorsOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            // The extra primary value overrides the sensor angle when set. For example, a sensor
            // at 270 with no extra value selects the Orientation whose getDegrees() is 270. An
            // angle that no Orientation has leaves this null, so setOrientation is skipped.
            val videoQuality = Orientation.values().find {
                it.getDegrees() == (livenessSettings.getExtraPrimaryValue() ?: sensorsOrientation)
            }
            videoQuality?.let { setOrientation(it) }
            val rotation = windowManager.defaultDisplay.rotation
            // When the dimensions are swapped, the display's sides are exchanged so the preview
            // bounds match the sensor; a 1080 by 2400 display then gives a maximum of 2400 wide
            // and 1080 high.
            val swappedDimensions = CameraSizeSelector.isRotation(sensorsOrientation, rotation)
            val maxPreviewWidth = if (swappedDimensions) {
                context.resources.displayMetrics.heightPixels
            } else {
                context.resources.displayMetrics.widthPixels
            }
            val maxPreviewHeight = if (swappedDimensions) {
                context.resources.displayMetrics.widthPixels
            } else {
                context.resources.displayMetrics.heightPixels
            }
            // A missing stream configuration map makes this throw, and the catch below hands that
            // to onError.
            val configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // Sizes come from ImageReader normally and from MediaRecorder in fallback mode; when
            // that query is null or empty, the YUV_420_888 sizes are used instead.
            val outputSizes = if (!isFallbackMode()) {
                ImageReader::class.java
            } else {
                MediaRecorder::class.java
            }.let {
                configurationMap.getOutputSizes(it)?.takeIf { sizes -> sizes.isNotEmpty() }
                    ?: configurationMap.getOutputSizes(ImageFormat.YUV_420_888)
            }
            setVideoSize(CameraSizeSelector.pickBestSize(outputSizes, livenessSettings.getResolution()))
            setPreviewSize(
                CameraSizeSelector.pickClosestArea(
                    configurationMap.getOutputSizes(SurfaceTexture::class.java)!!,
                    maxPreviewWidth,
                    maxPreviewHeight,
                ),
            )
            // Only a zero-degree orientation gets its preview size adjusted.
            if (videoQuality == Orientation.DEGREES_0) {
                setPreviewSize(getPreviewSize()?.let(::adjustPreviewSize))
            }
            // Keeps only fixed ranges and takes the fastest one. From [15,30], [24,24] and [30,30]
            // the result is [30,30]; a camera with only variable ranges yields null.
            fpsRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.asSequence()
                ?.filter { it.lower == it.upper }
                ?.groupBy { it.upper }
                ?.asSequence()
                ?.sortedByDescending { it.key }
                ?.map { it.value }
                ?.flatten()
                ?.firstOrNull()
            val physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            val focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            val videoSize = getVideoSize()
            // Receives the size already stored by setVideoSize, together with the camera id and
            // lens facing chosen above.
            this.configureCamera(
                context,
                sensorsOrientation,
                physicalSize,
                focalLengths,
                videoSize,
                outputSizes,
                false,
                cameraId,
                lensFacing,
            )
            // An unmatched orientation is reported only after the camera has been configured, so
            // it does not stop configuration.
            if (videoQuality == null) {
                errorListener().onError(10, null, null)
            }
        } catch (e: Exception) {
            onError(e)
            return
        }
    }
}
