/*
 * Drives a CameraX session for face capture. attachPreview shows the preview view and starts the
 * camera, which gets the process camera provider asynchronously and binds a preview and an
 * image-analysis use case to the context's lifecycle. Analysis frames go, on a single-thread
 * executor, to a frame analyzer built around a lazily created video encoder. startRecording and
 * finishRecording toggle an atomic flag around an encoder session and report start and finish to
 * the base controller. Log tags and messages are produced at runtime by companion decoders that
 * look up helper methods reflectively and cache them.
 */
package com.zenmebex.internal

import android.annotation.SuppressLint
import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private so instances come from create, and settings falls back to the
 * SDK-wide config.
 */
internal class CameraXController private constructor(
    analyses: OzAttemptsSettings.View,
    private val scope: CoroutineScope,
    release: CaptureCallback,
    private val settings: LivenessSettings = OzLivenessSDK.config
) : BaseCameraController(analyses, scope, settings, release) {

    /**
     * Holds the session returned by the encoder's startRecording. Only finishRecording clears it;
     * stopRecorder and onStatusChange stop it but leave it set.
     */
    private var recorder: VideoEncoder.Session? = null
    private var resolution: Size? = null
    /**
     * Volatile so a value written by setEnabled on one thread is seen by isEnabled on another.
     */
    @Volatile
    private var enabled = false
    /**
     * One thread runs both the provider-ready listener and every analyzer callback, so frames are
     * analyzed one at a time in arrival order.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Serves as both the analysis target resolution and the encoder dimensions. The encoder reads
     * it once, when it is first built, so later changes do not reach an encoder that already
     * exists.
     */
    private var frameSize = Size(640, 480)
    private val encoder = lazy {
        VideoEncoder(
            frameSize.width,
            frameSize.height,
            settings,
            false,
            encoderScope()
        )
    }
    /**
     * Reading the analyzer forces the encoder to be built, so analyzer and recorder share a single
     * encoder instance.
     */
    private val frameProcessor = lazy { FrameAnalyzer(encoder.value) }
    /**
     * Keeps a second startRecording from opening another session and lets finishRecording return
     * at once when nothing is recording.
     */
    private val isRecording = AtomicBoolean(false)

    override fun finishRecording(notify: Boolean, result: String?) {
        if (!isRecording.get()) return
        // runCatching swallows a failing stop, so the flag is still reset and onRecordingFinished
        // still runs.
        val function: () -> Unit = {
            val startTag = arrayOfNulls<Any>(1)
            decodeFinishBlock("", 13, startTag)
            val startTagText = (startTag[0] as String).intern()
            val startMessage = arrayOfNulls<Any>(1)
            decodeFinishBlock("", 33, startMessage)
            SdkLogger.log(startTagText, (startMessage[0] as String).intern())
            runCatching { recorder?.stop() }
            recorder = null
            isRecording.set(false)
            val endTag = arrayOfNulls<Any>(1)
            decodeFinishBlock("", 13, endTag)
            val endTagText = (endTag[0] as String).intern()
            val endMessage = arrayOfNulls<Any>(1)
            decodeFinishBlock("", 32, endMessage)
            SdkLogger.log(endTagText, (endMessage[0] as String).intern())
            onRecordingFinished(result)
        }
        // With notify, an exception from the listener or the block is only logged and onError is
        // not called. Without notify it goes to onError.
        if (notify) {
            try {
                // If the listener throws, the block never runs, so the recorder stays set and
                // isRecording stays true.
                getStatusListener()?.onRecordingStopped()
                function()
            }
            catch (e: Exception) {
                val tag = arrayOfNulls<Any>(1)
                decodeXor("", 36523, tag)
                val tagText = (tag[0] as String).intern()
                val message = arrayOfNulls<Any>(1)
                decodeBlock("", 34, message)
                // e.message can be null, in which case the text "null" is appended.
                SdkLogger.log(tagText, (message[0] as String).intern() + e.message)
                return
            }
        }
        else {
            try {
                function()
            }
            catch (e: Exception) {
                onError(e)
            }
        }
    }

    override fun getPreviewSize(): Size? {
        return resolution
    }

    /**
     * Stops the session, ignoring failures, but leaves recorder and isRecording as they were, so a
     * later finishRecording still runs its full teardown.
     */
    fun stopRecorder() {
        runCatching { recorder?.stop() }
    }

    override fun onStatusChange() {
        // Unlike stopRecorder, a throw from stop propagates here, and the base handling is then
        // skipped.
        recorder?.stop()
        super.onStatusChange()
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun startRecording() {
        // The start time is taken before the file and encoder are set up, so the time passed to
        // onRecordingStarted comes before encoder setup.
        if (!isRecording.get()) {
            val tag = arrayOfNulls<Any>(1)
            decodeXor("", 36523, tag)
            val tagText = (tag[0] as String).intern()
            val message = arrayOfNulls<Any>(1)
            decodeXor("", 18583, message)
            SdkLogger.log(tagText, (message[0] as String).intern())
            val startTime = System.currentTimeMillis()
            val context = getContext()
            val fileName = getFileName()
            val suffix = arrayOfNulls<Any>(1)
            decodeBlock("", 4, suffix)
            val file = getShortActionDuration.setAnalyses(context, fileName + (suffix[0] as String).intern())
            // The file is registered with the base controller before encoding begins.
            setVideoFile(file)
            recorder = encoder.value.startRecording(
                file,
                settings.getRecordLimit(),
                30,
                getOrientation().getDegrees(),
                this
            )
            // The flag is set only after the encoder call returns, so if that call throws, a later
            // attempt can still start.
            isRecording.set(true)
            onRecordingStarted(startTime)
        }
        // This log runs on every call, whether or not a new recording was started.
        val tag = arrayOfNulls<Any>(1)
        decodeXor("", 36523, tag)
        val tagText = (tag[0] as String).intern()
        val message = arrayOfNulls<Any>(1)
        decodeBlock("", 33, message)
        SdkLogger.log(tagText, (message[0] as String).intern())
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun attachPreview(data: FaceCaptureBinding, context: Context) {
        // 8 and 0 are View.GONE and View.VISIBLE, so only the CameraX preview view is shown.
        data.cameraView.visibility = 8
        data.previewView.visibility = 0
        startCamera(data.previewView, context)
    }

    @SuppressLint("RestrictedApi")
    private fun startCamera(previewView: PreviewView, context: Context) {
        val startTime = System.currentTimeMillis()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // The listener runs on cameraExecutor, but CameraX binding has to happen on the main
            // thread, so the work moves to Dispatchers.Main. The future is already complete here,
            // so get does not block.
            scope.launch(Dispatchers.Main) {
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(frameSize)
                    .build()
                imageAnalysis.setAnalyzer(cameraExecutor, frameProcessor.value)
                // isAnalysisDone picks the back camera; otherwise the front camera is used.
                val cameraSelector = if (settings.isAnalysisDone()) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                // Unbinding first lets a repeated attachPreview replace the earlier use cases
                // instead of failing on already-bound ones.
                cameraProvider.unbindAll()
                // The context must also be a LifecycleOwner; any other context makes this cast
                // throw a ClassCastException.
                cameraProvider.bindToLifecycle(context as LifecycleOwner, cameraSelector, preview, imageAnalysis)
            }
        }, cameraExecutor)
    }

    // Reports a missing camera with a code that depends on the configured camera
    private fun hasCameras(cameras: List<androidx.camera.core.CameraInfo>): Boolean {
        // Any non-empty list passes, whatever way the cameras face.
        if (cameras.isEmpty()) {
            if (!settings.isAnalysisDone()) {
                errorListener().onError(8, null, null)
            } else {
                errorListener().onError(9, null, null)
            }
            return false
        }
        return true
    }

    companion object {

        private val methodNameTable = byteArrayOf()

        /**
         * Only entry point for building the controller. It uses the default settings argument.
         */
        fun create(
            analyses: OzAttemptsSettings.View,
            scope: CoroutineScope,
            release: CaptureCallback
        ): CameraXController {
            return CameraXController(analyses, scope, release)
        }

        // Looks up a runtime helper method once, caches it and invokes it, rethrowing the underlying failure
        private fun invokeCached(
            key: Int,
            classKey: Char,
            classId: Int,
            classOffset: Int,
            nameOffset: Int,
            parameterTypes: Array<Class<*>>,
            vararg args: Any?
        ): Any? {
            // Methods are cached by the integer key, so a key's class and name are resolved only
            // on its first call. Later calls reuse the cached Method, which is invoked as a static
            // with a null receiver.
            try {
                val cache = ReflectionCache.methodCache
                var method = cache[key]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(classKey, classId, classOffset) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeMethodName(0, 0, nameOffset.toByte(), name)
                    method = owner.getMethod(name[0] as String, *parameterTypes)
                    cache[key] = method
                }
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Reflective calls wrap failures in InvocationTargetException; rethrowing the
                // cause lets callers see the helper's own exception.
                throw e.cause ?: e
            }
        }

        // Decodes a string literal encrypted with the XOR cipher
        private fun decodeXor(s: String, key: Int, os: Array<Any?>) {
            val cs = s.toCharArray()
            // The cursor carries the key and the current index, and both helpers receive it.
            val cursor = RunningAnalysis()
            cursor.key = key
            val length = cs.size
            val values = LongArray(length)
            cursor.index = 0
            while (cursor.index < cs.size) {
                val index = cursor.index
                // The first helper turns each character code into a long, using the cursor's
                // state.
                val value = invokeCached(
                    -386325545, '\u0000', 41, 2526, 3,
                    arrayOf<Class<*>>(Int::class.java, Any::class.java, Any::class.java),
                    cs[index].code, cursor, cursor
                ) as Long
                // Each value is XORed with a fixed mask built from two literals.
                values[index] = value xor (1874267767986388419L xor 0x377f92c533f0b6ccL)
                // The second helper advances cursor.index. The loop ends only because of that, so
                // a helper that does not advance the index would loop forever.
                invokeCached(
                    95116605, '\u0000', 43, 682, 0,
                    arrayOf<Class<*>>(Any::class.java, Any::class.java),
                    cursor, cursor
                )
            }
            val arrayOfChar = CharArray(length)
            cursor.index = 0
            while (cursor.index < cs.size) {
                val index = cursor.index
                // toInt then toChar keeps only the low 16 bits of each decoded long.
                arrayOfChar[index] = values[index].toInt().toChar()
                invokeCached(
                    95116605, '\u0000', 43, 682, 0,
                    arrayOf<Class<*>>(Any::class.java, Any::class.java),
                    cursor, cursor
                )
            }
            os[0] = String(arrayOfChar)
        }

        private fun decodeBlock(s: String, length: Int, os: Array<Any?>) {
            // decodeBlock and decodeFinishBlock differ only in the four key characters they pass.
            decodeBlockWithKeys(s, length, '\u04fd', '\u1a89', '\u667e', '\u954c', os)
        }

        private fun decodeFinishBlock(s: String, length: Int, os: Array<Any?>) {
            decodeBlockWithKeys(s, length, '\u8aaf', '\u8ede', '\u379f', '\u3f2d', os)
        }

        // Decodes a string literal encrypted as 16-round two-character blocks
        private fun decodeBlockWithKeys(
            s: String,
            length: Int,
            mixFirst: Char,
            keyFirst: Char,
            mixSecond: Char,
            keySecond: Char,
            os: Array<Any?>
        ) {
            val cs = s.toCharArray()
            val cursor = DecodeState()
            val cArr = CharArray(cs.size)
            cursor.index = 0
            val cArr2 = CharArray(2)
            while (cursor.index < cs.size) {
                var position = cursor.index
                cArr2[0] = cs[position]
                // Characters are read in pairs, so an odd-length input would index past the end.
                position++
                cArr2[1] = cs[position]
                // Each of the 16 rounds first rebuilds the second character from the first, then
                // the first from the new second, lowering sum by 40503 each round.
                var sum = 58224
                repeat(16) {
                    val high = cArr2[1]
                    val mixed = (cArr2[0].code + sum) xor ((cArr2[0].code shl 4) + mixKey(mixFirst))
                    val shifted = cArr2[0].code ushr 5
                    cArr2[1] = invokeCached(
                        709207841, '\u0000', 39, 1353, 6,
                        arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java),
                        high.code, mixed, shifted, keyFirst.code
                    ) as Char
                    val low = cArr2[0]
                    val mixed2 = (cArr2[1].code + sum) xor ((cArr2[1].code shl 4) + mixKey(mixSecond))
                    val shifted2 = cArr2[1].code ushr 5
                    cArr2[0] = invokeCached(
                        709207841, '\u0000', 39, 1353, 6,
                        arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java),
                        low.code, mixed2, shifted2, keySecond.code
                    ) as Char
                    sum -= 40503
                }
                val index = cursor.index
                cArr[index] = cArr2[0]
                cArr[index + 1] = cArr2[1]
                // The third helper advances the cursor past the pair just written, and the loop
                // relies on that to finish.
                invokeCached(
                    522067635, 15034.toChar(), 45, 2843, 7,
                    arrayOf<Class<*>>(Any::class.java, Any::class.java),
                    cursor, cursor
                )
            }
            // Only the first length characters are kept, so length may not exceed the decoded
            // size.
            os[0] = String(cArr, 0, length)
        }

        private fun mixKey(key: Char): Int {
            // Narrowing to Int and then Char means only the low 16 bits of the constant take part
            // in the XOR.
            return (key.code.toLong() xor 0x148be4801be7b593L).toInt().toChar().code
        }

        // Builds the name of a runtime helper method from the name table
        private fun decodeMethodName(b: Byte, i: Int, b2: Byte, os: Array<Any?>) {
            // invokeCached always passes b and i as 0, so length is 1 and the name is the single
            // byte nameOffset + 98; the table is then never read.
            val length = i * 4 + 1
            var value = b2 + 98
            var index = 4 - b * 3
            val table = methodNameTable
            val bArr = ByteArray(length)
            val limit = length - 1
            var position = 0
            while (true) {
                bArr[position] = value.toByte()
                if (position == limit) {
                    // ISO_8859_1 maps each byte to exactly one character, so the name's length
                    // matches the byte count.
                    os[0] = String(bArr, Charsets.ISO_8859_1)
                    return
                }
                // Each later byte is the previous byte plus the next table entry, a running sum
                // that starts at index 4 - b*3.
                value += table[index]
                index++
                position++
            }
        }
    }
}
