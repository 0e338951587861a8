/*
 * Boots MainActivity once and checks its startup work: three notification channels with their
 * sounds, vibration and importance, a splash dialog shown until the activity pauses, the React
 * host's main component, JS entry module and packages, and key-up events forwarded to JS.
 */
package id.co.dranofen.m_pulsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCreatesChannelsShowsSplashAndRegistersModules() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel biasa = manager.getNotificationChannel("notif_biasa1");
        NotificationChannel beli = manager.getNotificationChannel("notif_beli1");
        NotificationChannel progress = manager.getNotificationChannel("progress");
        // Channel sounds are raw resources of the app package, addressed by android.resource URIs.
        assertEquals(Uri.parse("android.resource://id.co.dranofen.m_pulsa/raw/notif"), biasa.getSound());
        assertEquals(Uri.parse("android.resource://id.co.dranofen.m_pulsa/raw/beli"), beli.getSound());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, progress.getImportance());
        // Arrays.equals compares contents; assertEquals on two long arrays would compare
        // references.
        assertTrue(Arrays.equals(new long[]{400L, 400L}, beli.getVibrationPattern()));
        assertEquals("Upload Progress", progress.getDescription());
        assertTrue(activity.getResources().openRawResource(R.raw.notif) != null);

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // Pausing the activity dismisses the splash.
        controller.pause();
        assertFalse(splash.isShowing());

        ReactInstanceManager host = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        assertEquals("mpulsaappsnew", host.getMainComponentName());
        assertEquals("index", host.getJSMainModuleName());
        assertTrue(host.getJSIModulePackage() instanceof ReanimatedJSIModulePackage);
        // AppPackage only has to be among the registered packages; its position is not checked.
        assertTrue(host.getPackages().stream().anyMatch(p -> p instanceof AppPackage));

        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // keyCode 29 is KEYCODE_A and action 1 is ACTION_UP; pressedKey is the typed character.
        assertTrue(host.records.contains("event onKeyUp {\"keyCode\":29,\"action\":1,\"pressedKey\":\"a\"}"));
    }
}
