// Stand-in for media3 (androidx.media3, not served here): the effect that drops frames down to a
// target frame rate.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class FrameDropEffect implements Effect {
    private FrameDropEffect() {
    }

    /**
     * Ignores the rate, unlike media3.
     */
    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) {
        return new FrameDropEffect();
    }
}
