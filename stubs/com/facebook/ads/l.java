// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. A native ad. No ad service is reached, so a load goes
// unfilled: the listener it holds when the answer comes hears a(ad, error) on the main thread. Its
// assets stay unloaded, so they read as null.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class l implements com.facebook.ads.a_2 {
    private d listener;

    public l(Context context, String placementId) {
    }

    /** Sets the listener; null stops its events. */
    public void a(d listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(l.this, new c());
                }
            }
        });
    }

    /** Unregisters the views registered by a(View, List). */
    public void u() {
    }

    /** Registers the views that open the ad when clicked. */
    public void a(View view, List<View> clickableViews) {
    }

    /** The icon. */
    public a_2 e() {
        return null;
    }

    /** The cover image. */
    public a_2 f() {
        return null;
    }

    /** The title. */
    public String g() {
        return null;
    }

    /** The body text. */
    public String h() {
        return null;
    }

    /** The call-to-action label. */
    public String i() {
        return null;
    }

    /** Shows an ad image in a view; an unloaded ad has none to show. */
    public static void a(a_2 image, ImageView view) {
    }

    /** An image of the ad. */
    public abstract static class a_2 {
        /** Its address. */
        public abstract String a();
    }
}
