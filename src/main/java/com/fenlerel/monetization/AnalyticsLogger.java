/*
 * Turns card, notification, payment, offer and search activity into Firebase Analytics events, all
 * sent through one static FirebaseAnalytics instance that getAnalytics creates on first use, so
 * calling init first is not required. Most methods build an event name by string concatenation and
 * pass it to logEventWithItem, which drops the event when MSDictApp.isAnalyticsEnabled is false.
 * logNotificationNotShown, logSearch, logNotificationOpen and logNotificationShow make that same
 * check themselves and call logEvent directly. setPublisher skips the check. logCardClick and
 * logOfferUninstalled read the default SharedPreferences to choose or gate their event.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;

public class AnalyticsLogger {

    /**
     * Shared by every method; null until init or the first getAnalytics call.
     */
    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * For example, card "Premium" gives event "Card_Premium_Shown", sent with an empty bundle.
     */
    public static void logCardShown(Context context, String card) {
        String event = "Card_" + card + "_Shown";
        logEventWithItem(context, event, null);
    }

    /**
     * A null item leaves the bundle empty; otherwise the item is sent as the standard ITEM_ID
     * parameter.
     */
    public static void logEventWithItem(Context context, String event, String item) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle bundle = new Bundle();
        if (item != null) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        }
        getAnalytics(context).logEvent(event, bundle);
    }

    /**
     * Picks the click event from the stored "next-premium-card" value, which defaults to
     * "premium"; when a promo is enabled it overrides the stored value. For example, stored "ads"
     * with no promo gives "Card_Remove_Ads_Click".
     */
    public static void logCardClick(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String nextCard = pref.getString("next-premium-card", "premium");
        String event = null;

        if (Notificator.isPromoEnabled(context)) {
            nextCard = "promo";
        }

        // Any stored value other than these six leaves event null.
        switch (nextCard) {
            case "ads":
                event = "Card_Remove_Ads_Click";
                break;
            case "premium":
                event = "Card_Premium_Click";
                break;
            case "audio":
                event = "Card_Audio_Click";
                break;
            case "offline":
                event = "Card_Offline_Click";
                break;
            case "promo":
                event = "Card_Promo_Click";
                break;
            case "trial":
                event = "Card_Trial_Click";
                break;
        }

        logEvent(context, event);
    }

    public static void logEvent(Context context, String event) {
        logEventWithItem(context, event, null);
    }

    /**
     * For example, type "WOTD" and reason "Disabled" give "Notification_WOTD_Not_Shown_Disabled".
     */
    public static void logNotificationNotShown(Context context, String type, String reason) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }

        String event = "Notification_" + type + "_Not_Shown_" + reason;
        Bundle bundle = new Bundle();
        FirebaseAnalytics analytics = getAnalytics(context);
        analytics.logEvent(event, bundle);
    }

    /**
     * Creates the instance lazily, so every logging path works even if init was never called.
     */
    private static FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            init(context);
        }
        return analytics;
    }

    /**
     * Logs at most once: the preference flag is set after the first call, even when analytics is
     * disabled and the event was dropped, so later calls never log.
     */
    public static void logOfferUninstalled(Context context, String type) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("accepted-app-uninstall-logged", false)) {
            String event = "Offer_Uninstalled" + "_" + type;
            logEvent(context, event);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("accepted-app-uninstall-logged", true);
            editor.apply();
        }
    }

    /**
     * Uses the predefined SEARCH event with the term under SEARCH_TERM instead of a custom event
     * name.
     */
    public static void logSearch(Context context, String term) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, term);
        getAnalytics(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    public static void logNotificationOpen(Context context, String action) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }

        // Any action not listed below keeps this empty, which gives the event
        // "Notification__Open".
        String type = "";
        switch (action) {
            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                type = "Personal";
                break;
            case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                type = "Bulk";
                break;
            case "com.fenlerel.msdict.intent.action.WOTD":
                type = "WOTD";
                break;
            // The BUY action is reported under the label "Trial".
            case "com.fenlerel.msdict.intent.action.BUY":
                type = "Trial";
                break;
            case "com.fenlerel.msdict.intent.action.AD":
                type = "AD";
                break;
        }

        String event = "Notification_" + type + "_Open";
        Bundle bundle = new Bundle();
        getAnalytics(context).logEvent(event, bundle);
    }

    public static void logNotificationShow(Context context, String type) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }

        String event = "Notification_" + type + "_Show";
        Bundle bundle = new Bundle();
        getAnalytics(context).logEvent(event, bundle);
    }

    public static void logPaymentCard(Context context, String type) {
        String event = "Payment_Card_" + type;
        logEventWithItem(context, event, null);
    }

    /**
     * Sets the "publisher" user property whether or not analytics is enabled.
     */
    public static void setPublisher(Context context, String publisher) {
        getAnalytics(context).setUserProperty("publisher", publisher);
    }
}
