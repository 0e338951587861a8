/*
 * Extends the facade with the lifecycle calls a hosting view forwards: resize, destroy and draw.
 */
package blur;

import android.graphics.Canvas;

public interface BlurViewDelegate extends BlurViewFacade {
    void resize();

    void destroy();

    boolean draw(Canvas canvas);
}
