package com.zenmebex.internal;

import android.content.Context;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.zenmebex.liveness.sdk.core.model.MediaSource;
import com.zenmebex.liveness.sdk.customization.ViewSpec;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface OzAttemptsSettings {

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

    interface Controller {
        void onAnalysisStarted();

        Size getPreviewSize();

        void release();

        void onStatusChange();

        boolean onSuccess();

        void startActions(@NotNull Context context,
                @NotNull List<? extends com.zenmebex.liveness.sdk.core.model.OzAction> actions);

        void setActive(boolean active);

        void attach(@NotNull AnalysisSession session, @NotNull Context context);
    }
}
