/*
 * Implements the delegate with no effect. Each setter returns this, so chained calls still work.
 * resize and destroy do nothing, and draw returns true without painting. A host can keep a single
 * code path whether or not blurring is in use.
 */
package blur;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class NoOpBlurView implements BlurViewDelegate {

    @Override
    public void resize() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean draw(Canvas canvas) {
        return true;
    }

    @Override
    public BlurViewFacade setBlurEnabled(boolean enabled) {
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        return this;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        return this;
    }

    @Override
    public BlurViewFacade setOverlayColor(int overlayColor) {
        return this;
    }

    @Override
    public BlurViewFacade setOverlayDrawable(Drawable overlayDrawable) {
        return this;
    }
}
