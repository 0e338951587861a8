package com.zenmebex.internal

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import com.zenmebex.liveness.sdk.core.Cancellable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.util.concurrent.atomic.AtomicBoolean
import k.a.l0
import k.a.m0
import k.a.v

open class OzLocalizationCodeCompanion private constructor(
    analyses: OzAttemptsSettings.getAnalyses,
    scope: l0,
    release: getRulesFileNameoz_liveness_sdk_8_12_4_fullRelease,
    private val settings: LivenessSettings = LivenessSettings()) : getSingleCount(analyses, release) {
    @Volatile
    private var folderIdFlag = false
    private var recorder: MediaRecorder? = null
    private var recorderSurface: Surface? = null
    private var uploadTask: encryptConnection.setAnalyses? = null
    private var startTime: Long = 0L
    private var fileObserver: FileObserver? = null
    private var captureSession: CameraCaptureSession? = null
    internal lateinit var getFolderMeta: v
    private var scope: l0 = scope
    private lateinit var surfaceLazy: Lazy<Surface>
    private lateinit var connectionLazy: Lazy<encryptConnection>
    private lateinit var stateLazy: Lazy<*>
    private val isRecording: AtomicBoolean = AtomicBoolean(false)

    override fun onStatusChange() {
        super.onStatusChange()
        captureSession = null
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
        if (controller == setMediaSet()) {
            val counter = counterA + 57
            counterB = counter % 128
            OzLivenessSDK.controllerRef = null
        }
        val listOfActions = listOf<() -> Any?>({
            (OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this), -140013851, 140013854,
                System.currentTimeMillis().toInt()) as MediaRecorder?)?.release()
        }, {
            (OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this, OzLocalizationCodeCompanion.getFolderId(this)),
                -1052038148, 1052038152, System.currentTimeMillis().toInt()) as Surface?)?.release()
        }, {
            (OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this,
                OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this), -927805789, 927805794,
                    System.currentTimeMillis().toInt()) as Lazy<*>), -1052038148, 1052038152,
                System.currentTimeMillis().toInt()) as encryptConnection?)?.AnalysisRequest()
        }, {
            OzLocalizationCodeCompanion.rundefault(this).getMediaSet()
        }, {
            OzLocalizationCodeCompanion.onSuccess(this)
        }, {
            OzLocalizationCodeCompanion.getFileObserver(this)?.stopWatching()
        }, {
            m0.c(OzLocalizationCodeCompanion.onError(this), null, 1, null)
        })
        // Every teardown step runs, even when an earlier one fails.
        for (action in listOfActions) {
            val counter = counterB + 21
            counterA = counter % 128
            try {
                action()
            } catch (exception: Exception) {
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                val tagOut = arrayOfNulls<Any>(1)
                decodeString((if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 126,
                    null, null, "", tagOut)
                val tag = (tagOut[0] as String).intern()
                val messageOut = arrayOfNulls<Any>(1)
                decryptChars(24 - Gravity.getAbsoluteGravity(0, 0),
                    (TextUtils.getOffsetBefore("", 0) + 46750).toChar(),
                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 64, messageOut)
                copyPlane.AnalysisRequest(tag, (messageOut[0] as String).intern() + exception.message)
            }
        }
    }

    override fun onSuccess(): Boolean {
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

    override fun rundefault() {
        if (!isRecording.get()) {
            val tagOut = arrayOfNulls<Any>(1)
            decodeString(127 - TextUtils.getCapsMode("", 0, 0), null, null, "", tagOut)
            val tag = (tagOut[0] as String).intern()
            val messageOut = arrayOfNulls<Any>(1)
            decodeString((ViewConfiguration.getPressedStateDuration() shr 16) + 127, null, null, "", messageOut)
            copyPlane.AnalysisRequest(tag, (messageOut[0] as String).intern())
            val currentTimeMillis = System.currentTimeMillis()
            val context = AnalysisRequestAnalysisListener()
            val analyses = getAnalyses()
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val suffixOut = arrayOfNulls<Any>(1)
            decryptChars(5 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1),
                (android.os.Process.getGidForName("") + 1).toChar(),
                KeyEvent.getModifierMetaStateMask().toByte() + 28, suffixOut)
            val file = getShortActionDuration.setAnalyses(context, analyses + (suffixOut[0] as String).intern())
            getAnalyses(file)
            if (getFrom()) {
                uploadTask = connectionLazy.value.getMediaSet(file, settings.getFolderMeta(), 30, run().getAnalyses(), this)
            } else if (Build.VERSION.SDK_INT >= 23) {
                val localSession = captureSession
                if (localSession != null) {
                    OzLocalizationCodeCompanion.AnalysisRequest(arrayOf<Any?>(this, localSession, true),
                        1864007927, -1864007921, System.identityHashCode(this)) as Int?
                } else {
                    val counter = counterB + 55
                    counterA = counter % 128
                }
                val surface = surfaceLazy.value
                val absolutePath = file.absolutePath
                val newRecorder = createRecorder(surface, absolutePath)
                newRecorder.prepare()
                newRecorder.start()
                recorder = newRecorder
                val counter = counterB + 109
                counterA = counter % 128
            }
            isRecording.set(true)
            AnalysisRequest(currentTimeMillis)
        }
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
        copyPlane.AnalysisRequest(tag, (messageOut[0] as String).intern())
        val counter = counterA + 93
        counterB = counter % 128
        if (counter % 2 == 0) {
            99 / 0
        }
    }

    override fun setAnalyses(z: Boolean) {
        val counter = counterA + 27
        counterB = counter % 128
        folderIdFlag = z
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
    }

    override fun setMediaSet(decryptlogdata: decryptLogData, context: Context) {
        decryptlogdata.rundefault.visibility = 8
        decryptlogdata.getFolderMeta.visibility = 0
        val previewSize = getPreviewSize()
        if (previewSize != null) {
            val counter = counterB + 49
            counterA = counter % 128
            decryptlogdata.getFolderMeta.setAspectRatio(previewSize.height, previewSize.width)
            if (counter % 2 != 0) {
                throw NullPointerException()
            }
        } else {
            val counter = counterB + 113
            counterA = counter % 128
        }
        decryptlogdata.getFolderMeta.rotation = OzLivenessSDK.config.previewRotation()?.toFloat() ?: 0.0f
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
        decryptlogdata.getFolderMeta.surfaceTextureListener = listener
        var textureView: TextureView? = decryptlogdata.getFolderMeta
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
                listener.onSurfaceTextureAvailable(surfaceTexture, decryptlogdata.getFolderMeta.width,
                    decryptlogdata.getFolderMeta.height)
                return
            }
        }
        val counter = counterA + 111
        counterB = counter % 128
    }

    companion object setAnalyses {
        private var counterA = 0
        private var counterB = 0

        fun setAnalyses(analyses: OzAttemptsSettings.getAnalyses, l: l0,
                        release: getRulesFileNameoz_liveness_sdk_8_12_4_fullRelease): OzLocalizationCodeCompanion {
            return OzLocalizationCodeCompanion(analyses, l, release)
        }
    }
}
