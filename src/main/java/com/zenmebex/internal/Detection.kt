/*
 * Holds environment-check results and related helpers. DetectionStore keeps the latest detection
 * list, MediaFileProvider creates files for captured media, and onRootDetected forwards its value
 * with a fixed code to OzAbstractMediaCompanion.getMediaSet. EnvironmentCheck is the single-method
 * contract each check implements.
 */
package com.zenmebex.internal

import android.content.Context
import java.io.File

/** A detection of the environment checks: its code and the value it was found with. */
data class Detection(val code: Int, val value: Long?)

/** The detections recorded in this run, as OzAbstractMediaCompanion saves them. */
object DetectionStore {
    /**
     * Volatile so that a list saved on one thread is seen by readers on other threads. save stores
     * a copy, so later changes to the caller's list do not show here.
     */
    @Volatile
    var saved: List<Detection> = emptyList()
        private set

    fun save(detections: List<Detection>) {
        saved = detections.toList()
    }
}

/** New files for captured media, in the app's cache. */
object MediaFileProvider {
    /**
     * createTempFile inserts a random part between the prefix and suffix, so each call gives a new
     * empty file.
     */
    fun newFile(context: Context): File = File.createTempFile("media", ".mp4", context.cacheDir)
}

/**
 * The nonce echo of the SDK's native library, which is not in this build: the check cannot run,
 * and its caller counts that as a detection.
 */
object EchoCheck {
    fun run(context: Context, nonce: Int): Int = throw UnsatisfiedLinkError("the SDK's native library is not in this build")
}

/** The shot-set check could not run: recorded as that check's detection (204) with [value]. */
internal fun onRootDetected(value: Long) = OzAbstractMediaCompanion.getMediaSet(204, value)

/** One of the environment checks: whether what it looks for is found (callers also name it DeviceCheck). */
interface EnvironmentCheck {
    fun isDetected(): Boolean
}
