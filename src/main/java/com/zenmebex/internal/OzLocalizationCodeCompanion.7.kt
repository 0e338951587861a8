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
import k.a.l0
import k.a.v

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal open class OzLocalizationCodeCompanion private constructor(
    attemptsSettings: OzAttemptsSettings.getAnalyses,
    baseScope: l0,
    externalScope: getRulesFileName,
    setAnalyses: OzLivenessResultCode.setAnalyses? = null,
) : getSingleCount(attemptsSettings, baseScope, externalScope) {

    companion object setAnalyses {
        fun setAnalyses(
            analyses: OzAttemptsSettings.getAnalyses,
            scope: l0,
            release: getRulesFileName,
        ): OzLocalizationCodeCompanion = OzLocalizationCodeCompanion(analyses, scope, release)

        // this class's hidden strings are not in this build: the decoder finds nothing and says so
        private fun decodeString(offset: Int, codes: IntArray?, chars: String?, bytes: String?, out: Array<Any?>) {
            throw NoSuchElementException("hidden string $offset is not in this build")
        }
    }

    private lateinit var getFolderMeta: v

    private val livenessSettings: LivenessSettings

    private var getMediaSet: Surface? = null

    private val onError: Lazy<encryptConnection>

    private var fpsRange: Range<Int>? = null

    private val onStatusChange: Lazy<*>

    private var getFrom: MediaRecorder? = null

    private lateinit var getPercentage: CameraManager

    private var cameraId: String? = null

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getAnalyses(context: Context) {
        val windowServiceName = arrayOfNulls<Any>(1)
        decodeString(127 - (ViewConfiguration.getDoubleTapTimeout() shr 16), null, null, "", windowServiceName)
        val windowManager = context.getSystemService((windowServiceName[0] as String).intern()) as WindowManager
        val lensFacing = try {
            val firstArgument = arrayOfNulls<Any>(1)
            decodeString((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 127, null, null, "", firstArgument)
            val secondArgument = arrayOfNulls<Any>(1)
            decodeString(127 - ExpandableListView.getPackedPositionGroup(0L), null, null, "", secondArgument)
            copyPlane.AnalysisRequest((firstArgument[0] as String).intern(), (secondArgument[0] as String).intern())
            if (livenessSettings.isAnalysisDone()) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        } catch (e: Exception) {
            onError(e)
            return
        }
        val cameraCharacteristics = try {
            val camera = getPercentage.cameraIdList
                .asSequence()
                .map { it to getPercentage.getCameraCharacteristics(it) }
                .firstOrNull {
                    it.second.get(CameraCharacteristics.LENS_FACING) == lensFacing
                }
            if (camera == null) {
                if (livenessSettings.isAnalysisDone()) {
                    CameraErrorReporter.report(AnalysisRequest(), 9)
                } else {
                    CameraErrorReporter.report(AnalysisRequest(), 8)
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
            val sensorsOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val videoQuality = OzLivenessResultCode.setAnalyses.values().find {
                it.getAnalyses() == (livenessSettings.getMinScore() ?: sensorsOrientation)
            }
            videoQuality?.let { setAnalyses(it) }
            val rotation = windowManager.defaultDisplay.rotation
            val swappedDimensions = fromOzMediaTagString.AnalysisRequest(sensorsOrientation, rotation)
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
            val configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val outputSizes = if (this.getFrom()) {
                ImageReader::class.java
            } else {
                MediaRecorder::class.java
            }.let {
                configurationMap.getOutputSizes(it)?.takeIf { sizes -> sizes.isNotEmpty() }
                    ?: configurationMap.getOutputSizes(ImageFormat.YUV_420_888)
            }
            setVideoSize(fromOzMediaTagString.chooseVideoSize(outputSizes, livenessSettings.getAspectRatio()))
            setPreviewSize(
                fromOzMediaTagString.choosePreviewSize(
                    configurationMap.getOutputSizes(SurfaceTexture::class.java)!!,
                    maxPreviewWidth,
                    maxPreviewHeight,
                ),
            )
            if (videoQuality == OzLivenessResultCode.setAnalyses.setAnalyses) {
                setPreviewSize(getPreviewSize()?.let(getCommon::adjustPreviewSize))
            }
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
            if (videoQuality == null) {
                CameraErrorReporter.report(AnalysisRequest(), 10)
            }
        } catch (e: Exception) {
            onError(e)
            return
        }
    }
}
