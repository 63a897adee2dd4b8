// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service is
// reached, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
