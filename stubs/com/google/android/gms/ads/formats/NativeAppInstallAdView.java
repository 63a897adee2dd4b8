// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the layout root of an
// app-install ad. The real SDK tracks clicks on the views registered here; with no ad service
// there is nothing to track, and no ad is ever delivered (see AdRequest).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {
    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {}
    public void setBodyView(View view) {}
    public void setIconView(View view) {}
    public void setCallToActionView(View view) {}
    public void setStarRatingView(View view) {}
    public void setPriceView(View view) {}
    public void setImageView(View view) {}
    public void setNativeAd(NativeAppInstallAd ad) {}
}
