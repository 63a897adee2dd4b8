// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the content native ad as
// the app reads it. None is ever delivered here (see AdRequest).
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract CharSequence getAdvertiser();

    public abstract NativeAd.Image getLogo();

    public abstract List<NativeAd.Image> getImages();

    public abstract void destroy();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
