/*
 * Shows a purchase screen as a dialog and hides it again once the user is entitled. onCreate reads
 * the "comes-from" argument, decides whether the premium layout applies and installs a dismiss
 * listener that can finish the host activity. onCreateView inflates a layout chosen per edition,
 * in which most views are optional. Each onResume either dismisses at once or applies the promo
 * title and icons and starts a price load on a worker thread, whose billing state callback shows
 * the buy button on the UI thread. A buy click logs an event and asks the activity to purchase;
 * any dismissal without a buy click logs a close event.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.device.DeviceChecker;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BasePurchaseActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;

/**
 * Fields are filled in onCreate and onCreateView; any view field may be null when the inflated
 * layout lacks that view.
 */
public class BuyDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreate. It picks buy_fragment over get_full in getLayoutRes and makes onCreateView
     * skip the trial, redeem and no-ads handling.
     */
    private boolean isPremium;
    private TextView discountView;
    private TextView titleView;
    private Button buyButton;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView supportLabel;
    private TextView trialDaysView;
    private TextView redeemCodeView;
    private View noAdsSection;
    private View audioSection;
    private View.OnLayoutChangeListener layoutListener;
    private RelativeLayout layoutTop;
    private ImageView offBadge;
    private DialogInterface.OnDismissListener dismissListener;
    private DictionaryManager dataStore;
    private RegistrationManager trialManager;
    /**
     * True only when the dictionary is online and the registration check fails; passed to
     * MainActivity.showRedeemDialog on a redeem click.
     */
    private boolean showRedeem;
    /**
     * Reset on every onCreateView and set by a buy click; while true, onDismiss logs no close
     * event.
     */
    private boolean buyClicked;
    /**
     * Taken from the "comes-from" argument. If that argument is absent it stays null, and the
     * event names then contain the text "null".
     */
    private String comesFrom;
    private boolean promoEnabled;

    public static final String TAG = BuyDialogFragment.class.getCanonicalName();

    /**
     * Analytics event names. For example, comesFrom "Menu" gives "Buy_Screen_Menu_Close" here and
     * "Buy_Screen_Menu_Click" below.
     */
    public static String closeEventName(String comesFrom) {
        return "Buy_Screen_" + comesFrom + "_Close";
    }

    public static String clickEventName(String comesFrom) {
        return "Buy_Screen_" + comesFrom + "_Click";
    }

    /**
     * The edition checks run in order and the first match wins, so a context that is both freemium
     * and basic gets the Collins layout. Only when no edition matches does isPremium choose
     * between the two general layouts.
     */
    private int getLayoutRes() {
        if (MSDictApp.isFreemiumEdition(getContext()))
            return R.layout.go_premium_collins;

        if (MSDictApp.isWordNet(getContext()))
            return R.layout.go_premium_wordnet;

        if (MSDictApp.isBasicEdition(getContext()))
            return R.layout.go_premium_ah_free;

        if (MSDictApp.isPlusEdition(getContext()))
            return R.layout.go_premium_ah_plus;

        return isPremium ? R.layout.buy_fragment : R.layout.get_full;
    }

    /**
     * Builds the button text as the primary dictionary's SKU base price, two non-breaking spaces,
     * then the given price in bold yellow, and strikes through the base price. When the SKU has no
     * base price, nothing changes and the badge stays hidden.
     */
    private void showStrikePrice(final String price) {
        final Activity activity = getActivity();
        final DictionaryManager dataStore = DictionaryManager.getInstance(activity);
        final String dictTitle = dataStore.getPrimaryTitle();
        String basePrice = BillingManager.getSkuPrice(dictTitle);

        if (basePrice != null) {
            String priceTxt = basePrice + "&nbsp;&nbsp;" + "<b><font color=\"#fee92c\">" + price + "</font></b>";

            Spanned result = Html.fromHtml(priceTxt);
            buyButton.setText(result, TextView.BufferType.SPANNABLE);

            // The strike runs from 0 to basePrice.length(), the part of the text where the base
            // price comes first.
            Spannable spannable = (Spannable) buyButton.getText();
            spannable.setSpan(new StrikethroughSpan(), 0, basePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (offBadge != null)
                offBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zero or negative days give the no-trial label. Otherwise the count fills the trial-period
     * format; for example, 5 days left gives that string with 5 in place.
     */
    private String getTrialLabel() {
        int daysLeft = trialManager.getDaysLeft();
        if (daysLeft <= 0)
            return getString(R.string.label_about_no_trial);

        return String.format(getString(R.string.label_about_trial_period), daysLeft);
    }

    private void hideNoAdsSection() {
        // The no-ads section is hidden only when the dictionary manager reports no AdMob banner id.
        if (dataStore.getAdmobBannerId() == null) {
            if (noAdsSection != null)
                noAdsSection.setVisibility(View.GONE);
        }
    }

    private void hideAudioSection() {
        if (audioSection != null)
            audioSection.setVisibility(View.GONE);
    }

    /**
     * Resource flag that decides whether a layout change calls resizeDialog or
     * applyFullscreenLayout.
     */
    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Shows the spinner and hides the button and badge until billing reports a state. Billing is
     * initialized on a new thread, so the callback can arrive off the UI thread and posts its work
     * to the activity's UI thread.
     */
    private void loadPrice() {
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);
        if (offBadge != null)
            offBadge.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives this worker thread a Looper, so code running on it can
                // create a Handler without a missing-Looper error.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingManager.initialize(getActivity(),
                            new BillingManager.PurchaseListener() {
                                @Override
                                public void onPurchaseCompleted(String sku) {

                                }

                                @Override
                                public void onPurchaseState(final String state) {
                                    // The fragment can be detached between the billing callback
                                    // and the UI run. For that reason isAdded is checked before
                                    // posting and again inside the posted work.
                                    if (getActivity() != null && isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isAdded()) {
                                                    showBuyButton();
                                                }
                                                // The state is forwarded to the activity whenever it
                                                // is a PurchaseListener, even if this fragment is no
                                                // longer added.
                                                if (getActivity() instanceof BillingManager.PurchaseListener) {
                                                    ((BillingManager.PurchaseListener) getActivity()).onPurchaseState(state);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        }).start();
    }

    private void setRedeemListener() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    /**
     * Used for the basic edition when no promo runs. It sets the go-premium title and gives each
     * feature icon present the tick drawable from DrawableFactory.
     */
    private void applyPremiumIcons() {
        if (titleView != null) {
            titleView.setText(getString(R.string.label_go_premium));
        }
        if (offlineIcon != null)
            offlineIcon.setImageDrawable(DrawableFactory.getBuyTickIcon(getActivity()));
        if (supportIcon != null)
            supportIcon.setImageDrawable(DrawableFactory.getBuyTickIcon(getActivity()));
        if (noAdsIcon != null)
            noAdsIcon.setImageDrawable(DrawableFactory.getBuyTickIcon(getActivity()));
        if (audioIcon != null)
            audioIcon.setImageDrawable(DrawableFactory.getBuyTickIcon(getActivity()));
    }

    /**
     * Runs on the UI thread once billing reports a state. The promo flag sets the discount view
     * and button background. The text is then chosen in one of three ways: with a one-time price
     * and a promo, the struck-through price; with a price and no promo, the "only" format; with no
     * price, the plain go-premium label. The click listener is attached only here.
     */
    private void showBuyButton() {
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        if (Notificator.isPromoEnabled(getActivity())) {
            if (discountView != null)
                discountView.setVisibility(View.VISIBLE);
            buyButton.setBackground(DrawableFactory.getPromoBuyButton(getActivity()));
        } else {
            if (discountView != null)
                discountView.setVisibility(View.GONE);
            buyButton.setBackground(DrawableFactory.getBuyButton(getActivity()));
        }
        String text = getString(R.string.label_go_premium);
        String oneTimePrice = BillingManager.getOneTimePrice();
        if (oneTimePrice != null) {
            if (Notificator.isPromoEnabled(getActivity())) {
                showStrikePrice(oneTimePrice);
            } else {
                text = String.format(getString(R.string.only), oneTimePrice);
                buyButton.setText(text, TextView.BufferType.SPANNABLE);
            }
        } else {
            buyButton.setText(text);
        }
        buyButton.setOnClickListener(this);
    }

    private void applyDefaultTitle() {

    }

    /**
     * The title is "GET" plus the promo suffix with one trailing "!" removed. For example, a
     * suffix of " NOW!" gives "GET NOW".
     */
    private void applyTickIcons() {
        if (titleView != null) {
            String parsedTitle = "GET" + Notificator.buildPromoSuffix(getActivity(), false);
            if (parsedTitle.endsWith("!")) {
                parsedTitle = parsedTitle.substring(0, parsedTitle.length() - "!".length());
            }
            titleView.setText(parsedTitle);
        }
        if (offlineIcon != null)
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);
        if (supportIcon != null)
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);
        if (noAdsIcon != null)
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);
        if (audioIcon != null)
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
    }

    /**
     * Builds the same title as applyTickIcons and shows the today-only text in red in the discount
     * view.
     */
    private void applyTodayOnlyTitle() {
        if (titleView != null) {
            String parsedTitle = "GET" + Notificator.buildPromoSuffix(getActivity(), false);
            if (parsedTitle.endsWith("!")) {
                parsedTitle = parsedTitle.substring(0, parsedTitle.length() - "!".length());
            }
            titleView.setText(parsedTitle);
        }
        if (discountView != null) {
            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    /**
     * True only for a non-premium screen with a current dictionary whose registration check fails
     * and whose trial has 0 or fewer days left. The dismiss listener set in onCreate then finishes
     * the activity, so closing this screen also closes the activity.
     */
    private boolean shouldFinishActivity() {
        if (!isPremium) {
            RegistrationManager rm = RegistrationManager.getInstance(getActivity());
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            if (dm.getCurrentDictionaryCode() != null) {
                int daysLeft = rm.getDaysLeft();
                if (!rm.checkRegistered(dm.getIntValue2(), dm.getIntValue3())
                        && (daysLeft <= 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caps the dialog at 400 by 650 dp, or 600 dp high for the plus edition, converted to pixels
     * with the display density. Any axis the screen does not exceed stays MATCH_PARENT. For
     * example, a 600x900 dp screen at density 2.0 gives 800x1300 px, while a 360 dp wide screen
     * keeps full width.
     */
    public void resizeDialog() {
        try {
            //resize the dialog on device configuration changed
            int customWidth = WindowManager.LayoutParams.MATCH_PARENT;
            int customHeight = WindowManager.LayoutParams.MATCH_PARENT;

            final int DEFAULT_WIDTH = 400;
            int buyScreenDefaultHeight = 650;
            if (MSDictApp.isPlusEdition(getActivity()))
                buyScreenDefaultHeight = 600;
            final int DEFAULT_HEIGHT = buyScreenDefaultHeight;
            Configuration configuration = getResources().getConfiguration();
            float scaleFactor = getResources().getDisplayMetrics().density;
            if (configuration.screenWidthDp > DEFAULT_WIDTH) {
                customWidth = Math.round(DEFAULT_WIDTH * scaleFactor);
            }
            if (configuration.screenHeightDp > DEFAULT_HEIGHT) {
                customHeight = Math.round(DEFAULT_HEIGHT * scaleFactor);
            }
            getDialog().getWindow().setLayout(customWidth, customHeight);
        } catch (NullPointerException e) {
            //dialog or its window is not available
        }
    }

    /**
     * Only one listener is kept. onCreate installs the finish-activity listener, so a later call
     * replaces it.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * On tablets the window fills the screen, sits at the bottom, moves the close button 24 dp
     * down and moves the badge to 40 dp left and 24 dp top. Elsewhere the window is set to the
     * screen size in pixels; for example, 360x640 dp at density 3.0 gives 1080x1920 px.
     */
    public void applyFullscreenLayout() {
        try {
            if (MSDictApp.isTablet(getActivity())) {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                imageLayoutParams.setMargins(0, (int) (DisplayUtils.dpToPx(24f)), 0, 0);
                closeButton.setLayoutParams(imageLayoutParams);
                if (offBadge != null) {
                    RelativeLayout.LayoutParams badgeLayoutParams = (RelativeLayout.LayoutParams) offBadge.getLayoutParams();
                    badgeLayoutParams.setMargins((int) (DisplayUtils.dpToPx(40f)), (int) (DisplayUtils.dpToPx(24f)), 0, 0);
                    offBadge.setLayoutParams(badgeLayoutParams);
                }
            } else {
                Configuration configuration = getResources().getConfiguration();
                float scaleFactor = getResources().getDisplayMetrics().density;
                int customWidth = Math.round(configuration.screenWidthDp * scaleFactor);
                int customHeight = Math.round(configuration.screenHeightDp * scaleFactor);
                getDialog().getWindow().setLayout(customWidth, customHeight);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
            //dialog or its window is not available
        }
    }

    @Override
    public void onClick(View v) {
        // buyClicked is set first so that a later dismissal logs no close event. The click event
        // is logged next, and then the activity starts the one-time purchase. An activity that is
        // not a PurchaseListener raises IllegalStateException instead.
        if (v == buyButton) {
            buyClicked = true;
            AnalyticsLogger.logEvent(getActivity(), clickEventName(comesFrom));
            if (getActivity() instanceof BillingManager.PurchaseListener) {
                ((BasePurchaseActivity) getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
            }
        } else if (v == closeButton) {
            dismiss();
        } else if (v == redeemCodeView) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showRedeemDialog(showRedeem);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }

        if (dataStore == null)
            dataStore = DictionaryManager.getInstance(getContext());
        if (trialManager == null)
            trialManager = RegistrationManager.getInstance(getContext());
        // When online, premium follows the dictionary's premium flag or the plus edition, and
        // redeem is offered when the user is unregistered. When offline, the listed editions count
        // as premium and all others keep the default false.
        if (dataStore.isOnline()) {
            showRedeem = false;
            isPremium = DictionaryManager.getInstance(getContext()).isPremium() || MSDictApp.isPlusEdition(getContext());

            if (!trialManager.checkRegistered(dataStore.getIntValue2(), dataStore.getIntValue3())) showRedeem = true;

        } else if (MSDictApp.isReferenceEdition(getActivity()) ||
                MSDictApp.isFreemiumEdition(getActivity()) ||
                MSDictApp.isMiniEdition(getActivity()) ||
                MSDictApp.isBasicEdition(getActivity())) {
            isPremium = true;
        }
        // Reapplies the dialog size on every layout change so that rotation and resizing are
        // picked up. The listener is removed in onStop and added again in onStart.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isMultiPane()) {
                    resizeDialog();
                } else {
                    applyFullscreenLayout();
                }
            }
        };
        // Dismissing the screen of an expired, unregistered trial finishes the host activity.
        // isAdded guards against a fragment that is already detached.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldFinishActivity() && isAdded()) {
                    getActivity().finish();
                }
            }
        });
        promoEnabled = Notificator.isPromoEnabled(getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        RelativeLayout parent = new RelativeLayout(getActivity());
        parent.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(parent);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout id chosen by getLayoutRes also decides which optional views exist, so
        // every view field looked up below may be null.
        View view = inflater.inflate(getLayoutRes(), container, false);
        layoutTop = (RelativeLayout) view.findViewById(R.id.relativeTop);
        titleView = (TextView) view.findViewById(R.id.title);
        discountView = (TextView) view.findViewById(R.id.textDiscount);
        progressBar = (ProgressBar) view.findViewById(R.id.progressPrice);
        buyButton = (Button) view.findViewById(R.id.buy_button);
        closeButton = (ImageView) view.findViewById(R.id.imageClose);
        offlineIcon = (ImageView) view.findViewById(R.id.icon_offline);
        supportIcon = (ImageView) view.findViewById(R.id.icon_support);
        noAdsIcon = (ImageView) view.findViewById(R.id.icon_noads);
        audioIcon = (ImageView) view.findViewById(R.id.icon_audio);
        supportLabel = (TextView) view.findViewById(R.id.label_support);
        trialDaysView = (TextView) view.findViewById(R.id.trial_days);
        redeemCodeView = (TextView) view.findViewById(R.id.redeem_code);
        noAdsSection = view.findViewById(R.id.section_noads);
        audioSection = view.findViewById(R.id.section_audio);
        offBadge = (ImageView) view.findViewById(R.id.off_50);
        buyClicked = false;

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        // The trial days, the redeem link and the no-ads hiding apply only to the non-premium
        // screen.
        if (!isPremium) {
            if (trialDaysView != null)
                trialDaysView.setText(getTrialLabel());
            setRedeemListener();
            hideNoAdsSection();
        }

        // The audio section stays only when upsell is hidden and the app is not full-feature; in
        // every other case it is removed.
        if (!MSDictApp.shouldHideUpsell(getActivity()) || MSDictApp.isFullFeatureApp(getActivity()))
            hideAudioSection();

        if (MSDictApp.isBasicEdition(getActivity())) {
            if (supportLabel != null)
                supportLabel.setText(getString(R.string.label_thesaurus));
        }

        view.addOnLayoutChangeListener(layoutListener);
        return view;
    }

    /**
     * First calls the registered listener, then logs the close event unless buy was clicked, then
     * runs the device check if it has not run yet.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);

        if (!buyClicked) {
            AnalyticsLogger.logEvent(getActivity(), closeEventName(comesFrom));
        }
        if (!DeviceChecker.isDeviceChecked(getActivity()))
            DeviceChecker.runDeviceCheck(getActivity());
    }

    /**
     * A user with access or a subscription, outside WordNet, whose entitlement BillingManager
     * confirms, is dismissed at once. Otherwise the promo state picks the title and icons per
     * edition, and the price load starts again, so each resume queries billing anew.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ((MSDictApp.hasAccess(getActivity()) || MSDictApp.isSubscribedUser(getActivity()))
                && !MSDictApp.isWordNet(getActivity()) && BillingManager.checkEntitlement(getActivity())) {
            dismiss();
        } else {
            if (Notificator.isPromoEnabled(getActivity())) {
                if (MSDictApp.isBasicEdition(getActivity())) {
                    applyTickIcons();
                } else if (MSDictApp.isFreemiumEdition(getActivity())) {
                    applyTodayOnlyTitle();
                } else {
                    applyDefaultTitle();
                }
            } else {
                if (MSDictApp.isBasicEdition(getActivity())) {
                    applyPremiumIcons();
                }
            }
            loadPrice();
        }
    }

    /**
     * getView is null before onCreateView has run; in that case the listener is attached there
     * instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutListener != null)
            getView().addOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getView() != null && layoutListener != null)
            getView().removeOnLayoutChangeListener(layoutListener);
    }
}
