// Stand-in for CameraX (androidx.camera, not served here; the camera is a device): the front or
// back lens a use case is bound to.
package androidx.camera.core;

public final class CameraSelector {
    /**
     * Both carry no lens facing here; CameraX's filter cameras by lens.
     */
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
