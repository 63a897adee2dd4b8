// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. A banner view. No ad service is reached, so a load gets no answer at all:
// its listeners never hear a banner arrive, the view stays empty, and the app's own timeout moves on
// to its next banner type.
package com.smaato.soma;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class j extends View {
    private final AdSettings settings = new AdSettings();
    private final List<d_2> listeners = new ArrayList<>();

    public j(Context context) {
        super(context);
    }

    public AdSettings getAdSettings() {
        return settings;
    }

    public void setAutoReloadEnabled(boolean enabled) {
    }

    public void setAutoReloadFrequency(int seconds) {
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    /** Adds a listener. */
    public void a(d_2 listener) {
        listeners.add(listener);
    }

    /** Removes a listener once; false when it was not added. */
    public boolean b(d_2 listener) {
        return listeners.remove(listener);
    }

    /** Loads a banner. */
    public void f() {
    }

    /** Destroys the banner. */
    public void d() {
        listeners.clear();
    }
}
