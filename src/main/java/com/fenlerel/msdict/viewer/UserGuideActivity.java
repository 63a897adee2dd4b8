/*
 * Loads the user guide bundled in the app's assets into a WebView created in code, without a
 * layout file.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the user guide, the first of HelpLinks.URLS.
 */
public class UserGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        view.loadUrl(HelpLinks.URLS[0]);
    }
}
