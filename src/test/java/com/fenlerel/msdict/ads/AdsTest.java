package com.fenlerel.msdict.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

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
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void acceptedPartnerAppGivesAdFreeDays() {
        Map<String, String> packages = new HashMap<>();
        packages.put("office", "com.fenlerel.office");
        packages.put("file_commander", "com.fenlerel.fileman");
        packages.put("ub_reader", "com.fenlerel.ubreader_west");
        packages.put("quick_pdf_scanner", "com.fenlerel.mobiscanner");
        packages.put("translator", "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
        OfferManager.initialize(activity);
        String app = ArticlePopupManager.getActiveOfferApp(activity);
        assertNotNull(app);
        assertFalse(OfferManager.acceptOffer(activity));

        PackageInfo partner = new PackageInfo();
        partner.packageName = packages.get(app);
        shadowOf(activity.getPackageManager()).installPackage(partner);
        assertTrue(OfferManager.acceptOffer(activity));
        assertTrue(OfferManager.getInstance().getAdFreeDays() > SerialManager.currentDay());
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
