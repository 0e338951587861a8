/*
 * Blurs through a RenderNode. applyBlur records the bitmap into the node and attaches a blur
 * RenderEffect, leaving the bitmap's pixels unchanged. On hardware-accelerated canvases,
 * drawBlurred replays the node. On other canvases, it creates a RenderScriptBlurEngine from the
 * stored context, blurs the bitmap's pixels with the last radius and draws them.
 */
package blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;

import androidx.annotation.NonNull;

public class RenderNodeBlurEngine implements BlurEngine {
    public BlurEngine fallbackEngine;
    private Context context;
    private final RenderNode renderNode = new RenderNode("BlurViewNode");
    private int lastHeight;
    private int lastWidth;
    /**
     * Last radius passed to applyBlur, kept for the software fallback.
     */
    private float blurRadius = 1f;

    @Override
    public float getBlurRadius() {
        // Fixed value, independent of blurRadius; BlurView passes it to LayoutSettings.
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
        if (canvas.isHardwareAccelerated()) {
            canvas.drawRenderNode(renderNode);
        } else {
            if (fallbackEngine == null) {
                fallbackEngine = new RenderScriptBlurEngine(context);
            }
            // The fallback blurs the pixels in place, then draws the same bitmap.
            fallbackEngine.applyBlur(input, blurRadius);
            fallbackEngine.drawBlurred(canvas, input);
        }
    }

    @Override
    public void destroy() {
        renderNode.discardDisplayList();
        if (fallbackEngine != null) {
            fallbackEngine.destroy();
        }
    }

    @Override
    public Bitmap applyBlur(@NonNull Bitmap bitmap, float radius) {
        //Save the radius so in case we need the fallback we can set it in the fallback blur engine
        blurRadius = radius;
        // Node bounds are reset only when the bitmap size changes.
        if (bitmap.getHeight() != lastHeight || bitmap.getWidth() != lastWidth) {
            lastHeight = bitmap.getHeight();
            lastWidth = bitmap.getWidth();
            renderNode.setPosition(0, 0, lastWidth, lastHeight);
        }

        // Each call re-records the node with the bitmap's current contents.
        RecordingCanvas recordingCanvas = renderNode.beginRecording();
        recordingCanvas.drawBitmap(bitmap, 0, 0, null);
        renderNode.endRecording();

        renderNode.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.MIRROR));

        // The input is returned unmodified; the blur lives in the node's effect.
        return bitmap;
    }

    void setContext(@NonNull Context context) {
        this.context = context;
    }
}
