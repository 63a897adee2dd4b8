// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the layout root of a
// content ad, which keeps the child views registered for its assets. The real SDK also tracks
// clicks on them; with no ad service there is nothing to track, and no ad is ever delivered (see
// AdRequest).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    private View headlineView, callToActionView, advertiserView, imageView, logoView;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) { headlineView = view; }
    public View getHeadlineView() { return headlineView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setImageView(View view) { imageView = view; }
    public View getImageView() { return imageView; }
    public void setLogoView(View view) { logoView = view; }
    public View getLogoView() { return logoView; }
    public void setNativeAd(NativeContentAd ad) {}
}
