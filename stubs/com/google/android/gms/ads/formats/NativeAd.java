// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the image asset of a
// native ad. No native ad is ever delivered here (see AdRequest).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
