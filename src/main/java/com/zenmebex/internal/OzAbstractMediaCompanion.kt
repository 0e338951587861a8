package com.zenmebex.internal

import android.content.Context
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random

object OzAbstractMediaCompanion {
    private val detections = mutableListOf<Detection>()

    /**
     * Runs the environment checks unless a detection is already recorded. If nothing is detected, the given
     * file is returned as is. Otherwise the recorded codes are logged, the file is deleted and a new file
     * is returned.
     */
    @JvmStatic
    suspend fun getMediaSet(context: Context, file: File): File {
        if (detections.isEmpty() && !checkShotSet(context) && !checkEcho(context)) {
            logCodes(listOf(0))
            return file
        }
        logCodes(detections.map { it.code })
        file.delete()
        return MediaFileProvider.newFile(context)
    }

    // The check echoes a random nonce back; a different value counts as a detection.
    private suspend fun checkShotSet(context: Context): Boolean = suspendCoroutine { continuation ->
        val nonce = Random.nextInt()
        runCatching {
            OzAbstractMediaOzShotSet.setAnalyses(context, nonce) { first: Int, second: Int ->
                val detected = first != second
                if (detected) getMediaSet(204, null)
                continuation.resume(detected)
            }
        }.onFailure {
            onRootDetected(0L)
            continuation.resume(true)
        }
    }

    // A failing check counts as a detection.
    private suspend fun checkEcho(context: Context): Boolean = suspendCoroutine { continuation ->
        val nonce = Random.nextInt()
        val detected = runCatching { EchoCheck.run(context, nonce) != nonce }.getOrDefault(true)
        if (detected) getMediaSet(200, null)
        continuation.resume(detected)
    }

    /** Records a detection once per code, stores the list and logs the new detection. */
    @Synchronized
    fun getMediaSet(code: Int, value: Long?) {
        if (detections.none { it.code == code }) {
            detections.add(Detection(code, value))
            DetectionStore.save(detections)
            SdkLogger.log(
                LogEvent.Type.DETECTION,
                LogEvent.Data(detectionCode = code, detectionValue = value)
            )
        }
    }

    private fun logCodes(codes: List<Int>) {
        SdkLogger.log(LogEvent.Type.DETECTION_SUMMARY, LogEvent.Data(detectionCodes = codes))
    }

    fun getAnalyses() {
        getMediaSet(103, null)
    }

    fun setAnalyses() {
        getMediaSet(101, null)
    }
}
