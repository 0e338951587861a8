// Stand-in for CameraX (androidx.camera, not served here; the camera is a device): one camera
// frame handed to an analyzer.
package androidx.camera.core;

import android.media.Image;

/**
 * Only getImage and close, unlike CameraX.
 */
public interface ImageProxy extends AutoCloseable {
    @ExperimentalGetImage
    Image getImage();

    @Override
    void close();
}
