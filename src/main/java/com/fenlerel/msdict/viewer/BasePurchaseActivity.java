/*
 * Base activity for screens that sell upgrades. It starts purchases through Google billing or a
 * card-payment activity, receives billing callbacks through the PurchaseListener methods, and
 * turns each reported purchase state into the app's subscribed, premium and "registered" flags
 * before calling updateUi. launchPurchase picks the payment route, onPaymentMethodChosen
 * dispatches it, and results come back through onPurchaseCompleted, onPurchaseState or
 * onPurchaseResult. Subclasses supply the abstract hooks and react to subscription, licence and
 * refresh events. Purchases are queried on a fresh create when shouldAutoRestore allows, and again
 * when a subscribed user returns after the activity was stopped.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.device.DeviceChecker;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.config.RedeemDialog;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodPickerFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BasePurchaseActivity extends ThemedActivity implements BillingManager.PurchaseListener {

    /**
     * Set in onStop and read in onResume, so only a resume that follows a stop can re-query
     * purchases; onResume clears it again.
     */
    private boolean waitingForReturn = false;

    protected abstract void onNoPurchase();

    protected abstract void onSubscribed();

    protected abstract void onPurchasesRefreshed();

    protected abstract void updateUi();

    protected abstract void onLicensed();

    /**
     * When true, onCreate queries purchases, but only on a fresh start with no saved instance
     * state.
     */
    protected abstract boolean shouldAutoRestore();

    /**
     * Hooks the subclass overrides to follow purchase, dialog and navigation events.
     */
    protected void refreshDrawer() {
    }

    protected void onReady() {
    }

    protected void dismissPurchaseState() {
    }

    protected void onCommercialDismissed() {
    }

    protected void resetDictionaries() {
    }

    public void onWordListReady(ArrayList<String> articleList) {
    }

    public void onBackStackChangedHook(String stateString) {
    }

    public void onOfferAppRequested() {
    }

    /**
     * Only RESULT_OK is handled. For response code 0 the result must carry
     * PayWithCardWebActivity.PurchaseData with a non-empty transaction id. The id is stored as
     * user info, a purchase of the device's purchase type is launched, and the subscribed and
     * refresh hooks run. Each missing piece shows a payment error naming it. Response code 6 shows
     * a billing error. Any other code, including the -1 default when the extra is absent, does
     * nothing.
     */
    protected void onPurchaseResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                switch (responseCode) {
                    case 0:
                        if (data.hasExtra("INAPP_PURCHASE_DATA")) {
                            Serializable purchaseData = data.getSerializableExtra("INAPP_PURCHASE_DATA");
                            if (purchaseData != null && purchaseData instanceof PayWithCardWebActivity.PurchaseData) {
                                PayWithCardWebActivity.PurchaseData purchase = (PayWithCardWebActivity.PurchaseData) purchaseData;
                                if (!TextUtils.isEmpty(purchase.transactionId)) {
                                    SerialManager.getInstance().setUserInfo( purchase.transactionId);
                                    launchPurchase(DeviceChecker.getPurchaseType(this));
                                    onSubscribed();
                                    onPurchasesRefreshed();
                                } else {
                                    showPaymentError("No transaction id");
                                }
                            } else {
                                showPaymentError("Cannot cast serializable");
                            }
                        } else {
                            showPaymentError("No purchase data.");
                        }
                        break;
                    case 6:
                        showPaymentError("Billing error.");
                        break;
                }
            } else {
                showPaymentError("No response data");
            }
        }
    }

    /**
     * The second argument is true when the registration period has run out, that is when
     * getDaysLeft() is 0 or less. An IllegalStateException from starting the purchase is shown as
     * a long toast with its message instead of propagating.
     */
    protected void startBilling(BillingManager.PurchaseType type) {
        try {
            BillingManager.startPurchaseOfType(this, RegistrationManager.getInstance(this).getDaysLeft() <= 0, this, type);
        } catch (IllegalStateException ise) {
            Toast.makeText(this, ise.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchaseState(String state) {
        // Written to the "registered" preference only by the one-time product states below.
        boolean shouldEnable = false;
        switch (state) {
            // INAPP_NONE acts only if the user is currently marked subscribed. It clears the flag,
            // cancels the dictionary manager's current work and, when not online, selects the
            // primary dictionary.
            case "INAPP_NONE":
                if (MSDictApp.isSubscribedUser(this)) {
                    MSDictApp.setSubscribed(false, BasePurchaseActivity.this);
                    onNoPurchase();
                    DictionaryManager.getInstance(this).cancelCurrent();
                    if (!DictionaryManager.getInstance(this).isOnline()) {
                        DictionaryManager.getInstance(this).selectPrimary();
                    }
                }
                break;
            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER":
                // These states count only when billing also reports an entitlement. In that case
                // the serial is checked and keyed as "inapp", and any exception from setKey is
                // ignored so the preference write below still happens. "registered" ends up true
                // or false to match the entitlement.
                if (BillingManager.checkEntitlement(BasePurchaseActivity.this)) {
                    shouldEnable = true;
                    checkPurchaseStatus();
                    try {
                        SerialManager.getInstance().setKey("inapp");
                    } catch (Exception e) {
                    }
                } else {
                    shouldEnable = false;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BasePurchaseActivity.this).edit();
                editor.putBoolean("registered", shouldEnable);
                editor.apply();
                break;
            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
                // Subscription states only ever set the subscribed flag; they never clear it.
                if (!MSDictApp.isSubscribedUser(BasePurchaseActivity.this)) {
                    MSDictApp.setSubscribed(true, BasePurchaseActivity.this);
                }
                break;
        }
        // Runs after the switch for every state, including unrecognised ones.
        updateUi();
    }

    /**
     * "google" goes to billing with the requested type and "card" opens the card-payment screen;
     * null or any other method is ignored.
     */
    public void onPaymentMethodChosen(String paymentMethod, BillingManager.PurchaseType purchaseType) {
        if (paymentMethod != null) {
            switch(paymentMethod) {
                case "google":
                    startBilling(purchaseType);
                    break;
                case "card":
                    openCardPayment();
                    break;
            }
        }
    }

    public void showPurchaseOptions(final ArrayList<String> options) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one. Posting defers the fragment add to a later pass of that loop.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                PaymentMethodPickerFragment fragment = PaymentMethodPickerFragment.newInstance(options);
                ft.add(fragment, PaymentMethodPickerFragment.TAG);
                // commitAllowingStateLoss lets the add proceed even after the activity has saved
                // its state.
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * With exactly one payment option the picker is skipped and that option is used directly; with
     * none or several, the picker fragment is shown.
     */
    public void launchPurchase(BillingManager.PurchaseType type) {
        ArrayList<String> options = PaymentMethodPickerFragment.getOptions();
        if (options.size() == 1) {
            onPaymentMethodChosen(options.get(0), type);
        } else {
            showPurchaseOptions(options);
        }
    }

    @Override
    public void onPurchaseCompleted(String type) {
        switch(type) {
            case "one-time":
                MSDictApp.setPremium(true, this);
                SerialManager.getInstance().setKey("inapp");
                updateUi();
                break;
            case "subscription":
            case "subscription-triple":
                MSDictApp.setSubscribed(true, this);
                updateUi();
                onSubscribed();
                onPurchasesRefreshed();
                break;

        }
    }

    /**
     * Does nothing when there is no SerialManager instance or it is already activated. An earlier
     * dialog with the "RedeemDialog" tag is removed in its own back-stack transaction before the
     * new one is shown under the same tag.
     */
    public void showRedeemDialog(boolean closeOnExit) {
        final SerialManager sm = SerialManager.getInstance();
        if (sm == null || sm.isActivated()) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        final RedeemDialog redeemDialog = new RedeemDialog();
        Bundle args = new Bundle();
        args.putBoolean("closeOnExit", closeOnExit);
        redeemDialog.setArguments(args);
        // Dismissing the dialog finishes the activity when the serial has expired and the dialog
        // did not activate it.
        redeemDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(SerialManager.getInstance().isExpired() && !redeemDialog.isActivated()) {
                    finish();
                }
            }
        });
        redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");
    }

    protected void showPaymentError(final String message) {
        // The same text is logged as an analytics event with spaces and colons turned into
        // underscores. For example, if the resource text were "Error", the message "No response
        // data" would be logged as "Error__No_response_data". The dialog is built on the UI
        // thread, so callers need not be on it, and it can only be closed with its OK button.
        final String msgToShow = getString(R.string.alipay_payment_error_msg) + ": " + message;
        AnalyticsLogger.logEvent(this, msgToShow.replace(" ", "_").replace(":", "_"));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BasePurchaseActivity.this).setMessage(msgToShow).setPositiveButton(R.string.btn_ok, null).setCancelable(false).show();
            }
        });
    }

    /**
     * Once SerialManager is ready, this brings the premium flag and the serial into line. An
     * upgraded serial on a non-premium user sets premium and calls onLicensed. A premium user
     * without an upgraded serial has the serial extended. When the two agree, nothing happens.
     */
    public void checkPurchaseStatus() {
        SerialManager.initWhenReady(this, new SerialManager.OnReadyListener() {
            @Override
            public void onReady() {
                if(SerialManager.getInstance().isUpgraded() && !MSDictApp.isPremiumUser(BasePurchaseActivity.this)) {
                    MSDictApp.setPremium(true, BasePurchaseActivity.this);
                    BasePurchaseActivity.this.onLicensed();
                } else if (!SerialManager.getInstance().isUpgraded() && MSDictApp.isPremiumUser(BasePurchaseActivity.this)) {
                    SerialManager.getInstance().extend();
                }
            }
        });
    }

    public void openCardPayment() {
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);
        // Started for a result under request code 4101.
        startActivityForResult(intent, 4101);
    }

    public void purchaseOneTime() {
        launchPurchase(BillingManager.PurchaseType.OneTime);
    }

    protected void queryPurchases() {
        // Passes this activity both as context and as its BillingManager.PurchaseListener.
        BillingManager.initialize(this, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && shouldAutoRestore()) {
            queryPurchases();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only users already marked subscribed are re-queried after a stop; the flag is cleared on
        // every resume either way.
        if (waitingForReturn && MSDictApp.isSubscribedUser(this)) {
            queryPurchases();
        }
        waitingForReturn = false;
    }

    @Override
    protected void onStop() {
        waitingForReturn = true;
        super.onStop();
    }
}
