// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. A banner view. No ad service is reached, so a load goes
// unfilled: the listener it holds when the answer comes hears a(ad, error) on the main thread, and
// the banner stays empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class g extends View implements a_2 {
    private d listener;

    public g(Context context, String placementId, f size) {
        super(context);
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(g.this, new c());
                }
            }
        });
    }

    /** Destroys the banner. */
    public void b() {
        listener = null;
    }
}
