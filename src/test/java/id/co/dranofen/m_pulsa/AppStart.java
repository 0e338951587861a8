package id.co.dranofen.m_pulsa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.card.FlazzCard;
import stubs.relay.LogRelay;

/**
 * The app's start (README): MainApplication, then MainActivity, under Robolectric with the
 * stand-ins; then the JS-side calls of -Dcalls, a JSON array of [module, method, [args...]],
 * printing the app's log and each promise result, callback call and event. A call whose module
 * starts with "@" goes to the NFC card stand-in instead: ["@card", "on" | "tap" | "reset"].
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager host = ((MainApplication) controller.get().getApplication()).getReactNativeHost().getReactInstanceManager();
        LogRelay.start(controller.get());
        String calls = System.getProperty("calls", "");
        int printed = 0;
        for (JsonElement call : calls.isBlank() ? new com.google.gson.JsonArray() : JsonParser.parseString(calls).getAsJsonArray()) {
            String module = call.getAsJsonArray().get(0).getAsString();
            String method = call.getAsJsonArray().get(1).getAsString();
            String args = call.getAsJsonArray().size() > 2 ? call.getAsJsonArray().get(2).toString() : "[]";
            System.out.println("> " + module + "." + method + " " + args);
            try {
                if (module.startsWith("@")) FlazzCard.act(method);
                else host.call(module, method, args);
            } catch (RuntimeException e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            shadowOf(Looper.getMainLooper()).idle();
            while (printed < host.records.size()) {
                System.out.println("< " + host.records.get(printed++));
            }
        }
    }
}
