package com.fenlerel.premium;

import android.content.Context;

import com.fenlerel.msdict.viewer.dialogs.BuyDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Picks the purchase screen from the products the dictionary sells: the three plans (monthly,
 * quarterly, yearly SKUs) give the triple subscription screen, a month-charged-yearly or yearly
 * SKU the subscription screen, none the one-time buy screen. Before a dictionary is open the type
 * is not initialized.
 */
public class PremiumConfig {
    public static String getInAppType(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        if (!dm.isOnline()) {
            return "not-initialized";
        }
        if (dm.getTitle1() != null && dm.getTitle2() != null && dm.getTitle3() != null) {
            return "subscription-triple";
        }
        if (dm.getTitle4() != null || dm.getTitle9() != null) {
            return "subscription";
        }
        return "one-time";
    }

    public static String getDialogTag(Context context) {
        switch (getInAppType(context)) {
            case "subscription-triple":
                return TripleSubscriptionDialogFragment.TAG;
            case "subscription":
                return SubscriptionDialogFragment.TAG;
            default:
                return BuyDialogFragment.TAG;
        }
    }
}
