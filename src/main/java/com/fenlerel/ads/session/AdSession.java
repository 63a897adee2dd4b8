package com.fenlerel.ads.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad session of the process. A session is attached whenever the ad state is checked
 * (AdManager.shouldShowAds); each callback given to the constructor then runs once, on the next
 * attach, on the thread that attaches.
 */
public class AdSession {
    private static final List<Runnable> waiting = new ArrayList<>();

    public AdSession() {
    }

    public AdSession(Runnable onReady) {
        synchronized (waiting) {
            waiting.add(onReady);
        }
    }

    public void attach(Context context) {
        List<Runnable> ready;
        synchronized (waiting) {
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable callback : ready) {
            callback.run();
        }
    }
}
