// Stand-in for media3's transformer (androidx.media3, not served here): the audio and video effects
// of an edited item.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

public final class Effects {
    /**
     * Both lists are dropped; media3 keeps them.
     */
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
    }
}
