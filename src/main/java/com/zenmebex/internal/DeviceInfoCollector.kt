/*
 * Gathers a device report and serializes it for sending. collect calls the separate collectors in
 * turn; each wraps its work in runCatching, logs a failure, and returns null or an empty
 * collection. collect then replaces deviceProfile with one DeviceReport built from all of them.
 * The later setters setTags, setDeviceProfile and updateCameraInfo add to that current report, and
 * getDeviceProfile turns it into JSON and encodes it with a key. Service names, log messages and
 * lens labels are produced at run time by decrypt, which passes encryptedChars through three
 * methods found by reflection and cached in ReflectionCache.methodCache.
 */
package com.zenmebex.internal

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioTrack
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Size
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.Gson
import java.lang.reflect.Method
import kotlin.text.Charsets

object DeviceInfoCollector {
    private var stringBytes: ByteArray? = null
    private var stringKey = 0
    private var cipherKey = 0L
    private lateinit var encryptedChars: CharArray

    /**
     * The fields declared above already hold their defaults when this runs, and Kotlin runs
     * initializers in source order, so these calls replace those defaults. Moving those fields
     * below this block would reset them after the block runs.
     */
    init {
        initStringData()
        initCipherData()
    }

    private val payloadEncoder = PayloadEncoder()
    private var deviceProfile = DeviceReport()

    private fun initStringData() {
        stringBytes = byteArrayOf()
        stringKey = 83
    }

    private fun initCipherData() {
        encryptedChars = charArrayOf()
        cipherKey = -254325747377386632L
    }

    /**
     * Any value other than the front and back constants, such as an external camera, gets the
     * third label.
     */
    private fun lensFacingName(lensFacing: Int): String {
        val result = arrayOfNulls<Any>(1)
        when (lensFacing) {
            CameraCharacteristics.LENS_FACING_FRONT -> decrypt(
                5 - (KeyEvent.getMaxKeyCode() shr 16),
                (ViewConfiguration.getScrollDefaultDelay() shr 16) + 321,
                (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                result
            )
            CameraCharacteristics.LENS_FACING_BACK -> {
                val uptimeMillis = SystemClock.uptimeMillis()
                decrypt(
                    TextUtils.indexOf("", '0') + 5,
                    uptimeMillis.compareTo(0L) + 316,
                    (15208 - Color.alpha(0)).toChar(),
                    result
                )
            }
            else -> decrypt(
                8 - View.MeasureSpec.getSize(0),
                325 - TextUtils.indexOf("", '0', 0, 0),
                (-1 - TextUtils.lastIndexOf("", '0')).toChar(),
                result
            )
        }
        return (result[0] as String).intern()
    }

    @SuppressLint("MissingPermission")
    private fun collectNetworkInfo(context: Context): List<NetworkInfo> {
        // Any failure, including a missing service or a refused permission, is logged and gives an
        // empty list instead of throwing.
        val result = runCatching {
            val telephonyName = arrayOfNulls<Any>(1)
            decrypt(
                5 - View.getDefaultSize(0, 0),
                166 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                (65392 - (ViewConfiguration.getTapTimeout() shr 16)).toChar(),
                telephonyName
            )
            val manager = context.getSystemService((telephonyName[0] as String).intern()) as TelephonyManager
            val maxVolume = AudioTrack.getMaxVolume()
            val wifiName = arrayOfNulls<Any>(1)
            decrypt(
                ImageFormat.getBitsPerPixel(0) + 5,
                172 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                (11760 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                wifiName
            )
            val ssid = (context.applicationContext.getSystemService((wifiName[0] as String).intern()) as WifiManager)
                .connectionInfo.ssid
            val sdk = Build.VERSION.SDK_INT
            // Carrier details depend on the API level. Below 22 there is one entry with no SIM
            // name; from 22 to 28 there is one entry per SIM slot; from 29 there is one entry with
            // the SIM carrier id name.
            val carriers: List<DeviceOperatorInfo> = if (sdk < 22) {
                listOf(DeviceOperatorInfo(manager.networkOperatorName, null))
            } else if (sdk >= 22 && sdk < 29) {
                val subscriptionName = arrayOfNulls<Any>(1)
                decrypt(
                    Drawable.resolveOpacity(0, 0) + 30,
                    174 - TextUtils.lastIndexOf("", '0', 0, 0),
                    (-1 - android.os.Process.getGidForName("")).toChar(),
                    subscriptionName
                )
                val subscriptionManager =
                    context.getSystemService((subscriptionName[0] as String).intern()) as SubscriptionManager
                val slots = ArrayList<DeviceOperatorInfo>()
                // IntRange(0, 2) includes both ends, so three slots are always listed. An empty
                // slot still adds an entry, and because toString on a null gives "null", that text
                // becomes its SIM name.
                for (slot in IntRange(0, 2)) {
                    val info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot)
                    slots.add(DeviceOperatorInfo(manager.networkOperatorName, info?.carrierName.toString()))
                }
                slots
            } else {
                // A null carrier id name becomes an empty string here.
                listOf(DeviceOperatorInfo(manager.networkOperatorName, manager.simCarrierIdName?.toString() ?: ""))
            }
            listOf(NetworkInfo(ssid, carriers))
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val message = arrayOfNulls<Any>(1)
            decrypt(
                33 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                Color.green(0) + 205,
                (27455 - View.resolveSize(0, 0)).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrDefault(emptyList())
    }

    @JvmStatic
    fun setTags(list: List<String>) {
        // collect replaces deviceProfile with a new report, so tags set before collect stay only
        // on the replaced report.
        deviceProfile.setSuspiciousFiles(list)
    }

    private fun collectCameraInfo(context: Context): Map<String, CameraCharacteristicsData> {
        val result = runCatching {
            val cameraName = arrayOfNulls<Any>(1)
            decrypt(
                TextUtils.indexOf("", "", 0, 0) + 6,
                238 - (ViewConfiguration.getEdgeSlop() shr 16),
                View.MeasureSpec.getSize(0).toChar(),
                cameraName
            )
            val manager = context.getSystemService((cameraName[0] as String).intern()) as CameraManager
            // Builds one entry per camera id, keyed by that id. A failure on any camera throws out
            // of runCatching, so the whole map is lost and an empty map is returned.
            manager.cameraIdList.associateWith { cameraId ->
                val characteristics = manager.getCameraCharacteristics(cameraId)
                // Missing-key modes are kept only when getMissingKeys reports true in its first
                // element; otherwise modes is null.
                val modes = CameraCharacteristicsChecker.getMissingKeys(characteristics).takeIf { it.first }?.second
                val configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    ?.let { Point(it.width, it.height) }
                // Gives an empty list when the lens reports no focal lengths, so no angles are
                // computed. For a sensor 6.4 mm by 4.8 mm and a 4 mm lens, the angles below come
                // to 2·atan(0.8) ≈ 77.3 and 2·atan(0.6) ≈ 61.9 degrees. A missing sensor size
                // makes them null.
                val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    ?.toList() ?: emptyList()
                // Field of view in degrees for each focal length
                val fieldsOfView = sensorSize?.let { size ->
                    focalLengths.map { focalLength ->
                        Point(
                            (Math.atan((size.x / (focalLength * 2f)).toDouble()).toFloat() * 2f * 180f / Math.PI)
                                .toFloat(),
                            (2f * Math.atan((size.y / (focalLength * 2f)).toDouble()).toFloat() * 180f / Math.PI)
                                .toFloat()
                        )
                    }
                }
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)?.let { lensFacingName(it) }
                // 35 is ImageFormat.YUV_420_888
                val outputSizes = configurationMap?.getOutputSizes(35)?.map { size -> "${size.width}${size.height}" }
                CameraCharacteristicsData(lensFacing, outputSizes, fieldsOfView, focalLengths, sensorSize, modes)
            }
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val message = arrayOfNulls<Any>(1)
            decrypt(
                View.resolveSizeAndState(0, 0, 0) + 33,
                ((android.os.Process.getThreadPriority(0) + 20) shr 6) + 244,
                TextUtils.getOffsetAfter("", 0).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrDefault(emptyMap())
    }

    // Decodes an obfuscated string from encryptedChars through reflectively loaded cipher steps.
    private fun decrypt(length: Int, offset: Int, key: Char, result: Array<Any?>) {
        // Each char at encryptedChars[offset + i] goes through two reflected steps. The first
        // turns its code into a Long; the second mixes that Long with the position, cipherKey and
        // key. A third call advances cursor. The low 16 bits of each stored result then become one
        // char of the string placed in result[0].
        val cursor = DecodeState()
        val values = LongArray(length)
        cursor.index = 0
        while (cursor.index < length) {
            val position = cursor.index
            val encrypted = encryptedChars[offset + position]
            val cache = ReflectionCache.methodCache
            val decoded = try {
                // Methods are cached under fixed integer keys, so class loading and name decoding
                // happen only on the first call for each key.
                var method = cache[1227808779]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                        39 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
                        1353 - Gravity.getAbsoluteGravity(0, 0)
                    ) as Class<*>
                    val first = (stringKey and 0xf).toByte()
                    val second = (first - 3).toByte()
                    val methodName = arrayOfNulls<Any>(1)
                    decodeName(first, second.toInt(), second.toShort(), methodName)
                    method = owner.getMethod(methodName[0] as String, Int::class.javaPrimitiveType)
                    cache[1227808779] = method
                }
                (method as Method).invoke(null, encrypted.code) as Long
            } catch (e: Throwable) {
                // Reflection wraps a thrown exception, so its cause is rethrown to give callers
                // the method's own error.
                throw e.cause ?: e
            }
            val mixed = try {
                var method = cache[243075381]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        TextUtils.getTrimmedLength("").toChar(),
                        41 - (ViewConfiguration.getTapTimeout() shr 16),
                        (ViewConfiguration.getDoubleTapTimeout() shr 16) + 434
                    ) as Class<*>
                    val first = (stringKey and 5).toByte()
                    val second = (first - 1).toByte()
                    val methodName = arrayOfNulls<Any>(1)
                    decodeName(first, second.toInt(), second.toShort(), methodName)
                    method = owner.getMethod(
                        methodName[0] as String,
                        Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                    cache[243075381] = method
                }
                (method as Method).invoke(null, decoded, cursor.index.toLong(), cipherKey, key.code) as Long
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            values[position] = mixed
            try {
                // Nothing else in this loop changes cursor.index, so this call, given the cursor
                // twice, must advance it or the loop never ends.
                var method = cache[1477917524]
                if (method == null) {
                    val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val owner = ReflectionCache.loadClass(
                        (27265 - zoomControlsTimeout.compareTo(0L)).toChar(),
                        39 - View.MeasureSpec.makeMeasureSpec(0, 0),
                        2404 - (android.os.Process.myPid() shr 22)
                    ) as Class<*>
                    val methodName = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 0, methodName)
                    method = owner.getMethod(methodName[0] as String, Any::class.java, Any::class.java)
                    cache[1477917524] = method
                }
                (method as Method).invoke(null, cursor, cursor)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        val chars = CharArray(length)
        cursor.index = 0
        while (cursor.index < length) {
            val position = cursor.index
            // toInt then toChar keeps only the low 16 bits, so a value of 70000 becomes char code
            // 4464.
            chars[position] = values[position].toInt().toChar()
            try {
                val cache = ReflectionCache.methodCache
                // Shares cache key 1477917524 with the first loop, so the method resolved there is
                // reused.
                var method = cache[1477917524]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (27264 - TextUtils.getOffsetBefore("", 0)).toChar(),
                        39 - ExpandableListView.getPackedPositionType(0L),
                        2404 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                    ) as Class<*>
                    val methodName = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 0, methodName)
                    method = owner.getMethod(methodName[0] as String, Any::class.java, Any::class.java)
                    cache[1477917524] = method
                }
                (method as Method).invoke(null, cursor, cursor)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        result[0] = String(chars)
    }

    // Decodes a reflected method name from stringBytes.
    private fun decodeName(first: Byte, second: Int, third: Short, result: Array<Any?>) {
        // length is 1 − 4 × second, so second must be zero or negative for a positive length. For
        // example, second = −2 gives 9 bytes, and index starts at 3 − 2 × third.
        val length = 1 - second * 4
        val data = stringBytes
        var value = 100 - first
        var index = 3 - third * 2
        val bytes = ByteArray(length)
        val last = length - 1
        var position = 0
        // Without data the start value is last + index. Because data is dereferenced only after
        // the first byte, only a one-byte name can be built in that case.
        if (data == null) {
            value = last + index
        }
        while (true) {
            bytes[position] = value.toByte()
            if (position == last) {
                // Each byte becomes one char with a zero high byte
                result[0] = java.lang.String(bytes, 0).toString()
                return
            }
            index++
            position++
            value = data!![index] + value
        }
    }

    @JvmStatic
    fun updateCameraInfo(name: String?, lensFacing: Int?, firstSize: Size?, secondSize: Size?) {
        // Sizes become ScreenPoints, and CameraConfig receives the second before the first. A
        // value set here before collect is lost when collect replaces the report.
        val lensFacingName = if (lensFacing != null) lensFacingName(lensFacing) else null
        val first = firstSize?.let { ScreenPoint(it.width, it.height) }
        val second = secondSize?.let { ScreenPoint(it.width, it.height) }
        // CodecCatalog.dispatch ignores its arguments and always returns the names of the device's
        // encoders.
        val formats = CodecCatalog.dispatch(
            arrayOf<Any?>(),
            -960870041,
            960870041,
            System.currentTimeMillis().toInt()
        ) as List<String>
        deviceProfile.setRecordingConditions(CameraConfig(name, lensFacingName, formats, second, first))
    }

    private fun collectDisplayInfo(context: Context): DisplayInfo? {
        val result = runCatching {
            val displayMetrics = context.resources.displayMetrics
            // Reads density and pixel size from the resources' display metrics; a failure is
            // logged and gives null.
            DisplayInfo(displayMetrics.densityDpi, ScreenPoint(displayMetrics.widthPixels, displayMetrics.heightPixels))
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val message = arrayOfNulls<Any>(1)
            decrypt(
                32 - TextUtils.lastIndexOf("", '0', 0),
                TextUtils.getOffsetBefore("", 0) + 133,
                (25311 - currentThreadTimeMillis.compareTo(-1L)).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrNull()
    }

    private fun collectMemoryInfo(context: Context): DeviceMemoryInfo? {
        val result = runCatching {
            val activityName = arrayOfNulls<Any>(1)
            decrypt(
                8 - ((android.os.Process.getThreadPriority(0) + 20) shr 6),
                277 - (ViewConfiguration.getLongPressTimeout() shr 16),
                TextUtils.getCapsMode("", 0, 0).toChar(),
                activityName
            )
            val manager = context.getSystemService((activityName[0] as String).intern()) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(memoryInfo)
            val statFs = StatFs(Environment.getDataDirectory().path)
            // Records total RAM and the data partition's size as block size times block count,
            // computed in Long; 4,096-byte blocks × 30,000,000 blocks gives 122,880,000,000 bytes.
            DeviceMemoryInfo(memoryInfo.totalMem, statFs.blockSizeLong * statFs.blockCountLong)
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val message = arrayOfNulls<Any>(1)
            decrypt(
                (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 32,
                285 - View.combineMeasuredStates(0, 0),
                (-1 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrNull()
    }

    /**
     * The selectors sum to 518759862 − 518759861 = 1, which makes dispatch call readOsInfo.
     */
    private fun collectOsInfo(context: Context): SoftwareInfo? =
        dispatch(arrayOf<Any?>(this, context), 518759862, -518759861, System.identityHashCode(this)) as SoftwareInfo?

    @JvmStatic
    fun getDeviceProfile(key: String?, nonce: Long): String? {
        if (key == null) {
            return null
        }
        val json = Gson().toJson(deviceProfile)
        // The key's UTF-8 bytes are cut to at most 16 and never padded. A 10-character ASCII key
        // yields 10 bytes, while an "é" counts as two bytes.
        val keyBytes = key.toByteArray(Charsets.UTF_8).take(16).toByteArray()
        return PayloadEncoder.encode(json, nonce, keyBytes)
    }

    private fun collectCpuInfo(): CpuInfo? =
        dispatch(arrayOf<Any?>(this), -2028057139, 2028057139, System.identityHashCode(this)) as CpuInfo?

    private fun readOsInfo(args: Array<Any?>): SoftwareInfo? {
        // args[0] is the collector and args[1] the context, as collectOsInfo and collect pass
        // them.
        val context = args[1] as Context
        val result = runCatching {
            val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
            val osName = arrayOfNulls<Any>(1)
            decrypt(
                7 - (ViewConfiguration.getTapTimeout() shr 16),
                View.resolveSizeAndState(0, 0, 0),
                (android.os.Process.getGidForName("") + 1).toChar(),
                osName
            )
            val os = (osName[0] as String).intern()
            val contentResolver = context.contentResolver
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val settingName = arrayOfNulls<Any>(1)
            decrypt(
                12 - zoomControlsTimeout.compareTo(0L),
                7 - (ViewConfiguration.getPressedStateDuration() shr 16),
                (29635 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toChar(),
                settingName
            )
            // Falls back to 0 when the global setting is absent.
            val setting = Settings.Global.getInt(contentResolver, (settingName[0] as String).intern(), 0)
            SoftwareInfo(
                os,
                Build.VERSION.RELEASE,
                Build.ID,
                Build.TAGS,
                Build.VERSION.SDK_INT,
                Build.VERSION.CODENAME,
                Build.HOST,
                installerPackageName,
                setting
            )
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val message = arrayOfNulls<Any>(1)
            decrypt(
                35 - zoomControlsTimeout.compareTo(0L),
                18 - KeyEvent.keyCodeFromString(""),
                (TextUtils.lastIndexOf("", '0') + 1).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrNull()
    }

    // The selector expression reduces to first + second; 1 selects the OS info, anything else the CPU info.
    @JvmStatic
    fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? {
        val notFirst = first.inv()
        val notSecond = second.inv()
        val either = notFirst or notSecond
        val notSalt = salt.inv()
        return if (first * -496 + second * -496 + either.inv() * 497 +
            ((either or salt).inv() or (notSecond or notSalt or first).inv()) * 497 +
            ((first or notSecond or salt).inv() or ((second or notFirst).inv() or (notFirst or notSalt).inv())) * 497 != 1
        ) readCpuInfo(args) else readOsInfo(args)
    }

    private fun collectHardwareInfo(context: Context): DeviceInfo? {
        val result = runCatching {
            val deviceId = DeviceInfoProvider.getFolderId()
            // resolveValue's result is cast to String, so a non-string result throws into
            // runCatching and the whole hardware section becomes null.
            val identityToken = DeviceInfoProvider.resolveValue(
                arrayOf<Any?>(),
                344647666,
                -344647666,
                System.currentTimeMillis().toInt()
            ) as String
            val packageManager = context.packageManager
            val maxVolume = AudioTrack.getMaxVolume()
            val featureName = arrayOfNulls<Any>(1)
            decrypt(
                (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 19,
                52 - ExpandableListView.getPackedPositionType(0L),
                (Color.rgb(0, 0, 0) + 16777216).toChar(),
                featureName
            )
            // Checks one system feature whose name comes from decrypt; the result is stored as the
            // last DeviceInfo field.
            val hasSystemFeature = packageManager.hasSystemFeature((featureName[0] as String).intern())
            DeviceInfo(
                deviceId,
                Build.MODEL,
                Build.MANUFACTURER,
                identityToken,
                Build.BRAND,
                Build.PRODUCT,
                Build.HARDWARE,
                Build.BOARD,
                Build.BOOTLOADER,
                Build.FINGERPRINT,
                hasSystemFeature
            )
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val message = arrayOfNulls<Any>(1)
            decrypt(
                32 - ExpandableListView.getPackedPositionGroup(0L),
                View.getDefaultSize(0, 0) + 72,
                (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrNull()
    }

    private fun readCpuInfo(args: Array<Any?>): CpuInfo? {
        val result = runCatching {
            // Records the processor count and the supported ABI list; a failure is logged and
            // gives null.
            CpuInfo(Runtime.getRuntime().availableProcessors(), Build.SUPPORTED_ABIS.toList())
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            val minVolume = AudioTrack.getMinVolume()
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            val message = arrayOfNulls<Any>(1)
            decrypt(
                29 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 104,
                (elapsedCpuTime.compareTo(0L) + 52173).toChar(),
                message
            )
            SdkLogger.log((message[0] as String).intern() + error.message)
        }
        return result.getOrNull()
    }

    @JvmStatic
    fun setDeviceProfile(list: List<GsCheck>) {
        // Like setTags, this updates the current report, so it must come after collect for the
        // value to last.
        deviceProfile.setGsChecks(list)
    }

    /**
     * The collectors catch their own errors, and deviceProfile changes only in the last step. If
     * anything throws before that, the previous report stays and the failure is returned in the
     * Result.
     */
    fun collect(context: Context): Result<Unit> = runCatching {
        // Calls dispatch directly with the same selectors as collectOsInfo and collectCpuInfo, so
        // it reaches the same readers.
        val osInfo = dispatch(
            arrayOf<Any?>(this, context),
            518759862,
            -518759861,
            System.identityHashCode(this)
        ) as SoftwareInfo?
        val hardwareInfo = collectHardwareInfo(context)
        val networkInfo = collectNetworkInfo(context)
        val cpuInfo = dispatch(arrayOf<Any?>(this), -2028057139, 2028057139, System.identityHashCode(this)) as CpuInfo?
        val memoryInfo = collectMemoryInfo(context)
        val cameras = collectCameraInfo(context)
        val displayInfo = collectDisplayInfo(context)
        deviceProfile = DeviceReport(osInfo, hardwareInfo, displayInfo, networkInfo, memoryInfo, cpuInfo, camerasInfo = cameras)
    }
}
