package com.fenlerel.msdict.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenlerel.ArticlePopupManager;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Ads through the SDK stand-ins, which never fill, and the partner-app offers. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void unpaid() {
        // Both flags are reset, because either one left on would hide ads in the next test.
        MSDictApp.setPremium(false, activity);
        BillingManager.setPremium(false);
    }

    @Test
    public void bannerEndsOnTheHouseBannerAndIsGoneForPremiumUsers() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        // facebookAds is static and shared, so the count is taken before this banner adds its own
        // view to it.
        int facebookBanners = SmartAdBanner.facebookAds.size();
        SmartAdBanner banner = new SmartAdBanner(activity, null);
        // every network fails; Smaato answers nothing, so the banner's own 5 s timeout moves on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, banner.getVisibility());
        for (int i = 0; i < banner.getChildCount(); i++) {
            // child 3 is the go-premium image, the others the networks' views
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, banner.getChildAt(i).getVisibility());
        }

        MSDictApp.setPremium(true, activity);
        // Reloading after premium is set hides the whole banner instead of picking a network.
        banner.load(activity);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(AdAvailability.isAvailable(activity));

        banner.destroy(); // as its activity is destroyed: nothing holds its Facebook banner any more
        assertEquals(facebookBanners, SmartAdBanner.facebookAds.size());
    }

    @Test
    public void listAndArticleAdsFallBackToTheHouseBanner() {
        // With every network unfilled, the ad type falls back to ADTYPE_MS.
        assertEquals(AdManager.ADTYPE_MS, AdManager.getInstance().getAdType(activity));
        assertNotNull(AdManager.getInstance().createAdView(activity, 320, 80));
    }

    @Test
    public void interstitialThatFailsToLoadLetsTheScreenGoOn() {
        InterstitialAdManager interstitial = new InterstitialAdManager(activity);
        interstitial.prepareAd(activity);
        // Idling the main looper delivers the no-fill answer that AdRequest posts, so the
        // interstitial is known to be unloaded before showAd is called.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(interstitial.showAd(activity));
    }

    /**
     * A fetched config offers the office app at the first article, though the popup rotation stored
     * a place in a longer list; installing the app takes the offer for its ad-free days.
     */
    @Test
    public void fetchedPartnerOfferIsShownAndTakenOnceItsAppIsInstalled() throws Exception {
        Files.write(new File(activity.getFilesDir(), FirebaseRemoteConfig.FETCHED_FILE).toPath(), ("<defaultsMap>"
                + "<entry><key>offer_apps</key><value>office</value></entry>"
                + "<entry><key>ad_free_days_office</key><value>30</value></entry>"
                + "<entry><key>article_popup_types</key><value>OfferApp</value></entry></defaultsMap>").getBytes());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("clear-data", true).commit(); // fetch at this start
        // Index 3 lies past the end of the one-entry OfferApp list, so the rotation has to cope
        // with a stored index out of range.
        activity.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE).edit().putInt("index-commercial-type", 3).commit();
        for (String name : new String[] {"items", "currentItem"}) { // the popup rotation, as in a new process
            Field field = ArticlePopupManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the target sets the static fields, and setAccessible lets reflection
            // write them.
            field.set(null, null);
        }
        DictionaryManager.reset(activity); // as in a new process, with a dictionary queue of its own
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(() -> DictionaryManager.getInstance(activity).isLoaded() && OfferManager.shouldShowOffer(activity)); // the start has fetched
        // An empty search fills the results list so that there is a first article to open.
        main.get().onSearchFor("", false);
        shadowOf(Looper.getMainLooper()).idle();
        SearchResultsView list = (SearchResultsView) main.get().findViewById(R.id.search_results);
        idle(() -> list.getAdapter().getCount() > 0);
        // Opening the first article is what brings up the popup.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        idle(() -> main.get().getSupportFragmentManager().findFragmentByTag(OfferAppDialogFragment.TAG) != null);

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.fenlerel.office";
        shadowOf(activity.getPackageManager()).installPackage(partner);
        // Pausing and resuming lets the activity notice the newly installed partner package.
        main.pause().resume();
        assertEquals("office", OfferManager.getInstance().getPendingOfferApp());
        assertFalse(OfferManager.getInstance().hasOfferExpired());
        // The offer's ad-free days have started, so ads are switched off.
        assertFalse(AdManager.shouldShowAds(activity));
    }

    /**
     * Polls up to 250 times, idling the main looper and then sleeping 20 ms, about 5 s in all, so
     * work on background threads can post its results. The last assert fails if the condition
     * never held.
     */
    private static void idle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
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
