/*
 * Shows one native ad inside this frame, choosing between AdMob and the Facebook SDK in the order
 * given by the Firebase Remote Config key article_native_ad. refresh() reads that order and starts
 * a chain at "none", and resolveAdType picks the next network that has an id. AdMob's
 * onAdFailedToLoad and FacebookListener's two-argument a() resume the chain after their own
 * network until it reaches "none", which resets the view and calls onAdUnavailable. All paths
 * share the adPending flag: refresh sets it, reset clears it, and loaded ads are shown or reported
 * only while it is still set. Both ad views are children of this frame and are hidden before
 * either one is shown.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.g;
import com.facebook.ads.l;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SmartNativeAd extends FrameLayout
{
    /**
     * Layout filled from facebookAd by FacebookListener; it is added as the first child and stays
     * GONE until that listener makes it visible.
     */
    private View facebookView;
    /**
     * Holds the AdMob ad layout; showView empties it before adding, so it carries at most one ad
     * view at a time.
     */
    private FrameLayout adContainer;

    /**
     * Latest Facebook object; loadFacebookAd replaces it on each request, and FacebookListener
     * reads every ad field from this field rather than from its callback argument.
     */
    private l facebookAd;
    public static List<g> facebookAds = new ArrayList<>();

    private String admobUnitId;
    private String facebookPlacementId;

    /**
     * Network names split from the remote config value, for example "facebook-admob" gives
     * {"facebook", "admob"}; null when the value is empty, which makes every chain end at "none".
     */
    private String[] adOrder;

    /**
     * True from refresh() until reset(); callbacks check it so a result arriving after reset is
     * neither shown nor reported, and refresh() starts no new chain while it is set.
     */
    private boolean adPending = false;
    private boolean adRequested = false;
    private boolean adDisabled = false;
    /**
     * Listener of the latest AdMob request; it also holds the ads it received, which is why
     * destroyAds() runs on the old one before it is replaced.
     */
    private AdMobListener adMobLoader;
    private SmartNativeAdListener listener;

    /**
     * Wall-clock milliseconds of the last request to each network, -1 before the first; read by
     * canRequestAdmob and canRequestFacebook.
     */
    private long admobRequestTime = -1;
    private long facebookRequestTime = -1;

    /**
     * Reads both ad ids from DictionaryManager, adds both ad views hidden, then runs a first
     * refresh; no listener can be set yet at that point, so that first pass reports nothing to an
     * owner.
     */
    public SmartNativeAd(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        admobUnitId = DictionaryManager.getInstance(context).getAdmobNativeId();
        facebookPlacementId = DictionaryManager.getInstance(context).getFacebookNativeId();

        facebookView = inflateFacebookView(context);
        adContainer = inflateAdmobView(context);

        addView(facebookView);
        addView(adContainer);

        hideAds();

        refresh(context);
    }

    /**
     * Walks at most two steps along adOrder from startType and returns the first network that has
     * an id configured, or "none". Example with adOrder {"admob", "facebook"} and start "none":
     * step one gives "admob"; if AdManager reports no AdMob native id, step two gives "facebook";
     * if that has no id either, the result is "none". A name other than admob, facebook or none
     * leaves canHandle false for its step, so with {"x", "y", "admob"} the result is "none".
     */
    private String resolveAdType(final Context context, String startType)
    {
        boolean canHandle = false;
        String type = startType;
        for (int repeat = 0; repeat < 2; repeat++)
        {
            type = nextAdType(type);
            switch (type)
            {
                case "admob":
                    canHandle = AdManager.hasAdmobNativeId(context);
                    break;
                case "facebook":
                    canHandle = AdManager.hasFacebookNativeId(context);
                    break;
                case "none":
                    canHandle = true;
                    break;
            }

            if (canHandle)
            {
                break;
            }
        }

        // Neither step found a usable network, so no ad is tried.
        if (!canHandle)
        {
            type = "none";
        }
        return type;
    }

    /**
     * Returns the entry after adType in adOrder, adOrder[0] when adType is not in it, and "none"
     * after the last entry. Duplicates match their first position: with {"admob", "admob"} the
     * entry after "admob" is adOrder[1]. With no adOrder or a null adType the input comes back
     * unchanged, so "none" stays "none".
     */
    private String nextAdType(String adType)
    {
        if (adOrder != null && adOrder.length > 0 && adType != null)
        {
            int currentIndex = -1;

            for (int i = 0; i < adOrder.length; i++)
            {
                if (adType.equals(adOrder[i]))
                {
                    currentIndex = i;
                    break;
                }
            }

            if (currentIndex < adOrder.length - 1)
                adType = adOrder[currentIndex + 1];
            else
                adType = "none";
        }


        return adType;
    }

    public boolean isPending()
    {
        return adPending;
    }

    public void setSmartNativeAdListener(SmartNativeAdListener listener)
    {
        this.listener = listener;
    }

    /**
     * Lets the owner destroy the AdMob ads held by the latest listener; does nothing before the
     * first AdMob request.
     */
    public void destroyAdmobLoader()
    {
        if (adMobLoader != null)
            adMobLoader.destroyAds();
    }

    /**
     * Inflated without a parent; the constructor then adds it as the second child.
     */
    private FrameLayout inflateAdmobView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (FrameLayout) inflater.inflate(R.layout.article_native_admob, null);
    }

    /**
     * Resolves the next network after startType and starts its request, or ends the chain. The
     * frame itself becomes visible before the request while both child views stay hidden until an
     * ad arrives; when ads may not be shown the frame is reset without calling the listener.
     */
    private void loadAdOfType(Context context, String startType)
    {
        String type = resolveAdType(context, startType);

        if (canShowAds(context))
        {
            setVisibility(View.VISIBLE);
            switch (type)
            {
                case "admob":
                    loadAdmobAd(context);
                    break;
                case "facebook":
                    loadFacebookAd(context);
                    break;
                // End of the chain: clear the pending flag and hide the frame, then tell the
                // listener nothing is available.
                case "none":
                    reset();
                    if (listener != null)
                        listener.onAdUnavailable();
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "ArticleNativeAd.getNextAdType(" + startType + ") " +
                            "returned an unknown native Ad type: " + type);
            }
        }
        else
        {
            reset();
        }
    }

    /**
     * Inflated with this frame as parent for its layout parameters but not attached; the
     * constructor adds it as the first child.
     */
    private View inflateFacebookView(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.article_native_facebook, this, false);
    }

    private void hideAds()
    {
        if (facebookView != null)
            facebookView.setVisibility(View.GONE);
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);
    }

    /**
     * Starts an AdMob native request for content ads, plus app install ads when DeviceUtils allows
     * them, with adMobLoader as the listener for all of them. A call within 1500 ms of the last
     * request returns early without any callback, so adPending stays set until reset() runs.
     */
    private void loadAdmobAd(Context context)
    {
        if (!canRequestAdmob())
            return;

        NativeAdOptions options = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(1)
                .build();

        // Destroys the ads held by the previous listener before its reference is dropped.
        if (adMobLoader != null)
            adMobLoader.destroyAds();
        adMobLoader = new AdMobListener(context);
        AdLoader.Builder builder = new AdLoader.Builder(context, admobUnitId);

        if (DeviceUtils.supportsAppInstallAds(context))
            builder.forAppInstallAd(adMobLoader);
        builder.forContentAd(adMobLoader);

        builder.withAdListener(adMobLoader);
        builder.withNativeAdOptions(options);
        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
        // Stamped after loadAd so the next call measures its 1500 ms window from this request.
        admobRequestTime = System.currentTimeMillis();
    }

    /**
     * Replaces facebookAd with a new object for facebookPlacementId, passes a fresh
     * FacebookListener to its a(), then calls b() and stamps the request time. It returns early
     * under the same 1500 ms window as AdMob, except that a null facebookAd always lets the
     * request through.
     */
    private void loadFacebookAd(Context context)
    {
        if (!canRequestFacebook())
            return;

        if (facebookAd != null)
            facebookAd.u();
        facebookAd = new l(context, facebookPlacementId);
        facebookAd.a(new FacebookListener(context));
        facebookAd.b();
        facebookRequestTime = System.currentTimeMillis();
    }

    /**
     * True when the window's visible frame height, converted by DisplayUtils.pxToDp, is under 400.
     */
    private boolean isKeyboardOpen()
    {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return r != null && DisplayUtils.pxToDp(r.height()) < 400;
    }

    /**
     * Rereads the order on every refresh, so a changed remote value applies to the next chain; an
     * empty value clears adOrder instead of keeping the previous one.
     */
    private void readAdConfig()
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String adConfig = firebaseRemoteConfig.getString("article_native_ad");

        adOrder = null;
        if (!TextUtils.isEmpty(adConfig))
            adOrder = adConfig.split("-");
    }

    /**
     * Ads require both AdManager.shouldShowAds and AdAvailability.isAvailable to be true.
     */
    private boolean canShowAds(Context context)
    {
        boolean showAds = AdManager.shouldShowAds(context);
        boolean adAllowed = com.fenlerel.msdict.ads.AdAvailability.isAvailable(context);
        return showAds && adAllowed;
    }

    /**
     * True before the first request or once more than 1500 ms have passed: a request at time 10000
     * refuses calls up to and including 11500 and allows them from 11501.
     */
    private boolean canRequestAdmob()
    {
        return admobRequestTime == -1 ||
            System.currentTimeMillis() - admobRequestTime > 1500;
    }

    /**
     * Same 1500 ms window as canRequestAdmob, but a null facebookAd also allows a request.
     */
    private boolean canRequestFacebook()
    {
        return facebookRequestTime == -1 ||
            System.currentTimeMillis() - facebookRequestTime > 1500 || facebookAd == null;
    }

    /**
     * Clears adPending and hides the whole frame, then passes null to facebookAd.a(); after this,
     * late results from either network are dropped by the pending checks and refresh() may start a
     * new chain.
     */
    public void reset()
    {
        adPending = false;
        setVisibility(View.GONE);
        if (facebookAd != null)
            facebookAd.a((com.facebook.ads.d) null);
    }

    /**
     * Starts a new chain from the front of adOrder unless one is pending. While isKeyboardOpen()
     * is true nothing is requested; with a listener set the view is also reset and onAdUnavailable
     * is called, and without one nothing changes at all.
     */
    public void refresh(Context context)
    {
        if (isKeyboardOpen())
        {
            if (listener != null)
            {
                reset();
                listener.onAdUnavailable();
            }
        }
        else
        if (!isPending())
        {
            // Set before the chain starts, since every callback and showView check it.
            adPending = true;
            readAdConfig();
            // Starting from "none" yields adOrder[0], or the entry after a "none" entry if the
            // config contains one.
            loadAdOfType(context, "none");
        }
    }

    /**
     * Owner callbacks: onAdUnavailable when the chain ends or the keyboard check blocks the ad,
     * and onNativeAdLoaded with the network's ad object and the type "admob" or "facebook".
     */
    public interface SmartNativeAdListener
    {
        void onAdUnavailable();

        void onNativeAdLoaded(Object ad, String adType);
    }

    /**
     * Holds the context used for analytics events, for building the ad choices view and for
     * continuing the chain.
     */
    private class FacebookListener implements com.facebook.ads.d
    {
        private Context context;

        private FacebookListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void c(com.facebook.ads.a_2 ad)
        {
        }

        /**
         * Fills facebookView from facebookAd and reports it as a "facebook" ad. Both ad views are
         * hidden first; if nothing is pending the method stops there, leaving the slot empty. Each
         * step sits in its own NullPointerException catch that logs a separate AnalyticsLogger
         * event, so a missing view or value skips only that step and the rest still runs.
         */
        @Override
        public void a(com.facebook.ads.a_2 ad)
        {
            try
            {
                try
                {
                    hideAds();
                }
                catch (NullPointerException ex)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.1");
                }

                // Also stops when the Facebook layout was never inflated.
                if (!isPending() || facebookView == null)
                    return;

                try
                {
                    facebookView.setVisibility(View.VISIBLE);
                }
                catch (NullPointerException ex)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.2");
                }

                ImageView textImage = null;
                try
                {
                    textImage = (ImageView) facebookView.findViewById(R.id.imageLarge);
                }
                catch (NullPointerException ex)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.27");
                }
                ImageView iconImage = null;
                try
                {
                    iconImage = (ImageView) facebookView.findViewById(R.id.imageIcon);
                }
                catch (NullPointerException e)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.3");
                }
                Button callToAction = null;
                try
                {
                    callToAction = (Button) facebookView.findViewById(R.id.buttonCallToAction);
                }
                catch (NullPointerException e)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.4");
                }
                TextView title = null;
                try
                {
                    title = (TextView) facebookView.findViewById(R.id.textTitle);
                }
                catch (NullPointerException e)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.5");
                }
                TextView body = null;
                try
                {
                    body = (TextView) facebookView.findViewById(R.id.textBody);
                }
                catch (NullPointerException e)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.6");
                }
                LinearLayout adChoicesView = null;
                try
                {
                    adChoicesView = (LinearLayout)facebookView.findViewById(R.id.linearAdChoices);
                }
                catch (NullPointerException e)
                {
                    AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.7");
                }

                // The listener is notified only when facebookAd exists, since every field below is
                // read from it.
                if (facebookAd != null)
                {
                    try
                    {
                        facebookAd.u();
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.8");
                    }

                    l.a_2 coverImage = null;
                    try
                    {
                        coverImage = facebookAd.f();
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.28");
                    }
                    try
                    {
                        l.a(coverImage, textImage);
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.29");
                    }

                    l.a_2 icon = null;
                    try
                    {
                        icon = facebookAd.e();
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.9");
                    }
                    try
                    {
                        l.a(icon, iconImage);
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.10");
                    }

                    try
                    {
                        callToAction.setText(facebookAd.i());
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.11");
                    }

                    String titleStr = null;
                    try
                    {
                        titleStr = facebookAd.g();
                    }
                    catch (NullPointerException e)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.12");
                    }
                    // A null or empty title leaves the title view and both line limits as they
                    // were.
                    if (!TextUtils.isEmpty(titleStr))
                    {
                        // Long titles get two lines and the body one, short titles the reverse, so
                        // the pair shares three lines: a 24-character title gets 2 and 1, a
                        // 20-character one gets 1 and 2.
                        if (titleStr.length() > 20)
                        {
                            try
                            {
                                title.setMaxLines(2);
                            }
                            catch (NullPointerException ex)
                            {
                                AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.13");
                            }
                            try
                            {
                                body.setMaxLines(1);
                            }
                            catch (NullPointerException ex)
                            {
                                AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.14");
                            }
                        }
                        else
                        {
                            try
                            {
                                title.setMaxLines(1);
                            }
                            catch (NullPointerException ex)
                            {
                                AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.15");
                            }
                            try
                            {
                                body.setMaxLines(2);
                            }
                            catch (NullPointerException ex)
                            {
                                AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.16");
                            }
                        }
                        try
                        {
                            title.setText(titleStr);
                        }
                        catch (NullPointerException ex)
                        {
                            AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.17");
                        }
                    }
                    try
                    {
                        body.setText(facebookAd.h());
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.18");
                    }

                    // The object built from context and facebookAd becomes the only child of
                    // linearAdChoices, replacing whatever it held before.
                    com.facebook.ads.b adChoicesImage = null;
                    try
                    {
                        adChoicesImage = new com.facebook.ads.b(context, facebookAd, true);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.19");
                    }

                    try
                    {
                        adChoicesView.removeAllViews();
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.20");
                    }
                    try
                    {
                        adChoicesView.addView(adChoicesImage);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.21");
                    }

                    // These five views are handed to facebookAd.a() together with facebookView.
                    List<View> clickableViews = new ArrayList<>();
                    try
                    {
                        clickableViews.add(textImage);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
                    }
                    try
                    {
                        clickableViews.add(iconImage);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.22");
                    }
                    try
                    {
                        clickableViews.add(callToAction);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.23");
                    }
                    try
                    {
                        clickableViews.add(title);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.24");
                    }
                    try
                    {
                        clickableViews.add(body);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.25");
                    }
                    try
                    {
                        facebookAd.a(facebookView, clickableViews);
                    }
                    catch (NullPointerException ex)
                    {
                        AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.26");
                    }

                    // Reports the callback's ad argument rather than facebookAd.
                    if (listener != null)
                        listener.onNativeAdLoaded(ad, "facebook");
                }
            }
            catch (NullPointerException ex)
            {
                AnalyticsLogger.logEvent(context, "NativeFacebookListener.onAdLoaded.27");
            }
        }

        @Override
        public void b(com.facebook.ads.a_2 ad)
        {
        }

        /**
         * Moves on to the network after "facebook" in adOrder, but only while the request is still
         * pending; after reset() the chain stays ended.
         */
        @Override
        public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c adError)
        {
            if (isPending())
            {
                loadAdOfType(context, "facebook");
            }
        }
    }

    /**
     * Acts as the AdMob ad listener and as the loaded-ad listener for both install and content
     * ads; keeps the last ad of each kind so destroyAds() can release them when a new request
     * replaces this listener.
     */
    private class AdMobListener extends AdListener
        implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
                    NativeContentAd.OnContentAdLoadedListener
    {
        private Context context;
        private NativeAppInstallAd installAd;
        private NativeContentAd contentAd;

        private AdMobListener(Context context)
        {
            this.context = context;
        }

        private void destroyAds()
        {
            if (contentAd != null)
            {
                contentAd.destroy();
            }
            if (installAd != null)
            {
                installAd.destroy();
            }
        }

        /**
         * Hides both ad views and empties the container on every call, but adds and shows view
         * only while pending; a late ad therefore clears the slot without filling it.
         */
        private void showView(View view)
        {
            hideAds();
            adContainer.removeAllViews();
            if (isPending())
            {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(view);
            }
        }

        /**
         * Continues the chain after "admob" while pending, so the next network in adOrder, or
         * "none", is tried.
         */
        @Override
        public void onAdFailedToLoad(int i)
        {
            super.onAdFailedToLoad(i);

            if (isPending())
            {
                loadAdOfType(context, "admob");
            }
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened()
        {
            super.onAdOpened();
        }

        /**
         * Binds an app install ad into its own layout and shows it; each asset view is registered
         * on the NativeAppInstallAdView before setNativeAd is called.
         */
        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd)
        {
            installAd = appInstallAd;
            // Inflated against adContainer for its layout parameters without attaching; showView
            // adds it later.
            View view = LayoutInflater.from(context).inflate(R.layout.article_native_admob_install,
                    adContainer, false);

            NativeAppInstallAdView adView = (NativeAppInstallAdView) view
                    .findViewById(R.id.ad_install_native);

            ImageView imageLarge = (ImageView) adView.findViewById(R.id.imageLarge);
            // Get the headline view.
            TextView headlineView = (TextView) adView.findViewById(R.id.ad_install_text_headline);
            // Get the icon view.
            ImageView iconView = (ImageView) adView.findViewById(R.id.ad_install_image_icon);
            // Get the call to action view.
            Button callToActionView = (Button) adView.findViewById(R.id.ad_install_button);
            // Get the price view.
            TextView priceView = (TextView) adView.findViewById(R.id.ad_install_text_price);
            // Get the star rating view.
            RatingBar starRatingView = (RatingBar) adView.findViewById(R.id.ad_install_rating);


            // Only the first image is used; with none, the large image keeps what the layout gave
            // it.
            List<NativeAd.Image> images = appInstallAd.getImages();
            if (images != null && images.size() > 0)
            {
                NativeAd.Image image = images.get(0);
                if (image != null)
                {
                    imageLarge.setImageDrawable(image.getDrawable());
                }
            }


            headlineView.setText(appInstallAd.getHeadline());
            iconView.setImageDrawable(appInstallAd.getIcon().getDrawable());
            callToActionView.setText(appInstallAd.getCallToAction());

            // A null price leaves the price view as inflated; an empty one shows the free string
            // in upper case.
            CharSequence price = appInstallAd.getPrice();
            if (price != null)
            {
                if (price.length() > 0)
                {
                    priceView.setText(price);
                }
                else
                {
                    priceView.setText(context.getString(R.string.free).toUpperCase());
                }
            }

            // INVISIBLE rather than GONE keeps the rating's space in the layout; the rating is
            // parsed from the value's string form.
            if (appInstallAd.getStarRating() != null)
            {
                starRatingView.setVisibility(View.VISIBLE);
                starRatingView.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            }
            else
                starRatingView.setVisibility(View.INVISIBLE);

            adView.setHeadlineView(headlineView);
            adView.setImageView(imageLarge);
            adView.setIconView(iconView);
            adView.setCallToActionView(callToActionView);
            adView.setPriceView(priceView);
            adView.setStarRatingView(starRatingView);

            adView.setNativeAd(appInstallAd);

            // Shown first, then reported, and reported only while pending.
            showView(view);
            if (listener != null && isPending())
                listener.onNativeAdLoaded(appInstallAd, "admob");
        }

        /**
         * Binds a content ad: asset views are registered on NativeContentAdView first and then
         * filled through its getters, so the casts rely on the view types in the layout. The
         * layout is inflated without a parent.
         */
        @Override
        public void onContentAdLoaded(NativeContentAd contentAdLoaded)
        {
            contentAd = contentAdLoaded;
            View view = LayoutInflater.from(context).inflate(R.layout.article_native_admob_content, null);
            NativeContentAdView adView = (NativeContentAdView) view
                    .findViewById(R.id.native_ad_layout);

            adView.setImageView(adView.findViewById(R.id.imageLarge));
            adView.setLogoView(adView.findViewById(R.id.ad_content_icon));
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

            List<NativeAd.Image> images = contentAdLoaded.getImages();
            if (images != null && images.size() > 0)
            {
                NativeAd.Image image = images.get(0);
                if (image != null)
                {
                    ((ImageView) adView.getImageView()).setImageDrawable(image.getDrawable());
                }
            }

            ((TextView) adView.getHeadlineView()).setText(contentAdLoaded.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(contentAdLoaded.getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(contentAdLoaded.getAdvertiser());

            // A missing logo removes its view from the layout with GONE.
            NativeAd.Image logoImage = contentAdLoaded.getLogo();
            if (logoImage != null)
            {
                adView.getLogoView().setVisibility(View.VISIBLE);
                ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            }
            else
                adView.getLogoView().setVisibility(View.GONE);

            adView.setNativeAd(contentAdLoaded);

            // Unlike the install path, the listener is notified before the view is shown; neither
            // is told once no request is pending anymore.
            if (listener != null && isPending())
                listener.onNativeAdLoaded(contentAdLoaded, "admob");
            showView(view);
        }
    }
}
