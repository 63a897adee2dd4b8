package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fenlerel.msdict.ads.AdManager;

/**
 * Opened from the ad notification: shows the AdMob native ad the notification announced, as
 * NativeAdStore holds it. With no ad left it closes.
 */
public class AdActivityAdMob extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View adView = AdManager.getInstance().createContentAdView(this);
        if (adView == null) {
            finish();
            return;
        }
        setContentView(adView);
    }
}
