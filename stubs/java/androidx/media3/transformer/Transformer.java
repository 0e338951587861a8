// Stand-in for media3's Transformer (androidx.media3, not served here). Re-encoding a video needs
// the device's codecs, which this machine does not have: start() writes nothing and tells the
// listeners, on the calling thread's looper as the real one does, that the export failed and why.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The factory is ignored, as nothing is ever written.
         */
        public Builder setMuxerFactory(DefaultMuxer.Factory muxerFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(listeners);
        }
    }

    private final List<Listener> listeners;

    private Transformer(List<Listener> listeners) {
        this.listeners = listeners;
    }

    public void start(EditedMediaItem editedMediaItem, String path) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Transformer must be started on a thread with a Looper");
        }
        ExportException error = new ExportException("No video encoder on this machine: "
                + editedMediaItem.mediaItem + " was not exported to " + path);
        new Handler(looper).post(() -> {
            for (Listener listener : listeners) {
                // Listeners get a new empty Composition, where media3 passes the one made from the
                // item; onCompleted is never called.
                listener.onError(new Composition(), new ExportResult(), error);
            }
        });
    }
}
