/*
 * Contract for blur back ends. applyBlur processes a bitmap and drawBlurred paints the result.
 * getBlurRadius and getBitmapConfig tell BlurView how to size and allocate the bitmap.
 */
package blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

public interface BlurEngine {
    float getBlurRadius();

    void drawBlurred(@NonNull Canvas canvas, @NonNull Bitmap bitmap);

    @NonNull
    Bitmap.Config getBitmapConfig();

    boolean isSupported();

    void destroy();

    Bitmap applyBlur(@NonNull Bitmap bitmap, @NonNull float radius);
}
