// Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ad service is
// reached, so every request goes unfilled: the listener set on the ad hears onAdFailedToLoad with
// the no-fill code on the main thread, where the real service answers, and the app's own
// fallbacks run.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Gives the no-fill answer to whichever listener the ad holds when the answer arrives. */
    static void answerNoFill(final ListenerSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.getListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    interface ListenerSource {
        AdListener getListener();
    }
}
