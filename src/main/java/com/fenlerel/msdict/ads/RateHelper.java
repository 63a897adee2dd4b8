package com.fenlerel.msdict.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class RateHelper {

    /**
     * True when a store app can open this app's market page, where the rating is given.
     */
    public static boolean canRate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
