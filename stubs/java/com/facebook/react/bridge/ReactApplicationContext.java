// Stand-in for React Native's bridge: the context the host gives every module. JS modules
// (getJSModule) are proxies whose calls the host records as events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ReactApplicationContext extends ContextWrapper {
    private final Consumer<String> recorder;
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base, Consumer<String> recorder) {
        super(base);
        this.recorder = recorder;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * There is no removeActivityEventListener, unlike React Native, so listeners stay for the
     * context's life.
     */
    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, android.content.Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Records each call as "event &lt;name&gt; &lt;payload&gt;", payloads other than strings as JSON. */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    // Any JS-module method is recorded alike, first argument as name, second as
                    // payload; React Native forwards the call to JS.
                    Object data = args.length > 1 ? args[1] : null;
                    recorder.accept("event " + args[0] + " "
                            + (data instanceof String ? data : new com.google.gson.Gson().toJson(data)));
                    return null;
                });
    }

    public void record(String line) {
        recorder.accept(line);
    }
}
