/*
 * Keeps a local SQLite table of time-stamped string values and offers three static entry points:
 * addRecord inserts a row, readRecords returns at most 100 values with a more-rows flag, and
 * deleteRecords removes rows through a clause bound to a given time. Every table name, column
 * name, clause and limit is built at call time by decode, which turns a slice of a char table into
 * text through three helper methods found by reflection and cached by integer key. The database is
 * opened lazily on first use through DbHelper. Because DbHelper.onOpen prunes old rows, whichever
 * entry point runs first also triggers that cleanup once per process.
 */
package com.zenmebex.internal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.lang.reflect.Method
import java.util.Calendar
import kotlin.math.sign

object RecordStorage {

    // Encoded data for the obfuscated strings: bytes of the reflected method names and the string chars
    private val methodNameBytes: ByteArray = byteArrayOf()
    private val charTable: CharArray = charArrayOf()
    /**
     * Passed unchanged to the second reflected helper for every character that decode produces;
     * DbHelper uses its own key instead.
     */
    private const val cipherKey: Long = 39833570293148560L

    /**
     * Every access returns the one database held by databaseMth, and the first access creates it.
     */
    private val database: SQLiteDatabase
    get() {
        return databaseMth.value
    }
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls open the helper only
     * once; if requireContext or opening throws, the next access tries again, and nothing in this
     * object ever closes the database.
     */
    private val databaseMth: Lazy<SQLiteDatabase> =
        lazy { DbHelper(OzLivenessSDK.requireContext()).writableDatabase }

    // Reads up to 100 stored values; the flag tells whether more rows were returned
    @JvmStatic
    fun readRecords(): RecordBatch {
        // Reading database first may open it, running DbHelper.onCreate and onOpen before the
        // query below.
        val sqLiteDatabase: SQLiteDatabase = this.database
        // Each decode call takes a length, a start index into charTable and a key char; the
        // platform calls around the constants only feed those three arguments.
        val table: String = decode(
            7 - signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)),
            TextUtils.indexOf("", '0', 0, 0) + 1,
            (15913 - View.combineMeasuredStates(0, 0)).toChar()
        ).intern()
        // The row mapping below reads column 0 as a long and column 1 as a non-null string, so the
        // order of these two names matters.
        val tail = arrayOf(
            decode(
                5 - ExpandableListView.getPackedPositionForGroup(0).sign,
                ((Process.getThreadPriority(0) + 20) shr 6) + 21,
                (60186 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar()
            ).intern(),
            decode(
                (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 5,
                16 - signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)),
                (signOf(TypedValue.complexToFloat(0)) + 31942).toChar()
            ).intern()
        )
        // The sort clause decides which rows form the first batch and which row supplies lastTime.
        val orderBy: String = decode(
            10 - ViewConfiguration.getZoomControlsTimeout().sign,
            26 - (ViewConfiguration.getJumpTapTimeout() shr 16),
            (34388 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toChar()
        ).intern()
        // hasMore below can only be true if this limit lets more than 100 rows through.
        val limit: String = decode(
            View.MeasureSpec.getSize(0) + 3,
            35 - (Process.myPid() shr 22),
            ((Process.getThreadPriority(0) + 20) shr 6).toChar()
        ).intern()
        // The query has no selection and no grouping, so ordering and limit alone choose the rows.
        val it = sqLiteDatabase.query(
            table,
            tail,
            null,
            null,
            null,
            null,
            orderBy,
            limit
        )
        // use closes the cursor even when mapping throws; the sequence ends when moveToNext
        // returns false, a null cursor counts as no rows, and a null in column 1 makes !! throw
        // and abort the whole read.
        val rows: List<Pair<Long, String>> =
            it?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }
                    .map { Pair(it.getLong(0), it.getString(1)!!) }
                    .toList()
            } ?: emptyList()
        // For example, 101 fetched rows give hasMore true and 100 returned values, while exactly
        // 100 rows give false.
        val element = rows.size > 100
        // lastTime is column 0 of the 100th row, or of the final row when fewer came back; with no
        // rows it is -1.
        val pair: Pair<Long, String>? = rows.asSequence().take(100).lastOrNull()
        val first: Long = pair?.first ?: -1L
        // Values keep the query's order and are capped at the same 100 rows that lastTime was
        // taken from.
        val records = rows.asSequence().take(100).map { it.second }.toList()
        return RecordBatch(records, first, element)
    }

    /**
     * SQLiteDatabase.insert reports a failure by returning -1, which is ignored here, so a failed
     * insert passes silently.
     */
    @JvmStatic
    fun addRecord(time: Long, value: String) {
        val sqLiteDatabase: SQLiteDatabase = this.database
        val obj: String = decode(
            (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 7,
            ViewConfiguration.getScrollBarSize() shr 8,
            (TextUtils.getTrimmedLength("") + 15913).toChar()
        ).intern()
        // Both keys are decoded column names, and time is stored as a boxed Long.
        val contentValues: ContentValues = ContentValues()
        contentValues.put(
            decode(
                9 - Color.alpha(0),
                7 - signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)),
                (42603 - (KeyEvent.getMaxKeyCode() shr 16)).toChar()
            ).intern(),
            java.lang.Long.valueOf(time)
        )
        contentValues.put(
            decode(
                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 5,
                16 - Color.red(0),
                (31942 - View.getDefaultSize(0, 0)).toChar()
            ).intern(),
            value
        )
        // A null nullColumnHack is acceptable because the ContentValues always holds two entries.
        sqLiteDatabase.insert(obj, null, contentValues)
    }

    /**
     * The decoded where clause receives one bind argument, the decimal text of time; the deleted
     * row count is discarded.
     */
    @JvmStatic
    fun deleteRecords(time: Long) {
        val sqLiteDatabase: SQLiteDatabase = this.database
        val obj: String = decode(
            7 - View.combineMeasuredStates(0, 0),
            TextUtils.indexOf("", '0', 0) + 1,
            (15914 - ViewConfiguration.getZoomControlsTimeout().sign).toChar()
        ).intern()
        sqLiteDatabase.delete(
            obj,
            decode(
                MotionEvent.axisFromString("") + 11,
                Color.green(0) + 38,
                (View.MeasureSpec.makeMeasureSpec(0, 0) + 7693).toChar()
            ).intern(),
            arrayOf(time.toString())
        )
    }

    /**
     * Maps a value to -1, 0 or 1; NaN fails both comparisons and yields -1.
     */
    private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

    private fun signOf(value: Double): Int = if (value > 0.0) 1 else if (value == 0.0) 0 else -1

    // Decodes a string from the char table through reflectively resolved helper methods
    private fun decode(length: Int, offset: Int, key: Char): String {
        // index is a shared mutable holder passed to the third helper, which is the only thing
        // that moves it forward; values keeps one long per output character between the two
        // passes.
        val index = IntHolder()
        val values = LongArray(length)
        index.value = 0
        // Per character: the first helper turns the char code into a long, the second mixes it
        // with the position, cipherKey and key, and the third advances index; if that last call
        // did not advance it, the loop would not end.
        while (index.value < length) {
            val position = index.value
            // offset plus length must stay within charTable, or this read throws
            // ArrayIndexOutOfBoundsException.
            val encoded = charTable[offset + position]
            val mixed = try {
                val methods = ReflectionCache.methodCache
                // The first call resolves the method and stores it under this key, and later calls
                // reuse it; decodeLocal uses the same keys, so whichever function resolves a
                // method first fills the slot for both.
                var method = methods[1227808779]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getTapTimeout() shr 16).toChar(),
                        TextUtils.lastIndexOf("", '0', 0) + 40,
                        ViewConfiguration.getZoomControlsTimeout().sign + 1352
                    ) as Class<*>
                    // This one byte supplies both the start value and the offset for methodName.
                    val nameByte = methodNameBytes[3]
                    method = owner.getMethod(
                        methodName(0, nameByte, (nameByte - 4).toByte().toInt()),
                        Int::class.javaPrimitiveType
                    )
                    methods[1227808779] = method
                }
                (method as Method).invoke(null, encoded.code) as Long
            } catch (e: Throwable) {
                // Method.invoke wraps a helper's exception in InvocationTargetException, so
                // rethrowing the cause surfaces the helper's own exception; a throwable with no
                // cause is rethrown as is.
                throw e.cause ?: e
            }
            val decoded = try {
                val methods = ReflectionCache.methodCache
                var method = methods[243075381]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getEdgeSlop() shr 16).toChar(),
                        41 - (ViewConfiguration.getTouchSlop() shr 8),
                        435 - SystemClock.currentThreadTimeMillis().compareTo(-1L).sign
                    ) as Class<*>
                    method = owner.getMethod(
                        methodName(0, 1, -1),
                        Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType
                    )
                    methods[243075381] = method
                }
                (method as Method).invoke(null, mixed, index.value.toLong(), cipherKey, key.code) as Long
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            values[position] = decoded
            try {
                val methods = ReflectionCache.methodCache
                var method = methods[1477917524]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (TextUtils.lastIndexOf("", '0', 0) + 27265).toChar(),
                        Color.alpha(0) + 39,
                        (ViewConfiguration.getScrollDefaultDelay() shr 16) + 2404
                    ) as Class<*>
                    method = owner.getMethod(methodName(0, 0, -1), Any::class.java, Any::class.java)
                    methods[1477917524] = method
                }
                (method as Method).invoke(null, index, index)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        // The second pass resets the same holder and again relies on the third helper to advance
        // it.
        val chars = CharArray(length)
        index.value = 0
        while (index.value < length) {
            val position = index.value
            // toInt().toChar() keeps only the low 16 bits of each decoded long.
            chars[position] = values[position].toInt().toChar()
            try {
                val methods = ReflectionCache.methodCache
                var method = methods[1477917524]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (27264 - KeyEvent.keyCodeFromString("")).toChar(),
                        39 - Color.green(0),
                        SystemClock.elapsedRealtimeNanos().sign + 2403
                    ) as Class<*>
                    method = owner.getMethod(methodName(0, 0, -1), Any::class.java, Any::class.java)
                    methods[1477917524] = method
                }
                (method as Method).invoke(null, index, index)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        return String(chars)
    }

    // Builds the name of a reflected helper method from the encoded bytes
    private fun methodName(count: Int, start: Byte, offset: Int): String {
        // With count 0 the length is 1, so the loop writes the single byte 100 - start and returns
        // before it ever reads methodNameBytes.
        val length = count * 3 + 1
        var index = offset + 4
        var value = 100 - start
        val bytes = ByteArray(length)
        val last = length - 1
        var position = 0
        while (true) {
            index++
            bytes[position] = value.toByte()
            if (position == last) {
                // Masking with 0xFF maps each byte as unsigned, so byte values of 128 to 255
                // become chars of 128 to 255 rather than negative codes.
                return String(CharArray(length) { (bytes[it].toInt() and 0xFF).toChar() })
            }
            // For longer names, each next byte is the previous one minus methodNameBytes at an
            // index starting at offset + 5.
            position++
            value -= methodNameBytes[index]
        }
    }

    /**
     * Opens a database file with a decoded name, the default cursor factory and schema version 1.
     */
    private class DbHelper(
        context: Context
    ) :
        SQLiteOpenHelper(
            context,
            decodeLocal(
                10 - TextUtils.getOffsetBefore("", 0),
                signOf(PointF.length(0.0f, 0.0f)),
                (4318 - TextUtils.getCapsMode("", 0, 0)).toChar()
            ).intern(),
            null,
            1
        ) {
        /**
         * Runs only when the database file does not exist yet, and executes one decoded statement
         * to build the schema.
         */
        public override fun onCreate(sQLiteDatabase: SQLiteDatabase) {
            sQLiteDatabase.execSQL(
                decodeLocal(
                    70 - View.combineMeasuredStates(0, 0),
                    (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 10,
                    (35743 - KeyEvent.keyCodeFromString("")).toChar()
                ).intern()
            )
        }

        // Drops rows older than 14 days
        public override fun onOpen(sQLiteDatabase: SQLiteDatabase) {
            // The cutoff comes from the device clock in the default time zone, so changing the
            // clock shifts which rows count as old; opening on day 30 of a year gives a cutoff on
            // day 16.
            val instance: Calendar = Calendar.getInstance()
            instance.add(Calendar.DAY_OF_YEAR, -14)
            val obj: String = decodeLocal(
                8 - SystemClock.currentThreadTimeMillis().compareTo(-1L).sign,
                80 - KeyEvent.normalizeMetaState(0),
                (27474 - KeyEvent.getDeadChar(0, 0)).toChar()
            ).intern()
            // The single bind argument is the cutoff as epoch milliseconds in decimal text.
            sQLiteDatabase.delete(
                obj,
                decodeLocal(
                    14 - signOf(AudioTrack.getMaxVolume()),
                    View.MeasureSpec.getMode(0) + 87,
                    (TextUtils.indexOf("", '0') + 23574).toChar()
                ).intern(),
                arrayOf(instance.timeInMillis.toString())
            )
        }

        /**
         * Empty, and never called while the version passed above stays at 1.
         */
        public override fun onUpgrade(sQLiteDatabase: SQLiteDatabase, i: Int, i2: Int) {}

        private companion object {
            private val localNameBytes: ByteArray = byteArrayOf()
            private val localCharTable: CharArray = charArrayOf()
            /**
             * Used only by decodeLocal, in place of cipherKey.
             */
            private const val localCipherKey: Long = -555781226090809880L

            // Decodes a string from this helper's char table
            fun decodeLocal(length: Int, offset: Int, key: Char): String {
                // Works like decode but reads localCharTable and passes localCipherKey, sharing
                // the same method cache keys.
                val index = IntHolder()
                val values = LongArray(length)
                index.value = 0
                while (index.value < length) {
                    val position = index.value
                    val encoded = localCharTable[offset + position]
                    val mixed = try {
                        val methods = ReflectionCache.methodCache
                        var method = methods[1227808779]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                TextUtils.indexOf("", "").toChar(),
                                39 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                                ViewConfiguration.getGlobalActionKeyTimeout().sign + 1352
                            ) as Class<*>
                            // Seeds of all zeros give a one-character name; the second and third
                            // lookups differ only in valueSeed, so they ask for different names.
                            method = owner.getMethod(localMethodName(0, 0, 0), Int::class.javaPrimitiveType)
                            methods[1227808779] = method
                        }
                        (method as Method).invoke(null, encoded.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val decoded = try {
                        val methods = ReflectionCache.methodCache
                        var method = methods[243075381]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                ExpandableListView.getPackedPositionForGroup(0).sign.toChar(),
                                41 - (Process.myTid() shr 22),
                                ExpandableListView.getPackedPositionForGroup(0).sign + 434
                            ) as Class<*>
                            method = owner.getMethod(
                                localMethodName(0, 0, 2),
                                Long::class.javaPrimitiveType,
                                Long::class.javaPrimitiveType,
                                Long::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            methods[243075381] = method
                        }
                        (method as Method).invoke(null, mixed, index.value.toLong(), localCipherKey, key.code) as Long
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    values[position] = decoded
                    try {
                        val methods = ReflectionCache.methodCache
                        var method = methods[1477917524]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (View.resolveSizeAndState(0, 0, 0) + 27264).toChar(),
                                (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 39,
                                2405 - SystemClock.uptimeMillis().sign
                            ) as Class<*>
                            method = owner.getMethod(localMethodName(0, 0, 3), Any::class.java, Any::class.java)
                            methods[1477917524] = method
                        }
                        (method as Method).invoke(null, index, index)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                val chars = CharArray(length)
                index.value = 0
                while (index.value < length) {
                    val position = index.value
                    chars[position] = values[position].toInt().toChar()
                    try {
                        val methods = ReflectionCache.methodCache
                        var method = methods[1477917524]
                        if (method == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getGlobalActionKeyTimeout().sign + 27263).toChar(),
                                View.combineMeasuredStates(0, 0) + 39,
                                2403 - KeyEvent.getModifierMetaStateMask().toByte()
                            ) as Class<*>
                            method = owner.getMethod(localMethodName(0, 0, 3), Any::class.java, Any::class.java)
                            methods[1477917524] = method
                        }
                        (method as Method).invoke(null, index, index)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                return String(chars)
            }

            // Builds the name of a reflected helper method from this helper's encoded bytes
            fun localMethodName(lengthSeed: Byte, indexSeed: Byte, valueSeed: Int): String {
                // With lengthSeed 0 the length is 1, so the result is the single byte valueSeed +
                // 97 and localNameBytes is never read; larger lengths subtract bytes starting at
                // index 4 - indexSeed * 3.
                var index = 3 - indexSeed * 3
                val length = 1 - lengthSeed * 2
                var value = valueSeed + 97
                val bytes = ByteArray(length)
                val last = length - 1
                var position = 0
                while (true) {
                    index++
                    bytes[position] = value.toByte()
                    if (position == last) {
                        return String(CharArray(length) { (bytes[it].toInt() and 0xFF).toChar() })
                    }
                    position++
                    value -= localNameBytes[index]
                }
            }
        }
    }

    /**
     * Result of readRecords: up to 100 values, the column-0 long of the last returned row or -1,
     * and whether more rows were fetched than returned.
     */
    class RecordBatch(
        val records: List<String>,
        val lastTime: Long,
        val hasMore: Boolean
    )
}
