/*
 * A Canvas subtype marking drawing aimed at the blur bitmap, so BlurView.draw can recognise and
 * skip its own capture.
 */
package blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

public class BlurCanvas extends Canvas {

    public BlurCanvas(@NonNull Bitmap bitmap) {
        super(bitmap);
    }

}
