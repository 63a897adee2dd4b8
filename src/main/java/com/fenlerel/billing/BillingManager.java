/*
 * Keeps shared, static billing state and runs the in-app purchase flow through BillingHelper.
 * initialize builds the helper and waits for setup. It then queries the inventory, retrying once
 * with false as the first argument if that fails, and caches SKU details and the one-time price.
 * onInventoryLoaded then sets the premium flag, writes it to stored status when allowed, and
 * reports the owned product label to the listener. dispatchPurchase maps a PurchaseType to a SKU,
 * possibly rewritten for a referrer, and starts a one-time or subscription flow whose success sets
 * the flag. initialize must run first, because purchases and price lookups read billingHelper and
 * skuDetailsMap.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;

import java.util.HashMap;
import java.util.List;

public class BillingManager {
    /**
     * Created by initialize; every purchase launch and getBillingHelper use this one shared
     * instance, so calling initialize again replaces it.
     */
    private static BillingHelper billingHelper;
    /**
     * In-memory entitlement flag. A successful purchase, a non-empty inventory or setPremium sets
     * it, and an empty inventory clears it. shouldShowAds and checkEntitlement only raise it from
     * stored preferences, never lower it.
     */
    private static boolean premiumUnlocked = false;
    /**
     * Recomputed as the inverse of premiumUnlocked whenever shouldShowAds or checkEntitlement runs
     * past its early exits.
     */
    private static boolean showAds = false;
    /**
     * Stays null until a first inventory query succeeds with details for the one-time SKU; the
     * retry path never sets it.
     */
    private static String oneTimePrice = null;
    private static SkuInfo currentSku;
    /**
     * Null until cacheSkuDetails first runs; each run replaces it with a new map holding only
     * requested SKUs that had details.
     */
    private static HashMap<String, SkuInfo> skuDetailsMap;
    /**
     * Cleared at the start of initialize and set in onInventoryLoaded; shouldPromptUpgrade answers
     * false while it is false.
     */
    private static boolean inventoryLoaded;
    /**
     * Receives the one-time SKU string read in initialize.
     */
    private static String accountName;

    /**
     * onPurchaseState gets a label from resolveProductType, or "INAPP_NONE", after inventory
     * loads. onPurchaseCompleted gets "one-time", "subscription-triple" or "subscription" after a
     * successful flow.
     */
    public interface PurchaseListener {
        void onPurchaseState(String skuid);

        void onPurchaseCompleted(String subscriptionType);
    }

    /**
     * Reads details cached by the last inventory load; SKUs that were not requested, or had no
     * details, give null.
     */
    public static SkuInfo getSkuDetails(String skuid) {
        if (skuDetailsMap.containsKey(skuid)) {
            return skuDetailsMap.get(skuid);
        } else return null;
    }

    public static String getOneTimePrice() {
        return oneTimePrice;
    }

    /**
     * When the stored referrer contains "cliq", the text after the SKU's last dot is replaced, so
     * "a.b.monthly" becomes "a.b.cliq". A SKU with no dot makes substring(0, -1) throw
     * StringIndexOutOfBoundsException. With no referrer stored, the SKU is returned unchanged.
     */
    private static String applyReferrerSku(Activity activity, String sku) {
        String referrer = MSDictApp.getBillingPreferences(activity).getString("referrer", null);
        if (referrer != null && referrer.contains("cliq")) {
            return sku.substring(0, sku.lastIndexOf('.')).concat(".cliq");
        }
        return sku;
    }

    /**
     * Fetches the inventory record for each SKU that DictionaryManager knows, then labels every
     * owned purchase by the first record whose SKU matches. result is overwritten on each pass, so
     * only the last purchase's label is returned, and an empty list keeps "INAPP_NONE".
     */
    private static String resolveProductType(Context context, BillingInventory inventory, List<PurchaseRecord> purchases) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        String result = "INAPP_NONE";
        // Any of these records may be null; its branch below then never matches.
        PurchaseRecord oldSubscriptionSkuDetails = inventory.getPurchase(dm.getTitle1());
        PurchaseRecord oldSubscriptionSkuDetails3 = inventory.getPurchase(dm.getTitle2());
        PurchaseRecord oldSubscriptionSkuDetails6 = inventory.getPurchase(dm.getTitle3());
        PurchaseRecord subscriptionSkuDetails12 = inventory.getPurchase(dm.getTitle4());
        PurchaseRecord subscriptionSkuDetails1220 = inventory.getPurchase(dm.getTitle9());
        PurchaseRecord oldSubscriptionSkuDetailsPromo = inventory.getPurchase(dm.getTitle5());
        PurchaseRecord oldSubscriptionSkuDetails3Promo = inventory.getPurchase(dm.getTitle6());
        PurchaseRecord oldSubscriptionSkuDetails6Promo = inventory.getPurchase(dm.getTitle7());
        PurchaseRecord subscriptionSkuDetails12Promo = inventory.getPurchase(dm.getTitle8());
        PurchaseRecord subscriptionSkuDetails1220Promo = inventory.getPurchase(dm.getTitle10());
        PurchaseRecord InAppPersonalSkuDetailsPromo = inventory.getPurchase(dm.getSecondaryTitle());
        PurchaseRecord InAppBulkSkuDetailsPromo = inventory.getPurchase(dm.getInAppName(context));
        PurchaseRecord InAppNormalSkuDetails = inventory.getPurchase(dm.getPrimaryTitle());
        // Example: if the getTitle2 SKU and then an unknown SKU are owned, result is first
        // "INAPP_ID_QUARTERLY" and ends as "INAPP_OTHER".
        for (PurchaseRecord purchase : purchases) {
            if (oldSubscriptionSkuDetails != null && purchase.getSku().equals(oldSubscriptionSkuDetails.getSku())) {
                result = "INAPP_ID_MONTHLY";
            } else if (oldSubscriptionSkuDetails3 != null && purchase.getSku().equals(oldSubscriptionSkuDetails3.getSku())) {
                result = "INAPP_ID_QUARTERLY";
            } else if (oldSubscriptionSkuDetails6 != null && purchase.getSku().equals(oldSubscriptionSkuDetails6.getSku())) {
                result = "INAPP_ID_YEARLY";
            } else if (subscriptionSkuDetails12 != null && purchase.getSku().equals(subscriptionSkuDetails12.getSku())) {
                result = "INAPP_ID_MONTHLY_YEARLY";
            } else if (subscriptionSkuDetails1220 != null && purchase.getSku().equals(subscriptionSkuDetails1220.getSku())) {
                result = "INAPP_ID_MONTHLY_YEARLY_20";
            } else if (oldSubscriptionSkuDetailsPromo != null && purchase.getSku().equals(oldSubscriptionSkuDetailsPromo.getSku())) {
                result = "INAPP_ID_MONTHLY_PROMO";
            } else if (oldSubscriptionSkuDetails3Promo != null && purchase.getSku().equals(oldSubscriptionSkuDetails3Promo.getSku())) {
                result = "INAPP_ID_QUARTERLY_PROMO";
            } else if (oldSubscriptionSkuDetails6Promo != null && purchase.getSku().equals(oldSubscriptionSkuDetails6Promo.getSku())) {
                result = "INAPP_ID_YEARLY_PROMO";
            } else if (subscriptionSkuDetails12Promo != null && purchase.getSku().equals(subscriptionSkuDetails12Promo.getSku())) {
                result = "INAPP_ID_MONTHLY_YEARLY_PROMO";
            } else if (subscriptionSkuDetails1220Promo != null && purchase.getSku().equals(subscriptionSkuDetails1220Promo.getSku())) {
                result = "INAPP_ID_MONTHLY_YEARLY_20_PROMO";
            } else if (InAppPersonalSkuDetailsPromo != null && purchase.getSku().equals(InAppPersonalSkuDetailsPromo.getSku())) {
                result = "INAPP_ID_PERSONAL_PROMO";
            } else if (InAppBulkSkuDetailsPromo != null && purchase.getSku().equals(InAppBulkSkuDetailsPromo.getSku())) {
                result = "INAPP_ID_BULK_PROMO";
            } else if (InAppNormalSkuDetails != null && purchase.getSku().equals(InAppNormalSkuDetails.getSku())) {
                result = "INAPP_ID_NORMAL";
            } else {
                // Logged once for each unmatched purchase, not once per call.
                AnalyticsLogger.logEvent(context, "in_app");
                result = "INAPP_OTHER";
            }
        }
        return result;
    }

    /**
     * Uses request code 10001. On success it sets only the in-memory flag, persists nothing here,
     * and reports "one-time". The activity is finished when asked, whether or not the purchase
     * succeeded.
     */
    private static void launchPurchase(final Activity activity, String skuId, final boolean finishActivity, final PurchaseListener listener) {
        billingHelper.launchPurchaseFlow(activity, skuId, 10001, new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingStatus result, PurchaseRecord purchase) {
                if (result.isSuccess()) {
                    premiumUnlocked = true;
                    if (listener != null) listener.onPurchaseCompleted("one-time");
                }
                if (finishActivity) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Same as launchPurchase but passes the caller's type label to onPurchaseCompleted. When
     * subscriptions are unsupported, nothing launches, no callback runs and the activity is not
     * finished.
     */
    private static void launchSubscription(final Activity activity, String skuId, final boolean finishActivity, final PurchaseListener listener, final String type) {
        if (billingHelper.subscriptionsSupported()) {
            billingHelper.launchSubscriptionFlow(activity, skuId, 10001, new BillingHelper.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingStatus result, PurchaseRecord purchase) {
                    if (result.isSuccess()) {
                        premiumUnlocked = true;
                        if (listener != null) listener.onPurchaseCompleted(type);
                    }
                    if (finishActivity) {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Shortcut for a one-time purchase.
     */
    public static void startPurchase(Activity activity, boolean finishActivity, PurchaseListener purchaseListener) {
        startPurchaseOfType(activity, finishActivity, purchaseListener, PurchaseType.OneTime);
    }

    public static void startPurchaseOfType(Activity activity, boolean finishActivity, PurchaseListener purchaseListener, PurchaseType purchaseType) {
        dispatchPurchase(activity, finishActivity, purchaseListener, purchaseType);
    }

    /**
     * Returns as soon as setup starts. The listener is called only through onPurchaseState, after
     * an inventory query succeeds. It is never called if setup fails, the one-time SKU is null, or
     * the retry fails.
     */
    public static void initialize(final Context context, final PurchaseListener listener) {
        warmUp(context);
        // Cleared before any async work so that shouldPromptUpgrade waits for this load to finish.
        inventoryLoaded = false;
        final DictionaryManager dm = DictionaryManager.getInstance(context);
        final String pk = dm.getTitle11();
        // The one-time SKU is captured by the callbacks below and also stored in accountName.
        final String oneTimeSku = accountName = dm.getNotificationText(context);
        billingHelper = new BillingHelper(context, pk);
        billingHelper.setDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingStatus result) {
                // The callback reads the static field, so billingHelper is checked again here
                // rather than trusting the instance that started setup.
                if (result.isSuccess() && billingHelper != null) {
                    // This SKU list is queried and also becomes the set of keys for skuDetailsMap.
                    final List<String> list = dm.getSuggestions(context);
                    if (oneTimeSku != null && !billingHelper.isDisposed() && billingHelper.setupDone) {
                        billingHelper.queryInventory(true, list, new BillingHelper.InventoryFinishedListener() {
                            @Override
                            public void onInventoryFinished(BillingStatus queryInventoryFinishedResult, BillingInventory inventory) {
                                if (billingHelper == null) return;
                                // The retry only caches details and reports state, so oneTimePrice
                                // and currentSku keep their previous values.
                                if (queryInventoryFinishedResult.isFailure() && !billingHelper.isDisposed() && billingHelper.setupDone) {
                                    // retry the inventory query
                                    billingHelper.queryInventory( false, list, new BillingHelper.InventoryFinishedListener() {
                                        @Override
                                        public void onInventoryFinished(BillingStatus result, BillingInventory inventory) {
                                            if (result.isFailure()) {
                                                return;
                                            }
                                            cacheSkuDetails(list, inventory);
                                            onInventoryLoaded(context, inventory, listener);
                                        }
                                    });
                                    return;
                                } else if (inventory != null){
                                    cacheSkuDetails(list, inventory);
                                    // Looked up in the inventory directly, not in skuDetailsMap,
                                    // so a price is found even if the suggestion list lacks this
                                    // SKU.
                                    SkuInfo IABSkuDetails = inventory.getSkuInfo(oneTimeSku);
                                    if (IABSkuDetails != null) {
                                        oneTimePrice = IABSkuDetails.getPrice();
                                        currentSku = IABSkuDetails;
                                    }
                                    onInventoryLoaded(context, inventory, listener);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Changes only the in-memory flag; stored preferences are left as they are.
     */
    public static void setPremium(boolean premium) {
        premiumUnlocked = premium;
    }

    private static void warmUp(Context context) {
    }
    /**
     * Reads "isPremium" and then "isSubscribed" only while the flag is false, so a true flag skips
     * both reads. With a null context only the in-memory flag counts, and once raised from
     * preferences the flag stays true.
     */
    public static boolean shouldShowAds(Context ctx) {
        if (!premiumUnlocked && ctx != null)
            premiumUnlocked = MSDictApp.getBillingPreferences(ctx).getBoolean("isPremium", false);
        if (!premiumUnlocked && ctx != null)
            premiumUnlocked = MSDictApp.getBillingPreferences(ctx).getBoolean("isSubscribed", false);
        showAds = !premiumUnlocked;
        return showAds;
    }

    /**
     * Null until a first successful query returns details for the one-time SKU.
     */
    public static SkuInfo getCurrentSku() {
        return currentSku;
    }

    /**
     * Uses the cached details; a SKU missing from the map gives null.
     */
    public static String getSkuPrice(String skuid) {
        if (skuDetailsMap.containsKey(skuid)) {
            return skuDetailsMap.get(skuid).getPrice();
        } else return null;
    }

    /**
     * Calls endAsyncOperation before any launch, so initialize must already have created the
     * helper. Each subscription type picks a promo SKU when Notificator reports promo enabled and
     * applies the referrer rewrite; SubscriptionMonthly, for example, uses getTitle5 with promo
     * and getTitle1 without. SubscriptionYearly20 and SubscriptionMonthChargedYearly report
     * "subscription", the other three "subscription-triple".
     */
    public static void dispatchPurchase(Activity activity, boolean finishActivity, PurchaseListener purchaseListener, PurchaseType purchaseType) {
        billingHelper.endAsyncOperation();
        DictionaryManager dm = DictionaryManager.getInstance(activity);
        switch (purchaseType) {
            case OneTime:
                // The same getNotificationText SKU that initialize priced, possibly rewritten by
                // applyReferrerSku.
                launchPurchase(activity, applyReferrerSku(activity, dm.getNotificationText(activity)), finishActivity, purchaseListener);
                break;
            case SubscriptionYearly:
                launchSubscription(activity, applyReferrerSku(activity, Notificator.isPromoEnabled(activity) ? dm.getTitle7() : dm.getTitle3()), finishActivity, purchaseListener, "subscription-triple");
                break;
            case SubscriptionQuarterly:
                launchSubscription(activity, applyReferrerSku(activity, Notificator.isPromoEnabled(activity) ? dm.getTitle6() : dm.getTitle2()), finishActivity, purchaseListener, "subscription-triple");
                break;
            case SubscriptionMonthly:
                launchSubscription(activity, applyReferrerSku(activity, Notificator.isPromoEnabled(activity) ? dm.getTitle5() : dm.getTitle1()), finishActivity, purchaseListener, "subscription-triple");
                break;
            case SubscriptionYearly20:
                launchSubscription(activity, applyReferrerSku(activity, Notificator.isPromoEnabled(activity) ? dm.getTitle10() : dm.getTitle9()), finishActivity, purchaseListener, "subscription");
                break;
            case SubscriptionMonthChargedYearly:
                launchSubscription(activity, applyReferrerSku(activity, Notificator.isPromoEnabled(activity) ? dm.getTitle8() : dm.getTitle4()), finishActivity, purchaseListener, "subscription");
                break;

        }
    }

    /**
     * Any owned purchase counts as premium, and an empty purchase list clears the flag. A null
     * inventory leaves the flag as it was and reports "INAPP_NONE".
     */
    private static void onInventoryLoaded(Context context, BillingInventory inventory, PurchaseListener listener) {
        inventoryLoaded = true;
        DictionaryManager dm = DictionaryManager.getInstance(context);

        String purchaseType = "INAPP_NONE";

        if (inventory != null) {
            List<PurchaseRecord> purchases = inventory.getAllPurchases();
            if (!purchases.isEmpty() ) {
                premiumUnlocked = true;
                purchaseType = resolveProductType(context, inventory, purchases);
            } else {
                premiumUnlocked = false;
            }
        }

        // Persists the flag only when neither stored premium nor stored subscribed status is set
        // and the label is not a subscription. For example, an owned "INAPP_ID_NORMAL" with
        // nothing stored writes true.
        if (!MSDictApp.isPremiumUser(context) && !isSubscriptionSku(purchaseType) && !MSDictApp.isSubscribedUser(context)) {
            MSDictApp.setPremium(premiumUnlocked, context);
        }

        // Ad state is refreshed only when a one-time SKU is configured; checkEntitlement also
        // consults stored status.
        if (dm.getNotificationText(context) != null) {
            showAds = !checkEntitlement(context);
        }

        // Called last, after the premium and ad state are updated.
        if (listener != null) {
            listener.onPurchaseState(purchaseType);
        }
    }
    /**
     * With a null list or inventory the previous map is kept. Otherwise the map is rebuilt, which
     * drops entries for SKUs that are no longer returned.
     */
    private static void cacheSkuDetails(List<String> skuIds, BillingInventory inventory) {
        if (skuIds != null && inventory != null) {
            skuDetailsMap = new HashMap<>();
            for (String skuid : skuIds) {
                SkuInfo skuDetails = inventory.getSkuInfo(skuid);
                if (skuDetails != null) {
                    skuDetailsMap.put(skuid, skuDetails);
                }
            }
        }
    }
    public static void setInventoryLoaded(boolean value) {
        inventoryLoaded = value;
    }
    /**
     * Stored premium or subscribed status returns true at once, without touching the flag or
     * showAds. Otherwise it uses the same preference fallback as shouldShowAds but returns the
     * flag, not its inverse.
     */
    public static boolean checkEntitlement(Context context) {
        if (MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context)) return true;
        if (!premiumUnlocked && context != null)
            premiumUnlocked = MSDictApp.getBillingPreferences(context).getBoolean("isPremium", false);
        if (!premiumUnlocked && context != null)
            premiumUnlocked = MSDictApp.getBillingPreferences(context).getBoolean("isSubscribed", false);
        showAds = !premiumUnlocked;
        return premiumUnlocked;
    }
    public static boolean isInventoryLoaded() {
        return inventoryLoaded;
    }
    /**
     * Answers false until inventory has loaded, and whenever DictionaryManager is offline. Online,
     * it prompts when RegistrationManager's check with getIntValue2 and getIntValue3 fails, or
     * when isWordNet holds and checkEntitlement finds no entitlement.
     */
    public static boolean shouldPromptUpgrade(Context context) {
        boolean promptUpgrade = false;
        if (isInventoryLoaded()) {
            DictionaryManager dm = DictionaryManager.getInstance(context);
            if (dm.isOnline()) {
                if (!RegistrationManager.getInstance(context).checkRegistered(dm.getIntValue2(), dm.getIntValue3())) {
                    promptUpgrade = true;
                }
                if (MSDictApp.isWordNet(context)) {
                    if (!checkEntitlement(context)) {
                        promptUpgrade = true;
                    }
                }
            }
        }
        return promptUpgrade;
    }
    /**
     * Expects the labels made by resolveProductType, not raw SKUs. The ten period labels, promo or
     * not, are subscriptions; every other string is not. A null argument makes the string switch
     * throw NullPointerException.
     */
    public static boolean isSubscriptionSku(String sku) {
        switch (sku) {
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
                return true;
            case "INAPP_NONE":
            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER":
            default:
                return false;
        }
    }

    public static BillingHelper getBillingHelper(){
        return billingHelper;
    }

    /**
     * Each value selects one branch of dispatchPurchase; OneTime is the only non-subscription
     * value.
     */
    public enum PurchaseType {
        OneTime,
        SubscriptionYearly20,
        SubscriptionMonthChargedYearly,
        SubscriptionYearly,
        SubscriptionQuarterly,
        SubscriptionMonthly
    }
}
