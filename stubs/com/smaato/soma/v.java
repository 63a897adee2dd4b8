// Stand-in for the Smaato SDK under the names this app uses for it; no registry here serves a
// build with these names. The SDK's start-up; with no ad service reached there is nothing to set up.
package com.smaato.soma;

import android.content.Context;

public class v {
    public static void a(Context context) {
    }
}
