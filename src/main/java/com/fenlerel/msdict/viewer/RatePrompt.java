package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

/**
 * When to ask for a rating: from the third launch on, at most once per app version.
 */
public class RatePrompt {
    private static final int MIN_LAUNCHES = 3;

    /**
     * The preferences and version of the last shouldShow call, where recordShown writes.
     */
    private static SharedPreferences preferences;
    private static int version;

    public static void updateLaunchCount(SharedPreferences prefs, int launchCount) {
        prefs.edit().putInt("rate-launch-count", launchCount).apply();
    }

    public static boolean shouldShow(SharedPreferences prefs, int appVersion) {
        preferences = prefs;
        version = appVersion;
        return prefs.getInt("rate-launch-count", 0) >= MIN_LAUNCHES && prefs.getInt("rate-shown-version", -1) != appVersion;
    }

    public static void recordShown() {
        if (preferences != null) {
            preferences.edit().putInt("rate-shown-version", version).apply();
        }
    }
}
