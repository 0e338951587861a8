/*
 * Hosts the React Native root component. It shows a splash screen at creation and hides it
 * whenever the activity pauses. On Android 8.0 and later it registers three high-importance
 * notification channels, whose IDs the app's notifications must use. Key-up events go to the
 * key-event module before normal handling.
 */
package id.co.dranofen.m_pulsa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactActivity;
import com.github.kevinejohn.keyevent.KeyEventModule;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is
     * used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "mpulsaappsnew";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate so the splash is up while React loads; onPause takes it
        // down.
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);

        // NotificationChannel exists only from API 26, so on older versions no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists, its importance, sound and vibration stay as first created.
            // Changing them here therefore only affects fresh installs, unless the ID changes.
            String CHANNEL_ID = "notif_biasa1";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            CharSequence name = "My Notif";
            NotificationChannel channel =  new NotificationChannel(CHANNEL_ID, name,importance);
            String description = "";
            channel.setShowBadge(true);
            channel.setDescription(description);
            // The sound uses notification usage with speech content type and plays the raw
            // resource notif, addressed by an android.resource URI built from the package name.
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            channel.setSound( Uri.parse("android.resource://"+getPackageName()+"/raw/notif"),att);
            channel.enableVibration(true);
            // The pattern alternates off and on durations from the start: wait 400 ms, then
            // vibrate 400 ms.
            channel.setVibrationPattern(new long[] {400L, 400L});
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);


            NotificationManager manager = this.getSystemService(NotificationManager.class);

            manager.createNotificationChannel(channel);

            // Second channel, configured like the first but playing the raw resource beli and
            // carrying a description.
            String CHANNEL_ID1 = "notif_beli1";
            int importance1 = NotificationManager.IMPORTANCE_HIGH;
            CharSequence name1 = "Beli Notif";
            NotificationChannel channel1 =  new NotificationChannel(CHANNEL_ID1, name1,importance1);
            String description1 = "Notifikasi Beli";
            channel1.setShowBadge(true);
            channel1.setDescription(description1);
            AudioAttributes attBeli = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            channel1.setSound( Uri.parse("android.resource://"+getPackageName()+"/raw/beli"),att);
            channel1.enableVibration(true);
            channel1.setVibrationPattern(new long[] {400L, 400L});
            channel1.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel1);

            // The third channel sets no sound, so it keeps the system default for channels.
            String CHANNEL_ID2 = "progress";
            int importance2 = NotificationManager.IMPORTANCE_HIGH;
            CharSequence name2 = "Upload Progress";
            NotificationChannel channel2 =  new NotificationChannel(CHANNEL_ID2, name2,importance2);
            String description2 = "Upload Progress";
            channel2.setShowBadge(true);
            channel2.setDescription(description2);
            channel2.enableVibration(true);
            channel2.setVibrationPattern(new long[] {400L, 400L});
            channel2.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            manager.createNotificationChannel(channel2);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-event module sees each key-up first; returning true afterwards marks every
        // key-up as handled, whatever super returned.
        KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
        super.onKeyUp(keyCode, event);
        return true;
    }



    @Override
    protected void onPause()
    {
        // Runs on every pause, not only the first, so the splash cannot remain after the activity
        // leaves the foreground.
        SplashScreen.hide(this);
        super.onPause();
    }
}
