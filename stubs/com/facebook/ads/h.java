// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. A full-screen ad. No ad service is reached, so a load goes
// unfilled: the listener it holds when the answer comes hears a(ad, error) on the main thread, and
// the ad is never loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h implements a_2 {
    private j listener;

    public h(Context context, String placementId) {
    }

    /** Sets the listener. */
    public void a(j listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(h.this, new c());
                }
            }
        });
    }

    /** Destroys the ad. */
    public void b() {
        listener = null;
    }

    /** Whether an ad is loaded. */
    public boolean c() {
        return false;
    }

    /** Shows the loaded ad; there never is one. */
    public boolean d() {
        return false;
    }
}
