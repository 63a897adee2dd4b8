/*
 * Reads the stored ad once in onCreate, copies its texts and images into the inflated article
 * layout, then hands that layout and its three text views back to the ad before making it the
 * screen.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.l;
import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;

/**
 * Opened from the ad notification: shows the Facebook native ad the notification announced, as
 * NativeAdStore holds it, in the article ad layout. With no ad left it closes.
 */
public class AdActivityFacebook extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        l ad = NativeAdStore.getInstance().getFacebookAd();
        // With no ad stored, the activity ends before inflating anything, so no code below runs on
        // a null ad.
        if (ad == null) {
            finish();
            return;
        }
        // Inflated with no parent, since the view becomes the whole content view below.
        View view = getLayoutInflater().inflate(R.layout.article_native_facebook, null);
        TextView title = (TextView) view.findViewById(R.id.textTitle);
        TextView body = (TextView) view.findViewById(R.id.textBody);
        TextView callToAction = (TextView) view.findViewById(R.id.buttonCallToAction);
        title.setText(ad.g());
        body.setText(ad.h());
        callToAction.setText(ad.i());
        l.a(ad.f(), (ImageView) view.findViewById(R.id.imageLarge));
        l.a(ad.e(), (ImageView) view.findViewById(R.id.imageIcon));
        ((LinearLayout) view.findViewById(R.id.linearAdChoices)).addView(new com.facebook.ads.b(this, ad, true));
        // Runs only once every view has been filled in.
        ad.a(view, Arrays.asList((View) title, body, callToAction));
        setContentView(view);
    }
}
