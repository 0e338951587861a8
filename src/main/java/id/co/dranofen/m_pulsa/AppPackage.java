/*
 * Registers three native modules with React Native and no view managers. The modules are built
 * anew with the given context on each call, so adding a module means adding it to this list.
 */
package id.co.dranofen.m_pulsa;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, registered by MainApplication.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new FlazzModule(reactContext));
        modules.add(new TapCash(reactContext));
        modules.add(new ZenmeBexModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom views are exported, so the JS side sees only the modules.
        return Collections.emptyList();
    }
}
