// Stand-in for CameraX (androidx.camera, not served here; the camera is a device): the use case
// that shows the camera's picture on a surface provider.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    /**
     * Ignores the provider; CameraX sends it surface requests.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {
    }
}
