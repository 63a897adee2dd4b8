/*
 * Decides which promotional screen, if any, the app shows. One screen can be picked per article
 * view from a rotation set up through Firebase Remote Config, and another from the start, resume
 * and article triggers. getPopupToShow first syncs the ad state and the daily reset, then tries a
 * forced premium screen, then a download prompt, and finally the rotation, whose CommercialItem
 * list is ordered by the "article_popup_types" string. Rotation progress lives in the
 * "popup_on_article" preferences: the popup counter, the rotation position and the counter value
 * of the last shown item. Session flags such as the trigger flags and licenseShown are static
 * fields shared by every call, and all trigger methods funnel into getTriggeredType.
 */
package com.fenlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.device.DeviceChecker;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.RateHelper;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RatePrompt;
import com.fenlerel.msdict.viewer.dialogs.PurchaseState;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ArticlePopupManager {
    /**
     * Set by triggerOnStart; canShowInterstitial needs it before any non-license start screen can
     * be chosen.
     */
    public static boolean interstitialAllowed = false;
    /**
     * Set inside shouldShowLicense when the agreement is due; from then on getStartScreenType
     * picks LicenseAgreement.
     */
    public static boolean licenseShown = false;
    /**
     * Holds the agreement text last read by readLicenseAgreement, with "\r\n" turned into "\n".
     */
    public static String licenseText;
    public static boolean unusedFlag = false;
    /**
     * Once true, shouldPromptDownload returns false for the rest of the process; saveState and
     * restoreState carry it across a Bundle.
     */
    public static boolean downloadPromptSuppressed = false;
    /**
     * Set when getPopupToShow returns Download, so that prompt is offered at most once per
     * process.
     */
    public static boolean downloadShown = false;
    public static boolean active = true;
    public static boolean downloadPromptFromArticle = false;
    public static boolean downloadPromptAnswered = false;
    /**
     * Rotation entry due next; null means it must be reloaded from items at the position stored
     * under "index-commercial-type".
     */
    private static CommercialItem currentItem;
    /**
     * Eligible items in configured order; null until the first getPopupToShow, and rebuilt when
     * the ad state flips.
     */
    private static ArrayList<CommercialItem> items;
    private static boolean resumeTriggered = false;
    private static boolean articleTriggered = false;
    /**
     * Set once a trigger returns a screen; after that canShowInterstitial stays false.
     */
    private static boolean popupShown = false;

    /**
     * Gap in popup-counter steps between the last shown item and the next showing of the item that
     * leads the config; only isRemoteOffsetDue uses it. The long is narrowed to int.
     */
    private static int getArticlePopupInterval() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("article_popup_interval");
    }

    /**
     * Returns the current rotation item's type when it is due at popupIndex, or None. On a hit it
     * records the index, moves the rotation one step and reloads currentItem.
     */
    private static CommercialType checkArticleDue(Context context, int popupIndex) {
        CommercialType type = CommercialType.None;

        // Loaded lazily because resetOnInstallDayChange and updateAdState clear it.
        if (currentItem == null) {
            currentItem = loadCurrentItem(context);
        }

        if (isCommercialDue(context, popupIndex)) {
            type = currentItem.type;
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Recording the counter here gives isOffsetDue and isRemoteOffsetDue the point they
            // measure the next item's distance from.
            prefsEditor.putInt("index-last-commercial", popupIndex);
            advanceCommercialType(prefs, prefsEditor);
            prefsEditor.commit();

            // Reloaded after advancing, so the next call tests the following item in the rotation.
            currentItem = loadCurrentItem(context);
        }

        return type;
    }

    /**
     * Marks that an article was opened; this is one of the three triggers canShowInterstitial
     * needs.
     */
    public static CommercialType triggerArticle(Context context, String action) {
        articleTriggered = true;
        return getTriggeredType(context, action);
    }

    /**
     * Builds the unordered candidate list, one item per CommercialType except None, and each item
     * must pass shouldShowItem. GoPremium is the only type kept on the free variant and on billing
     * builds; the rest are dropped there.
     */
    public static ArrayList<CommercialItem> getAvailableCommercials(Context context) {
        ArrayList<CommercialItem> temp = new ArrayList<>();

        CommercialItem item = CommercialItem.fromType(CommercialType.Download);
        if (shouldShowItem(item) && !MSDictApp.isFreeVariant(context) && !MSDictApp.isBillingBuild(context)) {
            temp.add(item);
        }

        item = CommercialItem.fromType(CommercialType.GoPremium);
        if (shouldShowItem(item)) {
            temp.add(item);
        }

        item = CommercialItem.fromType(CommercialType.Interstitial);
        if (shouldShowItem(item) && !MSDictApp.isFreeVariant(context) && !MSDictApp.isBillingBuild(context)) {
            temp.add(item);
        }

        item = CommercialItem.fromType(CommercialType.LicenseAgreement);
        if (shouldShowItem(item) && !MSDictApp.isFreeVariant(context) && !MSDictApp.isBillingBuild(context))
            temp.add(item);

        item = CommercialItem.fromType(CommercialType.OfferApp);
        if (shouldShowItem(item) && !MSDictApp.isFreeVariant(context) && !MSDictApp.isBillingBuild(context))
            temp.add(item);

        item = CommercialItem.fromType(CommercialType.Rate);
        if (shouldShowItem(item) && !MSDictApp.isFreeVariant(context) && !MSDictApp.isBillingBuild(context))
            temp.add(item);

        item = CommercialItem.fromType(CommercialType.RemoveAds);
        if (shouldShowItem(item) && !MSDictApp.isFreeVariant(context) && !MSDictApp.isBillingBuild(context))
            temp.add(item);

        return temp;
    }

    /**
     * Returns the items in the order their names appear in "article_popup_types", leaving out
     * unmatched names and unlisted items. Interstitial only matches while AdManager.shouldShowAds
     * is true. For example, config "Rate-GoPremium" with candidates GoPremium and Rate gives
     * [Rate, GoPremium].
     */
    private static ArrayList<CommercialItem> filterByConfiguredOrder(Context context, ArrayList<CommercialItem> filtered) {
        ArrayList<CommercialItem> ordered = new ArrayList<>();
        String[] types = getArticlePopupTypes();
        if (types != null) {
            for (String name : types) {
                for (CommercialItem item : filtered) {
                    if (AdManager.shouldShowAds(context) || item.type != CommercialType.Interstitial) {
                        if (item.type.toString().equals(name)) {
                            ordered.add(item);
                            // Removing from the list being iterated works only because the loop
                            // breaks right after it. Because the item is removed, a name repeated
                            // in the config cannot match the same item twice. The caller's list is
                            // changed.
                            filtered.remove(item);
                            break;
                        }
                    }
                }
            }
        }
        return ordered;
    }

    /**
     * Moves the stored rotation position forward by one and wraps to 0 at items.size(), so with
     * three items position 2 becomes 0. It only writes to the editor; the caller must commit.
     */
    private static void advanceCommercialType(SharedPreferences prefs, SharedPreferences.Editor prefsEditor) {
        int commercialIndex = prefs.getInt("index-commercial-type", 0);
        commercialIndex++;
        if (commercialIndex >= items.size())
            commercialIndex = 0;
        prefsEditor.putInt("index-commercial-type", commercialIndex);
    }

    /**
     * Restores the suppression flag that saveState wrote under the same key.
     */
    public static void restoreState(Bundle savedInstanceState) {
        downloadPromptSuppressed = savedInstanceState.getBoolean("suppres-download-prompt");
    }

    /**
     * True when the current item leads the config and the counter equals its own first index; this
     * is how the leading item is shown the first time.
     */
    private static boolean isCurrentArticleIndex(int index) {
        return isFirstInConfig(currentItem) && currentItem.firstIndex == index;
    }

    /**
     * For items after the leader, the item is due when the counter is exactly its first index past
     * the counter value of the last shown item.
     */
    private static boolean isOffsetDue(int index, int offset) {
        return !isFirstInConfig(currentItem) && (currentItem.firstIndex + offset) == index;
    }

    /**
     * An item is a candidate when it leads the config, or otherwise has a non-zero first index;
     * the null item from fromType(None) never is.
     */
    private static boolean shouldShowItem(CommercialItem item) {
        boolean offset = item != null && item.firstIndex != 0 && !isFirstInConfig(item);
        boolean current = item != null && isFirstInConfig(item);
        return offset || current;
    }

    /**
     * Maps "commercial_screen_type": "buy" gives GoPremium, "removeAds" gives RemoveAds and
     * "offerApp" gives OfferApp. Any other value, or commercials being disabled for this build,
     * gives None.
     */
    public static CommercialType getRemoteScreenType(Context context) {
        CommercialType type = CommercialType.None;
        if (isCommercialEnabled(context)) {
            String screenType = FirebaseRemoteConfig.getInstance().getString("commercial_screen_type");
            switch (screenType) {
                case "buy":
                    type = CommercialType.GoPremium;
                    break;
                case "removeAds":
                    type = CommercialType.RemoveAds;
                    break;
                case "offerApp":
                    type = CommercialType.OfferApp;
                    break;
            }
        }
        return type;
    }

    /**
     * Sets no flag, so it can only yield a screen if the other triggers already set theirs or the
     * license is due.
     */
    public static CommercialType triggerDefault(Context context, String action) {
        return getTriggeredType(context, action);
    }

    /**
     * The key matches restoreState and the preference read in shouldPromptDownload.
     */
    public static void saveState(Bundle outState) {
        outState.putBoolean("suppres-download-prompt", ArticlePopupManager.downloadPromptSuppressed);
    }

    /**
     * For the leading item after its first showing, it is due "article_popup_interval" steps past
     * the last shown counter, so the whole rotation repeats with that gap.
     */
    private static boolean isRemoteOffsetDue(int index, int offset) {
        return isFirstInConfig(currentItem) && (getArticlePopupInterval() + offset) == index;
    }

    /**
     * Compares the enum name with the first config entry, so configured names must match the enum
     * constants exactly, case included.
     */
    private static boolean isFirstInConfig(ArticlePopupManager.CommercialItem item) {
        String[] types = getArticlePopupTypes();
        return item.type.toString().equals(types[0]);
    }

    private static String[] getArticlePopupTypes() {
        String types_remote = FirebaseRemoteConfig.getInstance().getString("article_popup_types");
        // Splits the config on "-", so "GoPremium-RemoveAds" gives two names.
        return types_remote == null ? null : types_remote.split("-");
    }


    /**
     * Example with config "GoPremium-RemoveAds", GoPremium first 3, RemoveAds first 5 and interval
     * 10. Counter 3 shows GoPremium (last = 3). Counter 8 shows RemoveAds, since 5 + 3 = 8 (last =
     * 8). Counter 18 shows GoPremium again, since 10 + 8 = 18.
     */
    private static boolean isCommercialDue(Context context, int index) {
        int lastIndex = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE).getInt("index-last-commercial", 0);
        return isCurrentArticleIndex(index) || isOffsetDue(index, lastIndex) || isRemoteOffsetDue(index, lastIndex);
    }

    /**
     * Marks a resume; together with triggerOnStart and triggerArticle it opens
     * canShowInterstitial.
     */
    public static CommercialType triggerOnResume(Context context, String action) {
        resumeTriggered = true;
        return getTriggeredType(context, action);
    }

    // Picks the first configured app that can still be offered and remembers it.
    public static String getActiveOfferApp(Context context) {
        // A previously stored offer wins; "offer_apps" is scanned only when none is stored.
        OfferManager om = OfferManager.getInstance();
        String offerAppName = om.getOfferApp();
        if (offerAppName == null) {
            String offerApps = FirebaseRemoteConfig.getInstance().getString("offer_apps");

            String[] offers = null;
            if (!TextUtils.isEmpty(offerApps))
                offers = offerApps.split("-");

            if (offers != null) {
                // Names are tried in config order and the first recognized, eligible one wins;
                // unknown names are skipped. Each eligibility check also gets the whole config
                // string.
                for (String app : offers) {
                    if (app.equals("translator") && OfferManager.isTranslatorOfferEligible(context, offerApps)) {
                        offerAppName = "translator";
                        break;
                    }
                    if (app.equals("quick_pdf_scanner") && OfferManager.isQuickPdfOfferEligible(context, offerApps)) {
                        offerAppName = "quick_pdf_scanner";
                        break;
                    }
                    if (app.equals("office") && OfferManager.isOfficeOfferEligible(context, offerApps)) {
                        offerAppName = "office";
                        break;
                    }
                    if (app.equals("file_commander") && OfferManager.isFileCommanderOfferEligible(context, offerApps)) {
                        offerAppName = "file_commander";
                        break;
                    }
                    if (app.equals("ub_reader") && OfferManager.isUbReaderOfferEligible(context, offerApps)) {
                        offerAppName = "ub_reader";
                        break;
                    }
                }
            }
            // Stored through OfferManager, so later calls return the same app without rescanning.
            if (offerAppName != null)
                OfferManager.getInstance().setOfferApp(offerAppName, true, context);
        }
        return offerAppName;
    }

    /**
     * Marks an app start and allows the interstitial path.
     */
    public static CommercialType triggerOnStart(Context context, String action) {
        interstitialAllowed = true;
        return getTriggeredType(context, action);
    }

    /**
     * Returns the screen for the current article view. An offline dictionary with no days left
     * forces GoPremium, then a due download prompt wins, then the rotation. Only the rotation
     * branch moves the per-day popup counter, and it moves it whether or not an item was due.
     */
    public static CommercialType getPopupToShow(Context context) {
        updateAdState(context);

        // Must run before the rotation check so that a new day starts from counter 0 and the first
        // item.
        resetOnInstallDayChange(context);

        CommercialType type = CommercialType.None;
        if (items == null) {
            rebuildItems(context);
        }

        RegistrationManager regManager = RegistrationManager.getInstance(context);
        DictionaryManager manager = DictionaryManager.getInstance(context);
        if (manager.isOffline() && regManager.getDaysLeft() <= 0) {
            type = CommercialType.GoPremium;
        } else if (shouldPromptDownload(context)) {
            type = CommercialType.Download;
            downloadShown = true;
        } else if (!items.isEmpty() && isCommercialEnabled(context)) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // The current popup index is checked, the next one is stored.
            int popupIndex = prefs.getInt("index-popup", 0);
            type = checkArticleDue(context, popupIndex);

            // Rate replaces whichever rotation item was due, but only on a hit, so the rotation
            // still advances.
            if (type != CommercialType.None && shouldShowRate(context)) {
                type = CommercialType.Rate;
            }

            prefsEditor.putInt("index-popup", popupIndex + 1);
            prefsEditor.commit();
        }

        return type;
    }

    public static CommercialType getScreenType(Context context) {
        // Same result as getRemoteScreenType.
        return getRemoteScreenType(context);
    }

    private static CommercialType getStartScreenType(Context context, String action) {
        CommercialType type = CommercialType.None;

        // The license agreement takes priority over every other start screen.
        // canShowPopup has just set licenseShown when the agreement is due.
        if (licenseShown)
            type = CommercialType.LicenseAgreement;
        else {
            final boolean remoteTrigger = (action == null || "com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(action));
            // Non-license start screens are considered only when the build has no fixed pricing
            // and is not pro, or when billing inventory is loaded.
            final boolean billingInactive = (!MSDictApp.isFixedPricing(context) && !MSDictApp.isProBuild(context)) || BillingManager.isInventoryLoaded();
            if (remoteTrigger && billingInactive) {
                final boolean rmAdsEnabled = FirebaseRemoteConfig.getInstance().getBoolean("on_start_remove_ads_enabled");

                final String rmAdsDicts = FirebaseRemoteConfig.getInstance().getString("dicts_with_remove_ads");
                final boolean freemium = MSDictApp.isFreemiumEdition(context);
                // A "dicts_with_remove_ads" value of "all" enables the screen for every edition;
                // "freemium" enables it only for the freemium edition.
                final boolean rmAdsDictsEnabled = "all".equals(rmAdsDicts) || (freemium && "freemium".equals(rmAdsDicts));

                // Preference order is RemoveAds, then OfferApp, then GoPremium; if none applies
                // the result stays None.
                if (rmAdsEnabled && rmAdsDictsEnabled && !PurchaseState.isAdsRemoved(context)) {
                    type = CommercialType.RemoveAds;
                } else if (FirebaseRemoteConfig.getInstance().getBoolean("on_start_offer_app") && DeviceChecker.isSupportedDevice(context)
                        && getActiveOfferApp(context) != null) {
                    type = CommercialType.OfferApp;
                } else if (FirebaseRemoteConfig.getInstance().getBoolean("on_start_buy_screen_enabled")) {
                    type = CommercialType.GoPremium;
                }
            }
        }
        return type;
    }

    /**
     * Picks a start screen for every trigger when canShowPopup allows it, and sets popupShown when
     * one is chosen. canShowPopup must run first because it may set licenseShown, which
     * getStartScreenType reads.
     */
    private static CommercialType getTriggeredType(Context context, String action) {
        CommercialType type = CommercialType.None;
        boolean canShow = canShowPopup(context);
        if (canShow) {
            type = getStartScreenType(context, action);
        }

        if (type != CommercialType.None)
            popupShown = true;

        return type;
    }

    /**
     * Keeps "ad_state" equal to AdManager.shouldShowAds. The stored value defaults to the current
     * one, so the first call sees no change. When it flips, items are rebuilt because Interstitial
     * eligibility depends on it, and the rotation moves one step.
     */
    public static void updateAdState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        boolean paidAdPlacements = AdManager.shouldShowAds(context);
        final boolean storedState = prefs.getBoolean("ad_state", paidAdPlacements);
        if (storedState != paidAdPlacements) {
            rebuildItems(context);

            advanceCommercialType(prefs, prefsEditor);
            // currentItem is cleared so it is reloaded from the rebuilt list.
            currentItem = null;

            prefsEditor.putBoolean("ad_state", paidAdPlacements);
        } else {
            prefsEditor.putBoolean("ad_state", storedState);
        }
        prefsEditor.commit();
    }

    /**
     * True when the download prompt should show: it has not been shown, the dictionary is not
     * online or registration checks out, and nothing suppresses it. Suppression found through
     * MainActivity or the "suppres-download-prompt" preference is kept in
     * downloadPromptSuppressed. While a download runs it returns false without suppressing, so a
     * later call can still prompt.
     */
    public static boolean shouldPromptDownload(Context context) {
        boolean result = false;
        DictionaryManager data = DictionaryManager.getInstance(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        RegistrationManager regManager = RegistrationManager.getInstance(context);

        if (!downloadShown && (!data.isOnline() || regManager.checkRegistered(data.getIntValue2(), data.getIntValue3()))
                && !downloadPromptSuppressed) {
            if (MainActivity.shouldSuppressDownloadPrompt(context)) {
                downloadPromptSuppressed = true;
            } else if (!DownloadService.isDownloading()) {
                if (prefs.getBoolean("suppres-download-prompt", false)) {
                    downloadPromptSuppressed = true;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    private static boolean shouldShowRate(Context context) {
        // All four checks must pass: the remote flag, RatePrompt for this app version, platform
        // support, and RateHelper.
        return FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled") && RatePrompt.shouldShow(PreferenceManager.getDefaultSharedPreferences(context), DeviceUtils.getAppVersion(context)) && MSDictApp.isRateSupported() && RateHelper.canRate(context);
    }

    /**
     * Restarts the rotation whenever SerialManager's days-used count differs from the stored one.
     * All three indexes go to 0 and currentItem is cleared; it returns true when it reset.
     */
    private static boolean resetOnInstallDayChange(Context context) {
        boolean result = false;
        final SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int daysSinceInstall = prefs.getInt("days-since-install", 0);
        SerialManager.initialize(context);
        if (SerialManager.getInstance().getDaysUsed() != daysSinceInstall) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putInt("index-commercial-type", 0);
            prefsEditor.putInt("index-last-commercial", 0);
            prefsEditor.putInt("index-popup", 0);
            currentItem = null;
            prefsEditor.putInt("days-since-install", SerialManager.getInstance().getDaysUsed());
            prefsEditor.commit();
            result = true;
        }
        return result;
    }

    /**
     * Checks the build types in this order. Billing and in-app builds need no entitlement; the
     * free variant and all other builds also need no fixed pricing and no pro build.
     */
    private static boolean isCommercialEnabled(Context context) {
        return MSDictApp.isBillingBuild(context) ?
                isBillingDisabled(context) :
                MSDictApp.isFreeVariant(context) ?
                        isFreeVariant(context) :
                        MSDictApp.isInAppBuild(context) ?
                                isBillingInactive(context) :
                                isFreeBuild(context);
    }

    private static boolean isBillingDisabled(Context context) {
        final boolean billingEnabled = BillingManager.checkEntitlement(context);
        return !billingEnabled;
    }

    private static boolean isFreeBuild(Context context) {
        final boolean freeBuild = (!MSDictApp.isFixedPricing(context) && !MSDictApp.isProBuild(context)) && !BillingManager.checkEntitlement(context);
        return freeBuild;
    }

    private static boolean isFreeVariant(Context context) {
        final boolean freeVariant = isFreeBuild(context);
        return freeVariant;
    }

    private static boolean isBillingInactive(Context context) {
        final boolean billingInactive = !BillingManager.checkEntitlement(context);
        return billingInactive;
    }

    /**
     * Reads the asset in 1000-byte chunks, turns "\r\n" into "\n", caches the text in licenseText
     * and returns it. Any open or read failure gives null, and the finally block closes the stream
     * on both paths.
     */
    private static String readLicenseAgreement(Context context) {
        try {
            InputStream instr = context.getAssets().open("licenseAgreement.txt");
            if (instr == null)
                return null;
            try {
                StringBuffer content = new StringBuffer();
                byte[] buffer = new byte[1000];
                int len;
                while ((len = instr.read(buffer)) >= 0)
                    content.append(new String(buffer, 0, len));
                licenseText = content.toString().replace("\r\n", "\n");
                return licenseText;
            } catch (IOException e) {
                return null;
            } finally {
                instr.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static CommercialItem loadCurrentItem(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int commercialIndex = prefs.getInt("index-commercial-type", 0);
        // A stored index past the end, left from a longer list, starts the rotation again at 0.
        // getPopupToShow only reaches this when the list is not empty.
        if (commercialIndex >= items.size())
            commercialIndex = 0;
        return items.get(commercialIndex);
    }

    private static void rebuildItems(Context context) {
        // The candidate list is consumed here, since filterByConfiguredOrder removes matched
        // entries from it.
        final ArrayList<ArticlePopupManager.CommercialItem> temp = getAvailableCommercials(context);
        items = filterByConfiguredOrder(context, temp);
    }

    private static boolean canShowPopup(Context context) {
        // shouldShowLicense runs first and, when true, skips the interstitial check.
        return shouldShowLicense(context) || canShowInterstitial(context);
    }

    private static boolean canShowInterstitial(Context context) {
        // Requires that no screen has been shown yet in this process, that the start, resume and
        // article triggers have all fired, and that the dictionary is online.
        return !popupShown && resumeTriggered && articleTriggered && DictionaryManager.getInstance(context).isOnline() && interstitialAllowed;
    }

    private static boolean shouldShowLicense(Context context) {
        // Returns true at most once per process. When the preference (default true) allows it and
        // the asset can be read, it sets licenseShown and returns true; every later call sees
        // licenseShown and returns false.
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_license_agreement", true);

        result = result && readLicenseAgreement(context) != null && !licenseShown ? licenseShown = true : false;
        return result;
    }

    /**
     * The constant names double as the names in "article_popup_types"; None means no screen.
     */
    public enum CommercialType {
        Download,
        GoPremium,
        Interstitial,
        LicenseAgreement,
        None,
        OfferApp,
        Rate,
        RemoveAds
    }

    /**
     * One rotation entry: a screen type and the popup-counter value at which it first appears,
     * read from that type's "article_..._first" remote key.
     */
    private static class CommercialItem {
        public CommercialType type;
        public int firstIndex;

        public CommercialItem(CommercialType type, int offset) {
            this.type = type;
            this.firstIndex = offset;
        }

        private static CommercialItem createDownloadItem() {
            final int article_download_first = (int) FirebaseRemoteConfig.getInstance().getLong("article_download_first");
            return new CommercialItem(CommercialType.Download, article_download_first);
        }

        /**
         * Returns null for None, the only type without a creator.
         */
        public static ArticlePopupManager.CommercialItem fromType(CommercialType type) {
            CommercialItem item = null;
            switch (type) {
                case Download:
                    item = ArticlePopupManager.CommercialItem.createDownloadItem();
                    break;
                case GoPremium:
                    item = CommercialItem.createGoPremiumItem();
                    break;
                case Interstitial:
                    item = CommercialItem.createInterstitialItem();
                    break;
                case LicenseAgreement:
                    item = CommercialItem.createLicenseItem();
                    break;
                case OfferApp:
                    item = CommercialItem.createOfferAppItem();
                    break;
                case Rate:
                    item = CommercialItem.createRateItem();
                    break;
                case RemoveAds:
                    item = CommercialItem.createRemoveAdsItem();
                    break;
            }
            return item;
        }

        private static CommercialItem createGoPremiumItem() {
            final int article_go_premium_first = (int) FirebaseRemoteConfig.getInstance().getLong("article_go_premium_first");
            return new CommercialItem(CommercialType.GoPremium, article_go_premium_first);
        }

        private static CommercialItem createInterstitialItem() {
            final int article_interstitial_first = (int) FirebaseRemoteConfig.getInstance().getLong("article_interstitial_first");
            return new CommercialItem(CommercialType.Interstitial, article_interstitial_first);
        }

        private static CommercialItem createLicenseItem() {
            final int offset = (int) FirebaseRemoteConfig.getInstance().getLong("article_license_first");
            return new CommercialItem(CommercialType.LicenseAgreement, offset);
        }

        private static CommercialItem createOfferAppItem() {
            final int offset = (int) FirebaseRemoteConfig.getInstance().getLong("article_offer_app_first");
            return new CommercialItem(CommercialType.OfferApp, offset);
        }

        private static CommercialItem createRateItem() {
            final int offset = (int) FirebaseRemoteConfig.getInstance().getLong("article_rate_first");
            return new CommercialItem(CommercialType.Rate, offset);
        }

        private static CommercialItem createRemoveAdsItem() {
            final int article_first_offset = (int) FirebaseRemoteConfig.getInstance().getLong("article_remove_ads_first");
            return new CommercialItem(CommercialType.RemoveAds, article_first_offset);
        }
    }
}
