/*
 * Drives the app from a JSON script in one test. It starts the activity, the local servers the
 * calls use and the log relay, then for each call it runs the call, settles the app and prints the
 * records the call produced. Output lines are marked "> " for a call, "< " for a result or record
 * and "! " for a thrown error. settle makes sure calls that start screens or SDK work finish
 * before the next call begins.
 */
package id.co.dranofen.m_pulsa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

import kotlinx.coroutines.Job;

import stubs.relay.LogRelay;

/**
 * The app's start (README): MainApplication, then MainActivity, under Robolectric with the
 * stand-ins; then the JS-side calls of -Dcalls, a JSON array of [module, method, [args...]],
 * printing the app's log and each promise result, callback call and event. A call whose module
 * starts with "@" goes to the NFC card stand-in instead: ["@card", "on" | "tap" | "reset"].
 * An argument "${liveness.url}" is the base URL of the liveness API server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Robolectric's log is sent to standard output so the app's log prints among the results.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager host = ((MainApplication) controller.get().getApplication()).getReactNativeHost().getReactInstanceManager();
        // settings that point the TapCash card server at its local stand-in (any client credentials)
        System.setProperty("tapcash.url", tapcash.server.TopupServer.start());
        System.setProperty("tapcash.key", "m-pulsa");
        System.setProperty("tapcash.signature", "start");
        LogRelay.start(controller.get());
        // the liveness API server's stand-in, with a user; a call's argument "${liveness.url}" is its base URL
        System.setProperty("liveness.url", stubs.liveness.LivenessServer.start());
        stubs.liveness.LivenessServer.addUser("operator", "s3cret");
        String calls = System.getProperty("calls", "");
        // Counts the records already printed, so each call prints only the records added since the
        // previous call.
        int printed = 0;
        // A blank or missing -Dcalls runs no calls. Malformed JSON throws here and fails the test
        // before any call runs.
        for (JsonElement call : calls.isBlank() ? new com.google.gson.JsonArray() : JsonParser.parseString(calls).getAsJsonArray()) {
            String module = call.getAsJsonArray().get(0).getAsString();
            String method = call.getAsJsonArray().get(1).getAsString();
            // A call without an arguments element gets an empty array.
            String args = call.getAsJsonArray().size() > 2 ? call.getAsJsonArray().get(2).toString() : "[]";
            // This is a plain text replacement in the arguments' JSON text, so the placeholder
            // also works inside nested arrays and objects.
            args = args.replace("${liveness.url}", System.getProperty("liveness.url"));
            System.out.println("> " + module + "." + method + " " + args);
            try {
                if (module.startsWith("@")) {
                    // a stand-in device or server: "@<class>" and its static method, given
                    // (Activity, JsonArray) of the arguments where it takes them
                    Method standIn = Arrays.stream(Class.forName(module.substring(1)).getMethods())
                            .filter(m -> m.getName().equals(method) && java.lang.reflect.Modifier.isStatic(m.getModifiers())
                                    && (m.getParameterCount() == 0 || Arrays.equals(m.getParameterTypes(), new Class<?>[] {Activity.class, com.google.gson.JsonArray.class})))
                            .findFirst().orElseThrow();
                    // A method with no parameters is called with no arguments; the other kind gets
                    // MainActivity and the arguments parsed as a JsonArray. A missing class or
                    // method throws, and the catch below prints that as an error.
                    Object answer = standIn.getParameterCount() == 0 ? standIn.invoke(null)
                            : standIn.invoke(null, controller.get(), JsonParser.parseString(args));
                    if (answer != null) {
                        System.out.println("< " + answer);
                    }
                } else {
                    host.call(module, method, args);
                }
            } catch (Exception e) {
                // Reflection wraps a thrown error in InvocationTargetException, so the cause is
                // printed when there is one.
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            // settle runs after a failing call too, so any work the call did start still finishes
            // before its records are printed.
            settle(controller.get());
            while (printed < host.records.size()) {
                System.out.println("< " + host.records.get(printed++));
            }
        }
    }

    /**
     * Lets the app finish what a call started, as the device would: the main thread's work, the
     * liveness SDK's background work, and the activities started for a result, each run and its
     * result handed back to MainActivity.
     */
    static void settle(MainActivity main) throws Exception {
        // After a 15 second limit, settle returns without any signal, even if work is still
        // pending.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each activity started for a result is built with its intent and run through setup.
            // Only one that is already finishing has its result code and intent passed back to
            // MainActivity; the result of one that is not finishing is never delivered.
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
                if (screen.isFinishing()) {
                    shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                }
                // The loop repeats without sleeping, so a screen that starts another screen is
                // handled in the same settle.
                continue;
            }
            // The SDK scope's job counts as busy while any launched coroutine, such as a sign-in
            // started by o, is still its child. settle returns only when no child is left and no
            // started activity is waiting.
            Job sdk = OzLivenessSDK.INSTANCE.getSdkScope().getCoroutineContext().get(Job.Key);
            if (!sdk.getChildren().iterator().hasNext()) {
                return;
            }
            // The short sleep gives background threads time to progress before the main looper is
            // idled again.
            Thread.sleep(10);
        }
    }
}
