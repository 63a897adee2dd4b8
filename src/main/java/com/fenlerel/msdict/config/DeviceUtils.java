package com.fenlerel.msdict.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Facts about the device and this installation: installed apps, the app's version and launch
 * count, the keyboard, and which ad formats the device can show.
 */
public class DeviceUtils {

    private static boolean launchCounted = false;

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The day number the licence state records; there is no time server, so it is the device's
     * day as SerialManager counts days.
     */
    public static int getServerDay(Context context) {
        return SerialManager.currentDay();
    }

    /**
     * How many times the app has been started, this start included. Each process counts once.
     */
    public static synchronized int getLaunchCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = prefs.getInt("launch-count", 0);
        if (!launchCounted) {
            launchCounted = true;
            count++;
            prefs.edit().putInt("launch-count", count).apply();
        }
        return count;
    }

    /**
     * The version code of this app, or 0 when the package cannot be read.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True while a hardware keyboard is exposed.
     */
    public static boolean isKeyboardShown() {
        return Resources.getSystem().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * App-install ads lead to the Play Store, so they are asked for only where it is installed.
     */
    public static boolean supportsAppInstallAds(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    /**
     * The ad networks draw their ads in a WebView, so a device without one gets the app's own
     * banner instead.
     */
    public static boolean isNativeAdSupported(Context context) {
        return Build.VERSION.SDK_INT < 20 || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
