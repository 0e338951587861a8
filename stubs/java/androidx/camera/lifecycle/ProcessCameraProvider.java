// Stand-in for CameraX (androidx.camera, not served here; the camera is a device). This machine has
// no camera: binding use cases to a lifecycle starts nothing, and no frame ever reaches them.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            // The future is always done and addListener runs the listener at once; CameraX's may
            // complete later.
            @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return INSTANCE; }
            @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
        };
    }

    public void unbindAll() {
    }

    /**
     * Returns void here, while CameraX returns the bound Camera.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    }
}
