package com.fenlerel.premium;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.R;

/**
 * The subscription screen with three plans: monthly, quarterly and yearly.
 */
public class TripleSubscriptionDialogFragment extends SubscriptionDialogFragment {
    public static final String TAG = TripleSubscriptionDialogFragment.class.getCanonicalName();

    @Override
    protected BillingManager.PurchaseType[] getPlans() {
        return new BillingManager.PurchaseType[] { BillingManager.PurchaseType.SubscriptionMonthly,
                BillingManager.PurchaseType.SubscriptionQuarterly, BillingManager.PurchaseType.SubscriptionYearly };
    }

    @Override
    protected int[] getPlanLabels() {
        return new int[] { R.string.plan_monthly, R.string.plan_quarterly, R.string.plan_yearly };
    }
}
