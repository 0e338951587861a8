// Stand-in for media3 (androidx.media3, not served here): an audio effect.
package androidx.media3.common.audio;

/**
 * No methods here, unlike media3's.
 */
public interface AudioProcessor {
}
