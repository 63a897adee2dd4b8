package com.fenlerel.msdict.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether an ad can be had now: a network connection, and ads configured and allowed for this
 * user (AdManager.isAdsConfigured).
 */
public class AdAvailability {

    public static boolean isAvailable(Context context) {
        return isConnected(context) && AdManager.isAdsConfigured(context);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
