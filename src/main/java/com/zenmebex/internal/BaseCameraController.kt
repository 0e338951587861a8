/*
 * Gives the camera controllers their shared state: the capture screen's context, the preview and
 * video sizes, the sensor orientation and the output file. Errors and recording events all go to
 * one CaptureCallback. Subclasses override the open hooks for recording, preview and Camera2
 * sessions. configureCamera stores the chosen video size, which createRecorder and any encoder
 * built from getVideoSize() read later.
 */
package com.zenmebex.internal

import android.annotation.TargetApi
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import android.util.SizeF
import android.view.Surface
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/** What a camera controller tells the capture screen: errors (with a result code) and the recording's course. */
interface CaptureCallback {
    /**
     * code is a result code; BaseCameraController.onError always passes 5, and error or message
     * may be null.
     */
    fun onError(code: Int, error: Throwable?, message: String?)

    fun onRecordingStarted(startTime: Long)

    fun onRecordingStopped()

    /**
     * file is null when no video file was set before the recording finished.
     */
    fun onRecordingFinished(file: File?, result: String?)
}

/**
 * The base of the SDK's camera controllers: the capture screen's context, the sizes and the
 * orientation the camera was set up with, the video file, and the callback that hears the
 * recording and its errors. The Camera2 session hooks do nothing unless a controller keeps a session.
 */
abstract class BaseCameraController(
    private val view: OzAttemptsSettings.View,
    private val scope: CoroutineScope,
    private val settings: LivenessSettings,
    private val callback: CaptureCallback,
) {
    private var previewSize: Size? = null
    /**
     * This size stays in use until configureCamera or setVideoSize replaces it, so a recorder or
     * encoder made earlier uses 640×480.
     */
    private var videoSize = Size(640, 480)
    private var orientation = Orientation.DEGREES_0
    private var videoFile: File? = null
    private var enabled = false

    fun getContext(): Context = view.uiContext

    /**
     * Gives a new random UUID on every call, so a caller that needs one stable name must keep the
     * first result.
     */
    fun getFileName(): String = UUID.randomUUID().toString()

    fun setVideoFile(file: File) {
        videoFile = file
    }

    fun getOrientation(): Orientation = orientation

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    open fun getPreviewSize(): Size? = previewSize

    open fun setPreviewSize(size: Size?) {
        previewSize = size
    }

    fun getVideoSize(): Size = videoSize

    fun setVideoSize(size: Size) {
        videoSize = size
    }

    // the settings' encoders-banned flag: record with MediaRecorder instead of the encoder
    fun isFallbackMode(): Boolean = settings.isDebugMode()

    fun encoderScope(): CoroutineScope = scope

    fun errorListener(): CaptureCallback = callback

    /**
     * Returns the same callback as errorListener, so despite the nullable type it never yields
     * null here.
     */
    fun getStatusListener(): CaptureCallback? = callback

    /**
     * Logs the exception text first, then reports it to the callback with result code 5 and the
     * exception's message, which may be null.
     */
    open fun onError(e: Exception) {
        SdkLogger.log(e.toString())
        callback.onError(5, e, e.message)
    }

    fun onRecordingStarted(startTime: Long) {
        callback.onRecordingStarted(startTime)
    }

    /**
     * Hands over the file given to setVideoFile, or null if none was set.
     */
    fun onRecordingFinished(result: String?) {
        callback.onRecordingFinished(videoFile, result)
    }

    /**
     * setInputSurface exists only from API 23, so this must only run on Android M or later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun createRecorder(surface: Surface, s: String): MediaRecorder {
        // The recorder comes back configured but not prepared; the caller still has to call
        // prepare() and start() and release it afterwards.
        val mediaRecorder = MediaRecorder()
        // The current orientation becomes the rotation hint written into the video; for example,
        // DEGREES_270 gives 270.
        mediaRecorder.setOrientationHint(getOrientation().getDegrees())
        // MediaRecorder needs the source before the output format and the encoder after it, and
        // these calls keep that order. The value 2 is the platform's surface source here, then
        // MPEG-4 output and H.264 encoding.
        mediaRecorder.setVideoSource(2)
        mediaRecorder.setOutputFormat(2)
        mediaRecorder.setVideoEncoder(2)
        mediaRecorder.setOutputFile(s)
        val f = settings.getRecordLimit()
        // A record limit of zero or less leaves the encoder's default bit rate in place.
        if (f > 0) {
            mediaRecorder.setVideoEncodingBitRate(f)
        }
        // The size is read at call time, so setVideoSize or configureCamera must run before this.
        mediaRecorder.setVideoSize(getVideoSize().width, getVideoSize().height)
        mediaRecorder.setVideoFrameRate(30)
        mediaRecorder.setInputSurface(surface)
        return mediaRecorder
    }

    open fun isEnabled(): Boolean = enabled

    open fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    open fun startRecording() {}

    open fun finishRecording(notify: Boolean, result: String?) {}

    open fun closeCamera() {}

    open fun attachPreview(data: FaceCaptureBinding, context: Context) {}

    open fun onStatusChange() {}

    /**
     * By default initialization only runs configure, which does nothing unless a subclass
     * overrides it.
     */
    protected open fun initialize(context: Context) {
        configure(context)
    }

    protected open fun configure(context: Context) {}

    // the camera that configure() chose, and the size it records at
    fun configureCamera(
        context: Context,
        sensorOrientation: Int,
        physicalSize: SizeF?,
        focalLengths: FloatArray?,
        videoSize: Size,
        outputSizes: Array<Size>,
        cameraX: Boolean,
        cameraId: String?,
        lensFacing: Int,
    ) {
        // Only the video size is stored. Camera id, lens facing and sensor orientation reach the
        // log, and the remaining parameters are not used here.
        setVideoSize(videoSize)
        SdkLogger.log(
            javaClass.simpleName,
            "camera $cameraId (facing $lensFacing, sensor $sensorOrientation): video $videoSize, preview ${getPreviewSize()}"
        )
    }

    open fun setCaptureSession(session: CameraCaptureSession) {}

    open fun abortSession(session: CameraCaptureSession, record: Boolean) {}

    open fun onSessionConfigured(time: Long) {}
}

/** The settings and the capture screen's context a Camera2 controller records with. */
class OzLivenessResultCode(val settings: LivenessSettings, val context: Context)

/** A camera sensor's orientation, in degrees clockwise. */
enum class Orientation(private val degrees: Int) {
    DEGREES_0(0),
    DEGREES_90(90),
    DEGREES_180(180),
    DEGREES_270(270);

    /**
     * For example, DEGREES_180 returns 180, which createRecorder passes on as the orientation
     * hint.
     */
    fun getDegrees(): Int = degrees
}
