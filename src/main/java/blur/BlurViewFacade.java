/*
 * Lets callers turn blurring and its automatic updates on or off, set the radius, and lay a colour
 * or a drawable over the blur.
 */
package blur;

import android.graphics.drawable.Drawable;

/**
 * The fluent settings of a blur view. Each setter returns the facade, so calls can be chained.
 */
public interface BlurViewFacade {
    BlurViewFacade setBlurEnabled(boolean enabled);

    BlurViewFacade setBlurAutoUpdate(boolean enabled);

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setOverlayColor(int overlayColor);

    BlurViewFacade setOverlayDrawable(Drawable overlayDrawable);
}
