// Stand-in for the Facebook Audience Network SDK under the names this app uses for it; no registry
// here serves a build with these names. The AdChoices badge shown beside a native ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class b extends View {
    public b(Context context, l ad, boolean expandable) {
        super(context);
    }
}
