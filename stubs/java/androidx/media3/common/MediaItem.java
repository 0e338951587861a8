// Stand-in for media3 (androidx.media3, not served here): the media at a URI.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * Only the URI here, unlike media3.
     */
    private final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }
}
