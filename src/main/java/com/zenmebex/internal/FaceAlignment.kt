package com.zenmebex.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import kotlin.math.max

/**
 * Utility for aligning faces with a three-point 112x112 template.
 */
object FaceAlignment {

    /**
     * Aligns a face using three landmarks given relative to the image size.
     *
     * Algorithm:
     * 1. Scale template from 112px reference to the square image size
     * 2. Make bitmap square (transparent padding)
     * 3. Apply affine warp using the square template
     * 4. Scale to 112x112 final
     */
    @JvmStatic
    fun alignFace(bitmap: Bitmap, landmarks: Array<DoubleArray>): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        // Target output size
        val targetSize = 112

        // Template positions in a 112x112 reference crop
        val templateSize = 112
        val template = arrayOf(
            doubleArrayOf(38.294600, 51.696300),
            doubleArrayOf(73.531800, 51.501400),
            doubleArrayOf(56.025200, 71.736600)
        )

        val scaledTemplate = scaleTemplate(template, max(w, h).toDouble(), templateSize.toDouble())

        // Make bitmap square
        val squareSize = max(w, h)
        val squareBitmap = createSquareBitmap(bitmap, squareSize)

        // Apply affine warp
        val aligned = warpToTemplate(squareBitmap, w, h, landmarks, scaledTemplate, squareSize)

        // Scale to final size (112x112)
        val result = scaleBitmap(aligned, targetSize)

        // Clean up intermediate bitmaps
        squareBitmap.recycle()
        aligned.recycle()

        return result
    }

    /**
     * Creates a square bitmap by placing the original in top-left corner with transparent padding.
     */
    private fun createSquareBitmap(original: Bitmap, size: Int): Bitmap {
        val square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(square)
        canvas.drawBitmap(original, 0f, 0f, null)
        return square
    }

    /**
     * Warps the source image to align with the template using 3-point affine transform.
     */
    private fun warpToTemplate(
        source: Bitmap,
        origW: Int,
        origH: Int,
        landmarks: Array<DoubleArray>,
        template: Array<DoubleArray>,
        outputSize: Int
    ): Bitmap {
        val output = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // Source points: relative landmarks scaled by the ORIGINAL image size
        val srcPoints = floatArrayOf(
            landmarks[0][0].toFloat() * origW, landmarks[0][1].toFloat() * origH,
            landmarks[1][0].toFloat() * origW, landmarks[1][1].toFloat() * origH,
            landmarks[2][0].toFloat() * origW, landmarks[2][1].toFloat() * origH
        )

        // Destination points: template already scaled to the SQUARE image
        val dstPoints = floatArrayOf(
            template[0][0].toFloat(), template[0][1].toFloat(),
            template[1][0].toFloat(), template[1][1].toFloat(),
            template[2][0].toFloat(), template[2][1].toFloat()
        )

        // Create transform matrix mapping the landmarks onto the template
        val matrix = Matrix()
        matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3)

        canvas.drawBitmap(source, matrix, null)
        return output
    }

    /**
     * Scales bitmap to target size.
     */
    private fun scaleBitmap(source: Bitmap, targetSize: Int): Bitmap {
        // Scaling without filtering
        val scaled = Bitmap.createScaledBitmap(source, targetSize, targetSize, false)
        return scaled
    }

    /**
     * Scales template coordinates from reference size to actual image size.
     */
    private fun scaleTemplate(template: Array<DoubleArray>, actualSize: Double, refSize: Double): Array<DoubleArray> {
        return Array(3) { i ->
            DoubleArray(2) { j ->
                template[i][j] / refSize * actualSize
            }
        }
    }

    /**
     * Center-crops a bitmap to fit the target aspect ratio.
     */
    @JvmStatic
    fun centerCropBitmap(bitmap: Bitmap, cropHeight: Int, cropWidth: Int): Bitmap {
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height

        val scale = maxOf(cropWidth.toFloat() / srcWidth, cropHeight.toFloat() / srcHeight)

        val scaledWidth = srcWidth * scale
        val scaledHeight = srcHeight * scale

        val offsetX = (cropWidth - scaledWidth) / 2
        val offsetY = (cropHeight - scaledHeight) / 2

        val finalBitmap = Bitmap.createBitmap(cropWidth, cropHeight, bitmap.config!!)
        val canvas = Canvas(finalBitmap)

        val destRect = RectF(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight)

        canvas.drawBitmap(bitmap, null, destRect, null)
        return finalBitmap
    }
}
