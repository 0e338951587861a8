// Stand-in for CameraX (androidx.camera, not served here; the camera is a device): what a camera
// is bound to (a preview, an image analysis).
package androidx.camera.core;

public abstract class UseCase {
}
