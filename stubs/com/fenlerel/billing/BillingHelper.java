// Stand-in for the app-store billing service (in-app purchases and subscriptions), which is not
// rebuilt here. It answers unpaid: setup succeeds, the inventory holds no purchase and every
// purchase or subscription flow ends at once, not paid. Callbacks arrive on the main thread.
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    public interface SetupFinishedListener {
        void onSetupFinished(BillingStatus result);
    }

    public interface InventoryFinishedListener {
        void onInventoryFinished(BillingStatus result, BillingInventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingStatus result, PurchaseRecord purchase);
    }

    /** Set only by tests in this package: the SKU the store then reports as bought. */
    static String paidSku = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean setupDone = false;

    public BillingHelper(Context context, String publicKey) {
    }

    public void setDebugLogging(boolean enable) {
    }

    public boolean isDisposed() {
        return false;
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void endAsyncOperation() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onSetupFinished(new BillingStatus(BillingStatus.OK));
            }
        });
    }

    public void queryInventory(boolean querySkuDetails, List<String> skus, final InventoryFinishedListener listener) {
        final List<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();
        if (paidSku != null) {
            purchases.add(new PurchaseRecord(paidSku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryFinished(new BillingStatus(BillingStatus.OK), new BillingInventory(purchases));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paidSku != null) {
                    listener.onPurchaseFinished(new BillingStatus(BillingStatus.OK), new PurchaseRecord(sku));
                } else {
                    listener.onPurchaseFinished(new BillingStatus(BillingStatus.USER_CANCELED), null);
                }
            }
        });
    }

    public void launchSubscriptionFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener);
    }
}
