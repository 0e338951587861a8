/*
 * Drives a Camera2 pipeline for a liveness capture, with a texture preview, an encoder input
 * surface and, in fallback mode, a persistent surface feeding a MediaRecorder. attachPreview shows
 * the camera view and, once its texture exists, configureSurface opens a camera and creates a
 * session over the outputs from createSurfaces. startRecording writes to a file through either the
 * VideoEncoder session or the MediaRecorder, and finishRecording stops whichever one was used.
 * onStatusChange and closeCamera release the resources. Many calls go through AnalysisRequest,
 * which picks a member by the sum of two integers, and log texts come from the companion's string
 * decoders.
 */
package com.zenmebex.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Range
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.Cancellable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlin.comparisons.compareValues

/**
 * Gives the entry's value list unchanged, keyed by its integer.
 */
internal val Map.Entry<Int, List<Range<Int>>>.ranges: List<Range<Int>>
    get() = value

/**
 * True only when the upper bound is at most 30 and the lower bound at most 20; for example [15,
 * 30] passes, while [15, 60] and [24, 30] fail.
 */
internal fun Range<Int>.isWithinLimits(): Boolean = upper <= 30 && lower <= 20

/**
 * Sorts entries from largest key to smallest: comparing key 5 with key 2 calls compareValues(2,
 * 5), which is negative, so the entry with key 5 comes first.
 */
internal class KeyDescending : Comparator<Map.Entry<Int, Any?>> {
    override fun compare(o1: Map.Entry<Int, Any?>, o2: Map.Entry<Int, Any?>): Int {
        return compareValues(o2.key, o1.key)
    }
}

/**
 * The constructor is private and is reached only through the companion's setAnalyses. The settings
 * object goes to the base class and is kept here for the camera facing, the encoder setup and the
 * record limit.
 */
open class OzLocalizationCodeCompanion private constructor(
    analyses: OzAttemptsSettings.View,
    scope: CoroutineScope,
    release: CaptureCallback,
    private val settings: LivenessSettings = LivenessSettings()) : BaseCameraController(analyses, scope, settings, release) {
    /**
     * Written by setEnabled and read by isEnabled; volatile, so a write on one thread is seen by a
     * read on another.
     */
    @Volatile
    private var folderIdFlag = false
    /**
     * Non-null only between a successful fallback start and finishRecording, which releases it
     * through AnalysisRequest (sum 3) and clears it.
     */
    private var recorder: MediaRecorder? = null
    private var recorderSurface: Surface? = null
    /**
     * Encoder recording session from the non-fallback path; finishRecording stops it and clears
     * it.
     */
    private var uploadTask: VideoEncoder.Session? = null
    private var startTime: Long = 0L
    private var fileObserver: FileObserver? = null
    /**
     * Set by setCaptureSession and cleared by onStatusChange. Fallback start and stop reissue the
     * repeating request on it, and closeCamera aborts its captures.
     */
    private var captureSession: CameraCaptureSession? = null
    internal lateinit var getFolderMeta: Job
    private var scope: CoroutineScope = scope
    /**
     * Created on first use. Camera2 only sends frames to surfaces that were configured in the
     * session, so the same object must be added in createSurfaces and later targeted for
     * recording.
     */
    private val surfaceLazy: Lazy<Surface> = lazy { MediaCodec.createPersistentInputSurface() }
    /**
     * Built on first use at getVideoSize's dimensions. Its input surface is both a session output
     * and a target of every repeating request, so one instance has to serve both.
     */
    private val connectionLazy: Lazy<VideoEncoder> = lazy {
        VideoEncoder(getVideoSize().width, getVideoSize().height, settings, false, scope)
    }
    private lateinit var stateLazy: Lazy<*>
    /**
     * Keeps startRecording and finishRecording from doing their work twice. AnalysisRequest case 0
     * returns it so that the stop path can reset it.
     */
    private val isRecording: AtomicBoolean = AtomicBoolean(false)

    /**
     * Assigned in createSurfaces. If startRepeatingRequest runs before then, reading it throws
     * UninitializedPropertyAccessException, which that method's catch reports.
     */
    private lateinit var previewSurface: Surface
    /**
     * Null until startBackgroundThread runs and again after stopBackgroundThread; while it is
     * null, camera callbacks given this handler run on the calling thread's looper.
     */
    private var handler: Handler? = null
    private var cameraManager: CameraManager? = null
    /**
     * Set in the open callback and cleared on disconnect, on camera error and in closeCamera.
     */
    private var cameraDevice: CameraDevice? = null

    private var previewSize: Size? = null
    private var analysisStatus: String? = null

    private var surface: Surface? = null

    private var elapsedTime: Long = 0

    /**
     * The two integers sum to 6, which falls to AnalysisRequest's else branch,
     * startRepeatingRequest. The result is the request's sequence id, or null on failure.
     */
    private fun applyCaptureRequest(session: CameraCaptureSession, record: Boolean): Int? {
        return AnalysisRequest(arrayOf<Any?>(this, session, record), 1864007927, -1864007921,
            System.identityHashCode(this)) as Int?
    }

    // Output surfaces of the capture session: the preview surface, the analysis input surface
    // and, in fallback mode, the lazily created recorder surface.
    private fun createSurfaces(surfaceView: SurfaceTexture): List<Surface> {
        // Tag and text for the log line are each decoded into a one-slot out array and interned.
        val labelOut = arrayOfNulls<Any>(1)
        decodeString(ExpandableListView.getPackedPositionGroup(0L) + 127, null, null, "", labelOut)
        val label = (labelOut[0] as String).intern()
        val textOut = arrayOfNulls<Any>(1)
        decodeString(126 - Process.getGidForName(""), null, null, "", textOut)
        SdkLogger.log(label, (textOut[0] as String).intern())
        val surfaces = ArrayList<Surface>()
        try {
            // The buffer size is set before the texture is wrapped, so preview frames arrive at
            // the preview size; with no size set, the texture keeps its default.
            getPreviewSize()?.let {
                surfaceView.setDefaultBufferSize(it.width, it.height)
            }
            previewSurface = Surface(surfaceView)
            surfaces.add(previewSurface)
            // First access here creates the encoder, so getVideoSize must already return the final
            // size.
            surfaces.add(connectionLazy.value.getInputSurface())
            // The recorder surface is configured up front so that a later request can target it
            // without rebuilding the session.
            if (isFallbackMode()) {
                surfaces.add(surfaceLazy.value)
            }
        } catch (e: Exception) {
            onError(e)
        }
        return surfaces
    }

    private fun startBackgroundThread() {
        // Each call starts a new HandlerThread named after the runtime class, and camera callbacks
        // posted to this handler run on its looper.
        handler = Handler(HandlerThread(javaClass.simpleName).also { it.start() }.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages that are already due finish before the looper stops. Clearing
        // the handler keeps later calls from posting to the stopped looper.
        handler?.looper?.quitSafely()
        handler = null
    }

    // The record request on the session's surfaces, the recorder's too while it records in
    // fallback mode; returns the request's sequence id, or null on failure.
    private fun startRepeatingRequest(session: CameraCaptureSession, record: Boolean): Int? = try {
        // A fresh request is built each time. Every target has to be one of the session's
        // configured outputs, and createSurfaces adds all three.
        val builder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        builder.addTarget(previewSurface)
        builder.addTarget(connectionLazy.value.getInputSurface())
        // Passing record=false leaves the recorder surface out, which stops frames reaching it;
        // finishRecording does this before it releases the recorder.
        if (record && isFallbackMode()) {
            builder.addTarget(surfaceLazy.value)
        }
        // setRepeatingRequest replaces any earlier repeating request, and its sequence id becomes
        // the result.
        session.setRepeatingRequest(builder.build(), null, handler)
    } catch (e: Exception) {
        onError(e)
        null
    }

    override fun setCaptureSession(session: CameraCaptureSession) {
        captureSession = session
    }

    /**
     * Reissues the repeating request with the given record flag through applyCaptureRequest; it
     * aborts no captures.
     */
    override fun abortSession(session: CameraCaptureSession, record: Boolean) {
        applyCaptureRequest(session, record)
    }

    /**
     * Starts the background thread through AnalysisRequest, with the integers summing to 1.
     */
    private fun dispatchSelf(): Unit {
        return AnalysisRequest(arrayOf<Any?>(this), -1990346202, 1990346203, System.identityHashCode(this)) as Unit
    }

    /**
     * Drops the session and clears the SDK-wide controller reference if it still points at this
     * instance. Then it releases the recorder, the persistent surface, the encoder, the camera and
     * the scope, in that order.
     */
    override fun onStatusChange() {
        super.onStatusChange()
        captureSession = null
        // A null reference and a cleared one both leave controller null, so the SDK reference is
        // kept.
        val weakReference = OzLivenessSDK.controllerRef
        val controller: Cancellable?
        if (weakReference == null) {
            controller = null
        } else {
            val counter = counterB + 31
            counterA = counter % 128
            controller = weakReference.get()
            if (counter % 2 != 0) {
                throw NullPointerException()
            }
        }
        // The reference is cleared only when it names this instance, so a different controller
        // registered there is left in place.
        if (controller == this) {
            val counter = counterA + 57
            counterB = counter % 128
            OzLivenessSDK.controllerRef = null
        }
        // The first step fetches recorder (sum 3). The second passes surfaceLazy to case 4, which
        // returns the surface only if it was ever created, so teardown never creates one just to
        // release it. The third gets connectionLazy from case 5 (-927805789 + 927805794 = 5) and
        // then the encoder from case 4 under the same rule.
        val listOfActions = listOf<() -> Any?>({
            (OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this), -140013851, 140013854,
                System.currentTimeMillis().toInt()) as MediaRecorder?)?.release()
        }, {
            (OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this, surfaceLazy),
                -1052038148, 1052038152, System.currentTimeMillis().toInt()) as Surface?)?.release()
        }, {
            (OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this,
                OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this), -927805789, 927805794,
                    System.currentTimeMillis().toInt()) as Lazy<*>), -1052038148, 1052038152,
                System.currentTimeMillis().toInt()) as VideoEncoder?)?.release()
        }, {
            cameraDevice?.close()
        }, {
            // Also aborts captures and stops the background thread.
            closeCamera()
        }, {
            fileObserver?.stopWatching()
        }, {
            // CoroutineScope.cancel throws IllegalStateException when the scope has no Job, and
            // the loop's catch absorbs it.
            scope.cancel()
        })
        // Every teardown step runs, even when an earlier one fails.
        for (action in listOfActions) {
            val counter = counterB + 21
            counterA = counter % 128
            try {
                action()
            } catch (exception: Exception) {
                // A failing step is only logged, with its exception message appended to a decoded
                // prefix, and the loop goes on.
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                val tagOut = arrayOfNulls<Any>(1)
                decodeString((if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 126,
                    null, null, "", tagOut)
                val tag = (tagOut[0] as String).intern()
                val messageOut = arrayOfNulls<Any>(1)
                decryptChars(24 - Gravity.getAbsoluteGravity(0, 0),
                    (TextUtils.getOffsetBefore("", 0) + 46750).toChar(),
                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 64, messageOut)
                SdkLogger.log(tag, (messageOut[0] as String).intern() + exception.message)
            }
        }
    }

    /**
     * Returns the flag last written by setEnabled, false before any write.
     */
    override fun isEnabled(): Boolean {
        val first = counterA + 57
        counterB = first % 128
        val flag = folderIdFlag
        val second = counterA + 121
        counterB = second % 128
        if (second % 2 == 0) {
            21 / 0
        }
        return flag
    }

    /**
     * Any call while already recording skips setup and only writes the closing log line. A new
     * recording names its file from getFileName plus a decoded suffix and stores it with
     * setVideoFile before either recorder starts.
     */
    override fun startRecording() {
        if (!isRecording.get()) {
            val tagOut = arrayOfNulls<Any>(1)
            decodeString(127 - TextUtils.getCapsMode("", 0, 0), null, null, "", tagOut)
            val tag = (tagOut[0] as String).intern()
            val messageOut = arrayOfNulls<Any>(1)
            decodeString((ViewConfiguration.getPressedStateDuration() shr 16) + 127, null, null, "", messageOut)
            SdkLogger.log(tag, (messageOut[0] as String).intern())
            // Taken before any setup, so onRecordingStarted gets the time the call began and not
            // the time frames start to flow.
            val currentTimeMillis = System.currentTimeMillis()
            val context = getContext()
            val analyses = getFileName()
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val suffixOut = arrayOfNulls<Any>(1)
            decryptChars(5 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1),
                (android.os.Process.getGidForName("") + 1).toChar(),
                KeyEvent.getModifierMetaStateMask().toByte() + 28, suffixOut)
            val file = getShortActionDuration.setAnalyses(context, analyses + (suffixOut[0] as String).intern())
            setVideoFile(file)
            if (!isFallbackMode()) {
                // The encoder records into the file with the settings' record limit, the fixed
                // argument 30 and the orientation in degrees, and reports back to this controller.
                uploadTask = connectionLazy.value.startRecording(file, settings.getRecordLimit(), 30, getOrientation().getDegrees(), this)
            } else if (Build.VERSION.SDK_INT >= 23) {
                val localSession = captureSession
                if (localSession != null) {
                    // Reissues the repeating request with record=true (sum 6) so that frames reach
                    // the persistent surface; with no session yet this step is skipped.
                    OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this, localSession, true),
                        1864007927, -1864007921, System.identityHashCode(this)) as Int?
                } else {
                    val counter = counterB + 55
                    counterA = counter % 128
                }
                val surface = surfaceLazy.value
                val absolutePath = file.absolutePath
                // prepare has to come before start. recorder is assigned only after start returns,
                // and an exception from either call leaves startRecording without setting
                // isRecording.
                val newRecorder = createRecorder(surface, absolutePath)
                newRecorder.prepare()
                newRecorder.start()
                recorder = newRecorder
                val counter = counterB + 109
                counterA = counter % 128
            }
            // Set only after setup returns normally, so a start that throws can be tried again.
            isRecording.set(true)
            onRecordingStarted(currentTimeMillis)
        }
        // This log line is written on every call, whether or not a recording began.
        val tagOut = arrayOfNulls<Any>(1)
        decodeString(127 - Color.argb(0, 0, 0, 0), null, null, "", tagOut)
        val tag = (tagOut[0] as String).intern()
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val length = (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 32
        val key = (22334 - TextUtils.lastIndexOf("", '0', 0)).toChar()
        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        val offset = 32 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
        val messageOut = arrayOfNulls<Any>(1)
        decryptChars(length, key, offset, messageOut)
        SdkLogger.log(tag, (messageOut[0] as String).intern())
        val counter = counterA + 93
        counterB = counter % 128
        if (counter % 2 == 0) {
            99 / 0
        }
    }

    /**
     * Volatile write, seen by isEnabled on any thread.
     */
    override fun setEnabled(z: Boolean) {
        val counter = counterA + 27
        counterB = counter % 128
        folderIdFlag = z
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * Hides previewView (8 is View.GONE) and shows cameraView (0 is View.VISIBLE). The aspect
     * ratio is given height first, so a 1280x720 preview passes 720 and then 1280.
     */
    override fun attachPreview(decryptlogdata: FaceCaptureBinding, context: Context) {
        decryptlogdata.previewView.visibility = 8
        decryptlogdata.cameraView.visibility = 0
        val previewSize = getPreviewSize()
        if (previewSize != null) {
            val counter = counterB + 49
            counterA = counter % 128
            decryptlogdata.cameraView.setAspectRatio(previewSize.height, previewSize.width)
            if (counter % 2 != 0) {
                throw NullPointerException()
            }
        } else {
            val counter = counterB + 113
            counterA = counter % 128
        }
        // The rotation comes from the SDK config; when that value is null the view is not rotated.
        decryptlogdata.cameraView.rotation = OzLivenessSDK.config.getExtraSecondaryValue()?.toFloat() ?: 0.0f
        // Only the available callback acts. Returning true from the destroyed callback lets
        // TextureView release the texture itself.
        val listener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                OzLocalizationCodeCompanion.configureSurface(this@OzLocalizationCodeCompanion, texture, context)
            }

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
        decryptlogdata.cameraView.surfaceTextureListener = listener
        // isAvailable is checked before surfaceTexture is read; an unavailable view waits for the
        // listener to fire.
        var textureView: TextureView? = decryptlogdata.cameraView
        if (!textureView!!.isAvailable) {
            textureView = null
        }
        if (textureView != null) {
            val counter = counterA + 119
            counterB = counter % 128
            if (counter % 2 == 0) {
                textureView.surfaceTexture
                throw NullPointerException()
            }
            val surfaceTexture = textureView.surfaceTexture
            if (surfaceTexture != null) {
                // The texture already exists, so the listener will not be called for it.
                listener.onSurfaceTextureAvailable(surfaceTexture, decryptlogdata.cameraView.width,
                    decryptlogdata.cameraView.height)
                return
            }
        }
        val counter = counterA + 111
        counterB = counter % 128
    }

    /**
     * Does nothing unless a recording is running. With notify, the status listener hears first and
     * any failure is only logged; without it, failures go to onError.
     */
    override fun finishRecording(notify: Boolean, title: String?) {
        if (!isRecording.get()) {
            return
        }
        // Stops either the encoder session or the request-then-recorder pair. It then resets
        // isRecording through AnalysisRequest case 0 before onRecordingFinished, so a new
        // recording can start from that callback.
        val finishRecording: () -> Unit = {
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val startTag = decodeString(
                "",
                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 33071
            ).intern()
            SdkLogger.log(
                startTag,
                decodeString(
                    "",
                    53773 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                ).intern()
            )
            if (!isFallbackMode()) {
                // runCatching makes sure a failing stop still clears uploadTask and reaches the
                // finish callback.
                runCatching {
                    uploadTask?.stop()
                }
                uploadTask = null
            } else {
                val session = captureSession
                if (session != null) {
                    // The recorder target is dropped (sum 6, record=false) before release, so the
                    // camera stops writing into its surface first.
                    applyCaptureRequest(session, false)
                }
                runCatching {
                    // Fetches the recorder field through AnalysisRequest case 3.
                    val recorder = AnalysisRequest(
                        arrayOf<Any>(this@OzLocalizationCodeCompanion),
                        -140013851, 140013854, System.currentTimeMillis().toInt()
                    ) as MediaRecorder?
                    recorder?.release()
                }
                recorder = null
            }
            (AnalysisRequest(
                arrayOf<Any>(this@OzLocalizationCodeCompanion),
                -1396662214, 1396662214, System.currentTimeMillis().toInt()
            ) as AtomicBoolean).set(false)
            val endTag = decodeString("", Color.rgb(0, 0, 0) + 16810287).intern()
            SdkLogger.log(
                endTag,
                decodeString(
                    "",
                    46142 - SystemClock.elapsedRealtimeNanos().compareTo(0L)
                ).intern()
            )
            onRecordingFinished(title)
        }
        // Here onRecordingStopped runs before teardown, and an exception from either one ends up
        // in the log.
        if (notify) {
            try {
                getStatusListener()?.onRecordingStopped()
                finishRecording.invoke()
                return
            } catch (e: Exception) {
                val out = arrayOfNulls<Any>(1)
                decodeString(View.MeasureSpec.getMode(0) + 127, null, null, "", out)
                val tag = (out[0] as String).intern()
                val out1 = arrayOfNulls<Any>(1)
                decodeString(
                    128 - SystemClock.uptimeMillis().compareTo(0L), null, null,
                    "",
                    out1
                )
                SdkLogger.log(tag, (out1[0] as String).intern() + e.message)
            }
        } else {
            try {
                finishRecording.invoke()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    override fun setPreviewSize(size: Size?) {
        previewSize = size
    }

    override fun getPreviewSize(): Size? {
        return previewSize
    }

    override fun onSessionConfigured(time: Long) {
        elapsedTime = time
    }

    /**
     * Aborts pending captures, closes and forgets the camera, then stops the background thread
     * (the integers sum to 2). A failure skips the remaining steps and is only logged.
     */
    override fun closeCamera() {
        try {
            captureSession?.abortCaptures()
            cameraDevice?.close()
            cameraDevice = null
            AnalysisRequest(arrayOf<Any>(this), 1382097018, -1382097016, System.identityHashCode(this)) as Unit
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeString(KeyEvent.normalizeMetaState(0) + 127, null, null, "", out)
            val tag = (out[0] as String).intern()
            val elapsedCpuTime = Process.getElapsedCpuTime()
            val length = 22 - elapsedCpuTime.compareTo(0L)
            val seed = (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar()
            val offset = 7 - SystemClock.uptimeMillis().compareTo(0L)
            val out1 = arrayOfNulls<Any>(1)
            decryptChars(length, seed, offset, out1)
            SdkLogger.log(tag, (out1[0] as String).intern() + e.message)
        }
    }

    /**
     * Holds the factory, the integer dispatcher, camera opening, the string decoders and the state
     * shared by all instances.
     */
    companion object setAnalyses {
        /**
         * Companion fields updated modulo 128 on many paths; they are not reset when a controller
         * is created.
         */
        private var counterA = 0
        private var counterB = 0

        /**
         * Every controller made here gets a default LivenessSettings, because the constructor's
         * settings argument is left out.
         */
        fun setAnalyses(analyses: OzAttemptsSettings.View, l: CoroutineScope,
                        release: CaptureCallback): OzLocalizationCodeCompanion {
            return OzLocalizationCodeCompanion(analyses, l, release)
        }

        // Call indirection of the obfuscated callers: first + second picks the call on the
        // controller in args[0].
        @JvmStatic
        fun AnalysisRequest(args: Array<out Any?>, first: Int, second: Int, salt: Int): Any? {
            // Sums map as follows: 0 gives isRecording, 1 starts the thread, 2 stops it, 3 gives
            // recorder, 4 gives args[1]'s Lazy value only if it is initialized (else null), and 5
            // gives the encoder Lazy. Any other sum needs a session in args[1] and a Boolean in
            // args[2], as with 1864007927 + (-1864007921) = 6.
            val owner = args[0] as OzLocalizationCodeCompanion
            return when (first + second) {
                0 -> owner.isRecording
                1 -> owner.startBackgroundThread()
                2 -> owner.stopBackgroundThread()
                3 -> owner.recorder
                4 -> (args[1] as Lazy<*>).let { if (it.isInitialized()) it.value else null }
                5 -> owner.connectionLazy
                else -> owner.startRepeatingRequest(args[1] as CameraCaptureSession, args[2] as Boolean)
            }
        }

        // Opens the front camera (the back one where the settings ask for it) and starts the
        // capture session on the preview texture.
        @SuppressLint("MissingPermission")
        @JvmStatic
        fun configureSurface(owner: OzLocalizationCodeCompanion, texture: SurfaceTexture, context: Context) {
            try {
                val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                owner.cameraManager = manager
                // A true isAnalysisDone selects the back camera, and false selects the front one.
                val back = owner.settings.isAnalysisDone()
                val facing = if (back) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
                // The first id whose LENS_FACING matches is used; ids that lack the characteristic
                // never match.
                val cameraId = manager.cameraIdList.firstOrNull {
                    manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
                }
                // With no match, error 9 is reported for the back camera and 8 for the front, and
                // openCamera is never called.
                if (cameraId == null) {
                    owner.errorListener().onError(if (back) 9 else 8, null, null)
                    return
                }
                // The session is created in onOpened because the device exists only from then;
                // callbacks arrive on owner.handler.
                manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        owner.cameraDevice = device
                        try {
                            device.createCaptureSession(owner.createSurfaces(texture), UploadStateCallback(device, owner), owner.handler)
                        } catch (e: Exception) {
                            owner.onError(e)
                        }
                    }

                    // A disconnect closes and forgets the device without reporting, while onError
                    // also reports code 5 with the camera's error number as text.
                    override fun onDisconnected(device: CameraDevice) {
                        device.close()
                        owner.cameraDevice = null
                    }

                    override fun onError(device: CameraDevice, error: Int) {
                        device.close()
                        owner.cameraDevice = null
                        owner.errorListener().onError(5, null, error.toString())
                    }
                }, owner.handler)
            } catch (e: Exception) {
                owner.onError(e)
            }
        }

        private var nameBytes: ByteArray? = null
        /**
         * While this is null the table step is skipped and table stays null.
         */
        private var charTable: CharArray? = null
        /**
         * fromBytes is checked before fromChars, and when neither is set the int-code path runs.
         */
        private var fromChars = false
        private var fromBytes = false
        private var charKey = 0

        // Decodes a string from the shared character table into out[0]; the helper methods are
        // looked up by reflection and cached in ReflectionCache.methodCache.
        private fun decodeString(offset: Int, codes: IntArray?, chars: String?, bytes: String?, out: Array<Any?>) {
            val byteInput = bytes?.toByteArray(charset(""))
            val charInput = chars?.toCharArray()
            val state = SuccessInfo()
            // Each table entry goes through a reflected static method that takes an int. The
            // method is looked up once and cached under a fixed key, so later entries and calls
            // reuse it.
            var table = charTable
            if (table != null) {
                val decodedTable = CharArray(table.size)
                for (index in table.indices) {
                    val value = try {
                        val args = arrayOf<Any?>(table[index].code)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1171116360]
                        if (method == null) {
                            val type = ReflectionCache.loadClass((58282 - TextUtils.getOffsetAfter("", 0)).toChar(),
                                37 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                View.resolveSize(0, 0) + 1806) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0.toByte(), nameBytes!![1], nameOut)
                            method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            cache[1171116360] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps the callee's exception in InvocationTargetException,
                        // and rethrowing the cause passes the original exception on.
                        throw e.cause ?: e
                    }
                    decodedTable[index] = value
                }
                table = decodedTable
            }
            // The key is derived from charKey by another cached reflected call.
            val key = try {
                val args = arrayOf<Any?>(charKey)
                val cache = ReflectionCache.methodCache
                var method = cache[-1783601956]
                if (method == null) {
                    val c = (Process.myTid() shr 22).toChar()
                    val length = PointF.length(0.0f, 0.0f)
                    val length1 = PointF.length(0.0f, 0.0f)
                    val type = ReflectionCache.loadClass(c,
                        41 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1),
                        2802 - (if (length1 > 0.0f) 1 else if (length1 == 0.0f) 0 else -1)) as Class<*>
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeMethodName(0, 0.toByte(), 0.toByte(), nameOut)
                    method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                    cache[-1783601956] = method
                }
                (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Input is read back to front, so output position p takes element size-1-p; for a
            // 3-element input, decoded[0] comes from element 2. Bytes have the offset added before
            // the table lookup, and the key is subtracted from the result.
            if (fromBytes) {
                state.setAnalyses = byteInput!!.size
                val decoded = CharArray(state.setAnalyses)
                state.getMediaSet = 0
                // The loop index lives in state.getMediaSet and is moved only by the reflected
                // call, which receives the state twice.
                while (state.getMediaSet < state.setAnalyses) {
                    val position = state.getMediaSet
                    decoded[position] = (table!![byteInput[state.setAnalyses - 1 - position] + offset].code - key).toChar()
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1100662938]
                        if (method == null) {
                            val c = Color.red(0).toChar()
                            val second = 44 - KeyEvent.getModifierMetaStateMask().toByte()
                            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val type = ReflectionCache.loadClass(c, second,
                                1970 - (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1)) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0.toByte(), 0x38.toByte(), nameOut)
                            method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache[1100662938] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                out[0] = String(decoded)
                return
            }
            // Same reverse order as the byte path, but the offset is subtracted from each char
            // code.
            if (fromChars) {
                state.setAnalyses = charInput!!.size
                val decoded = CharArray(state.setAnalyses)
                state.getMediaSet = 0
                while (state.getMediaSet < state.setAnalyses) {
                    val position = state.getMediaSet
                    decoded[position] = (table!![charInput[state.setAnalyses - 1 - position].code - offset].code - key).toChar()
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[1100662938]
                        if (method == null) {
                            val c = (ViewConfiguration.getLongPressTimeout() shr 16).toChar()
                            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val type = ReflectionCache.loadClass(c,
                                (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1) + 44,
                                -16775247 - Color.rgb(0, 0, 0)) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0.toByte(), 0x38.toByte(), nameOut)
                            method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache[1100662938] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                out[0] = String(decoded)
                return
            }
            // The offset is subtracted and there is no reflected step. position is copied into the
            // state each round, so the state ends at the length.
            var position = 0
            state.setAnalyses = codes!!.size
            val decoded = CharArray(state.setAnalyses)
            while (true) {
                state.getMediaSet = position
                if (position >= state.setAnalyses) {
                    break
                }
                decoded[position] = (table!![codes[state.setAnalyses - 1 - position] - offset].code - key).toChar()
                position++
            }
            out[0] = String(decoded)
        }

        /**
         * It is never used alone; it is XORed with a second constant to give the mask applied to
         * every mixed value.
         */
        private const val DECODE_KEY = 1473871512530568414L
        /**
         * Non-null but empty.
         */
        private val methodNameBytes: ByteArray? = byteArrayOf()

        // Decodes an obfuscated string; each character passes through reflectively resolved steps.
        private fun decodeString(input: String, key: Int): String {
            val chars = input.toCharArray()
            val state = RunningAnalysis()
            // The key seeds state.setAnalyses before the first character.
            state.setAnalyses = key
            val length = chars.size
            val values = LongArray(length)
            try {
                // In the first pass each char code goes, with the state, to a reflected mixing
                // method that returns a Long. A second reflected call then advances
                // state.AnalysisRequest, the loop index.
                state.AnalysisRequest = 0
                while (state.AnalysisRequest < chars.size) {
                    val index = state.AnalysisRequest
                    val ch = chars[index]
                    val cache = ReflectionCache.methodCache
                    var mixMethod = cache[-386325545]
                    if (mixMethod == null) {
                        val elapsedCpuTime = Process.getElapsedCpuTime()
                        val owner = ReflectionCache.loadClass(
                            (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                            elapsedCpuTime.compareTo(0L) + 40,
                            View.MeasureSpec.makeMeasureSpec(0, 0) + 2526
                        ) as Class<*>
                        mixMethod = owner.getMethod(
                            decodeMethodName(0, 0, 0),
                            Int::class.javaPrimitiveType, Any::class.java, Any::class.java
                        )
                        cache[-386325545] = mixMethod
                    }
                    val mixed = (mixMethod as Method).invoke(null, ch.code, state, state) as Long
                    values[index] = mixed xor (DECODE_KEY xor 0x377f92c533f0b6ccL)

                    var advanceMethod = cache[95116605]
                    if (advanceMethod == null) {
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val owner = ReflectionCache.loadClass(
                            (1 - globalActionKeyTimeout.compareTo(0L)).toChar(),
                            43 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            730 - AndroidCharacter.getMirror('0').code
                        ) as Class<*>
                        advanceMethod = owner.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                        cache[95116605] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, state, state)
                }

                // The second pass keeps only the low 16 bits of each stored Long as the character,
                // since toInt keeps 32 and toChar keeps 16.
                val result = CharArray(length)
                state.AnalysisRequest = 0
                while (state.AnalysisRequest < chars.size) {
                    val index = state.AnalysisRequest
                    result[index] = values[index].toInt().toChar()
                    val cache = ReflectionCache.methodCache
                    // Both passes use cache key 95116605, so whichever pass resolves the method
                    // first, the other reuses it.
                    var advanceMethod = cache[95116605]
                    if (advanceMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            (Process.myTid() shr 22).toChar(),
                            TextUtils.indexOf("", '0') + 44,
                            682 - TextUtils.indexOf("", "")
                        ) as Class<*>
                        advanceMethod = owner.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                        cache[95116605] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, state, state)
                }
                return String(result)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // the char decoder's hidden strings are not in this build: it finds nothing and says so
        private fun decryptChars(length: Int, key: Char, offset: Int, out: Array<Any?>) {
            throw NoSuchElementException("hidden string ($length, ${key.code}, $offset) is not in this build")
        }

        // Builds the name of a reflectively resolved method from the seed values.
        private fun decodeMethodName(lengthSeed: Int, valueSeed: Byte, offsetSeed: Byte, out: Array<Any?>) {
            // The byte seeds widen to signed ints, so 0x38 becomes 56 and a negative byte stays
            // negative.
            out[0] = decodeMethodName(lengthSeed, valueSeed.toInt(), offsetSeed.toInt())
        }

        /**
         * The length is 1 - 2*lengthSeed, the start value is 101 - 3*valueSeed and the data index
         * is 3 - 4*offsetSeed, incremented before each read. With lengthSeed 0 the length is 1 and
         * last is 0, so the loop returns after storing one byte and never indexes data.
         */
        private fun decodeMethodName(lengthSeed: Int, valueSeed: Int, offsetSeed: Int): String {
            val data = methodNameBytes
            val length = 1 - lengthSeed * 2
            var value = 101 - valueSeed * 3
            var offset = 3 - offsetSeed * 4
            val bytes = ByteArray(length)
            val last = length - 1
            if (data == null) {
                value += last
            }
            var index = 0
            while (true) {
                bytes[index] = value.toByte()
                offset++
                if (index == last) {
                    // Masking with 0xff turns bytes above 127 into chars 128 to 255 rather than
                    // negative codes.
                    return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                index++
                value += data!![offset]
            }
        }
    }
}
