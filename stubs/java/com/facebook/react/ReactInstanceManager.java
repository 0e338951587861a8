// Stand-in for React Native's host (its bridge and JS engine are native Android libraries that
// cannot load on a desktop JVM). It does the host's part for real: creates the modules of the app's
// packages with one ReactApplicationContext, whose current activity is the running one; calls a
// module's @ReactMethod by module and method name with JS-like arguments (a JSON array: strings,
// numbers, booleans, objects; Promise and Callback parameters are supplied by the host); hands
// activity results to the registered listeners; and records, as lines in `records`, each promise
// result, callback call and event that JS would receive.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
    /** What JS received, one line each: "promise|callback|event ...". */
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final ReactApplicationContext context;
    private final List<ReactPackage> packages;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final String jsMainModuleName;
    private final JSIModulePackage jsiModulePackage;
    private String mainComponentName;

    ReactInstanceManager(Application application, String jsMainModuleName, List<ReactPackage> packages,
                         JSIModulePackage jsiModulePackage) {
        // Modules are made here at once, so getCurrentReactContext is never null, unlike React
        // Native's, which is null until its context is built in the background.
        this.context = new ReactApplicationContext(application, records::add);
        this.jsMainModuleName = jsMainModuleName;
        this.packages = packages;
        this.jsiModulePackage = jsiModulePackage;
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // A later module whose name is already taken replaces the earlier one; React
                // Native throws unless the module allows an override.
                modules.put(module.getName(), module);
            }
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return context;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    public NativeModule getModule(String name) {
        return modules.get(name);
    }

    public String getJSMainModuleName() {
        return jsMainModuleName;
    }

    public JSIModulePackage getJSIModulePackage() {
        return jsiModulePackage;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    void startReactApplication(Activity activity, String componentName) {
        mainComponentName = componentName;
        context.setCurrentActivity(activity);
    }

    void onHostResume(Activity activity) {
        context.setCurrentActivity(activity);
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        context.onActivityResult(activity, requestCode, resultCode, data);
    }

    /** Calls moduleName.methodName as JS would, with jsonArgs a JSON array of the JS arguments. */
    public void call(String moduleName, String methodName, String jsonArgs) {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no native module " + moduleName);
        }
        String where = moduleName + "." + methodName;
        JsonArray args = jsonArgs == null || jsonArgs.isBlank()
                ? new JsonArray() : JsonParser.parseString(jsonArgs).getAsJsonArray();
        // Runs on the calling thread before call returns, where React Native queues the call to
        // its native-modules thread; of same-named @ReactMethods, the first one found runs.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = promise(where);
                } else if (types[i] == Callback.class) {
                    // Every call is recorded, though React Native allows a callback only one
                    // invocation; likewise every settlement of the promise is recorded, though
                    // React Native settles a promise once.
                    values[i] = (Callback) callbackArgs -> records.add("callback " + where + " " + gson.toJson(callbackArgs));
                } else {
                    // Missing JS arguments become null and extra ones are dropped, where React
                    // Native rejects a count mismatch.
                    values[i] = fromJs(next < args.size() ? args.get(next++) : JsonNull.INSTANCE, types[i]);
                }
            }
            method.setAccessible(true);
            try {
                method.invoke(module, values);
            } catch (InvocationTargetException e) {
                records.add("error " + where + " " + e.getCause());
                throw new RuntimeException(where + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + where);
    }

    private Promise promise(String where) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                records.add("promise " + where + " resolve " + text(value));
            }

            @Override
            public void reject(String code, String message) {
                records.add("promise " + where + " reject " + code + " " + message);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                records.add("promise " + where + " reject " + code + " " + throwable);
            }

            @Override
            public void reject(String message) {
                records.add("promise " + where + " reject " + message);
            }
        };
    }

    private String text(Object value) {
        return value instanceof String ? (String) value : gson.toJson(value);
    }

    private Object fromJs(JsonElement value, Class<?> type) {
        if (value.isJsonNull()) {
            return null;
        }
        if (type == String.class) {
            return value.getAsString();
        } else if (type == Integer.class || type == int.class) {
            return value.getAsInt();
        } else if (type == Double.class || type == double.class) {
            return value.getAsDouble();
        } else if (type == Boolean.class || type == boolean.class) {
            return value.getAsBoolean();
        } else if (type == ReadableMap.class) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) toJava(value);
            return new ReadableMap(map);
        } else if (type == ReadableArray.class) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) toJava(value);
            return new ReadableArray(list);
        }
        // Float, Dynamic and the other types React Native also accepts are refused here.
        throw new IllegalArgumentException("JS cannot pass a " + type.getName());
    }

    private Object toJava(JsonElement value) {
        if (value.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            value.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
            return map;
        } else if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            value.getAsJsonArray().forEach(e -> list.add(toJava(e)));
            return list;
        } else if (value.isJsonNull()) {
            return null;
        }
        return gson.fromJson(value, Object.class);
    }
}
