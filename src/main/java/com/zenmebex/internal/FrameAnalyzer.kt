/*
 * Passes each CameraX analysis frame's media Image, when it has one, to a FrameReceiver and then
 * closes the frame.
 */
package com.zenmebex.internal

import android.media.Image
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

class FrameAnalyzer(
    private val connection: FrameReceiver
) : ImageAnalysis.Analyzer {

    @OptIn(markerClass = [ExperimentalGetImage::class])
    override fun analyze(proxy: ImageProxy) {
        proxy.image?.let(connection::dispatchImage)
        // Closing after dispatch frees the frame for CameraX; the receiver must finish with the
        // Image before returning.
        proxy.close()
    }
}

/** Takes the camera's frames as they come (VideoEncoder records them). */
interface FrameReceiver {
    fun dispatchImage(image: Image)
}
