/*
 * Copies each pixel of a bitmap into a single-batch float tensor indexed [0][y][x][channel],
 * reading pixels one at a time through getPixel.
 */
package com.zenmebex.internal

import android.graphics.Bitmap
import android.graphics.Color

object BitmapToFloatTensor {
    // Converts a bitmap to a [1][height][width][3] tensor of RGB values as floats.
    @JvmStatic
    fun convert(bitmap: Bitmap): Array<Array<Array<FloatArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val tensor = Array(1) { Array(height) { Array(width) { FloatArray(3) } } }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                // Channels keep their raw 0 to 255 range with no scaling, and the alpha channel is
                // dropped.
                tensor[0][y][x][0] = Color.red(pixel).toFloat()
                tensor[0][y][x][1] = Color.green(pixel).toFloat()
                tensor[0][y][x][2] = Color.blue(pixel).toFloat()
            }
        }
        return tensor
    }
}
