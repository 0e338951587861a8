// Stand-in for the npm module react-native-keyevent (not served as a Maven package): hands each
// key-up the activity forwards to JS as an "onKeyUp" event.
package com.github.kevinejohn.keyevent;

import android.view.KeyEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyEventModule extends ReactContextBaseJavaModule {
    private static KeyEventModule instance;

    KeyEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    public static KeyEventModule getInstance() {
        return instance;
    }

    /**
     * Only key-up is handled; react-native-keyevent also forwards key-down and multiple-key
     * events.
     */
    public void onKeyUpEvent(int keyCode, KeyEvent keyEvent) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("keyCode", keyCode);
        params.put("action", keyEvent.getAction());
        params.put("pressedKey", String.valueOf((char) keyEvent.getUnicodeChar()));
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onKeyUp", params);
    }

    @Override
    public String getName() {
        return "KeyEventModule";
    }
}
