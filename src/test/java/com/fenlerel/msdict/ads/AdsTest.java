package com.fenlerel.msdict.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.fenlerel.ArticlePopupManager;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Ads through the SDK stand-ins, which never fill, and the partner-app offers. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void unpaid() {
        MSDictApp.setPremium(false, activity);
        BillingManager.setPremium(false);
    }

    @Test
    public void bannerEndsOnTheHouseBannerAndIsGoneForPremiumUsers() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        SmartAdBanner banner = new SmartAdBanner(activity, null);
        // every network fails; Smaato answers nothing, so the banner's own 5 s timeout moves on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, banner.getVisibility());
        for (int i = 0; i < banner.getChildCount(); i++) {
            // child 3 is the go-premium image, the others the networks' views
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, banner.getChildAt(i).getVisibility());
        }

        MSDictApp.setPremium(true, activity);
        banner.load(activity);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(AdAvailability.isAvailable(activity));
    }

    @Test
    public void listAndArticleAdsFallBackToTheHouseBanner() {
        assertEquals(AdManager.ADTYPE_MS, AdManager.getInstance().getAdType(activity));
        assertNotNull(AdManager.getInstance().createAdView(activity, 320, 80));
    }

    @Test
    public void interstitialThatFailsToLoadLetsTheScreenGoOn() {
        InterstitialAdManager interstitial = new InterstitialAdManager(activity);
        interstitial.prepareAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(interstitial.showAd(activity));
    }

    /** The defaults list no partner app, so none is chosen; a stored offer is taken once its app is installed. */
    @Test
    public void acceptedPartnerAppGivesAdFreeDays() {
        OfferManager.initialize(activity);
        assertNull(ArticlePopupManager.getActiveOfferApp(activity));
        assertFalse(OfferManager.shouldShowOffer(activity));
        OfferManager.getInstance().setOfferApp("office", true, activity);
        assertFalse(OfferManager.acceptOffer(activity));

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.fenlerel.office";
        shadowOf(activity.getPackageManager()).installPackage(partner);
        assertTrue(OfferManager.acceptOffer(activity));
        assertFalse(OfferManager.getInstance().hasOfferExpired());
        assertFalse(AdManager.shouldShowAds(activity));
    }

    @Test
    public void analyticsCallsRun() {
        Context context = activity;
        AnalyticsLogger.logEvent(context, "Test_Event");
        AnalyticsLogger.logCardClick(context);
        AnalyticsLogger.logNotificationOpen(context, "com.fenlerel.msdict.intent.action.WOTD");
        AnalyticsLogger.logSearch(context, "word");
    }
}
