/*
 * Drives a camera2 capture session that feeds frames to a preview surface and to either a
 * VideoEncoder input surface or, in fallback mode, a persistent MediaCodec surface recorded by
 * MediaRecorder. Camera callbacks run on a HandlerThread that startBackgroundThread creates and
 * stopBackgroundThread ends, and startRepeatingRequest reads surface, fpsRange and uploadHandler,
 * so these should be set before a request is built. The encoder, result code and persistent
 * surface are Lazy and are built on first access. The companion's dispatch maps a packed integer
 * code to small stubs that take the controller as args[0] and reach its private members. The
 * nested factory builds the persistent surface and checks it once with a recorder whose string
 * argument comes from decryptString.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import android.util.Range
import android.util.Size
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * The constructor is private, so instances come only from create, where settings fall back to
 * OzLivenessSDK.config; the same settings object goes to the base class and to livenessSettings.
 */
open class EncoderCameraController private constructor(
    uiContext: OzAttemptsSettings.View,
    scope: CoroutineScope,
    activityHolder: CaptureCallback,
    settings: LivenessSettings = OzLivenessSDK.config
) : BaseCameraController(uiContext, scope, settings, activityHolder) {
    private var cameraDevice: CameraDevice? = null
    private var cameraManager: CameraManager? = null
    private var captureSession: CameraCaptureSession? = null
    private var fpsRange: Range<Int>? = null
    private var previewSize: Size? = null
    private var recorder: MediaRecorder? = null
    private var surface: Surface? = null
    private var uploadCount: VideoEncoder.Session? = null
    private var uploadHandler: Handler? = null
    private var fileObserver: FileObserver? = null
    /**
     * A separate reference to settings for the lazy initializers below, which run after
     * construction.
     */
    private val livenessSettings: LivenessSettings = settings
    private var handlerThread: HandlerThread? = null

    /**
     * Volatile, so a write on one thread is seen by reads on others without locking.
     */
    @Volatile
    private var isFolderReady: Boolean = false

    private var runningAnalysisStatus: String? = null
    private var timestamp: Long = 0L

    /**
     * SupervisorJob, so one failing child coroutine does not cancel its siblings, while cancelling
     * this job cancels every coroutine launched in analysisListenerScope.
     */
    private var analysisListenerJob: Job = SupervisorJob()
    private var analysisListenerScope: CoroutineScope = CoroutineScope(Dispatchers.IO.plus(analysisListenerJob))
    /**
     * getVideoSize is read at the first access to value, not at construction, so the video size
     * must be resolvable by then; in normal mode the first startRepeatingRequest triggers it.
     */
    private val videoEncoder: Lazy<VideoEncoder> = lazy {
        val size = getVideoSize()
        VideoEncoder(size.width, size.height, livenessSettings, true, encoderScope())
    }
    /**
     * Built from uiContext.uiContext on first access and then reused.
     */
    private val resultCode: Lazy<OzLivenessResultCode> = lazy {
        OzLivenessResultCode(livenessSettings, uiContext.uiContext)
    }
    /**
     * The factory is the initializer: the first read of value runs PersistentSurfaceFactory.invoke
     * under the lazy's lock, and because a thrown exception leaves the value unset, a later read
     * runs the factory again.
     */
    private val persistentSurface: Lazy<Surface> = lazy(PersistentSurfaceFactory(this))
    /**
     * An atomic flag that other threads can read and set without locking; contextCall hands out
     * the flag object itself.
     */
    private val isFinished: AtomicBoolean = AtomicBoolean(false)

    /**
     * The thread is named after the runtime class, and uploadHandler is bound to its looper, so
     * callbacks from setRepeatingRequest run on this thread.
     */
    private fun startBackgroundThread() {
        handlerThread = HandlerThread(javaClass.simpleName).also { it.start() }
        uploadHandler = Handler(handlerThread!!.looper)
    }

    /**
     * quitSafely lets messages that are already due finish before the looper stops; clearing both
     * fields lets a later start build a fresh thread and handler.
     */
    private fun stopBackgroundThread() {
        handlerThread?.quitSafely()
        handlerThread = null
        uploadHandler = null
    }

    // The record request on the preview and the encoder's input, or the persistent recorder
    // surface while it records in fallback mode; returns the request's sequence id, or null.
    private fun startRepeatingRequest(session: CameraCaptureSession, record: Boolean): Int? = try {
        // TEMPLATE_RECORD asks for capture settings suited to steady-rate recording instead of
        // still shots.
        val builder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        surface?.let { builder.addTarget(it) }
        // In normal mode the encoder's input surface is always a target, and the first call builds
        // the encoder through videoEncoder.value.
        if (!isFallbackMode()) {
            builder.addTarget(videoEncoder.value.getInputSurface())
        } else if (record) {
            builder.addTarget(persistentSurface.value)
        }
        // The auto-exposure target frame range is set only when fpsRange is known; otherwise the
        // template's default applies.
        fpsRange?.let { builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        // The returned sequence id is the function's result, and a new repeating request replaces
        // the session's previous one.
        session.setRepeatingRequest(builder.build(), null, uploadHandler)
    } catch (e: Exception) {
        // Any failure, including one from building the encoder or surface, goes to onError, and
        // null tells the caller that no request is active.
        onError(e)
        null
    }

    /** Creates the persistent encoder input surface and checks it once with a throwaway recorder. */
    private class PersistentSurfaceFactory(
        private val owner: EncoderCameraController
    ) : () -> Surface {

        /**
         * A surface is returned only in fallback mode when the version check passes; every other
         * path ends in IllegalStateException, which the lazy reports to its reader.
         */
        private fun createSurface(): Surface {
            // callStep and callCounter live in the companion, so all factories share them, and
            // they change modulo 128.
            val next = callStep + 47
            callCounter = next % 128
            if (owner.isFallbackMode()) {
                val branch = callStep + 51
                callCounter = branch % 128
                // Trace: after invoke sets callStep to 45, branch is 96, which is even, so the
                // check is SDK_INT >= 23. That is the API level where
                // MediaCodec.createPersistentInputSurface first exists.
                val supported = if (branch % 2 != 0) {
                    Build.VERSION.SDK_INT >= 53
                } else {
                    Build.VERSION.SDK_INT >= 23
                }
                if (supported) {
                    // A persistent input surface outlives any one recorder, so the capture request
                    // can target it before recording starts.
                    val surface = MediaCodec.createPersistentInputSurface()
                    val out = arrayOfNulls<Any>(1)
                    // out[0] receives the decoded string, and intern makes equal strings share one
                    // instance before the string is passed to createRecorder.
                    decryptString(intArrayOf(), (ViewConfiguration.getFadingEdgeLength() shr 16) + 9, out)
                    val recorder = owner.createRecorder(surface, (out[0] as String).intern())
                    // prepare checks that the recorder accepts this surface and configuration. The
                    // recorder is then released, and only the surface is kept.
                    recorder.prepare()
                    recorder.release()
                    return surface
                }
            }
            throw IllegalStateException()
        }

        /**
         * Trace from the initial state: callCounter 0 gives next 45, which is odd, so callStep
         * becomes 45 and the built surface is returned.
         */
        override fun invoke(): Surface {
            val next = callCounter + 45
            callStep = next % 128
            if (next % 2 != 0) {
                return createSurface()
            }
            createSurface()
            throw NullPointerException()
        }

        companion object {
            /**
             * This static state is set once by the companion init and shared by every call to
             * decryptString and decodeName.
             */
            private var nameData: ByteArray? = null
            private var nameSeed = 0
            private var decryptCounter = 0
            private var decryptStep = 0
            private var callCounter = 0
            private var callStep = 0
            private var keyData: IntArray? = null

            /**
             * The name data is loaded first and the counters are reset. keyData is assigned last,
             * so decryptString never runs before it is set.
             */
            init {
                initNameData()
                decryptCounter = 0
                decryptStep = 1
                callCounter = 0
                callStep = 1
                keyData = intArrayOf()
            }

            private fun initNameData() {
                nameData = byteArrayOf()
                nameSeed = 33
            }

            /**
             * Decrypts [input] block by block with the key table (resolved reflectively) and
             * stores the first [resultLength] chars in out[0].
             */
            private fun decryptString(input: IntArray, resultLength: Int, out: Array<Any?>) {
                // CipherState carries the two 32-bit halves of the current block and state.index,
                // the input position that the main loop reads.
                val state = CipherState()
                val block = CharArray(4)
                val chars = CharArray(input.size * 2)
                // First pass: each key word goes through a reflectively found int-to-int static
                // method. Its Method is cached in ReflectionCache.methodCache under a fixed key,
                // so the class lookup runs only once.
                var firstKey = keyData
                if (firstKey != null) {
                    val size = firstKey.size
                    val transformed = IntArray(size)
                    for (index in 0 until size) {
                        val word = firstKey[index]
                        val value = try {
                            val args = arrayOf<Any?>(word)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-132022066]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    TextUtils.getTrimmedLength("").toChar(),
                                    48 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                                    (ViewConfiguration.getEdgeSlop() shr 16) + 2202
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 1, name)
                                method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-132022066] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            // Reflection wraps exceptions thrown by the invoked method, so
                            // rethrowing the cause shows the caller the original error.
                            throw e.cause ?: e
                        }
                        transformed[index] = value
                    }
                    firstKey = transformed
                }
                // The key count comes from the first pass, while the key values are copied from
                // the second pass below.
                val keySize = firstKey!!.size
                val keys = IntArray(keySize)
                var secondKey = keyData
                if (secondKey != null) {
                    val size = secondKey.size
                    val transformed = IntArray(size)
                    var index = 0
                    while (index < size) {
                        // decryptStep is written only in the companion init, where it is set to 1,
                        // so next is always 58, which is even, and each index takes the first
                        // branch and advances by one.
                        val next = decryptStep + 57
                        decryptCounter = next % 128
                        if (next % 2 == 0) {
                            val word = secondKey[index]
                            val value = try {
                                val args = arrayOf<Any?>(word)
                                val cache = ReflectionCache.methodCache
                                var method = cache[-132022066]
                                if (method == null) {
                                    val type = ReflectionCache.loadClass(
                                        (-1 - TextUtils.indexOf("", '0')).toChar(),
                                        Color.blue(0) + 48,
                                        2202 - TextUtils.indexOf("", "")
                                    ) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(0, 0, 1, name)
                                    method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                    cache[-132022066] = method
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            transformed[index] = value
                            index++
                        } else {
                            val word = secondKey[index]
                            val value = try {
                                val args = arrayOf<Any?>(word)
                                val cache = ReflectionCache.methodCache
                                var method = cache[-132022066]
                                if (method == null) {
                                    val nanos = SystemClock.elapsedRealtimeNanos()
                                    val first = ((if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1) - 1).toChar()
                                    val second = View.resolveSize(0, 0) + 48
                                    val cpuTime = android.os.Process.getElapsedCpuTime()
                                    val type = ReflectionCache.loadClass(
                                        first,
                                        second,
                                        2203 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)
                                    ) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(0, 0, 1, name)
                                    method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                    cache[-132022066] = method
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            transformed[index] = value
                            index = index shr 1
                        }
                    }
                    secondKey = transformed
                }
                // Copies keySize words, so the second pass must yield at least as many words as
                // the first.
                System.arraycopy(secondKey, 0, keys, 0, keySize)
                state.index = 0
                // Each pass turns two input ints into one 64-bit block of four 16-bit chars and
                // writes them at state.index * 2.
                while (true) {
                    var position = state.index
                    if (position >= input.size) {
                        // Only the first resultLength chars are kept, so resultLength must not
                        // exceed chars.size, which is twice input.size.
                        out[0] = String(chars, 0, resultLength)
                        return
                    }
                    val next = decryptStep + 89
                    decryptCounter = next % 128
                    // The high and low 16 bits of input[position] and input[position + 1] become
                    // the four chars of the block.
                    block[0] = (input[position] shr 16).toChar()
                    block[1] = input[position].toChar()
                    block[2] = (input[position + 1] shr 16).toChar()
                    position++
                    block[3] = input[position].toChar()
                    // The chars are joined back into the left and right 32-bit halves that the
                    // rounds work on.
                    state.left = (block[0].code shl 16) + block[1].code
                    state.right = (block[2].code shl 16) + block[3].code
                    // The key table is transformed before and after each block, so the same
                    // ciphertext decodes differently at different positions.
                    CipherState.transformKey(keys)
                    // There are 16 Feistel rounds: left is XORed with the round key and mixed, the
                    // reflective call combines the mixed value with state into the new right half,
                    // and the halves swap.
                    for (round in 0 until 16) {
                        state.left = state.left xor keys[round]
                        val mixed = CipherState.mix(state.left)
                        val value = try {
                            val args = arrayOf<Any?>(state, mixed, state, state)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-598998207]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    (41401 - View.resolveSize(0, 0)).toChar(),
                                    43 - Color.green(0),
                                    View.MeasureSpec.makeMeasureSpec(0, 0) + 768
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 2, name)
                                method = type.getMethod(
                                    name[0] as String,
                                    Any::class.java,
                                    Int::class.javaPrimitiveType,
                                    Any::class.java,
                                    Any::class.java
                                )
                                cache[-598998207] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        state.left = state.right
                        state.right = value
                    }
                    // This undoes the last swap and XORs the halves with the two keys after the 16
                    // round keys, keys[16] and keys[17], so keys needs at least 18 words.
                    val previousLeft = state.left
                    state.left = state.right
                    val swappedLeft = state.left
                    state.right = previousLeft
                    val finalRight = previousLeft xor keys[16]
                    state.right = finalRight
                    val finalLeft = swappedLeft xor keys[17]
                    state.left = finalLeft
                    block[0] = (finalLeft ushr 16).toChar()
                    block[1] = finalLeft.toChar()
                    block[2] = (finalRight ushr 16).toChar()
                    block[3] = finalRight.toChar()
                    CipherState.transformKey(keys)
                    val offset = state.index
                    chars[offset * 2] = block[0]
                    chars[offset * 2 + 1] = block[1]
                    chars[offset * 2 + 2] = block[2]
                    chars[offset * 2 + 3] = block[3]
                    // Only this call gets state besides the round call, so state.index, which ends
                    // the loop, can only move through these reflective calls.
                    try {
                        val args = arrayOf<Any?>(state, state)
                        val cache = ReflectionCache.methodCache
                        var method = cache[2060439031]
                        if (method == null) {
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val type = ReflectionCache.loadClass(
                                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 45,
                                2359 - TextUtils.getTrimmedLength("")
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[2060439031] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val step = decryptStep + 69
                    decryptCounter = step % 128
                }
            }

            /** Rebuilds a method name from the running sums over [nameData]. */
            private fun decodeName(offsetSeed: Byte, lengthSeed: Short, valueSeed: Int, out: Array<Any?>) {
                val data = nameData
                // Every caller passes zero seeds, so position starts at 4 and length is 1; value
                // starts at 114 minus valueSeed.
                var position = 4 - offsetSeed * 4
                var value = 114 - valueSeed
                val length = 1 - lengthSeed * 4
                val decoded = ByteArray(length)
                var count: Int
                // When nameData is null, the start position is added to value and position moves
                // forward by one.
                if (data == null) {
                    var nextPosition = position
                    nextPosition++
                    count = 0
                    value = position + value
                    position = nextPosition
                } else {
                    count = 0
                }
                // Each byte is the running sum of the previous value and the next delta from
                // nameData. A one-byte length returns after the first byte, before data is read.
                while (true) {
                    val nextCount = count + 1
                    decoded[count] = value.toByte()
                    if (nextCount == length) {
                        // Bytes are masked to 0..255 before becoming chars, so negative bytes map
                        // to the upper half of that range.
                        out[0] = String(CharArray(decoded.size) { (decoded[it].toInt() and 0xFF).toChar() })
                        return
                    }
                    val delta = data!![position]
                    position++
                    count = nextCount
                    value = delta + value
                }
            }
        }
    }

    companion object {
        private var byteTable: ByteArray? = null
        private var byteTableSeed = 0
        private var primaryChars: CharArray? = null
        private var primaryFlag = false
        private var secondaryChars: CharArray? = null
        private var secondaryFlag = false
        private var seedValue = 0L
        private var seedIndex = 0
        private var decryptCounter = 0
        private var decryptStep = 0
        private var callCounter = 0
        private var callStep = 0

        /**
         * The byte table is loaded, the counters are reset, and the char tables are loaded;
         * callCounter then ends at 24, from callStep 1 plus 23.
         */
        init {
            loadStaticData()
            decryptCounter = 0
            decryptStep = 1
            callCounter = 0
            callStep = 1
            loadStaticTables()
            val next = callStep + 23
            callCounter = next % 128
        }

        // the decoders' tables are hidden: this build holds them empty
        private fun loadStaticData() {
            byteTable = byteArrayOf()
        }

        private fun loadStaticTables() {
            primaryChars = charArrayOf()
            secondaryChars = charArrayOf()
        }

        /**
         * This is the only public way to build a controller; settings take their default,
         * OzLivenessSDK.config.
         */
        fun create(
            uiContext: OzAttemptsSettings.View,
            scope: CoroutineScope,
            activityHolder: CaptureCallback
        ): EncoderCameraController {
            return EncoderCameraController(
                uiContext = uiContext,
                scope = scope,
                activityHolder = activityHolder
            )
        }

        /**
         * The cast of args[0] only checks its type and throws ClassCastException on a wrong
         * argument. callStep stays 1, so second is 96, which is even, and the lazy's current value
         * is returned.
         */
        private fun lazyValueCall(args: Array<Any?>): Any? {
            args[0] as EncoderCameraController
            val holder = args[1] as Lazy<*>
            val first = callStep + 19
            callCounter = first % 128
            val value = unwrapLazy(holder)
            val second = callStep + 95
            callCounter = second % 128
            if (second % 2 == 0) {
                return value
            }
            throw NullPointerException()
        }

        /**
         * It reads value only when the lazy is already initialized, so it never runs the encoder
         * or surface initializer and returns null before first use.
         */
        private fun unwrapLazy(holder: Lazy<*>): Any? = if (holder.isInitialized()) holder.value else null

        private fun valueCall(args: Array<Any?>): Any? = (args[0] as EncoderCameraController).startBackgroundThread()

        private fun flagCall(args: Array<Any?>): Any? = (args[0] as EncoderCameraController).stopBackgroundThread()

        private fun mediaCall(args: Array<Any?>): Any? = (args[0] as EncoderCameraController).recorder

        private fun folderCall(args: Array<Any?>): Any? = (args[0] as EncoderCameraController).videoEncoder

        /**
         * args[1] must be a CameraCaptureSession and args[2] a Boolean, and the result is the
         * request sequence id or null.
         */
        private fun lazyHolderCall(args: Array<Any?>): Any? =
            (args[0] as EncoderCameraController).startRepeatingRequest(args[1] as CameraCaptureSession, args[2] as Boolean)

        private fun contextCall(args: Array<Any?>): Any? = (args[0] as EncoderCameraController).isFinished

        /** Routes a packed call code to the matching call stub. */
        @JvmStatic
        fun dispatch(args: Array<Any?>, x: Int, y: Int, z: Int): Any? {
            val invertedZ = z.inv()
            val maskA = (invertedZ or x).inv()
            val maskB = (x.inv() or y).inv()
            return when (x * 765 + y * -1527 + (y or maskA) * 764 + ((invertedZ or y).inv() or maskB) * -1528 +
                ((x or y.inv()).inv() or maskB or maskA) * 764) {
                1 -> valueCall(args)
                2 -> flagCall(args)
                3 -> mediaCall(args)
                4 -> lazyValueCall(args)
                5 -> folderCall(args)
                6 -> lazyHolderCall(args)
                else -> contextCall(args)
            }
        }
    }
}
