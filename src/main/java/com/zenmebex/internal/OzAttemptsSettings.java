/*
 * Declares the contracts of a face-capture flow as four nested interfaces. View and LivenessView
 * are screens tied to a lifecycle that also hand out a UI Context. Presenter is bound to a
 * FaceCaptureBinding and a Context and keeps a finishing flag. Controller is attached to an
 * AnalysisSession, starts a list of OzAction steps, and can be switched active or released.
 */
package com.zenmebex.internal;

import android.content.Context;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.zenmebex.liveness.sdk.core.model.MediaSource;
import com.zenmebex.liveness.sdk.customization.ViewSpec;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface OzAttemptsSettings {

    /**
     * A screen with progress, zoom and result display; showResult takes the outcome code, the
     * captured media and a message together.
     */
    interface View extends LifecycleOwner {
        void reset();

        void showProgress(boolean visible);

        void finish();

        void setProgress(float progress);

        void showResult(int code, List<? extends MediaSource> media, String message);

        @Override
        @NonNull
        Lifecycle getLifecycle();

        void updateView(int state, ViewSpec viewSpec);

        @NotNull
        Context getUiContext();

        void setZoom(float zoom);

        void refresh();
    }

    /** The capture screen as its helpers (OzActionCompanion) and its presenter drive it. */
    interface LivenessView extends LifecycleOwner {
        void startScan();

        void setFaceFitted(boolean fitted);

        void stopScan();

        void updateFrameWidth(float width);

        void onLowLight(float brightness);

        void finishWithResult(int code, List<MediaSource> sources, String message);

        /**
         * Convenience form that finishes with only a code, passing null for both the sources and
         * the message.
         */
        default void finishWithResult(int code) {
            finishWithResult(code, null, null);
        }

        void showStatus(@StringRes int textRes, ViewSpec icon);

        void showAlert();

        @NotNull
        Context getUiContext();
    }

    /** Runs a check on a [LivenessView]: bound to its views, finishing it once. */
    interface Presenter {
        /**
         * Getter and setter pair over a single finishing flag.
         */
        boolean isFinishing();

        void setFinishing(boolean finishing);

        void bind(@NotNull FaceCaptureBinding binding, @NotNull Context context);

        void onAlertDismissed();
    }

    interface Controller {
        void onAnalysisStarted();

        Size getPreviewSize();

        void release();

        void onStatusChange();

        boolean onSuccess();

        void startActions(@NotNull Context context,
                @NotNull List<? extends com.zenmebex.liveness.sdk.core.model.OzAction> actions);

        void setActive(boolean active);

        /**
         * attach needs a non-null session and Context; startActions likewise requires a non-null
         * Context and action list.
         */
        void attach(@NotNull AnalysisSession session, @NotNull Context context);
    }
}
