package com.zenmebex.internal

import android.annotation.TargetApi
import android.graphics.Color
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.internal.ReflectionCache as getIndex
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import k.a.l0

open class OzLocalizationCodeCompanion : getSingleCount {

    private val isRunning = AtomicBoolean()

    private val settings: LivenessSettings

    private var recorder: MediaRecorder? = null
    private lateinit var previewSurface: Surface
    private var captureSession: CameraCaptureSession? = null
    private var handler: Handler? = null
    private var cameraManager: CameraManager? = null
    private var cameraDevice: CameraDevice? = null

    private val surfaceHolder: Lazy<Surface>
    private val encryptHolder: Lazy<encryptConnection>

    private fun applyCaptureRequest(session: CameraCaptureSession, record: Boolean): Int? {
        return AnalysisRequest(arrayOf<Any?>(this, session, record), 1864007927, -1864007921,
            System.identityHashCode(this)) as Int?
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun createRecorder(surface: Surface, s: String): MediaRecorder {
        val mediaRecorder = MediaRecorder()
        mediaRecorder.setOrientationHint(run().getAnalyses())
        mediaRecorder.setVideoSource(2)
        mediaRecorder.setOutputFormat(2)
        mediaRecorder.setVideoEncoder(2)
        mediaRecorder.setOutputFile(s)
        val f = settings.getVideoBitRate()
        if (f > 0) {
            mediaRecorder.setVideoEncodingBitRate(f)
        }
        mediaRecorder.setVideoSize(getVideoSize().width, getVideoSize().height)
        mediaRecorder.setVideoFrameRate(30)
        mediaRecorder.setInputSurface(surface)
        return mediaRecorder
    }

    private var fileObserver: FileObserver? = null

    // Output surfaces of the capture session: the preview surface, the analysis input surface
    // and, while getFrom() is false, the lazily created surface.
    private fun createSurfaces(surfaceView: SurfaceTexture): List<Surface> {
        val labelOut = arrayOfNulls<Any>(1)
        decodeString(ExpandableListView.getPackedPositionGroup(0L) + 127, null, null, "", labelOut)
        val label = (labelOut[0] as String).intern()
        val textOut = arrayOfNulls<Any>(1)
        decodeString(126 - Process.getGidForName(""), null, null, "", textOut)
        copyPlane.AnalysisRequest(label, (textOut[0] as String).intern())
        val surfaces = ArrayList<Surface>()
        try {
            getPreviewSize()?.let {
                surfaceView.setDefaultBufferSize(it.width, it.height)
            }
            previewSurface = Surface(surfaceView)
            surfaces.add(previewSurface)
            surfaces.add(encryptHolder.value.getInputSurface())
            if (!getFrom()) {
                surfaces.add(surfaceHolder.value)
            }
        } catch (e: Exception) {
            onError(e)
        }
        return surfaces
    }

    private var startTime: Long = 0

    private fun dispatchSelf(): Unit {
        return AnalysisRequest(arrayOf<Any?>(this), -1990346202, 1990346203, System.identityHashCode(this)) as Unit
    }

    companion object {
        private var nameBytes: ByteArray? = null
        private var charTable: CharArray? = null
        private var fromChars = false
        private var fromBytes = false
        private var charKey = 0

        fun setAnalyses(analyses: OzAttemptsSettings.getAnalyses, l: l0,
                        release: getRulesFileNameoz_liveness_sdk_8_12_4_fullRelease): OzLocalizationCodeCompanion {
            return OzLocalizationCodeCompanion(analyses, l, release)
        }

        // Decodes a string from the shared character table into out[0]; the helper methods are
        // looked up by reflection and cached in getIndex.getPercentage.
        private fun decodeString(offset: Int, codes: IntArray?, chars: String?, bytes: String?, out: Array<Any?>) {
            val byteInput = bytes?.toByteArray(charset(""))
            val charInput = chars?.toCharArray()
            val state = SuccessInfo()
            var table = charTable
            if (table != null) {
                val decodedTable = CharArray(table.size)
                for (index in table.indices) {
                    val value = try {
                        val args = arrayOf<Any?>(table[index].code)
                        val cache = getIndex.getPercentage
                        var method = cache[1171116360]
                        if (method == null) {
                            val type = getIndex.setAnalyses((58282 - TextUtils.getOffsetAfter("", 0)).toChar(),
                                37 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                View.resolveSize(0, 0) + 1806) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0.toByte(), nameBytes!![1], nameOut)
                            method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            cache[1171116360] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedTable[index] = value
                }
                table = decodedTable
            }
            val key = try {
                val args = arrayOf<Any?>(charKey)
                val cache = getIndex.getPercentage
                var method = cache[-1783601956]
                if (method == null) {
                    val c = (Process.myTid() shr 22).toChar()
                    val length = PointF.length(0.0f, 0.0f)
                    val length1 = PointF.length(0.0f, 0.0f)
                    val type = getIndex.setAnalyses(c,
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
            if (fromBytes) {
                state.setAnalyses = byteInput!!.size
                val decoded = CharArray(state.setAnalyses)
                state.getMediaSet = 0
                while (state.getMediaSet < state.setAnalyses) {
                    val position = state.getMediaSet
                    decoded[position] = (table!![byteInput[state.setAnalyses - 1 - position] + offset].code - key).toChar()
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = getIndex.getPercentage
                        var method = cache[1100662938]
                        if (method == null) {
                            val c = Color.red(0).toChar()
                            val second = 44 - KeyEvent.getModifierMetaStateMask().toByte()
                            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val type = getIndex.setAnalyses(c, second,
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
            if (fromChars) {
                state.setAnalyses = charInput!!.size
                val decoded = CharArray(state.setAnalyses)
                state.getMediaSet = 0
                while (state.getMediaSet < state.setAnalyses) {
                    val position = state.getMediaSet
                    decoded[position] = (table!![charInput[state.setAnalyses - 1 - position].code - offset].code - key).toChar()
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = getIndex.getPercentage
                        var method = cache[1100662938]
                        if (method == null) {
                            val c = (ViewConfiguration.getLongPressTimeout() shr 16).toChar()
                            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val type = getIndex.setAnalyses(c,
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
    }
}
