/*
 * Application entry point that owns the ReactNativeHost. The host supplies the native packages,
 * the JS entry module and Reanimated's JSI package. At start-up the app loads native libraries and
 * forces light mode. It also overrides the two-argument registerReceiver so that, on Android 14
 * and later, receivers registered at runtime are not exported.
 */
package id.co.dranofen.m_pulsa;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.airbnb.android.react.lottie.LottiePackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.soloader.SoLoader;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // Always false, so the JS bundle packed into the app is used and no dev menu or packager
          // connection is offered.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          packages.add(new LottiePackage());
          packages.add(new AppPackage());
          return packages;
        } 
        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
        @Override
        protected JSIModulePackage getJSIModulePackage() {
            return new ReanimatedJSIModulePackage();
        }
      };
  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loadable before React's instance manager is touched, so this comes
    // before the call below that obtains it.
    SoLoader.init(this, /* native exopackage */ false);
    // getReactInstanceManager creates the manager on first use; initialize itself does nothing
    // with it.
    initialize(this, getReactNativeHost().getReactInstanceManager());
      // Forces the light theme for AppCompat components, whatever the system setting.
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
  }
  private static void initialize(Context context, ReactInstanceManager reactHost) {
    // Intentionally empty
  }

  /**
   * From Android 14 (API 34), apps targeting it must pass an explicit export flag
   * when registering a receiver at runtime.
   */
  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // The flag is added only when the device runs API 34+ and the app targets 34+; the other
    // registerReceiver overloads are left as inherited.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching the receiver.
      return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      return super.registerReceiver(receiver, filter);
    }
  }
}
