// Stand-in for media3's transformer (androidx.media3, not served here): the muxer that writes the
// exported samples to an MP4 file.
package androidx.media3.transformer;

public final class DefaultMuxer {
    public static final class Factory {
        /**
         * Ignores the delay, unlike media3.
         */
        public Factory(long maxDelayBetweenSamplesMs) {
        }
    }
}
