// Stand-in for media3 (androidx.media3, not served here): a video effect.
package androidx.media3.common;

public interface Effect {
}
