/*
 * Confirms the one-time remove-ads purchase and offers a static entitlement check. isAdsRemoved
 * hands the context to BillingManager.checkEntitlement without needing a dialog instance. Buy
 * calls the host's purchaseOneTime, so the host must be a BasePurchaseActivity; Cancel only
 * dismisses.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.BasePurchaseActivity;
import com.fenlerel.msdict.viewer.R;

/**
 * The remove-ads screen: offers the one-time purchase, which also removes the ads.
 */
public class PurchaseState extends DialogFragment {
    public static final String TAG = PurchaseState.class.getCanonicalName();

    public static boolean isAdsRemoved(Context context) {
        return BillingManager.checkEntitlement(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_ads_title)
                .setMessage(R.string.remove_ads_message)
                .setPositiveButton(R.string.remove_ads_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BasePurchaseActivity) getActivity()).purchaseOneTime();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
