package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.fenlerel.msdict.config.ActivationController;
import com.fenlerel.msdict.config.RedeemDialog;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodPickerFragment;
import com.fenlerel.msdict.viewer.dialogs.PurchaseState;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;
import com.fenlerel.premium.PremiumConfig;
import com.fenlerel.premium.TripleSubscriptionDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/** The licence, trial, redeem and purchase jobs, with the billing and licence-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    private Context ctx;

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    @After
    public void reset() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        BillingHelper.paidSku = null;
        BillingManager.setPremium(false);
        MSDictApp.setPremium(false, ctx);
        MSDictApp.setSubscribed(false, ctx);
        BillingManager.setInventoryLoaded(false);
        clear(SerialManager.class, "instance");
        clear(RegistrationManager.class, "instance");
        DictionaryManager.reset(ctx);
    }

    /** Starts the app as a user with storage would, until it has opened the dictionary and set up its trial. */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 500 && SerialManager.getInstance() == null; i++) {
            idle();
            LockSupport.parkNanos(10000000); // real time for the dictionary's worker thread
        }
        idle();
        return activity;
    }

    /** The licence code is instrumented so that its clock is the one the test moves. */
    @Test
    @Config(instrumentedPackages = "com.fenlerel.msdict.config")
    public void aNewInstallsTrialCountsDownWithTheDateAndLocksWhenOver() {
        start();
        SerialManager sm = SerialManager.getInstance();
        DictionaryManager dm = DictionaryManager.getInstance(ctx);
        int trial = dm.getExpiryDays();
        assertEquals(trial, sm.consumeDays());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertEquals(trial - 1, sm.consumeDays());
        ShadowSystemClock.advanceBy(Duration.ofDays(trial - 1));
        assertTrue(sm.isExpired());
        assertEquals(0, RegistrationManager.getInstance(ctx).getDaysLeft());
        assertFalse(RegistrationManager.getInstance(ctx).checkRegistered(dm.getIntValue2(), dm.getIntValue3()));
    }

    @Test
    public void aThirteenDigitKeyIsRefusedWithTheServersMessage() {
        MainActivity activity = start();
        new ActivationController(activity).activate("1234567890123");
        idle();
        assertEquals(ctx.getString(R.string.reg_no_valid_license), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(SerialManager.getInstance().isActivated());
    }

    @Test
    public void theRedeemDialogTakesOnlyThirteenDigits() {
        MainActivity activity = start();
        activity.showRedeemDialog(false);
        idle();
        RedeemDialog dialog = (RedeemDialog) activity.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        EditText edit = (EditText) dialog.getDialog().findViewById(R.id.text_input_edit);
        edit.setText("12345");
        assertFalse(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        edit.setText("1234567890123");
        assertTrue(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** Go Premium shows the purchase screen that the configured products select; its plans, like remove-ads, end unpaid. */
    @Test
    public void buyingRemovingAdsAndSubscribingEndUnpaid() {
        MainActivity activity = start();
        activity.showPurchaseState();
        idle();
        PurchaseState removeAds = (PurchaseState) activity.getSupportFragmentManager().findFragmentByTag(PurchaseState.TAG);
        ((AlertDialog) removeAds.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PaymentMethodPickerFragment picker = (PaymentMethodPickerFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentMethodPickerFragment.TAG);
        assertNotNull(picker);
        shadowOf((AlertDialog) picker.getDialog()).clickOnItem(0);
        idle();
        activity.onItemClick(null, null, 0, 104L);
        idle();
        DialogFragment plans = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PremiumConfig.getDialogTag(activity));
        assertTrue(plans instanceof TripleSubscriptionDialogFragment);
        shadowOf((AlertDialog) plans.getDialog()).clickOnItem(2);
        idle();
        assertFalse(BillingManager.checkEntitlement(activity));
        assertFalse(MSDictApp.isSubscribedUser(activity));
        assertFalse(PurchaseState.isAdsRemoved(activity));
        assertTrue(BillingManager.shouldShowAds(activity));
    }

    /** At start the app asks the store about the configured products and finds no purchase. */
    @Test
    public void restoreFindsNoPurchase() {
        start();
        assertTrue(BillingManager.isInventoryLoaded());
        assertFalse(MSDictApp.isPremiumUser(ctx));
        assertTrue(BillingManager.shouldShowAds(ctx));
    }

    @Test
    public void aPaidStoreUnlocksPremiumAndStopsAds() {
        BillingHelper.paidSku = "paid";
        MainActivity activity = start();
        activity.onPaymentMethodChosen("google", BillingManager.PurchaseType.OneTime);
        idle();
        assertTrue(MSDictApp.isPremiumUser(ctx));
        assertTrue(MSDictApp.hasAccess(ctx));
        assertFalse(BillingManager.shouldShowAds(ctx));
    }
}
