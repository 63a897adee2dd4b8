/*
 * Loads AdMob native ads, keeps the latest one in the shared NativeAdStore, and turns it into a
 * view or, failing that, the app's own go-premium banner. loadAds registers this object as both
 * the ad listener and the native-ad handler, so the load callbacks below receive the results. The
 * load handlers fetch a thumbnail on a worker thread and hand headline, body and bitmap to the
 * registered AdCallback. Static helpers decide whether ads may be shown, from the ad unit IDs held
 * by DictionaryManager and the billing, suspension and offer state. refreshAds caps reloads to one
 * every five seconds per instance.
 */
package com.fenlerel.msdict.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.ads.session.AdSession;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.NativeAdStore;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import lib.io.stream.util.StreamUtils;

public class AdManager extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
    /**
     * Set by loadAds and passed back to the callback from every load and failure handler.
     */
    private Context appContext;
    /**
     * The shared instance starts with no callback, so setCallback must run before results are
     * delivered.
     */
    private AdCallback callback;
    /**
     * Time in milliseconds of the last refreshAds call that passed the throttle; zero lets the
     * first call through.
     */
    private long lastLoadTime;
    /**
     * Created eagerly with a null callback; the public constructor can still make further
     * instances, each with its own throttle.
     */
    private static AdManager instance = new AdManager();

    private AdManager() {
        this(null);
    }

    public AdManager(AdCallback callback) {
        this.callback = callback;
        this.lastLoadTime = 0;
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions at or above the
     * request. For example, 1000 by 800 against 100 by 100 halves to 500 by 400, the scale climbs
     * 2, 4, 8 and stops at 16 since 400/16 is below 100, so 8 is returned. An image already within
     * bounds keeps 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int desiredWidth, int desiredHeight) {
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        int scale = 1;

        if (imageHeight > desiredHeight || imageWidth > desiredWidth) {
            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / scale) >= desiredHeight
                    && (halfWidth / scale) >= desiredWidth) {
                scale *= 2;
            }
        }

        return scale;
    }

    /**
     * Decodes in two passes: the first reads only the bounds to pick a sample size, the second
     * decodes the pixels at that size. Any exception is printed and null is returned.
     */
    public static Bitmap loadBitmap(URL uri, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = null;

        try {
            imageStream = uri.openStream();
            BitmapFactory.decodeStream(imageStream, null, options);
            // The bounds pass consumes the stream, so it is closed and the URL opened again before
            // the full decode.
            imageStream.close();

            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            imageStream = uri.openStream();
            byte[] data = StreamUtils.readBytes(imageStream);

            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    private View resolveView(final Context context, View view, int width, int height)
    {
        // With no native view the app's own go-premium banner is shown, sized in dp.
        if (view == null) {
            ImageView houseAd = new ImageView(context);
            houseAd.setImageResource(R.drawable.banner_go_premium);
            houseAd.setBackgroundResource(R.color.color_ad_background);
            houseAd.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dpToPx(width), (int) DisplayUtils.dpToPx(height)));
            if (context instanceof SmartAdBanner.GoPremiumListener) {
                houseAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SmartAdBanner.GoPremiumListener) context).onGoPremiumClicked();
                    }
                });
            }
            view = houseAd;
        }
        return view;
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Fills the install-ad layout and registers each asset view with the ad view; setNativeAd
     * comes last so the SDK sees the registered views.
     */
    private void populateInstallAdView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        TextView headLineView = (TextView) adView.findViewById(R.id.ad_install_text_headline);
        TextView bodyView = (TextView) adView.findViewById(R.id.ad_install_text_body);
        ImageView iconView = (ImageView) adView.findViewById(R.id.ad_install_image_icon);
        Button button = (Button) adView.findViewById(R.id.ad_install_button);
        ImageView imageGooglePlay = (ImageView) adView.findViewById(R.id.imageGooglePlay);
        RatingBar ratingBar = (RatingBar) adView.findViewById(R.id.ad_install_rating);

        List<NativeAd.Image> images = nativeAppInstallAd.getImages();
        NativeAd.Image image;
        if (images != null && images.size() > 0) {
            image = images.get(0);
        } else {
            image = nativeAppInstallAd.getIcon();
        }

        headLineView.setText(nativeAppInstallAd.getHeadline());
        bodyView.setText(nativeAppInstallAd.getBody());
        iconView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        button.setText(nativeAppInstallAd.getCallToAction());
        String store = nativeAppInstallAd.getStore();
        // The badge shows only for an exact store string match; INVISIBLE keeps its layout space
        // either way.
        if ("Google Play".equals(store)) imageGooglePlay.setVisibility(View.VISIBLE);
        else imageGooglePlay.setVisibility(View.INVISIBLE);
        String price = nativeAppInstallAd.getPrice();

        if (nativeAppInstallAd.getStarRating() != null) {
            ratingBar.setVisibility(View.VISIBLE);
            // The rating goes through its string form, so a star rating of 4.5 becomes the float
            // 4.5.
            ratingBar.setRating(Float.valueOf(nativeAppInstallAd.getStarRating().toString()));
        } else
            ratingBar.setVisibility(View.INVISIBLE);
        adView.setHeadlineView(headLineView);
        adView.setBodyView(bodyView);
        adView.setIconView(iconView);
        adView.setCallToActionView(button);
        adView.setStarRatingView(ratingBar);
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Binds headline, call-to-action and advertiser text; an image view is registered only when
     * the ad has at least one image, and it then shows the first one.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));
        String headLine = nativeContentAd.getHeadline().toString();

        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> nativeAdImages = nativeContentAd.getImages();
        NativeAd.Image image = null;
        if (nativeAdImages.size() > 0) {
            image = nativeAdImages.get(0);
            adView.setImageView(adView.findViewById(R.id.ad_content_icon));
            ((ImageView) adView.getImageView()).setImageDrawable(image.getDrawable());
        }
        adView.setNativeAd(nativeContentAd);

    }

    /**
     * True when at least one banner source is set up (an AdMob or Facebook banner ID, or both
     * Smaato IDs) and shouldShowAds allows ads; shouldShowAds is checked only if some ID exists.
     */
    public static boolean isAdsConfigured(Context context) {

        boolean isAdsConfigured = false;

        String admobBannerId = DictionaryManager.getInstance(context).getAdmobBannerId();
        String facebookBannerId = DictionaryManager.getInstance(context).getFacebookBannerId();
        isAdsConfigured = (!TextUtils.isEmpty(admobBannerId) || !TextUtils.isEmpty(facebookBannerId) || hasSmaatoBannerIds(context));

        if (isAdsConfigured) {
            isAdsConfigured &= shouldShowAds(context);
        }

        return isAdsConfigured;
    }


    /**
     * Thumbnails are decoded at a sample size aimed at 100 by 100 pixels.
     */
    private static Bitmap loadThumbnail(URL url) {
        return loadBitmap(url, 100, 100);
    }


    public static boolean hasAdmobNativeId(Context context) {
        String admobNativeId = DictionaryManager.getInstance(context).getAdmobNativeId();
        return !TextUtils.isEmpty(admobNativeId);
    }

    public static boolean hasFacebookNativeId(Context context) {
        String facebookNativeId = DictionaryManager.getInstance(context).getFacebookNativeId();
        return !TextUtils.isEmpty(facebookNativeId);
    }

    public static boolean hasSmaatoBannerIds(Context context) {
        boolean validIds;
        long publisherId;
        long adSpaceId;

        DictionaryManager manager = DictionaryManager.getInstance(context);
        publisherId = manager.getSmaatoPublisherId();
        adSpaceId = manager.getSmaatoBannerSpaceId();

        // -1 marks an unset ID; both the shared publisher ID and the banner space ID must be set.
        validIds = publisherId != -1 && adSpaceId != -1;

        return validIds;
    }

    public static boolean hasSmaatoInterstitialIds(Context context) {
        boolean validIds;
        long adSpaceId;
        long publisherId;

        DictionaryManager manager = DictionaryManager.getInstance(context);
        publisherId = manager.getSmaatoPublisherId();
        adSpaceId = manager.getSmaatoInterstitialSpaceId();

        // Uses the same publisher ID as the banner check but the interstitial space ID.
        validIds = publisherId != -1 && adSpaceId != -1;

        return validIds;
    }

    public static boolean hasFacebookInterstitialId(Context context) {
        String facebookInterstitialId = DictionaryManager.getInstance(context).getFacebookInterstitialId();
        return !TextUtils.isEmpty(facebookInterstitialId);
    }


    /**
     * False for a null context. Otherwise ads show only when billing allows them, ads are not
     * suspended, and the offer handler returns false; the offer handler runs on every call with a
     * context.
     */
    public static boolean shouldShowAds(Context context) {

        boolean shouldShowAds = false;

        if (context != null) {
            AdSession adSession = new AdSession();
            boolean purchased = BillingManager.shouldShowAds(context) && !MSDictApp.isAdsSuspended();
            adSession.attach(context);

            if (!OfferManager.handleOfferState(context) && purchased)
            {
                shouldShowAds = true;
            }
        }

        return shouldShowAds;
    }

    /**
     * Returns null when the native view cannot be built; the other type resolves to the app's own
     * go-premium banner.
     */
    public View createAdView(Context context, int width, int height) {
        View adView = null;
        // getAdType returns only one of the two constants, so exactly one branch runs.
        String adType = getAdType(context);
        if (adType.equals(ADTYPE_GOOGLE)) {
            adView = createContentAdView(context);
        } else if (adType.equals(ADTYPE_MS)) {
            adView = resolveView(context, null, width, height);
        }

        return adView;
    }

    public static final String ADTYPE_GOOGLE = "GoogleAd";
    public static final String ADTYPE_MS = "MSAd";

    /**
     * Content ads are always requested, and app-install ads only on devices that support them;
     * results arrive through the load handlers below.
     */
    public void loadAds(Context context, String adUnitID) {
        appContext = context;

        NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitID);
        builder.forContentAd(this);

        builder.withAdListener(this).withNativeAdOptions(adOptions);
        if (DeviceUtils.supportsAppInstallAds(context))
            builder.forAppInstallAd(this);
        AdLoader adLoader = builder.build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks the shared store, so an ad loaded by any instance counts.
     */
    public boolean hasMonetizationAd() {
        boolean hasContentAd = NativeAdStore.getInstance().getContentAd() != null;
        boolean hasAppInstallAd = NativeAdStore.getInstance().getAppInstallAd() != null;

        return (hasContentAd || hasAppInstallAd);
    }

    /**
     * A stored content ad takes precedence over a stored app-install ad; with neither, null is
     * returned.
     */
    public View createContentAdView(Context context) {
        View adView = null;
        if (NativeAdStore.getInstance().getContentAd() != null) {
            adView = View.inflate(context, R.layout.native_ad_content, null);
            NativeContentAdView nativeContentAdView = (NativeContentAdView) adView.findViewById(R.id.native_ad_layout);
            populateContentAdView(NativeAdStore.getInstance().getContentAd(), nativeContentAdView);
        } else if (NativeAdStore.getInstance().getAppInstallAd() != null) {
            adView = View.inflate(context, R.layout.native_ad_install, null);
            NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) adView.findViewById(R.id.ad_install_native);
            populateInstallAdView(NativeAdStore.getInstance().getAppInstallAd(), appInstallAdView);
        }
        return adView;
    }


    public String getAdType(Context context) {
        boolean hasGoogleAd = AdManager.getInstance().hasMonetizationAd();
        boolean hasMSAd = AdAvailability.isAvailable(context);
        // The native type is chosen only when a native ad is stored and AdAvailability also
        // reports ads available; every other case uses the app's own banner.
        return (hasGoogleAd && hasMSAd) ? ADTYPE_GOOGLE : ADTYPE_MS;
    }

    /**
     * The timestamp is updated before the ID and availability checks, so a call that loads nothing
     * still starts a new five-second window. Calls at 0 and 3000 ms: the second returns early; one
     * at 6000 ms goes on.
     */
    public void refreshAds(Context context) {
        long now = System.currentTimeMillis();
        if (now - lastLoadTime < 5000) return;//prevent ad refresh too often
        lastLoadTime = now;
        String id = DictionaryManager.getInstance(context).getAdmobListNativeId();
        if (id != null && AdAvailability.isAvailable(context)) {
            loadAds(context, id);
        }

    }


    /**
     * onAdReady receives 302 for app-install ads and 301 for content ads; the bitmap is null when
     * the content ad has no logo or image, and also when the download fails.
     */
    public interface AdCallback {
        public void onAdReady(Context context, String headline, String body, Bitmap bitmap, int adType);
        public void onAdFailed(Context context);
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        // Forwards load failures to the callback along with the context saved by loadAds.
        if (callback != null) callback.onAdFailed(appContext);
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }

    @Override
    public void onAppInstallAdLoaded(final NativeAppInstallAd nativeAppInstallAd) {
        NativeAdStore.getInstance().setAppInstallAd(nativeAppInstallAd);
        try {
            final URL url = new URL(nativeAppInstallAd.getIcon().getUri().toString());
            final String headline = nativeAppInstallAd.getHeadline().toString();
            final String body = nativeAppInstallAd.getBody().toString();
            // On the worker thread the store is set to this install ad alone, clearing any content
            // ad, before the thumbnail download. onAdReady is then called on that worker thread.
            Runnable logoDownloader = new Runnable() {
                @Override
                public void run() {
                    NativeAdStore.getInstance().setAppInstallAd(nativeAppInstallAd);
                    NativeAdStore.getInstance().setContentAd((NativeContentAd) null);

                    Bitmap logo = loadThumbnail(url);
                    if (callback != null) callback.onAdReady(appContext, headline, body, logo, 302);
                }
            };
            Thread t = new Thread(logoDownloader);
            t.start();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

    }

    @Override
    public void onContentAdLoaded(final NativeContentAd contentAd) {
        NativeAdStore.getInstance().setContentAd(contentAd);

        final String headline = contentAd.getHeadline().toString();
        final String body = contentAd.getBody().toString();

        // The logo is preferred, then the first image; with neither, onAdReady is called on the
        // calling thread with a null bitmap.
        NativeAd.Image logo = contentAd.getLogo();
        if (logo == null) {
            List<NativeAd.Image> images = contentAd.getImages();
            if (images.size() > 0)
                logo = images.get(0);
        }

        if (logo != null) {
            try {
                final URL url = new URL(logo.getUri().toString());
                Runnable logoDownloader = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The store is made to hold this content ad alone, clearing any
                            // app-install ad, before the download; errors inside the worker are
                            // printed, so the callback may never fire.
                            NativeAdStore.getInstance().setContentAd(contentAd);
                            NativeAdStore.getInstance().setAppInstallAd((NativeAppInstallAd) null);

                            final Bitmap logo = loadThumbnail(url);
                            if (callback != null)
                                callback.onAdReady(appContext, headline, body, logo, 301);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }

                    }
                };

                Thread t = new Thread(logoDownloader);
                t.start();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } else
            if (callback != null)
                callback.onAdReady(appContext, headline, body, null, 301);
    }


}
