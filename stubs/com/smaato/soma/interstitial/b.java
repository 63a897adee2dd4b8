// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. A full-screen ad. No ad service is reached, so a load goes unfilled: the
// listener it holds when the answer comes hears g() on the main thread, and the ad is never ready.
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public class b {
    private final AdSettings settings = new AdSettings();
    private c listener;

    public b(Context context) {
    }

    public AdSettings getAdSettings() {
        return settings;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    /** Sets the listener. */
    public void a(c listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void f() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.g();
                }
            }
        });
    }

    /** Whether an ad is ready. */
    public boolean e() {
        return false;
    }

    /** Shows the ready ad; there never is one. */
    public void b() {
    }

    /** Destroys the ad. */
    public void a() {
        listener = null;
    }
}
