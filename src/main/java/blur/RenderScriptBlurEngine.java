/*
 * Blurs bitmaps in place with RenderScript's intrinsic blur. applyBlur copies the bitmap into an
 * input allocation, runs the script into a cached output allocation and copies the result back.
 * drawBlurred just paints the already blurred bitmap with filtering. The output allocation is
 * reused while the bitmap size stays the same and replaced when it changes. destroy releases the
 * script, the RenderScript context and the cached allocation.
 */
package blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;

/**
 * Blur engine implementation using RenderScript framework.
 */
@Deprecated
public class RenderScriptBlurEngine implements BlurEngine {
    private final RenderScript renderScript;
    private final ScriptIntrinsicBlur blurScript;
    private Allocation outputAllocation;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * -1 makes the first bitmap never match, so the output allocation is created on the first
     * call.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    public RenderScriptBlurEngine(@NonNull Context context) {
        this.renderScript = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    private boolean sizeMatches(@NonNull Bitmap bitmap) {
        return bitmap.getHeight() == cachedHeight && bitmap.getWidth() == cachedWidth;
    }

    @Override
    public float getBlurRadius() {
        return 6f;
    }

    @NonNull
    @Override
    public Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void drawBlurred(@NonNull Canvas canvas, @NonNull Bitmap input) {
        //Bitmap already went through RenderScript
        canvas.drawBitmap(input, 0, 0, paint);
    }

    @Override
    public final void destroy() {
        blurScript.destroy();
        renderScript.destroy();
        if (outputAllocation != null) {
            outputAllocation.destroy();
        }
    }

    @Override
    public Bitmap applyBlur(@NonNull Bitmap bitmap, float radius) {
        // A new input allocation is made on each call and destroyed at the end; only the output
        // allocation is cached.
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
        if (!sizeMatches(bitmap)) {
            if (outputAllocation != null) {
                outputAllocation.destroy();
            }
            outputAllocation = Allocation.createTyped(renderScript, tmpIn.getType());
            cachedWidth = bitmap.getWidth();
            cachedHeight = bitmap.getHeight();
        }

        // ScriptIntrinsicBlur accepts radii greater than 0 and up to 25; values outside that range
        // throw.
        blurScript.setRadius(radius);
        blurScript.setInput(tmpIn);
        blurScript.forEach(outputAllocation);
        // Copies back into the caller's bitmap, so the returned bitmap is the same object.
        outputAllocation.copyTo(bitmap);
        tmpIn.destroy();
        return bitmap;
    }
}
