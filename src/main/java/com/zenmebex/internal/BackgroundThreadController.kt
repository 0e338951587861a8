/*
 * Extends the capture controller with a background HandlerThread and its upload Handler, lazily
 * built recorder resources and a recording flag. Most access goes through the static dispatch,
 * which picks a private routine from the sum of its two integer arguments and takes the controller
 * from args[0]. The companion's flowState and flowCounter are shared by every instance. Each
 * routine adds a constant to one counter, stores the result modulo 128 in the other, and chooses a
 * branch by the parity of the sum. Names come from decodeString and decodeChars, which, as shown,
 * throw NoSuchElementException.
 */
package com.zenmebex.internal

import android.content.Context
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class BackgroundThreadController(
    attempts: OzAttemptsSettings.View,
    listener: CoroutineScope,
    config: CaptureCallback,
    settings: LivenessSettings = LivenessSettings(),
) : BaseCameraController(attempts, listener, settings, config) {

    /**
     * Set by doStartBackgroundThread. doStopBackgroundThread clears it after the thread has quit
     * and been joined.
     */
    private var handlerThread: HandlerThread? = null
    private var runningAnalysis: String? = null
    /**
     * Posts to handlerThread's looper, and is set and cleared together with that thread.
     */
    private var uploadHandler: Handler? = null
    @Volatile
    private var folderIdReady = false
    /**
     * Read through dispatch with the sum 3, which routes to readMediaRecorder.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var surface: Surface? = null
    private var cameraManager: CameraManager? = null
    /**
     * Written by setUploadCount and read by uploadCountOf.
     */
    private var uploadCount: VideoEncoder.Session? = null
    private var onSuccessTime = 0L
    private var fileObserver: FileObserver? = null
    private val livenessSettings: LivenessSettings = settings
    /**
     * A SupervisorJob, so one failing child does not cancel its sibling children.
     */
    private var folderMeta: Job = SupervisorJob()
    private var listener: CoroutineScope = listener
    /**
     * A persistent input surface can outlive a single encoder or recorder, so one surface can
     * serve several recordings. It is created only on first access.
     */
    private val recorderSurface: Lazy<Surface> = lazy { MediaCodec.createPersistentInputSurface() }
    /**
     * Built on first access, so getVideoSize is read at that moment rather than at construction.
     */
    private val recorderSession: Lazy<VideoEncoder> = lazy {
        VideoEncoder(getVideoSize().width, getVideoSize().height, livenessSettings, false, listener)
    }
    /**
     * Created on first use with the controller's context; currentResultCode reads it.
     */
    private val resultCode: Lazy<OzLivenessResultCode> = lazy { OzLivenessResultCode(livenessSettings, getContext()) }
    /**
     * dispatch returns this same object for the sum 0, so atomicFlagOf always gives one shared
     * flag per controller.
     */
    private val isRecording = AtomicBoolean(false)

    private fun useLegacyRecorder(): Boolean {
        // With flowState 0 the sum is 83. flowCounter becomes 83, and since 83 is odd the SDK test
        // below compares with 22 rather than 57.
        val i = flowState + 83
        flowCounter = i % 128
        val i1 = i % 2
        val z = false
        // The answer is true outright when the SDK test fails or debug mode is on; a feature flag
        // is consulted only otherwise.
        if ((if (i1 == 0) Build.VERSION.SDK_INT > 57 else Build.VERSION.SDK_INT > 22) &&
            (if (!livenessSettings.isDebugMode()) 1 else 0) == 1
        ) {
            val i2 = flowCounter + 111
            flowState = i2 % 128
            if ((if (i2 % 2 != 0) 1 else 0) != 1) {
                // TextUtils.indexOf on an empty text gives -1, so the offset is 126 - (-1) = 127.
                val i3 = 126 - TextUtils.indexOf("", '0')
                val os = arrayOfNulls<Any>(1)
                // decodeString, as shown, throws NoSuchElementException, which leaves this method
                // before any flag is read.
                decodeString(i3, null, null,
                    "",
                    os)
                if ((if (FeatureFlags.isEnabled((os[0] as String).intern())) 67 else 42) != 42) {
                    return true
                }
            } else {
                // The divisor is again -1, so the offset here is 115 / -1 = -115.
                val i3 = 115 / TextUtils.indexOf("", '\u0015')
                val os = arrayOfNulls<Any>(1)
                decodeString(i3, null, null,
                    "",
                    os)
                if ((if (FeatureFlags.isEnabled((os[0] as String).intern(), false)) 98 else 15) != 15) {
                    return true
                }
            }
            val i3 = flowCounter + 113
            flowState = i3 % 128
            val i4 = i3 % 2
            // z is fixed at false, so reaching here means no flag asked for true.
            return z
        }
        return true
    }

    private fun currentResultCode(): OzLivenessResultCode {
        val i = flowCounter + 91
        flowState = i % 128
        val value: OzLivenessResultCode
        if ((if (i % 2 != 0) 56 else 67) != 56) {
            // resultCode.value builds the object on the first call and returns the same one
            // afterwards.
            value = resultCode.value
        } else {
            value = resultCode.value
            val i1 = 60 / 0
        }
        return value
    }

    private fun stopBackgroundThread(): Unit? {
        // The sum 1382097018 + (-1382097016) is 2, which dispatch maps to doStopBackgroundThread;
        // identityHashCode only fills the unread salt.
        return dispatch(arrayOf<Any?>(this), 1382097018, -1382097016, System.identityHashCode(this)) as Unit?
    }

    protected override fun initialize(context: Context) {
        val i = flowCounter + 69
        flowState = i % 128
        val i1 = i % 2
        // normalizeMetaState(0) is 0, so the length is 6.
        val i2 = 6 - KeyEvent.normalizeMetaState(0)
        // Shifting the minimum fling velocity right by 16 gives 0 for any velocity below 65536,
        // which leaves 12971 as the key char.
        val c = (12971 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toChar()
        // resolveSizeAndState(0, 0, 0) measures with an unspecified spec of size 0 and gives 0.
        val resolveSizeAndState = View.resolveSizeAndState(0, 0, 0)
        val os = arrayOfNulls<Any>(1)
        decodeChars(i2, c, resolveSizeAndState, os)
        // The decoded name selects the system service that is cast to CameraManager. decodeChars,
        // as shown, throws, so the exception leaves initialize before cameraManager is set.
        val systemService = context.getSystemService((os[0] as String).intern())
        cameraManager = systemService as CameraManager
        // Starts the background handler thread
        dispatch(arrayOf<Any?>(this), -1990346202, 1990346203, System.identityHashCode(this))
        // configure runs after the start attempt whether or not it succeeded, since start failures
        // only reach onError.
        configure(context)
        val i3 = flowState + 45
        flowCounter = i3 % 128
        val i4 = i3 % 2
    }

    companion object {
        // Tables used by the string decoders
        private var decryptTable: ByteArray? = null
        private var decryptOffset = 0
        private var cipherChars: CharArray? = null
        private var cipherFlag = false
        private var cipherCharsAlt: CharArray? = null
        private var cipherFlagAlt = false
        private var cipherSeed = 0L
        private var cipherKey = 0

        // Counters that drive the branch predicates
        private var flowState = 0
        private var flowCounter = 0

        /**
         * Both initializers run once, when the companion is first used, before any decoder call.
         */
        init {
            initCipherTables()
            initDecryptTable()
        }

        // this class's hidden strings are not in this build: the decoder finds nothing and says so
        private fun decodeString(offset: Int, codes: IntArray?, chars: String?, bytes: String?, out: Array<Any?>) {
            throw NoSuchElementException("hidden string $offset is not in this build")
        }

        /**
         * Like decodeString, it stores nothing in out and throws with its arguments in the
         * message.
         */
        private fun decodeChars(length: Int, key: Char, offset: Int, out: Array<Any?>) {
            throw NoSuchElementException("hidden string ($length, ${key.code}, $offset) is not in this build")
        }

        // call indirection of the obfuscated callers: first + second picks the call on the
        // controller in args[0]
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? = when (first + second) {
            0 -> (args[0] as BackgroundThreadController).isRecording
            1 -> doStartBackgroundThread(args)
            2 -> doStopBackgroundThread(args)
            3 -> readMediaRecorder(args)
            // The Lazy must be in args[1], which resolveLazy supplies.
            4 -> valueIfInitialized(args[1] as Lazy<*>)
            else -> readRecorderSession(args)
        }

        /**
         * Uses the default LivenessSettings, as the constructor's default parameter does.
         */
        fun create(attempts: OzAttemptsSettings.View, listener: CoroutineScope,
                   config: CaptureCallback): BackgroundThreadController {
            return BackgroundThreadController(attempts, listener, config)
        }

        /**
         * Returns the Lazy wrapper itself, so the surface is still created only when its value is
         * read.
         */
        @JvmStatic
        fun getRecorderSurface(companion: BackgroundThreadController): Lazy<Surface> {
            val i = flowCounter + 23
            flowState = i % 128
            val i1 = if (i % 2 != 0) 1 else 0
            val recorderSurface = companion.recorderSurface
            if (i1 == 0) {
                return recorderSurface
            }
            throw NullPointerException()
        }

        /**
         * Returns the Lazy rather than the encoder, so building the encoder is left to whoever
         * reads its value.
         */
        private fun readRecorderSession(args: Array<Any?>): Any? {
            val companion = args[0] as BackgroundThreadController
            val i = flowState + 99
            flowCounter = i % 128
            val i1 = if (i % 2 == 0) 1 else 0
            val recorderSession = companion.recorderSession
            if (i1 == 0) {
                return recorderSession
            }
            throw NullPointerException()
        }

        @JvmStatic
        fun resolveLazy(companion: BackgroundThreadController, lazy: Lazy<*>): Any? {
            // The sum 4 reaches valueIfInitialized, which reads args[1]; the time value only fills
            // the salt.
            return dispatch(arrayOf<Any?>(companion, lazy), -1052038148, 1052038152, System.currentTimeMillis().toInt())
        }

        private fun readMediaRecorder(args: Array<Any?>): Any? {
            val companion = args[0] as BackgroundThreadController
            // flowState is copied once into a local, so both counter updates here start from the
            // same value.
            val flowState = BackgroundThreadController.flowState
            val i = flowState + 47
            flowCounter = i % 128
            val i1 = if (i % 2 == 0) 13 else 41
            val mediaRecorder = companion.mediaRecorder
            if (i1 != 13) {
                val i2 = flowState + 41
                flowCounter = i2 % 128
                val i3 = i2 % 2
                return mediaRecorder
            }
            throw NullPointerException()
        }

        @JvmStatic
        fun getRunningAnalysis(companion: BackgroundThreadController): String? {
            val flowCounter = BackgroundThreadController.flowCounter
            val i = flowCounter + 49
            flowState = i % 128
            val i1 = i % 2
            val s1 = companion.runningAnalysis
            val i2 = flowCounter + 7
            flowState = i2 % 128
            if ((if (i2 % 2 != 0) 0 else 1) == 1) {
                return s1
            }
            throw NullPointerException()
        }

        @JvmStatic
        fun setUploadCount(companion: BackgroundThreadController,
                           uploadCount: VideoEncoder.Session?) {
            val flowCounter = BackgroundThreadController.flowCounter
            val i = flowCounter + 21
            flowState = i % 128
            val i1 = if (i % 2 != 0) 1 else 0
            // The session is stored before the counter check, so the write happens on both
            // branches.
            companion.uploadCount = uploadCount
            if (i1 == 0) {
                val i2 = flowCounter + 1
                flowState = i2 % 128
                val i3 = i2 % 2
                return
            }
            throw NullPointerException()
        }

        /**
         * Runs once from init; the character tables start empty.
         */
        private fun initCipherTables() {
            cipherChars = charArrayOf()
            cipherKey = -871539698
            cipherFlag = true
            cipherFlagAlt = true
            cipherCharsAlt = charArrayOf()
            cipherSeed = 5650427370317789129L
        }

        private fun initDecryptTable() {
            decryptTable = byteArrayOf()
            decryptOffset = 24
        }

        @JvmStatic
        fun getListener(companion: BackgroundThreadController): CoroutineScope {
            val i = flowState + 125
            var i1 = i % 128
            flowCounter = i1
            val i2 = i % 2
            val i3 = 1
            val i4 = if (i2 == 0) 1 else 0
            val l = companion.listener
            if (i4 == 0) {
                i1 += 105
                flowState = i1 % 128
                if ((if (i1 % 2 != 0) 0 else i3) != 0) {
                    return l
                }
                throw NullPointerException()
            }
            throw NullPointerException()
        }

        @JvmStatic
        fun stopBackgroundThreadFor(companion: BackgroundThreadController): Unit? {
            val i = flowCounter + 5
            flowState = i % 128
            val i1 = i % 2
            // Follows the same stop path as stopBackgroundThread, with the sum 2, but can be
            // called from outside the instance.
            val unit = dispatch(arrayOf<Any?>(companion), 1382097018, -1382097016,
                System.identityHashCode(companion)) as Unit?
            val i2 = flowState + 77
            flowCounter = i2 % 128
            val i3 = i2 % 2
            return unit
        }

        /**
         * Gives the session last stored by setUploadCount, or null before any has been stored.
         */
        @JvmStatic
        fun uploadCountOf(companion: BackgroundThreadController): VideoEncoder.Session? {
            val i = flowCounter + 53
            var i1 = i % 128
            flowState = i1
            val i2 = if (i % 2 != 0) 62 else 97
            val uploadCount = companion.uploadCount
            if (i2 != 97) {
                val i3 = 80 / 0
            }
            i1 += 39
            flowCounter = i1 % 128
            if ((if (i1 % 2 == 0) 1 else 0) != 0) {
                val i3 = 78 / 0
                return uploadCount
            }
            return uploadCount
        }

        @JvmStatic
        fun resultCodeOf(companion: BackgroundThreadController): OzLivenessResultCode {
            val i = flowCounter + 85
            flowState = i % 128
            val i1 = i % 2
            // Goes through currentResultCode, so the first call builds the result code object.
            val resultCode = companion.currentResultCode()
            val i2 = flowCounter + 81
            flowState = i2 % 128
            if ((if (i2 % 2 != 0) 80 else 57) == 57) {
                return resultCode
            }
            throw NullPointerException()
        }

        private fun <T> valueIfInitialized(lazy: Lazy<T>): T? {
            val i = flowCounter + 123
            flowState = i % 128
            val i1 = i % 2
            val value: T?
            if ((if (lazy.isInitialized()) 90 else 51) != 51) {
                val i2 = flowCounter + 123
                flowState = i2 % 128
                val i3 = i2 % 2
                value = lazy.value
            } else {
                value = null
                val i2 = flowState + 81
                flowCounter = i2 % 128
                val i3 = i2 % 2
            }
            return value
        }

        private fun doStartBackgroundThread(args: Array<Any?>): Any? {
            val companion = args[0] as BackgroundThreadController
            val unit: Unit? = null
            val thread = try {
                // axisFromString gives -1 for an unknown label, so the offset is 127.
                val i = MotionEvent.axisFromString("") + 128
                val os1 = arrayOfNulls<Any>(1)
                // A failure to name or create the thread goes to onError, and the call returns
                // null with uploadHandler left unset.
                decodeString(i, null, null,
                    "",
                    os1)
                val s1 = (os1[0] as String).intern()
                HandlerThread(s1).also { companion.handlerThread = it }
            } catch (e: Exception) {
                companion.onError(e)
                return unit
            }
            var flowState = BackgroundThreadController.flowState
            if (1 != 1) {
                flowState += 29
                flowCounter = flowState % 128
                val i = flowState % 2
            } else {
                flowState += 63
                flowCounter = flowState % 128
                val i = flowState % 2
                try {
                    // The thread must be started before its looper is read below, since
                    // HandlerThread.getLooper gives null for a thread that is not alive.
                    thread.start()
                } catch (e: Exception) {
                    companion.onError(e)
                    return unit
                }
            }
            try {
                val thread1 = companion.handlerThread!!
                // getLooper waits until the started thread has prepared its looper, so the Handler
                // is bound to the background thread.
                val looper = thread1.looper
                companion.uploadHandler = Handler(looper)
                // Unit signals success; every failure path returns null after onError.
                return Unit
            } catch (e: Exception) {
                companion.onError(e)
                return unit
            }
        }

        private fun doStopBackgroundThread(args: Array<Any?>): Any? {
            val i = 0
            val companion = args[0] as BackgroundThreadController
            val i1 = flowCounter + 7
            var i2 = i1 % 128
            flowState = i2
            val i3 = i1 % 2
            var unit: Unit? = null
            try {
                val thread = companion.handlerThread
                if ((if (thread != null) 19 else 72) != 72) {
                    // quitSafely lets messages that are already due run before the looper stops.
                    thread!!.quitSafely()
                } else {
                    i2 += 17
                    flowCounter = i2 % 128
                    val i4 = i2 % 2
                }
                val thread1 = companion.handlerThread
                val i4 = if (thread1 != null) 0 else 1
                if (i4 != 1) {
                    val i5 = flowCounter + 45
                    flowState = i5 % 128
                    val i6 = if (i5 % 2 != 0) 1 else i
                    if (i6 == 0) {
                        // join waits for the thread to end, so nothing posted earlier is still
                        // running when the fields are cleared.
                        thread1!!.join()
                    } else {
                        thread1!!.join()
                        throw NullPointerException()
                    }
                } else {
                    val i5 = flowCounter + 25
                    flowState = i5 % 128
                    val i6 = i5 % 2
                }
                // Clearing both fields lets a later start create a fresh thread and handler. With
                // no thread at all, the call still succeeds and clears them.
                companion.handlerThread = null
                companion.uploadHandler = null
                unit = Unit
            } catch (e: Exception) {
                companion.onError(e)
                return unit
            }
            val i5 = flowCounter + 89
            flowState = i5 % 128
            val i6 = i5 % 2
            return unit
        }

        @JvmStatic
        fun atomicFlagOf(companion: BackgroundThreadController): AtomicBoolean {
            // The sum -1396662214 + 1396662214 is 0, which dispatch answers with the controller's
            // isRecording flag.
            return dispatch(arrayOf<Any?>(companion), -1396662214, 1396662214,
                System.currentTimeMillis().toInt()) as AtomicBoolean
        }
    }
}

// Named feature switches of the recorder; none is set in this build, so each answers its default.
private object FeatureFlags {
    private val flags = HashMap<String, Boolean>()

    /**
     * A name missing from the map gives the caller's default, which is false when none is passed.
     */
    fun isEnabled(name: String, default: Boolean = false): Boolean = flags[name] ?: default
}
