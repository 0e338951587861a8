package com.zenmebex.internal

import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.FileObserver
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Size
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import com.zenmebex.internal.ReflectionCache as getIndex
import com.zenmebex.internal.RunningAnalysis as AnalysisRequestAnalysisStatusRunningAnalysis
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import k.a.l0

open class OzLocalizationCodeCompanion : getSingleCount {

    private var previewSize: Size? = null
    private var analysisStatus: String? = null
    private var cameraDevice: CameraDevice? = null

    private var surface: Surface? = null

    private var cameraManager: CameraManager? = null
    private var elapsedTime: Long = 0

    private var fileObserver: FileObserver? = null

    private var captureSession: CameraCaptureSession? = null

    private val onErrorHolder: Lazy<encryptConnection>

    private val uploadingFlag: AtomicBoolean

    companion object {
        private const val DECODE_KEY = 1473871512530568414L
        private val methodNameBytes: ByteArray? = byteArrayOf()

        fun setAnalyses(
            analyses: OzAttemptsSettings.getAnalyses,
            scope: l0,
            rules: getRulesFileNameoz_liveness_sdk_8_12_4_fullRelease
        ): OzLocalizationCodeCompanion {
            return OzLocalizationCodeCompanion(analyses, scope, rules)
        }

        // Decodes an obfuscated string; each character passes through reflectively resolved steps.
        private fun decodeString(input: String, key: Int): String {
            val chars = input.toCharArray()
            val state = AnalysisRequestAnalysisStatusRunningAnalysis()
            state.setAnalyses = key
            val length = chars.size
            val values = LongArray(length)
            try {
                state.AnalysisRequest = 0
                while (state.AnalysisRequest < chars.size) {
                    val index = state.AnalysisRequest
                    val ch = chars[index]
                    val cache = getIndex.getPercentage
                    var mixMethod = cache[-386325545]
                    if (mixMethod == null) {
                        val elapsedCpuTime = Process.getElapsedCpuTime()
                        val owner = getIndex.setAnalyses(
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
                        val owner = getIndex.setAnalyses(
                            (1 - globalActionKeyTimeout.compareTo(0L)).toChar(),
                            43 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            730 - AndroidCharacter.getMirror('0').code
                        ) as Class<*>
                        advanceMethod = owner.getMethod(decodeMethodName(0, 1, 0), Any::class.java, Any::class.java)
                        cache[95116605] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, state, state)
                }

                val result = CharArray(length)
                state.AnalysisRequest = 0
                while (state.AnalysisRequest < chars.size) {
                    val index = state.AnalysisRequest
                    result[index] = values[index].toInt().toChar()
                    val cache = getIndex.getPercentage
                    var advanceMethod = cache[95116605]
                    if (advanceMethod == null) {
                        val owner = getIndex.setAnalyses(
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
                    return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                index++
                value += data!![offset]
            }
        }
    }

    override fun AnalysisRequest(notify: Boolean, title: String?) {
        if (!uploadingFlag.get()) {
            return
        }
        val finishRecording: () -> Unit = {
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val startTag = decodeString(
                "",
                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 33071
            ).intern()
            copyPlane.AnalysisRequest(
                startTag,
                decodeString(
                    "",
                    53773 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                ).intern()
            )
            if (useEncoder) {
                runCatching {
                    encoder?.AnalysisRequest()
                }
                encoder = null
            } else {
                val session = captureSession
                if (session != null) {
                    setRepeatingRequest(session, false)
                }
                runCatching {
                    val recorder = AnalysisRequest(
                        arrayOf<Any>(this@OzLocalizationCodeCompanion),
                        -140013851, 140013854, System.currentTimeMillis().toInt()
                    ) as MediaRecorder?
                    recorder?.release()
                }
                mediaRecorder = null
            }
            (AnalysisRequest(
                arrayOf<Any>(this@OzLocalizationCodeCompanion),
                -1396662214, 1396662214, System.currentTimeMillis().toInt()
            ) as AtomicBoolean).set(false)
            val endTag = decodeString("", Color.rgb(0, 0, 0) + 16810287).intern()
            copyPlane.AnalysisRequest(
                endTag,
                decodeString(
                    "",
                    46142 - SystemClock.elapsedRealtimeNanos().compareTo(0L)
                ).intern()
            )
            getMediaSet(title)
        }
        if (notify) {
            try {
                getMediaSet()?.rundefault()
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
                copyPlane.AnalysisRequest(tag, (out1[0] as String).intern() + e.message)
            }
        } else {
            try {
                finishRecording.invoke()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    open fun setPreviewSize(size: Size?) {
        previewSize = size
    }

    override fun getPreviewSize(): Size? {
        return previewSize
    }

    fun getAnalyses(time: Long) {
        elapsedTime = time
    }

    override fun getMedia() {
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
            copyPlane.AnalysisRequest(tag, (out1[0] as String).intern() + e.message)
        }
    }
}
