// Stand-in for the npm module react-native-splash-screen (not served as a Maven package): shows
// the app's launch_screen layout in a dialog over the activity, and hides it.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog splashDialog;

    public static void show(Activity activity, boolean fullScreen) {
        activity.runOnUiThread(() -> {
            // Platform Black themes replace react-native-splash-screen's own SplashScreen themes.
            splashDialog = new Dialog(activity, fullScreen
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
            splashDialog.setContentView(R.layout.launch_screen);
            splashDialog.setCancelable(false);
            if (!activity.isFinishing()) {
                splashDialog.show();
            }
        });
    }

    public static void hide(Activity activity) {
        activity.runOnUiThread(() -> {
            if (splashDialog != null && splashDialog.isShowing()) {
                splashDialog.dismiss();
            }
            splashDialog = null;
        });
    }
}
