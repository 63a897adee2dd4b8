package com.fenlerel.device;

import android.content.Context;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Tells whether this device can buy through the store's billing. The check runs when the buy
 * screen closes and passes once the store has answered here (its inventory loaded); it is kept in
 * the billing preferences.
 */
public class DeviceChecker {
    private static final String KEY_SUPPORTED = "device-supported";

    public static boolean isSupportedDevice(Context context) {
        return MSDictApp.getBillingPreferences(context).getBoolean(KEY_SUPPORTED, false);
    }

    /** A buy screen dismissed as it opens (a paid user's) closes with no activity: nothing to check. */
    public static boolean isDeviceChecked(Context context) {
        return context == null || isSupportedDevice(context);
    }

    public static void runDeviceCheck(Context context) {
        if (BillingManager.isInventoryLoaded()) {
            MSDictApp.getBillingPreferences(context).edit().putBoolean(KEY_SUPPORTED, true).apply();
        }
    }

    /**
     * What a payment chosen outside the store's own screens buys: the one-time licence.
     */
    public static BillingManager.PurchaseType getPurchaseType(Context context) {
        return BillingManager.PurchaseType.OneTime;
    }
}
