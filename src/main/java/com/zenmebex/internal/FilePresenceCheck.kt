package com.zenmebex.internal

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Method
import kotlin.jvm.internal.DefaultConstructorMarker

class FilePresenceCheck : EnvironmentCheck {
    class FileContentScanner private constructor() {

        constructor(marker: DefaultConstructorMarker?) : this()

        companion object {
            private var scrambledBytes: ByteArray? = null
            private var scrambledLength = 0
            private var shortArray: ShortArray? = null
            private var stateCounter = 0
            private var stateIndex = 1
            private var runStatus = 0
            private var runValue = 1
            private var mediaSetKey = 847259772
            private var analysesKey = -50276245
            private var mediaSetValue = -666637091
            private var byteArray: ByteArray? = byteArrayOf()

            init {
                init0()
            }

            private fun init0() {
                scrambledBytes = byteArrayOf()
                scrambledLength = 55
            }

            // Rebuilds a path string from the key tables, using reflection-loaded helpers for the key steps.
            private fun decodeShorts(
                length: Int, passIndex: Int, key: Short, runStatus: Int, keyOffset: Byte,
                keyId: Array<Any?>
            ) {
                val analysesStatus = DecodeState()
                val sb = StringBuilder()
                val analysesKeyValue = analysesKey
                var temp = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-2021586568]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (48633 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                            (ViewConfiguration.getScrollBarSize() shr 8) + 57,
                            Color.blue(0) + 811
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytesNested(0, -1, 0, name)
                        method = type.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[-2021586568] = method
                    }
                    (method as Method).invoke(null, runStatus, analysesKeyValue) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val useTable: Boolean
                if (temp == -1) {
                    val scrambleValue: Int = (stateCounter + 109)
                    stateIndex = (scrambleValue % 128)
                    useTable = true
                } else {
                    useTable = false
                }
                if (useTable) {
                    stateCounter = (stateIndex + 77) % 128
                    var bytes = byteArray
                    if (bytes != null) {
                        val size = bytes.size
                        val copy = ByteArray(size)
                        var i = 0
                        while (i < size) {
                            val current = bytes[i]
                            copy[i] = try {
                                val cache = ReflectionCache.methodCache
                                var method = cache[-1227139949]
                                if (method == null) {
                                    val type = ReflectionCache.loadClass(
                                        (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                                        43 - (ViewConfiguration.getScrollBarSize() shr 8),
                                        (ViewConfiguration.getPressedStateDuration() shr 16) + 1435
                                    ) as Class<*>
                                    val name = arrayOfNulls<Any?>(1)
                                    decodeBytesNested(scrambledBytes!![2].toInt(), -1, 0, name)
                                    method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                    cache[-1227139949] = method
                                }
                                (method as Method).invoke(null, current.toInt()) as Byte
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            ++i
                        }
                        bytes = copy
                    }
                    if (bytes == null) {
                        temp = ((shortArray!![length + (mediaSetKey.toLong() xor -0x698dfc5002ff27d1L).toInt()]
                            .toLong() xor -0x698dfc5002ff27d1L).toInt().toShort() +
                                (analysesKey.toLong() xor -0x698dfc5002ff27d1L).toInt()).toShort().toInt()
                    } else {
                        val source = byteArray
                        val mediaSetKeyValue = mediaSetKey
                        val position = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[-2021586568]
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    ((ViewConfiguration.getTouchSlop() shr 8) + 48634).toChar(),
                                    57 - (android.os.Process.myPid() shr 22),
                                    811 - View.MeasureSpec.makeMeasureSpec(0, 0)
                                ) as Class<*>
                                val name = arrayOfNulls<Any?>(1)
                                decodeBytesNested(0, -1, 0, name)
                                method = type.getMethod(
                                    name[0] as String,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[-2021586568] = method
                            }
                            (method as Method).invoke(null, length, mediaSetKeyValue) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        temp = ((source!![position].toLong() xor -0x698dfc5002ff27d1L).toInt().toByte() +
                                (analysesKey.toLong() xor -0x698dfc5002ff27d1L).toInt()).toByte().toInt()
                    }
                }
                if (temp > 0) {
                    val start = length + temp - 2 + (mediaSetKey.toLong() xor -0x698dfc5002ff27d1L).toInt()
                    val extra: Int
                    if (useTable) {
                        stateCounter = (stateIndex + 23) % 128
                        extra = 1
                    } else {
                        extra = 0
                    }
                    analysesStatus.sourceIndex = start + extra
                    val mediaSetValueCopy = mediaSetValue
                    val appended = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[1792116676]
                        if (method == null) {
                            val minVolume = AudioTrack.getMinVolume()
                            val type = ReflectionCache.loadClass(
                                (TextUtils.indexOf("", '0') + 1).toChar(),
                                Color.rgb(0, 0, 0) + 16777293,
                                1652 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
                            ) as Class<*>
                            val first = scrambledBytes!!.size.toByte()
                            val second = (first - 5).toByte()
                            val name = arrayOfNulls<Any?>(1)
                            decodeBytesNested(first.toInt(), second.toInt(), (second + 1).toByte(), name)
                            method = type.getMethod(
                                name[0] as String,
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Any::class.java
                            )
                            cache[1792116676] = method
                        }
                        (method as Method).invoke(null, analysesStatus, passIndex, mediaSetValueCopy, sb)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    (appended as StringBuilder).append(analysesStatus.current)
                    analysesStatus.previous = analysesStatus.current
                    var bytes = byteArray
                    if (bytes != null) {
                        stateCounter = (stateIndex + 87) % 128
                        val size = bytes.size
                        val copy = ByteArray(size)
                        var i = 0
                        while (i < size) {
                            copy[i] = (bytes[i].toLong() xor -0x698dfc5002ff27d1L).toInt().toByte()
                            ++i
                        }
                        bytes = copy
                    }
                    val useBytes: Boolean
                    if (bytes != null) {
                        stateCounter = (stateIndex + 1) % 128
                        useBytes = true
                    } else {
                        useBytes = false
                    }
                    var step = 1
                    while (true) {
                        analysesStatus.count = step
                        if (analysesStatus.count >= temp) {
                            break
                        }
                        stateCounter = (stateIndex + 61) % 128
                        if (useBytes) {
                            val current = (byteArray!![analysesStatus.sourceIndex--].toLong() xor
                                    -0x698dfc5002ff27d1L).toInt().toByte()
                            analysesStatus.current = (analysesStatus.previous.code +
                                    ((current + key).toByte().toInt() xor keyOffset.toInt())).toChar()
                        } else {
                            val current = (shortArray!![analysesStatus.sourceIndex--].toLong() xor
                                    -0x698dfc5002ff27d1L).toInt().toShort()
                            analysesStatus.current = (analysesStatus.previous.code +
                                    ((current + key).toShort().toInt() xor keyOffset.toInt())).toChar()
                        }
                        sb.append(analysesStatus.current)
                        analysesStatus.previous = analysesStatus.current
                        step = analysesStatus.count + 1
                    }
                }
                keyId[0] = sb.toString()
            }

            // Builds a reflection method name from the scrambled byte table.
            private fun decodeBytesNested(seed: Int, offset: Int, mode: Byte, outputId: Array<Any?>) {
                val source = scrambledBytes
                val length = 1 - mode * 2
                var state = seed + 111
                var index = offset + 4
                val result = ByteArray(length)
                val last = length - 1
                if (source == null) {
                    state = index + last
                }
                var i = 0
                while (true) {
                    index++
                    result[i] = state.toByte()
                    if (i == last) {
                        outputId[0] = String(result, Charsets.ISO_8859_1)
                        return
                    }
                    ++i
                    state += source!![index]
                }
            }

            @JvmStatic
            fun scan(request: FileContentScanner): Boolean {
                val tmp = runValue + 59
                runStatus = tmp % 128
                if (tmp % 2 == 0) {
                    val analyses = request.scanFiles()
                    runStatus = (runValue + 57) % 128
                    return analyses
                }
                request.scanFiles()
                // Parity guard: an odd counter aborts with a NullPointerException.
                throw NullPointerException()
            }
        }

        // Reads the start of each readable file and looks for any of the content markers in it.
        private fun scanFiles(): Boolean {
            val statusValue = (runStatus + 115)
            runValue = statusValue % 128
            val str = arrayOfNulls<String>(2)
            val firstLength = 813633453 - KeyEvent.keyCodeFromString("")
            val firstPass = TextUtils.indexOf("", '0') - 625161410
            val firstKey = (-91 - KeyEvent.getDeadChar(0, 0)).toShort()
            val firstPointLength = PointF.length(0.0f, 0.0f)
            val firstStatus = (if (firstPointLength > 0.0f) 1 else if (firstPointLength == 0.0f) 0 else -1) - 69
            val firstOffset = ExpandableListView.getPackedPositionGroup(0L).toByte()
            val firstOut = arrayOfNulls<Any?>(1)
            decodeShorts(firstLength, firstPass, firstKey, firstStatus, firstOffset, firstOut)
            str[0] = (firstOut[0] as String).intern()
            val secondLength = 813633470 - (KeyEvent.getMaxKeyCode() shr 16)
            val secondPass = -625161411 - (ViewConfiguration.getJumpTapTimeout() shr 16)
            val secondPointLength = PointF.length(0.0f, 0.0f)
            val secondKey =
                (-40 - (if (secondPointLength > 0.0f) 1 else if (secondPointLength == 0.0f) 0 else -1)).toShort()
            val secondStatus = Color.blue(0) - 69
            val secondOffset = (ViewConfiguration.getLongPressTimeout() shr 16).toByte()
            val secondOut = arrayOfNulls<Any?>(1)
            decodeShorts(secondLength, secondPass, secondKey, secondStatus, secondOffset, secondOut)
            str[1] = (secondOut[0] as String).intern()
            runStatus = (runValue + 113) % 128
            for (path in str) {
                val file = File(path)
                if (file.exists()) {
                    runValue = (runStatus + 71) % 128
                    if (file.canRead()) {
                        runCatching {
                            val data = ByteArray(1024)
                            FileInputStream(file).use {
                                it.read(data)
                            }
                            val content = String(data, Charsets.UTF_8)
                            val markers = contentMarkers()
                            for (marker in markers) {
                                val matchCounter = runValue + 57
                                runStatus = matchCounter % 128
                                if (content.contains(marker, matchCounter % 2 != 0)) {
                                    return true
                                }
                            }
                        }
                    }
                }
            }
            return false
        }
    }

    override fun isDetected(): Boolean {
        val arrays = listOf(
            mediaSetArray,
            listenerArray,
            analysesArray,
            analysesArray2,
            thirdAnalyses
        )
        val allIds = ArrayList<String>()
        for (array in arrays) {
            val counter = errorState + 39
            statusState = counter % 128
            if (counter % 2 != 0) {
                allIds.addAll(array.toList())
                continue
            }
            allIds.addAll(array.toList())
            // Parity guard: an even counter aborts with a NullPointerException.
            throw NullPointerException()
        }
        val existing = ArrayList<String>()
        for (path in allIds) {
            if (File(path).exists()) {
                errorState = (statusState + 7) % 128
                existing.add(path)
            }
        }
        if (existing.isNotEmpty()) {
            SdkLogger.log("FilePresenceCheck", existing.joinToString())
        }
        val listed: Boolean
        if (existing.isNotEmpty()) {
            val counter = statusState + 107
            errorState = counter % 128
            listed = counter % 2 == 0
        } else {
            listed = false
        }
        return listed || FileContentScanner.scan(mediaSetRequest)
    }

    companion object {
        private var scrambledBytes: ByteArray? = null
        private var scrambledLength = 0
        private var folderIdKey = 0L
        private var metaKey = '\u0000'
        private var runValue = 0
        private var runDefaultValue = 0L
        private var stateCounter = 0
        private var stateIndex = 1
        private var errorState = 0
        private var statusState = 1
        private var mediaSetRequest: FileContentScanner

        init {
            initKeys()
            mediaSetRequest = FileContentScanner(null)
        }

        // Decodes a string through a key stream whose steps are loaded by reflection.
        private fun decodeString(input: String?, len: Int, outputId: Array<Any?>) {
            var counter = stateCounter
            stateIndex = (counter + 11) % 128

            val str: CharArray?
            if (input != null) {
                counter += 73
                stateIndex = counter % 128
                str = input.toCharArray()
            } else {
                str = null
            }
            val obj = DecodeState()

            val mutated = CharShuffler.shuffle(folderIdKey xor -0x37da397787207118L, str, len)

            obj.index = 4

            while (obj.index < mutated.size) {
                stateIndex = (stateCounter + 91) % 128
                val position = obj.index
                val keyIndex = position - 4
                obj.keyIndex = keyIndex

                val value = (mutated[position].code xor mutated[position % 4].code).toLong()

                val newValue = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-600959685]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (40422 - AndroidCharacter.getMirror('0').code).toChar(),
                            MotionEvent.axisFromString("") + 43,
                            (android.os.Process.myTid() shr 22) + 1158
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytes(-1, 51, 0, name)
                        method = type.getMethod(
                            name[0] as String,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType
                        )
                        cache[-600959685] = method
                    }
                    (method as Method).invoke(null, value, keyIndex.toLong(), folderIdKey) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                mutated[position] = newValue

                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1165066525]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (59959 - View.MeasureSpec.getMode(0)).toChar(),
                            53 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                            920 - TextUtils.lastIndexOf("", '0', 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytes(-1, 46, 0, name)
                        method = type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1165066525] = method
                    }
                    (method as Method).invoke(null, obj, obj)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            outputId[0] = String(mutated, 4, mutated.size - 4)
        }

        // Decodes a string with two mixed key tables; the mixing steps are loaded by reflection.
        private fun decodeStringKeyed(
            shift: Int,
            source: String?,
            secondKeySource: String?,
            mask: Char,
            firstKeySource: String?,
            output: Array<Any?>
        ) {
            val entry = stateCounter + 49
            stateIndex = entry % 128
            if (entry % 2 == 0) {
                // Parity guard: an even counter aborts with a NullPointerException.
                throw NullPointerException()
            }
            val firstKeyChars: CharArray?
            if (firstKeySource != null) {
                firstKeyChars = firstKeySource.toCharArray()
                stateIndex = (stateCounter + 13) % 128
            } else {
                firstKeyChars = null
            }
            val secondKeyChars = secondKeySource?.toCharArray()
            val sourceChars: CharArray?
            if (source != null) {
                val tmp = stateCounter + 9
                stateIndex = tmp % 128
                sourceChars = source.toCharArray()
                if (tmp % 2 == 0) {
                    // Parity guard: an even counter aborts with an ArithmeticException.
                    92 / 0
                }
            } else {
                sourceChars = null
            }
            val cursor = DecodeState()
            val firstLength = firstKeyChars!!.size
            val firstKey = CharArray(firstLength)
            val secondLength = secondKeyChars!!.size
            val secondKey = CharArray(secondLength)
            System.arraycopy(firstKeyChars, 0, firstKey, 0, firstLength)
            System.arraycopy(secondKeyChars, 0, secondKey, 0, secondLength)
            firstKey[0] = (firstKey[0].code xor mask.code).toChar()
            secondKey[2] = (secondKey[2].code + shift.toChar().code).toChar()

            val sourceLength = sourceChars!!.size
            val decoded = CharArray(sourceLength)
            cursor.index = 0
            while (cursor.index < sourceLength) {
                stateCounter = (stateIndex + 123) % 128
                val secondIndex = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-949388321]
                    if (method == null) {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val type = ReflectionCache.loadClass(
                            (58281 - TextUtils.lastIndexOf("", '0', 0)).toChar(),
                            (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 36,
                            TextUtils.indexOf("", "", 0, 0) + 1806
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytes(-1, 2, 0, name)
                        method = type.getMethod(name[0] as String, Any::class.java)
                        cache[-949388321] = method
                    }
                    (method as Method).invoke(null, cursor) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val firstIndex = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[796049249]
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                            43 - View.getDefaultSize(0, 0),
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 681
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytes(-1, 1, 0, name)
                        method = type.getMethod(name[0] as String, Any::class.java)
                        cache[796049249] = method
                    }
                    (method as Method).invoke(null, cursor) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedKey = firstKey[cursor.index % 4].code * 32718
                val secondChar = secondKey[secondIndex]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1746602943]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            ((android.os.Process.myPid() shr 22) + 59959).toChar(),
                            (android.os.Process.myPid() shr 22) + 53,
                            Color.rgb(0, 0, 0) + 16778137
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytes(-1, 0, 0, name)
                        method = type.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[-1746602943] = method
                    }
                    (method as Method).invoke(null, cursor, mixedKey, secondChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedFirst = firstKey[firstIndex].code * 32718
                val pairedChar = secondKey[secondIndex]
                val charValue = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[1566419377]
                    if (method == null) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val type = ReflectionCache.loadClass(
                            (View.getDefaultSize(0, 0) + 55052).toChar(),
                            (android.os.Process.myTid() shr 22) + 39,
                            (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 1118
                        ) as Class<*>
                        val name = arrayOfNulls<Any?>(1)
                        decodeBytes(-1, 54, 0, name)
                        method = type.getMethod(
                            name[0] as String,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[1566419377] = method
                    }
                    (method as Method).invoke(null, mixedFirst, pairedChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                secondKey[firstIndex] = charValue
                firstKey[firstIndex] = cursor.lastChar
                val position = cursor.index
                val sourceChar = sourceChars[position]
                val mixed = firstKey[firstIndex].code.toLong() xor sourceChar.code.toLong() xor
                        (runDefaultValue xor 0x65666b9c3699139bL)
                decoded[position] = ((runValue.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor mixed xor
                        (metaKey.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong())
                    .toInt().toChar()
                cursor.index = position + 1
            }
            output[0] = String(decoded)
        }

        // Builds a reflection method name from the scrambled byte table.
        private fun decodeBytes(len: Int, seed: Short, mode: Byte, outputId: Array<Any?>) {
            val length = 1 - (mode * 4)
            val source = scrambledBytes
            var index = len + 4
            var pos = 119 - seed
            val result = ByteArray(length)
            val indexMax = length - 1

            if (source == null) {
                pos += -indexMax
            }

            var i = 0
            while (true) {
                index++
                result[i] = pos.toByte()
                if (i == indexMax) {
                    outputId[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                ++i
                pos += -source!![index]
            }
        }

        private fun init0() {
            scrambledBytes = byteArrayOf()
            scrambledLength = 8
        }

        private val analysesArray: Array<String>
        private val analysesArray2: Array<String>

        @JvmStatic
        fun contentMarkers(): Array<String> {
            val counter = errorState + 75
            statusState = counter % 128
            if (counter % 2 != 0) {
                return analysesArray
            }
            // Parity guard: an even counter aborts with a NullPointerException.
            throw NullPointerException()
        }

        private val thirdAnalyses: Array<String>
        private val mediaSetArray: Array<String>
        private val listenerArray: Array<String>

        private fun initKeys() {
            folderIdKey = 4244005838752353325L
            runDefaultValue = 7306645764130280347L
            runValue = 916001691
            metaKey = '\ua40b'
        }

        init {
            init0()
            stateCounter = 0
            stateIndex = 1
            errorState = 0
            statusState = 1
            val analyses = arrayOfNulls<String>(1)
            val offsetSeed = 1 - TextUtils.getOffsetBefore("", 0)
            val offsetOut = arrayOfNulls<Any?>(1)
            decodeString("", offsetSeed, offsetOut)
            analyses[0] = (offsetOut[0] as String).intern()
            analysesArray = arrayOf(analyses[0]!!)
            val analyses2 = arrayOfNulls<String>(2)
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            val cpuTimeSeed = if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1
            val cpuTimeOut = arrayOfNulls<Any?>(1)
            decodeString("", cpuTimeSeed, cpuTimeOut)
            analyses2[0] = (cpuTimeOut[0] as String).intern()
            val maxVolume = AudioTrack.getMaxVolume()
            val maxVolumeSeed = if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1
            val maxVolumeOut = arrayOfNulls<Any?>(1)
            decodeString("", maxVolumeSeed, maxVolumeOut)
            analyses2[1] = (maxVolumeOut[0] as String).intern()
            analysesArray2 = arrayOf(analyses2[0]!!, analyses2[1]!!)
            val third = arrayOfNulls<String>(8)
            val redSeed = 1 - Color.red(0)
            val redOut = arrayOfNulls<Any?>(1)
            decodeString("", redSeed, redOut)
            third[0] = (redOut[0] as String).intern()
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val zoomSeed = (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) - 1
            val capsMode = TextUtils.getCapsMode("", 0, 0).toChar()
            val zoomOut = arrayOfNulls<Any?>(1)
            decodeStringKeyed(
                zoomSeed,
                "",
                "",
                capsMode,
                "",
                zoomOut
            )
            third[1] = (zoomOut[0] as String).intern()
            val indexSeed = -TextUtils.indexOf("", '0')
            val indexOut = arrayOfNulls<Any?>(1)
            decodeString("", indexSeed, indexOut)
            third[2] = (indexOut[0] as String).intern()
            val fadeSeed = 1 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
            val fadeOut = arrayOfNulls<Any?>(1)
            decodeString("", fadeSeed, fadeOut)
            third[3] = (fadeOut[0] as String).intern()
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val fractionSeed = 1 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
            val fractionOut = arrayOfNulls<Any?>(1)
            decodeString("", fractionSeed, fractionOut)
            third[4] = (fractionOut[0] as String).intern()
            val sizeSeed = View.resolveSizeAndState(0, 0, 0) + 1
            val sizeOut = arrayOfNulls<Any?>(1)
            decodeString("", sizeSeed, sizeOut)
            third[5] = (sizeOut[0] as String).intern()
            val gidSeed = -1 - android.os.Process.getGidForName("")
            val threadTime = SystemClock.currentThreadTimeMillis()
            val threadTimeMask = ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 44408).toChar()
            val gidOut = arrayOfNulls<Any?>(1)
            decodeStringKeyed(
                gidSeed,
                "",
                "",
                threadTimeMask,
                "",
                gidOut
            )
            third[6] = (gidOut[0] as String).intern()
            val modeSeed = 1848520697 - View.MeasureSpec.getMode(0)
            val modeMask = (32124 - View.MeasureSpec.getMode(0)).toChar()
            val modeOut = arrayOfNulls<Any?>(1)
            decodeStringKeyed(modeSeed, "", "", modeMask, "", modeOut)
            third[7] = (modeOut[0] as String).intern()
            thirdAnalyses = arrayOf(
                third[0]!!, third[1]!!, third[2]!!, third[3]!!, third[4]!!, third[5]!!, third[6]!!,
                third[7]!!
            )
            val mediaSet = arrayOfNulls<String>(2)
            val cacheSizeSeed = 1 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
            val cacheSizeOut = arrayOfNulls<Any?>(1)
            decodeString("", cacheSizeSeed, cacheSizeOut)
            mediaSet[0] = (cacheSizeOut[0] as String).intern()
            val metaSeed = KeyEvent.getModifierMetaStateMask().toByte() + 1010349770
            val blueMask = (40289 - Color.blue(0)).toChar()
            val metaOut = arrayOfNulls<Any?>(1)
            decodeStringKeyed(
                metaSeed,
                "",
                "",
                blueMask,
                "",
                metaOut
            )
            mediaSet[1] = (metaOut[0] as String).intern()
            mediaSetArray = arrayOf(mediaSet[0]!!, mediaSet[1]!!)
            val listener = arrayOfNulls<String>(3)
            val doubleTapSeed = 1 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
            val doubleTapOut = arrayOfNulls<Any?>(1)
            decodeString("", doubleTapSeed, doubleTapOut)
            listener[0] = (doubleTapOut[0] as String).intern()
            val defaultSizeSeed = View.getDefaultSize(0, 0) - 185018941
            val jumpTapMask = (ViewConfiguration.getJumpTapTimeout() shr 16).toChar()
            val defaultSizeOut = arrayOfNulls<Any?>(1)
            decodeStringKeyed(
                defaultSizeSeed,
                "",
                "",
                jumpTapMask,
                "",
                defaultSizeOut
            )
            listener[1] = (defaultSizeOut[0] as String).intern()
            val argbSeed = Color.argb(0, 0, 0, 0) + 1
            val argbOut = arrayOfNulls<Any?>(1)
            decodeString("", argbSeed, argbOut)
            listener[2] = (argbOut[0] as String).intern()
            listenerArray = arrayOf(listener[0]!!, listener[1]!!, listener[2]!!)
            errorState = (statusState + 61) % 128
        }
    }
}
