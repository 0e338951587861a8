/*
 * Opens a Camera2 device for the capture screen and builds a capture session with two outputs: a
 * preview surface on the caller's texture and the input surface of a lazily created VideoEncoder.
 * openCamera registers a state callback. Its onOpened stores the device and creates the session,
 * and onDisconnected closes the device and clears it. onError builds a log message and reports
 * result code 5. The callback's log texts are produced at run time by decodePairs and
 * decodeStream, which look up helper methods by reflection and cache them. Step counters in the
 * companion object and in the callback advance modulo 128 on each path.
 */
package com.zenmebex.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.AudioTrack
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import com.zenmebex.liveness.sdk.customization.LivenessSettings
import java.lang.reflect.Method

/**
 * The settings default to a fresh LivenessSettings(), which create() relies on, and the same
 * object goes to the base class and the encoder. The constructor is internal, so code outside the
 * module gets instances only through create().
 */
open class CameraOpenController internal constructor(attemptsSettings: OzAttemptsSettings.View, scope: CoroutineScope, options: CaptureCallback, private val settings: LivenessSettings = LivenessSettings()) : BaseCameraController(attemptsSettings, scope, settings, options) {
    private var cameraId: String? = null
    /**
     * Camera and session callbacks are delivered on this handler; when it is null, Camera2 uses
     * the calling thread's looper.
     */
    private var backgroundHandler: Handler? = null
    /**
     * Volatile, so that a close flagged on another thread is seen by openCamera, which returns
     * early when this is set.
     */
    @Volatile
    private var isClosing = false
    /**
     * Set by getOutputSurfaces, and each call replaces it with a new Surface over the texture.
     */
    private var surface: Surface? = null
    /**
     * lateinit: openCamera fails with UninitializedPropertyAccessException if this has not been
     * assigned first.
     */
    private lateinit var cameraManager: CameraManager
    private var timeoutMillis: Long = 0L
    private lateinit var task: Job
    private lateinit var executionScope: CoroutineScope
    private var cameraDevice: CameraDevice? = null
    /**
     * The encoder is built on first use, which is getOutputSurfaces inside onOpened. Its width and
     * height therefore come from getVideoSize() at that moment, and later setVideoSize calls do
     * not reach it.
     */
    private val videoEncoder: Lazy<VideoEncoder> = lazy {
        VideoEncoder(getVideoSize().width, getVideoSize().height, settings, false, scope)
    }
    private val resultCode: Lazy<*> = lazy { OzLivenessResultCode(settings, getContext()) }

    // the capture session's outputs: the preview on the texture and the encoder's input
    private fun getOutputSurfaces(texture: SurfaceTexture): List<Surface> =
        listOf(Surface(texture).also { surface = it }, videoEncoder.value.getInputSurface())

    // region Camera lifecycle
    @SuppressLint("MissingPermission")
    private fun openCamera(surfaceEntry: SurfaceTexture, context: Context) {
        // Advances the shared step counter modulo 128; for example, an openSeed of 0 makes
        // openState 11.
        val entryStep = openSeed + 11
        openState = entryStep % 128
        // When a close is already under way, no camera is opened and no callback is registered.
        if (isClosing) return
        // The callback object reaches the controller's fields and methods through this alias.
        val controller = this
        // Each open gets its own callback instance, with its own step counters and decoding tables
        // for the log texts it writes.
        val stateCallback = object : CameraDevice.StateCallback() {
            private var nameBytes: ByteArray? = null
            private var nameSeed = 0
            private var stepState = 0
            private var stepSeed = 0
            private var callbackState = 0
            private var callbackSeed = 0
            private var pairTable: CharArray? = null
            // decodePairs passes this through the cached Char-returning method to get the table's
            // row width.
            private var pairWidthKey = '\u0000'
            // decodeStream XORs each of these three masks with the same 64-bit constant and folds
            // them into every character it produces.
            private var streamMask = 0L
            private var streamMaskInt = 0
            private var streamMaskChar = '\u0000'

            // initTables runs before anything else, so nameBytes is set before decodeName can read
            // it; the step counters then start at 0 and 1.
            init {
                initTables()
                stepState = 0
                stepSeed = 1
                callbackState = 0
                callbackSeed = 1
                pairTable = charArrayOf()
                pairWidthKey = '\uf5c3'
                streamMask = -877356006198608988L
                streamMaskInt = 916001691
                streamMaskChar = '\u139b'
            }

            // Decodes a string with a two-character substitution table
            private fun decodePairs(shift: Byte, input: String?, length: Int, out: Array<Any?>) {
                val entryStep = stepSeed + 65
                stepState = entryStep % 128
                if (entryStep % 2 != 0) {
                    throw NullPointerException()
                }
                // chars is dereferenced with !! below, so input must be non-null whenever length
                // is positive.
                val chars = input?.toCharArray()
                val state = CipherState()
                var table = pairTable
                // Before any lookup, each table character is mapped through a reflected static
                // Char-returning method, and the mapped copy replaces table.
                if (table != null) {
                    val decodedTable = CharArray(table.size)
                    for (index in table.indices) {
                        val entry: Char
                        try {
                            val methodCache = ReflectionCache.methodCache
                            // methodCache is shared: the first caller resolves the method through
                            // ReflectionCache.loadClass and decodeName, and later callers reuse
                            // the cached Method.
                            var method = methodCache[-1726499333]
                            if (method == null) {
                                val packed = ExpandableListView.getPackedPositionForGroup(0)
                                // The three loadClass arguments are computed from platform calls
                                // at run time, so the class key is never written literally.
                                val owner = ReflectionCache.loadClass(
                                    (35477 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                                    59 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                                    packed.compareTo(0L) + 1016
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(37, 0, 0, name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                methodCache[-1726499333] = method
                            }
                            entry = (method as Method).invoke(null, table[index].code) as Char
                        } catch (e: Throwable) {
                            // Reflection wraps a failure in InvocationTargetException; rethrowing
                            // the cause surfaces the helper's own exception, or the original
                            // throwable when there is no cause.
                            throw e.cause ?: e
                        }
                        decodedTable[index] = entry
                    }
                    table = decodedTable
                }
                val widthKey = pairWidthKey
                val width: Int
                try {
                    val methodCache = ReflectionCache.methodCache
                    var method = methodCache[-1726499333]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(
                            (35478 - View.MeasureSpec.getSize(0)).toChar(),
                            107 - AndroidCharacter.getMirror('0').code,
                            1016 - Color.argb(0, 0, 0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(37, 0, 0, name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        methodCache[-1726499333] = method
                    }
                    // width is the number of table columns; every table index below is row * width
                    // + column.
                    width = ((method as Method).invoke(null, widthKey.code) as Char).code
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val result = CharArray(length)
                val pairLength: Int
                // With an odd length the last character has no partner, so it is only shifted down
                // by shift and the pair loop stops one earlier. For example, length 7 gives
                // pairLength 6, and result[6] is chars[6] minus shift.
                if (length % 2 != 0) {
                    val oddStep = stepSeed + 89
                    stepState = oddStep % 128
                    pairLength = length - 1
                    result[pairLength] = (chars!![pairLength].code - shift).toChar()
                } else {
                    pairLength = length
                }
                // Each pass decodes chars[position] and chars[position + 1], and the loop then
                // steps two ahead: 0, 2, 4 and so on.
                if (pairLength > 1) {
                    val pairStep = stepSeed + 107
                    stepState = pairStep % 128
                    state.position = 0
                    while (true) {
                        val position = state.position
                        if (position >= pairLength) {
                            break
                        }
                        val first = chars!![position]
                        state.firstChar = first
                        val second = chars[position + 1]
                        state.secondChar = second
                        var mode = 6
                        // A doubled character is not looked up in the table; on the mode-6 path
                        // both copies are only shifted down by shift.
                        if (first == second) {
                            val sameStep = stepState + 21
                            stepSeed = sameStep % 128
                            if (sameStep % 2 == 0) {
                                mode = 18
                            }
                            if (mode != 18) {
                                result[position] = (first.code - shift).toChar()
                                result[position + 1] = (second.code - shift).toChar()
                            } else {
                                result[position] = (first.code * shift).toChar()
                                result[position ushr 0] = (second.code ushr shift.toInt()).toChar()
                            }
                        } else {
                            // For two different characters, a reflected 13-argument method
                            // receives state and width. Its result is compared with
                            // state.secondColumn, and the row and column fields of state then pick
                            // one of three cases.
                            val methodCache = ReflectionCache.methodCache
                            val lookup: Int
                            try {
                                val args = arrayOf<Any?>(
                                    state, state, width, state, state, width,
                                    state, state, width, state, state, width, state
                                )
                                var method = methodCache[1459370190]
                                if (method == null) {
                                    val owner = ReflectionCache.loadClass(
                                        Color.green(0).toChar(),
                                        -16777175 - Color.rgb(0, 0, 0),
                                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 112
                                    ) as Class<*>
                                    val intType = Int::class.javaPrimitiveType
                                    val parameterTypes = arrayOf<Class<*>?>(
                                        Any::class.java, Any::class.java, intType, Any::class.java, Any::class.java, intType,
                                        Any::class.java, Any::class.java, intType, Any::class.java, Any::class.java, intType,
                                        Any::class.java
                                    )
                                    method = owner.getMethod("", *parameterTypes)
                                    methodCache[1459370190] = method
                                }
                                lookup = (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondColumn = state.secondColumn
                            // When they match, a second reflected method gives the first output
                            // index, and the second index comes from state's second row and
                            // column.
                            if (lookup == secondColumn) {
                                val index: Int
                                try {
                                    val args = arrayOf<Any?>(
                                        state, state, width, width, state, state,
                                        width, width, state, width, state
                                    )
                                    var method = methodCache[2053797486]
                                    if (method == null) {
                                        val friction = ViewConfiguration.getScrollFriction()
                                        val owner = ReflectionCache.loadClass(
                                            ((if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1) - 1).toChar(),
                                            58 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                            TextUtils.lastIndexOf("", '0', 0, 0) + 2660
                                        ) as Class<*>
                                        val name = arrayOfNulls<Any>(1)
                                        decodeName(38, 0, 0, name)
                                        val intType = Int::class.javaPrimitiveType
                                        val parameterTypes = arrayOf<Class<*>?>(
                                            Any::class.java, Any::class.java, intType, intType, Any::class.java, Any::class.java,
                                            intType, intType, Any::class.java, intType, Any::class.java
                                        )
                                        method = owner.getMethod(name[0] as String, *parameterTypes)
                                        methodCache[2053797486] = method
                                    }
                                    index = (method as Method).invoke(null, *args) as Int
                                } catch (e: Throwable) {
                                    throw e.cause ?: e
                                }
                                // For example, with width 5, secondRow 2 and secondColumn 3, the
                                // index is 2 * 5 + 3 = 13.
                                val secondIndex = state.secondRow * width + state.secondColumn
                                val current = state.position
                                result[current] = table!![index]
                                result[current + 1] = table[secondIndex]
                            } else {
                                val firstRow = state.firstRow
                                val secondRow = state.secondRow
                                // Different rows: each output character keeps its own row and
                                // takes the other character's column, the opposite corners of the
                                // rectangle the pair spans. With width 5, first (1,0) and second
                                // (3,4) give indices 1*5+4 = 9 and 3*5+0 = 15.
                                if (firstRow != secondRow) {
                                    val secondIndex = secondRow * width + state.firstColumn
                                    val current = state.position
                                    result[current] = table!![firstRow * width + secondColumn]
                                    result[current + 1] = table[secondIndex]
                                } else {
                                    // Same row: both columns move one step left with wrap-around,
                                    // and adding width - 1 before % keeps the value non-negative.
                                    // For example, column 0 with width 5 becomes (0 + 4) % 5 = 4.
                                    // The shifted columns are written back into state.
                                    state.firstColumn = (state.firstColumn + width - 1) % width
                                    val firstColumn = state.firstColumn
                                    state.secondColumn = (secondColumn + width - 1) % width
                                    val newSecondColumn = state.secondColumn
                                    val current = state.position
                                    result[current] = table!![firstRow * width + firstColumn]
                                    result[current + 1] = table[secondRow * width + newSecondColumn]
                                }
                            }
                        }
                        state.position += 2
                    }
                }
                // This pass covers all length characters after the pair decoding, including an
                // unpaired last character.
                for (index in 0 until length) {
                    result[index] = (result[index].code xor 0x359a).toChar()
                }
                // The text is returned through out[0] instead of a return value, and callers cast
                // it to String.
                out[0] = String(result)
            }

            // Decodes a string with a keyed stream cipher
            private fun decodeStream(offset: Int, input: String?, keyText: String?, seed: Char, seedText: String?, out: Array<Any?>) {
                // input, keyText and seedText are all dereferenced with !! below, so a null in any
                // of them ends in NullPointerException. keyText needs at least three characters.
                // seedText needs at least one, and at least four once the input reaches four
                // characters.
                val seedChars: CharArray?
                if (seedText != null) {
                    val seedStep = stepState + 93
                    stepSeed = seedStep % 128
                    if (seedStep % 2 == 0) {
                        seedText.toCharArray()
                        throw NullPointerException()
                    }
                    seedChars = seedText.toCharArray()
                } else {
                    seedChars = null
                }
                val keyChars: CharArray?
                if (keyText != null) {
                    keyChars = keyText.toCharArray()
                    val keyStep = stepSeed + 93
                    stepState = keyStep % 128
                } else {
                    keyChars = null
                }
                val inputChars: CharArray?
                if (input != null) {
                    val inputStep = stepSeed + 113
                    stepState = inputStep % 128
                    inputChars = input.toCharArray()
                } else {
                    inputChars = null
                }
                val state = CipherState()
                val seedLength = seedChars!!.size
                val seedCopy = CharArray(seedLength)
                val keyLength = keyChars!!.size
                val keyCopy = CharArray(keyLength)
                System.arraycopy(seedChars, 0, seedCopy, 0, seedLength)
                System.arraycopy(keyChars, 0, keyCopy, 0, keyLength)
                // The seed character is folded into the first seed entry and offset is added to
                // the third key entry, so the same text decodes differently for each seed and
                // offset. offset.toChar() keeps only the low 16 bits; for example, 65537 adds 1.
                seedCopy[0] = (seedCopy[0].code xor seed.code).toChar()
                keyCopy[2] = (keyCopy[2].code + offset.toChar().code).toChar()
                val inputLength = inputChars!!.size
                val decoded = CharArray(inputLength)
                state.position = 0
                // The loop produces one output character per input character, and state.position
                // carries the current index into the reflected helpers.
                while (state.position < inputLength) {
                    val methodCache = ReflectionCache.methodCache
                    val keyIndex: Int
                    val seedIndex: Int
                    try {
                        // Two reflected one-argument methods take state and return indices into
                        // keyCopy and seedCopy; each is resolved once and then served from the
                        // cache.
                        var method = methodCache[-949388321]
                        if (method == null) {
                            val fraction = TypedValue.complexToFloat(0)
                            val owner = ReflectionCache.loadClass(
                                ((if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 58282).toChar(),
                                Color.rgb(0, 0, 0) + 16777253,
                                TextUtils.lastIndexOf("", '0', 0) + 1807
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(52, 0, 0, name)
                            method = owner.getMethod(name[0] as String, Any::class.java)
                            methodCache[-949388321] = method
                        }
                        // keyIndex and seedIndex must lie within the key and seed lengths, or the
                        // array reads below throw.
                        keyIndex = (method as Method).invoke(null, state) as Int
                        var secondMethod = methodCache[796049249]
                        if (secondMethod == null) {
                            val axis = (-1 - MotionEvent.axisFromString("")).toChar()
                            val realtimeNanos = SystemClock.elapsedRealtimeNanos()
                            val realtime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(
                                axis,
                                realtimeNanos.compareTo(0L) + 42,
                                realtime.compareTo(0L) + 681
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(53, 0, 0, name)
                            secondMethod = owner.getMethod(name[0] as String, Any::class.java)
                            methodCache[796049249] = secondMethod
                        }
                        seedIndex = (secondMethod as Method).invoke(null, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The seed entry cycles with period four, each multiplied by 32718: positions
                    // 0 to 5 read seedCopy[0], [1], [2], [3], [0], [1].
                    val mixed = seedCopy[state.position % 4].code * 32718
                    val keyChar = keyCopy[keyIndex]
                    // This reflected call takes state, the scaled seed value and the key character
                    // and returns nothing; its effect shows only in state, including state.value
                    // read below.
                    try {
                        val args = arrayOf<Any?>(state, mixed, keyChar.code)
                        var method = methodCache[-1746602943]
                        if (method == null) {
                            val minVolume = AudioTrack.getMinVolume()
                            val packed = ExpandableListView.getPackedPositionForChild(0, 0)
                            val owner = ReflectionCache.loadClass(
                                ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 59959).toChar(),
                                52 - packed.compareTo(0L),
                                KeyEvent.keyCodeFromString("") + 921
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(54, 0, 0, name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, Any::class.java, intType, intType)
                            methodCache[-1746602943] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val mixedSeed = seedCopy[seedIndex].code * 32718
                    val nextKeyChar = keyCopy[keyIndex]
                    val next: Char
                    try {
                        val args = arrayOf<Any?>(mixedSeed, nextKeyChar.code)
                        var method = methodCache[1566419377]
                        if (method == null) {
                            val cpuTime = Process.getElapsedCpuTime()
                            val owner = ReflectionCache.loadClass(
                                (cpuTime.compareTo(0L) + 55051).toChar(),
                                39 - Color.alpha(0),
                                Process.getGidForName("") + 1120
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, name)
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name[0] as String, intType, intType)
                            methodCache[1566419377] = method
                        }
                        // The fourth helper combines the scaled seed entry and the key character
                        // into the next key character.
                        next = (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Both tables change in place at seedIndex before the output character is
                    // formed, so later positions see the updated key and seed.
                    keyCopy[seedIndex] = next
                    seedCopy[seedIndex] = state.value
                    val position = state.position
                    val inputChar = inputChars[position]
                    // The output character is the updated seed entry XOR the input character XOR
                    // three mask terms. The int and char masks are cut to 32 and 16 bits first,
                    // and the final toChar keeps only the low 16 bits of the result.
                    decoded[position] = (seedCopy[seedIndex].code.toLong() xor inputChar.code.toLong()
                            xor (streamMask xor 0x65666b9c3699139bL)
                            xor (streamMaskInt.toLong() xor 0x65666b9c3699139bL).toInt().toLong()
                            xor (streamMaskChar.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong()).toInt().toChar()
                    state.position = position + 1
                }
                // As in decodePairs, the result is handed back through out[0].
                out[0] = String(decoded)
            }

            // Builds a method name from nameBytes
            private fun decodeName(base: Short, count: Short, offset: Int, out: Array<Any?>) {
                // Bytes are built as a running sum: the first is base + 65, and each next one adds
                // the next signed byte of nameBytes, starting at index 4 - offset * 2. For
                // example, base 10, count 1 and nameBytes [0,0,0,0,3,-1] give size 3 and the bytes
                // 75, 78, 77.
                val source = nameBytes
                var sourceIndex = 4 - offset * 2
                val size = count * 2 + 1
                var value = base + 65
                val bytes = ByteArray(size)
                val last = size - 1
                // A null nameBytes moves the start one index on and adds last to the first value.
                if (source == null) {
                    sourceIndex++
                    value += last
                }
                var index = 0
                while (true) {
                    // toByte keeps the low 8 bits; for example, a running value of 300 is stored
                    // as 44.
                    bytes[index] = value.toByte()
                    if (index == last) {
                        // ISO-8859-1 maps each byte to one character from 0 to 255, so the string
                        // has exactly size characters.
                        out[0] = String(bytes, Charsets.ISO_8859_1)
                        return
                    }
                    val next = source!![sourceIndex]
                    sourceIndex++
                    value += next
                    index++
                }
            }

            // Called from init before any decode method, so decodeName always finds nameBytes
            // assigned.
            private fun initTables() {
                nameBytes = byteArrayOf()
                nameSeed = 72
            }

            // Logs which camera dropped, closes the device and clears the controller's reference
            // to it. Any exception from decoding, logging or close goes to controller.onError,
            // which reports result code 5, and the counter step at the end is then skipped.
            override fun onDisconnected(device: CameraDevice) {
                try {
                    val uptime = SystemClock.uptimeMillis()
                    val tag = arrayOfNulls<Any>(1)
                    // The tag, the message prefix and the suffix are each decoded at run time,
                    // with keys computed from platform calls.
                    decodePairs((58 - uptime.compareTo(0L)).toByte(), "", 13 - Color.alpha(0), tag)
                    val tagText = (tag[0] as String).intern()
                    val floatValue = TypedValue.complexToFloat(0)
                    val prefix = arrayOfNulls<Any>(1)
                    decodeStream(
                        1973519651 - (if (floatValue > 0.0f) 1 else if (floatValue == 0.0f) 0 else -1),
                        "", "", Color.red(0).toChar(), "", prefix
                    )
                    val prefixText = (prefix[0] as String).intern()
                    // The message is prefix + camera id + suffix, and a null cameraId is written
                    // as "null".
                    val id = controller.cameraId
                    val suffix = arrayOfNulls<Any>(1)
                    decodePairs(
                        (TextUtils.lastIndexOf("", '0', 0, 0) + 74).toByte(), "",
                        (ViewConfiguration.getScrollBarSize() shr 8) + 22, suffix
                    )
                    SdkLogger.log(tagText, prefixText + id + (suffix[0] as String).intern())
                    device.close()
                    controller.cameraDevice = null
                } catch (e: Exception) {
                    controller.onError(e)
                    return
                }
                val exitStep = callbackState + 63
                callbackSeed = exitStep % 128
            }

            // error uses the CameraDevice.StateCallback codes: 1 camera in use, 2 too many cameras
            // in use, 3 camera disabled, 4 device error, 5 camera service error; any other value
            // takes the else branch.
            override fun onError(device: CameraDevice, error: Int) {
                // For a device error (4), one extra log line is written first, and the common
                // reporting below still runs.
                if (error == 4) {
                    val report = arrayOfNulls<Any>(1)
                    decodeStream(
                        Color.green(0) - 2135557666, "", "",
                        (59130 - View.MeasureSpec.getSize(0)).toChar(), "", report
                    )
                    SdkLogger.log((report[0] as String).intern())
                    val reportStep = callbackSeed + 17
                    callbackState = reportStep % 128
                }
                val reason: String
                // Chooses the reason text for the code, and each branch decodes with its own key,
                // so a newly handled code needs its own branch here.
                if (error != 1) {
                    val text = arrayOfNulls<Any>(1)
                    when (error) {
                        2 -> {
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            decodeStream(
                                if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1, "", "",
                                (ViewConfiguration.getLongPressTimeout() shr 16).toChar(), "", text
                            )
                        }
                        3 -> decodePairs(
                            (48 - View.combineMeasuredStates(0, 0)).toByte(), "",
                            13 - (ViewConfiguration.getScrollBarFadeDuration() shr 16), text
                        )
                        4 -> decodeStream(
                            Color.blue(0), "", "",
                            ((ViewConfiguration.getWindowTouchSlop() shr 8) + 7318).toChar(), "", text
                        )
                        5 -> {
                            val realtimeNanos = SystemClock.elapsedRealtimeNanos()
                            decodeStream(
                                (ViewConfiguration.getJumpTapTimeout() shr 16) - 171997656, "", "",
                                (28077 - realtimeNanos.compareTo(0L)).toChar(), "", text
                            )
                        }
                        else -> decodeStream(
                            2128593441 - (ViewConfiguration.getScrollDefaultDelay() shr 16), "", "",
                            TextUtils.indexOf("", "", 0).toChar(), "", text
                        )
                    }
                    reason = (text[0] as String).intern()
                } else {
                    val packed = ExpandableListView.getPackedPositionForChild(0, 0)
                    val text = arrayOfNulls<Any>(1)
                    decodePairs((59 - packed.compareTo(0L)).toByte(), "", 13 - View.getDefaultSize(0, 0), text)
                    reason = (text[0] as String).intern()
                    val inUseStep = callbackState + 39
                    callbackSeed = inUseStep % 128
                }
                val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                val prefix = arrayOfNulls<Any>(1)
                decodeStream(
                    1973519652 - zoomTimeout.compareTo(0L), "", "",
                    (48 - AndroidCharacter.getMirror('0').code).toChar(), "", prefix
                )
                val prefixText = (prefix[0] as String).intern()
                val id = controller.cameraId
                val floatValue = TypedValue.complexToFloat(0)
                val codeLabel = arrayOfNulls<Any>(1)
                decodePairs(
                    (123 - (if (floatValue > 0.0f) 1 else if (floatValue == 0.0f) 0 else -1)).toByte(), "",
                    9 - (ViewConfiguration.getMaximumFlingVelocity() shr 16), codeLabel
                )
                val codeText = (codeLabel[0] as String).intern()
                val packedType = ExpandableListView.getPackedPositionType(0L)
                val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                val separator = arrayOfNulls<Any>(1)
                decodeStream(packedType, "", "", (packedGroup.compareTo(0L) + 45351).toChar(), "", separator)
                // Built as prefix + camera id + code label + numeric code + separator + reason;
                // for error 3, the number 3 sits between the code label and the separator.
                val message = prefixText + id + codeText + error + (separator[0] as String).intern() + reason
                val tag = arrayOfNulls<Any>(1)
                decodePairs(
                    (56 - TextUtils.indexOf("", '0')).toByte(), "",
                    13 - (ViewConfiguration.getTapTimeout() shr 16), tag
                )
                SdkLogger.log((tag[0] as String).intern(), message)
                // Reported with result code 5 and no throwable, the same code that
                // BaseCameraController.onError uses.
                controller.errorListener().onError(5, null, message)
            }

            // The device is stored before the session is requested, so the controller holds it
            // even if session creation fails.
            override fun onOpened(device: CameraDevice) {
                // UploadStateCallback receives the device and the controller and is given to
                // Camera2 as the session's state callback.
                val sessionCallback = UploadStateCallback(device, controller)
                controller.cameraDevice = device
                val texture = surfaceEntry
                try {
                    // getOutputSurfaces creates the encoder here on first use, and the session
                    // callbacks run on backgroundHandler.
                    device.createCaptureSession(controller.getOutputSurfaces(texture), sessionCallback, controller.backgroundHandler)
                } catch (e: Exception) {
                    controller.onError(e)
                    return
                }
                val exitStep = callbackState + 39
                callbackSeed = exitStep % 128
            }
        }
        // cameraId must be set before this call, or !! throws NullPointerException. Opening is
        // asynchronous: the outcome arrives later through stateCallback on backgroundHandler.
        cameraManager.openCamera(cameraId!!, stateCallback, backgroundHandler)
        val exitStep = openState + 7
        openSeed = exitStep % 128
        if (exitStep % 2 != 0) {
            throw NullPointerException()
        }
    }

    /**
     * These counters live in the companion object, so every controller instance reads and advances
     * the same values.
     */
    companion object {
        private var flowState = 0
        private var flowSeed = 0
        private var openState = 0
        private var openSeed = 0

        /**
         * Uses a default LivenessSettings rather than any settings the caller holds; the scope and
         * callback are passed on to the base class.
         */
        fun create(attemptsSettings: OzAttemptsSettings.View, scope: CoroutineScope, options: CaptureCallback): CameraOpenController {
            return CameraOpenController(attemptsSettings, scope, options)
        }
    }
}
