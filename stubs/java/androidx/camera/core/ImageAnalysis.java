// Stand-in for CameraX (androidx.camera, not served here; the camera is a device): the use case
// that hands camera frames to an analyzer on its executor. This machine has no camera, so no frame
// comes.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    /**
     * Ignores both arguments; CameraX calls the analyzer on that executor.
     */
    public void setAnalyzer(Executor executor, Analyzer analyzer) {
    }
}
