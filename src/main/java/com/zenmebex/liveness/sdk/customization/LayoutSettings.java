package com.zenmebex.liveness.sdk.customization;

/**
 * Scales a view's size down by a factor, the size of the bitmap a blur is drawn into.
 */
public final class LayoutSettings {
    private final float scaleFactor;

    public LayoutSettings(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public boolean isZeroSized(int width, int height) {
        return downscale(width) == 0 || downscale(height) == 0;
    }

    public Size scale(int width, int height) {
        return new Size(downscale(width), downscale(height));
    }

    private int downscale(int value) {
        return (int) Math.ceil(value / scaleFactor);
    }

    public static final class Size {
        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
