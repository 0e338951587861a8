// Stand-in for CameraX (androidx.camera, not served here; the camera is a device): what is known
// of one camera.
package androidx.camera.core;

/**
 * No methods here, unlike CameraX's CameraInfo.
 */
public interface CameraInfo {
}
