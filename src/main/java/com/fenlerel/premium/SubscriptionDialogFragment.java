package com.fenlerel.premium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.BasePurchaseActivity;
import com.fenlerel.msdict.viewer.R;

/**
 * The subscription screen: lists the plans and starts the chosen one through the store's billing.
 */
public class SubscriptionDialogFragment extends DialogFragment {
    public static final String TAG = SubscriptionDialogFragment.class.getCanonicalName();

    protected BillingManager.PurchaseType[] getPlans() {
        return new BillingManager.PurchaseType[] { BillingManager.PurchaseType.SubscriptionYearly20,
                BillingManager.PurchaseType.SubscriptionMonthChargedYearly };
    }

    protected int[] getPlanLabels() {
        return new int[] { R.string.plan_yearly, R.string.plan_month_charged_yearly };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BillingManager.PurchaseType[] plans = getPlans();
        int[] labelIds = getPlanLabels();
        String[] labels = new String[labelIds.length];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = getString(labelIds[i]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_go_premium)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BasePurchaseActivity) getActivity()).onPaymentMethodChosen("google", plans[which]);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }
}
