/*
 * Draws a blurred copy of what the parent view renders behind a target view. rebuild allocates a
 * downscaled bitmap wrapped in a BlurCanvas. While auto update is on, captureAndBlur runs before
 * every parent frame. It draws the parent into that canvas, shifted and scaled to the target's
 * position, then blurs the bitmap through the BlurEngine. draw scales the bitmap back up onto the
 * target's canvas and adds the overlay color. The ready flag gates both steps: it is set once a
 * bitmap exists and cleared by destroy.
 */
package blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.zenmebex.liveness.sdk.customization.LayoutSettings;

public final class BlurView implements BlurViewDelegate {

    private final ViewGroup parent;
    private float blurRadius = 16;

    private Bitmap blurredBitmap;
    private Drawable overlayDrawable;
    private BlurCanvas blurCanvas;
    private final BlurEngine blurAlgorithm;
    private int overlayColor;
    private boolean blurEnabled = true;
    private boolean ready;
    final View target;
    private final int[] parentLocation = new int[2];
    private final int[] viewLocation = new int[2];

    /**
     * Re-captures before every parent frame; returning true lets the frame proceed.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            captureAndBlur();
            return true;
        }
    };

    public BlurView(@NonNull View target, @NonNull ViewGroup parent, int overlayColor, BlurEngine blurAlgorithm) {
        this.parent = parent;
        this.target = target;
        this.overlayColor = overlayColor;
        this.blurAlgorithm = blurAlgorithm;
        // The RenderNode engine needs a Context to create its software fallback.
        if (blurAlgorithm instanceof RenderNodeBlurEngine) {
            ((RenderNodeBlurEngine) blurAlgorithm).setContext(target.getContext());
        }
        int measuredWidth = target.getMeasuredWidth();
        int measuredHeight = target.getMeasuredHeight();

        rebuild(measuredWidth, measuredHeight);
    }

    private void blurBitmap() {
        blurredBitmap = blurAlgorithm.applyBlur(blurredBitmap, blurRadius);
        // Only when the engine reports unsupported is the canvas re-pointed at the returned
        // bitmap; both engines in this package report true and return their input.
        if (!blurAlgorithm.isSupported()) {
            blurCanvas.setBitmap(blurredBitmap);
        }
    }

    /**
     * Maps parent coordinates into bitmap space. It translates by the target's offset inside the
     * parent, in bitmap units, then scales down. E.g. a 400x200 target over a 100x50 bitmap gives
     * factors of 4, so an offset of 40,20 becomes a translate of -10,-5 and a 0.25 scale.
     */
    private void adjustCanvas() {
        parent.getLocationOnScreen(parentLocation);
        target.getLocationOnScreen(viewLocation);
        int left = viewLocation[0] - parentLocation[0];
        int top = viewLocation[1] - parentLocation[1];
        float scaleFactorV = (float) target.getHeight() / blurredBitmap.getHeight();
        float scaleFactorH = (float) target.getWidth() / blurredBitmap.getWidth();
        blurCanvas.translate(-left / scaleFactorH, -top / scaleFactorV);
        blurCanvas.scale(1 / scaleFactorH, 1 / scaleFactorV);
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        // Removing first keeps the listener from being registered twice when enabled repeatedly.
        parent.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        if (enabled) {
            parent.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        return this;
    }

    @Override
    public BlurViewFacade setOverlayColor(int overlayColor) {
        // Only a changed color invalidates the target.
        if (this.overlayColor != overlayColor) {
            this.overlayColor = overlayColor;
            target.invalidate();
        }
        return this;
    }

    @Override
    public BlurViewFacade setOverlayDrawable(Drawable overlayDrawable) {
        // Unlike the color, a new drawable triggers no redraw; it is used at the next capture.
        this.overlayDrawable = overlayDrawable;
        return this;
    }

    @Override
    public void resize() {
        int measuredWidth = target.getMeasuredWidth();
        int measuredHeight = target.getMeasuredHeight();
        rebuild(measuredWidth, measuredHeight);
    }

    @Override
    public void destroy() {
        // Stops pre-draw captures before releasing the engine; afterwards draw and captureAndBlur
        // do nothing, since ready is false.
        setBlurAutoUpdate(false);
        blurAlgorithm.destroy();
        ready = false;
    }

    @Override
    public boolean draw(Canvas canvas) {
        if (blurEnabled && ready) {
            // Skips drawing when the canvas is the capture canvas, so the target's own blur never
            // feeds into the next capture; false is returned in that case.
            if (canvas instanceof BlurCanvas) {
                return false;
            }
            // Inverse of the factors in adjustCanvas, stretching the small bitmap back to the
            // target's size.
            float scaleFactorV = (float) target.getHeight() / blurredBitmap.getHeight();
            float scaleFactorH = (float) target.getWidth() / blurredBitmap.getWidth();

            canvas.save();
            canvas.scale(scaleFactorH, scaleFactorV);
            blurAlgorithm.drawBlurred(canvas, blurredBitmap);
            canvas.restore();
            // Drawn after restore, so the overlay covers the target's full unscaled bounds.
            if (overlayColor != Color.TRANSPARENT) {
                canvas.drawColor(overlayColor);
            }
        }
        return true;
    }

    @Override
    public BlurViewFacade setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
        // Disabling also detaches the pre-draw listener; enabling re-attaches it.
        setBlurAutoUpdate(enabled);
        target.invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        // Takes effect at the next capture; nothing is invalidated here.
        this.blurRadius = radius;
        return this;
    }

    /**
     * Re-attaches auto update, then allocates a bitmap sized by LayoutSettings from the target's
     * measured size. For a zero-sized target, the view is marked as not drawing, and ready and the
     * previous bitmap stay as they were.
     */
    void rebuild(int currentWidth, int currentHeight) {
        setBlurAutoUpdate(true);
        LayoutSettings settings = new LayoutSettings(blurAlgorithm.getBlurRadius());
        if (settings.isZeroSized(currentWidth, currentHeight)) {
            target.setWillNotDraw(true);
            return;
        } else {
            target.setWillNotDraw(false);
        }

        LayoutSettings.Size dimension = settings.scale(currentWidth, currentHeight);

        blurredBitmap = Bitmap.createBitmap(dimension.width, dimension.height, blurAlgorithm.getBitmapConfig());
        blurCanvas = new BlurCanvas(blurredBitmap);
        // Must be set before captureAndBlur, which otherwise returns without capturing.
        ready = true;
        captureAndBlur();
    }

    void captureAndBlur() {
        if (blurEnabled && ready) {
            // Without an overlay drawable, the bitmap is cleared to transparent; with one, the
            // drawable is painted as the base layer instead.
            if (overlayDrawable == null) {
                blurredBitmap.eraseColor(Color.TRANSPARENT);
            } else {
                overlayDrawable.draw(blurCanvas);
            }
            // save and restore keep the translate and scale from accumulating across captures.
            blurCanvas.save();
            adjustCanvas();
            // Drawing the parent also reaches the target with this BlurCanvas, which draw skips.
            parent.draw(blurCanvas);
            blurCanvas.restore();
            blurBitmap();
        }
    }
}
