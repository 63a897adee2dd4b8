/*
 * Main screen of the dictionary viewer: a toolbar with search field, language bar and offline
 * switch, a navigation drawer, and one details pane (R.id.details_pane) whose fragment is swapped
 * for each screen. Screens go in through replaceDetailsPane or pushDetailsFragment, mostly onto
 * the back stack, and backStackListener, updateDrawerSelection and refreshUi bring the drawer, ads
 * and search box back in line after each change. Incoming intents go through onNewIntent; while
 * the activity is paused or the dictionary is not loaded they are kept in getIntent() with
 * pendingIntent set, and handlePendingIntent replays them later from onResume or onEvent. Sales
 * and offer dialogs are tagged DialogFragments, added from posted Handler tasks and found again by
 * tag to dismiss them. Shared flags such as resumed, pendingIntent, adVisible and searchFragment
 * tie these paths together, so the lifecycle order onCreate, onStart, onResume, onPause, onStop
 * matters for each of them.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.ArticlePopupManager;
import com.fenlerel.ArticlePopupManager.CommercialType;
import com.fenlerel.ads.session.AdSession;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.ads.AdAvailability;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.config.ActivationController;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.engine.index.query.Link;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.dialogs.BuyDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodPickerFragment;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.PurchaseState;
import com.fenlerel.msdict.viewer.dialogs.RelinkDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.ShareDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;
import com.fenlerel.msdict.viewer.text.SearchText;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.fenlerel.premium.PremiumConfig;
import com.fenlerel.premium.SubscriptionDialogFragment;
import com.fenlerel.premium.TripleSubscriptionDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each implemented interface is a callback from a fragment, dialog, ad view or controller. Nearly
 * all of them end in the same few helpers here: pushDetailsFragment or replaceDetailsPane to
 * change the screen, refreshUi to re-apply ad and list state, and the show and dismiss pairs for
 * the tagged dialogs.
 */
public class MainActivity extends StoragePermissionActivity implements AdapterView.OnItemClickListener, OnCheckedChangeListener, SmartNativeAd.SmartNativeAdListener,
        ActivationController.ActivationHost, MSDictApp.FragmentCallback, AboutDictionaryFragment.Host, RecentFragment.Listener, ArticleFragment.WordOpenListener, DelayedRefreshFragment.ActivityCallback, BookmarksFragment.OnWordsSelectedListener, SmartAdBanner.BannerSizeChangedListener, SmartAdBanner.GoPremiumListener, HomeFragment.NoAdsListener {
    /**
     * Static, so it is shared by every instance. Whatever is stored here is posted once on the
     * next onStop of any MainActivity and then cleared, so setting it again is needed for each
     * run.
     */
    public static Runnable onStopTask;
    protected SearchView searchView;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected FloatingActionButton fabShare;
    /**
     * While this stays null, handleLocateIntent keeps the intent pending instead of expanding
     * search, and onKeyDown and onSearchRequested do not open the search action view.
     */
    protected MenuItem searchMenuItem = null;
    protected ListView drawerList = null;
    /**
     * Display name of the dictionary used as search language. It is saved and restored with the
     * instance state, and setupSearchView falls back to the first dictionary's name when it is
     * still null.
     */
    protected String searchLanguage;
    /**
     * Set by onActionModeStarted and finished by pushDetailsFragment, so a text-selection mode
     * never survives a screen change.
     */
    ActionMode actionMode;
    private Toolbar toolbar;
    private ShareDialogFragment shareDialog;
    private CacheIndexDialogFragment cacheIndexDialog;
    private RelinkDialogFragment relinkDialog;
    private SmartAdBanner adBanner;
    /**
     * Cached results screen. showArticleList takes its adapter from here, closeSearchFragment and
     * onDestroy set it back to null, and onSearchFor and the drawer's dictionary item assign a new
     * one.
     */
    private SearchResultsFragment searchFragment;
    private BroadcastReceiver downloadReceiver;
    private AdSession adSession;
    private Handler handler;
    private DictionaryManager.DictionaryCallback dictionaryCallback;
    /**
     * Set true by onAdUnavailable and false by onNativeAdLoaded. isAdAllowed lets the banner show
     * on the article pager only while this is true, so the banner takes the place of a native ad
     * that failed to load.
     */
    private boolean adVisible;
    private InterstitialAdManager interstitialManager;
    /**
     * Runs after every push or pop. When the stack is empty the root screen is showing again, so
     * the search box loses its focus and its text.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            syncNavigationState();
            refreshUi();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SearchView view = getSearchView();
                if (view != null) {
                    view.clearFocus();
                    view.clearText();
                    // Hiding the keyboard is posted so it runs after the focus change and the rest
                    // of this back-stack callback have been handled.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                        }
                    });
                }
            }

        }
    };
    /**
     * Removed from the search view's queue in onStop, so a delayed submit never runs on a stopped
     * activity.
     */
    private Runnable submitQueryTask = new Runnable() {
        @Override
        public void run() {
            submitSearchQuery();
        }
    };
    /**
     * True until the current intent has been acted on. onCreate sets it false when restoring from
     * saved state, so a recreated activity does not run its launch intent a second time;
     * handlePendingIntent replays getIntent() while this is true.
     */
    boolean pendingIntent = true;
    /**
     * Kept by onResume and onPause and read through isActivityResumed; many callbacks act only
     * while this is true and otherwise defer or skip their work.
     */
    boolean resumed = false;
    /**
     * Refreshes ads and then reposts itself, giving one refresh every 60000 ms (one minute) from
     * startAdRefresh until onDestroy removes it.
     */
    private Runnable adRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            AdManager.getInstance().refreshAds(MainActivity.this);
            handler.postDelayed(adRefreshRunnable, 60000L);
        }
    };
    /**
     * Last text seen by onQueryTextChange, so a repeated callback with the same text does not
     * start a second search.
     */
    private String lastQuery = null;
    private AlertDialog downloadDialog = null;
    /**
     * Text the search box should show next; written by onQueryTextChange and onWordOpened and
     * applied by setQueryRunnable.
     */
    String pendingQuery = null;
    /**
     * Posted to the main view, so the search box is filled after the current layout and event
     * handling are done.
     */
    Runnable setQueryRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchView != null) {
                searchView.setQuery(pendingQuery, false);
            }

        }
    };
    /**
     * Layout positions of the two language labels, read on the first swap. Only the X values are
     * put back after each animation; the Y values are stored but not read.
     */
    private float langFirstX;
    private float langFirstY;
    private float langSecondX;
    private float langSecondY;

    /**
     * Slides each language label toward the other's on-screen x over 500 ms with ease-in-out. When
     * the animation ends both labels jump back to their layout x and showLanguageBar writes the
     * names in the new order, so the labels appear to have traded places.
     */
    private void animateLanguageSwap() {
        LinearLayout langBarLayout = (LinearLayout) findViewById(R.id.linearLanguageBar);
        langBarLayout.setVisibility(View.VISIBLE);
        final TextView left = (TextView) langBarLayout.findViewById(R.id.textLanguageFirst);
        final TextView right = (TextView) langBarLayout.findViewById(R.id.textLanguageSecond);
        // 0 marks "not captured yet". Capturing only once keeps the stored positions as the layout
        // ones, not values read mid-animation from an earlier swap.
        if (langSecondX == 0.0F) {
            langFirstX = left.getX();
            langFirstY = left.getY();
            langSecondX = right.getX();
            langSecondY = right.getY();
        }

        int[] leftPosition = new int[]{0, 0};
        int[] rightPosition = new int[]{0, 0};
        left.getLocationOnScreen(leftPosition);
        right.getLocationOnScreen(rightPosition);
        ObjectAnimator leftAnimator = ObjectAnimator.ofFloat(left, "x", rightPosition[0]);
        ObjectAnimator rightAnimator = ObjectAnimator.ofFloat(right, "x", leftPosition[0]);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(leftAnimator)
                .with(rightAnimator);
        animSetXY.setDuration(500L);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                left.setX(langFirstX);
                right.setX(langSecondX);
                // A paused activity keeps the old texts; showLanguageBar runs again through
                // onStartRestore when a pending intent is replayed.
                if (isActivityResumed()) {
                    showLanguageBar();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Must run before anything that looks up toolbar views, because setContentView creates them.
     * The drawer toggle hides the keyboard while the drawer slides or opens and marks the drawer
     * row for the screen in the details pane.
     */
    private void setupViews() {
        setContentView(R.layout.main_activity_material);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.search_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        fabShare = (FloatingActionButton) findViewById(R.id.fabShare);
        adBanner = (SmartAdBanner) findViewById(R.id.smartAdBanner);
        drawerList.setOnItemClickListener(this);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.side_menu_open, R.string.side_menu_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.this.hideKeyboard();
                MainActivity.this.updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                MainActivity.this.hideKeyboard();
            }
        };
        // Needs layoutToolbar, which exists only after setContentView above.
        updateOfflineSwitch();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Starts with the drawer icon; setDrawerIndicator(false) switches to the back arrow set on
        // the next line.
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);
        // The toggle calls this only while its drawer indicator is disabled, so the back arrow
        // acts like the Back key.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.onBackPressed();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(DrawableFactory.getStatusBarColor(this));
    }

    /**
     * Recursive binary search over adapter rows from..to by the number after "idx=" in each row's
     * text; rows must be sorted by that number ascending. Returns the row or -1. Example: rows
     * with idx 10, 20, 30 and query 20 give mid (0+2)/2 = 1, whose idx is 20, so 1. A row without
     * "idx=" counts as -1.
     */
    private int searchIndexOf(int query, ArticleListAdapter adapter, int from, int to) {
        int result = -1;
        if (from <= to) {
            int mid = (from + to) / 2;
            String text = (String) adapter.getItem(mid);
            int index = parseWordIndex(text);
            if (query < index) {
                result = searchIndexOf(query, adapter, from, mid - 1);
            } else if (query > index) {
                result = searchIndexOf(query, adapter, mid + 1, to);
            } else {
                result = mid;
            }
        }

        return result;
    }

    /**
     * Binary search comparing key case-insensitively with the URL-encoded row text, so key must
     * already be in encoded form. A row whose text is null is replaced by the nearest row with
     * text; if none exists in range, or key or query is null, the result is -1.
     */
    private int binarySearchKey(String key, ArticleListAdapter.SearchQuery query, int from, int to) {
        if (key != null && query != null && from <= to) {
            int mid = (from + to) / 2;
            String text = query.getItemText(mid);
            if (text == null) {
                text = this.findNearestText(query, from, to, mid);
            }

            if (text != null) {
                int cmp = key.compareToIgnoreCase(Uri.encode(text));
                if (cmp < 0) {
                    return this.binarySearchKey(key, query, from, mid - 1);
                } else {
                    return cmp > 0 ? this.binarySearchKey(key, query, mid + 1, to) : mid;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    // Looks outwards from mid for the nearest entry whose text is available.
    private String findNearestText(ArticleListAdapter.SearchQuery query, int from, int to, int mid) {
        int closness = 0;
        String text = query.getItemText(mid);

        // Bounds are strict, so rows at from and to are only read when they are mid itself.
        // Example: mid 5, from 3, to 8 checks rows 6, 4 and 7, then stops because 8 is not below 8
        // and 2 is not above 3.
        while (text == null && (mid + closness < to || mid - closness > from)) {
            ++closness;
            String nearN;
            if (mid + closness < to) {
                nearN = query.getItemText(mid + closness);
                if (nearN != null) {
                    text = nearN;
                    break;
                }
            }

            if (mid - closness > from) {
                nearN = query.getItemText(mid - closness);
                if (nearN != null) {
                    text = nearN;
                    break;
                }
            }
        }

        return text;
    }

    /**
     * Handles VIEW and DICTIONARY_SEARCH intents whose data URI is the query. Results filters are
     * reset before the lookup so the article list is built from all rows of the adapter. Intents
     * without data are ignored.
     */
    private void handleIntentData(Intent intent) {
        if (intent.getData() != null) {
            String pseudoQuery = intent.getData().toString();
            // The substring keeps the "?" of the 8-character prefix: "msdict:?word" becomes
            // "?word", which is then appended to the last opened dictionary's path when there is
            // one.
            if (pseudoQuery != null && pseudoQuery.startsWith("msdict:?")) {
                pseudoQuery = pseudoQuery.substring("msdict:?".length() - 1);
                String dictPath = MSDictApp.getLastOpenDictName(this);
                if (dictPath != null) {
                    pseudoQuery = dictPath.concat(pseudoQuery);
                }
            }

            if (searchFragment != null) {
                ArticleListAdapter adapter = (ArticleListAdapter) searchFragment.getResultsAdapter();
                if (adapter != null) {
                    adapter.setFilterMode(-1);
                    adapter.filterBy("");
                }
            }

            boolean preview = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
            // Help is shown only when the caller asked for it with the extra and the dialog says
            // help is still needed; otherwise the query goes straight to onFragmentAction with no
            // source fragment.
            boolean showLookupHelp = LookupHelpDialog.shouldShowHelp(this) && preview;
            if (showLookupHelp) {
                this.showLookupHelp(pseudoQuery, "define");
            } else {
                this.onFragmentAction(null, pseudoQuery);
            }
        }

    }

    /**
     * Null and not-added dialogs are skipped. State loss is allowed so this works after
     * onSaveInstanceState, and an IllegalStateException is only logged.
     */
    private void dismissDialog(DialogFragment dialog) {
        if (dialog != null && dialog.isAdded()) {
            try {
                dialog.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e("MSDict", "Unable to hide dialogFragment " + dialog.toString() + " Error message: " + e.getMessage());
            }
        }

    }

    /**
     * Adds the fragment with a tag and no container, as dialog fragments are added, passing the
     * source screen under "comes-from" for the dialog's own use. Any arguments set earlier are
     * replaced.
     */
    private void addFragmentWithArgs(Fragment fragment, String tag, String source) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString("comes-from", source);
        fragment.setArguments(args);
        fragmentTransaction.add(fragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Walks the view tree depth first, detaching background drawable callbacks and clearing
     * ImageView bitmaps. Children are visited before their parent is emptied; AdapterView groups
     * are not emptied because AdapterView rejects removeAllViews.
     */
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            image.setImageBitmap(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                this.recycleView(((ViewGroup) view).getChildAt(i));
            }

            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }

    }

    /**
     * Only the four cases below open something here; Interstitial, Rate, Download and any other
     * type do nothing, and handleCommercialType covers them.
     */
    private void handlePopupType(CommercialType commercialType, String from) {
        switch (commercialType) {
            case GoPremium:
                showGoPremium(from);
                break;
            case RemoveAds:
                showPurchaseState();
                break;
            case OfferApp:
                openOfferApp();
                break;
            case LicenseAgreement:
                showLicenseAgreement();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the table of contents when the link's query parses to a CacheRequest of type 1 with
     * flag 0; any other link, or one without a query, returns false so the next handler in
     * onFragmentAction is tried.
     */
    private boolean handleRedirect(String query, Link res) {
        if (res.getQuery() != null) {
            CacheRequest q = CacheRequest.parse(res.getQuery());
            if (q != null && q.getType() == 1 && q.getFlag() == 0) {
                showFragment(TocFragment.newInstance(query));
                return true;
            }
        }

        return false;
    }

    private void openOfferApp() {
        String app = ArticlePopupManager.getActiveOfferApp(this);
        // A null offer app and an offer app that is already installed both end in the same toast.
        if (app != null && !OfferManager.isOfferAppInstalled(this, app)) {
            this.showOfferApp(app);
        } else {
            Toast.makeText(this, "App is already installed or not available.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens this package's page in the market app. Returns false if startActivity fails, for
     * example with ActivityNotFoundException when no app handles market links.
     */
    private boolean openMarketPage() {
        boolean success = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));

        try {
            this.startActivity(intent);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            success = false;
        }

        return success;
    }

    /**
     * Returns whether the dialog was shown; the remote config flag "rate_dialog_enabled" decides
     * it.
     */
    boolean showRateDialog() {
        boolean success = false;
        if (FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            RateDialogFragment rateDialogFragment = new RateDialogFragment();
            rateDialogFragment.show(fragmentManager, "Rate Dialog Fragment");
            success = true;
        }

        return success;
    }

    /**
     * Pops one entry at a time so each pop is applied at once and backStackListener sees each
     * change. An IllegalStateException, such as popping after the state was saved, stops the loop
     * silently and leaves the remaining entries.
     */
    private void popAllBackStack() {
        try {
            FragmentManager fm = this.getSupportFragmentManager();

            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (IllegalStateException e) {
        }

    }

    /**
     * Picks the drawer row id for what is shown, using the same ids as onItemClick. A visible
     * share dialog wins; results, article and pager screens select 101 (dictionary); purchase
     * dialogs in the pane select 104 (go premium); a fragment with no match gives -1, which
     * unchecks the row.
     */
    private void updateDrawerSelection() {
        int sel = -1;
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (this.shareDialog != null && this.shareDialog.getDialog() != null && this.shareDialog.getDialog().isShowing()) {
            sel = 402;
        } else if (f instanceof HomeFragment) {
            sel = 100;
        } else if (f instanceof WordOfDayFragment) {
            sel = 301;
        } else if (!(f instanceof SearchResultsFragment) && !(f instanceof ArticleFragment) && !(f instanceof ArticlePagerFragment)) {
            if (f instanceof TocFragment) {
                sel = 102;
            } else if (!(f instanceof BuyDialogFragment) && !(f instanceof SubscriptionDialogFragment) && !(f instanceof TripleSubscriptionDialogFragment)) {
                if (f instanceof RecentFragment) {
                    sel = 201;
                } else if (f instanceof BookmarksFragment) {
                    sel = 202;
                } else if (f instanceof SettingsFragment) {
                    sel = 501;
                } else if (f instanceof AboutDictionaryFragment) {
                    sel = 503;
                }
            } else {
                sel = 104;
            }
        } else {
            sel = 101;
        }

        this.selectDrawerItem(sel);
    }

    /**
     * Without a focused view there is no window token to pass, so nothing is hidden.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * True for a full-feature app, a trial with days left, or a billing entitlement; any one of
     * them is enough.
     */
    private boolean hasPremiumAccess() {
        return MSDictApp.isFullFeatureApp(this) || RegistrationManager.getInstance(this).getDaysLeft() > 0 || BillingManager.checkEntitlement(this);
    }

    /**
     * The receiver is created once and reused; it is registered for two local broadcasts in
     * onResume and unregistered in onPause. A finished download turns the offline preference on; a
     * database size broadcast asks the user to confirm the download size.
     */
    private void registerDownloadReceiver() {
        if (this.downloadReceiver == null) {
            this.downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":

                            MainActivity.this.showDownloadReady();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("offline_switch", true);
                            // commit writes synchronously, so updateOfflineSwitch on the next line
                            // reads the new value.
                            editor.commit();
                            MainActivity.this.updateOfflineSwitch();
                            break;
                        case "com.fenlerel.msdict.intent.action.DB_SIZE":

                            // Size in bytes; 0 when the extra is missing.
                            long extra = intent.getLongExtra("extra-db-size", 0L);
                            MainActivity.this.showDownloadWarning(extra);
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        IntentFilter completed = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter warning = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, completed);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, warning);
    }

    /**
     * Reflects offline mode in the toolbar switch. It is forced off while downloading, while
     * premium but with no downloaded dictionary, and without premium; only premium with a
     * downloaded dictionary uses the stored preference. The listener is set before setChecked, so
     * each forced change also calls onCheckedChanged.
     */
    private void updateOfflineSwitch() {
        RelativeLayout offlineModeLayout = (RelativeLayout) this.findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode);
        Switch offlineModeSwitch = (Switch) offlineModeLayout.findViewById(R.id.switchOfflineMode);
        offlineModeSwitch.setOnCheckedChangeListener(this);
        if (DownloadService.isDownloading()) {
            offlineModeSwitch.setChecked(false);
        } else if (this.hasPremiumAccess() && hasNoDictionaries(this)) {
            offlineModeSwitch.setChecked(false);
        } else if (!this.hasPremiumAccess()) {
            offlineModeSwitch.setChecked(false);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            offlineModeSwitch.setChecked(prefs.getBoolean("offline_switch", false));
        }

    }

    private Fragment getDetailsPaneFragment() {
        return this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * PremiumConfig picks which of the three purchase dialogs is in use. A tag that matches none
     * of them, or a dialog not currently added, gives null, which dismissDialog ignores.
     */
    private DialogFragment findCommercialDialog() {
        DialogFragment currentDialog = null;
        String commercialTag = PremiumConfig.getDialogTag(this);
        if (commercialTag.equals(BuyDialogFragment.TAG)) {
            currentDialog = (BuyDialogFragment) this.findFragment(commercialTag);
        } else if (commercialTag.equals(TripleSubscriptionDialogFragment.TAG)) {
            currentDialog = (TripleSubscriptionDialogFragment) this.findFragment(commercialTag);
        } else if (commercialTag.equals(SubscriptionDialogFragment.TAG)) {
            currentDialog = (SubscriptionDialogFragment) this.findFragment(commercialTag);
        }

        return currentDialog;
    }

    private LookupHelpDialog findLookupHelpDialog() {
        return (LookupHelpDialog) this.findFragment(LookupHelpDialog.TAG);
    }

    private OfferAppDialogFragment findOfferAppDialog() {
        return (OfferAppDialogFragment) this.findFragment(OfferAppDialogFragment.TAG);
    }

    private PaymentMethodPickerFragment findPaymentMethodPicker() {
        return (PaymentMethodPickerFragment) this.findFragment(PaymentMethodPickerFragment.TAG);
    }

    private PurchaseState findPurchaseStateDialog() {
        return (PurchaseState) this.findFragment(PurchaseState.TAG);
    }

    private void dismissCommercialDialog() {
        this.dismissDialog(this.findCommercialDialog());
    }

    private void dismissLookupHelp() {
        this.dismissDialog(this.findLookupHelpDialog());
    }

    private void dismissOfferApp() {
        this.dismissDialog(this.findOfferAppDialog());
    }

    private void dismissPaymentMethodPicker() {
        this.dismissDialog(this.findPaymentMethodPicker());
    }

    /**
     * Read from resources, so the answer depends on the current configuration's resource
     * qualifiers.
     */
    private boolean isMultiPane() {
        return this.getResources().getBoolean(R.bool.multi_pane_layout);
    }

    private boolean isCommercialShown() {
        return this.isFragmentShown(PremiumConfig.getDialogTag(this));
    }

    private boolean isOfferAppShown() {
        return this.isFragmentShown(OfferAppDialogFragment.TAG);
    }

    private boolean isPurchaseStateShown() {
        return this.isFragmentShown(PurchaseState.TAG);
    }

    /**
     * Replaces the intent with an action nothing here reacts to, so a later handlePendingIntent or
     * popup trigger that reads getIntent() does not act on the same notification again.
     */
    private void clearIntent() {
        Intent intent = new Intent();
        intent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        this.setIntent(intent);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void unregisterDownloadReceiver() {
        if (this.downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);
        }

    }

    /**
     * Shows the language bar first, since the dictionaries are loaded by now, then replays the
     * stored intent. onNewIntent clears pendingIntent when it handles the intent while resumed, so
     * a second call does not repeat it.
     */
    private void handlePendingIntent() {
        this.onStartRestore();
        if (this.pendingIntent) {
            this.onNewIntent(this.getIntent());
        }

    }

    /**
     * Only for a search intent that arrives while no dictionary is loaded and there is no
     * connection: the query is put into the search box and submitted, and the no-connection dialog
     * explains why no result appears.
     */
    private void handleSearchIntent() {
        boolean loaded = DictionaryManager.getInstance(this).isLoaded();
        if (!loaded) {
            Intent intent = this.getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction()) && !AdAvailability.isConnected(this)) {
                SearchView v = this.getSearchView();
                if (v != null) {
                    v.setQuery(intent.getStringExtra("query"), true);
                    DialogUtils.showNoConnectionDialog(this, null);
                }
            }
        }

    }

    /**
     * Re-applies everything that depends on the current screen and purchase state: banner shown or
     * hidden, native-ad visibility in the pane, pager bound to this activity, list ads on or off,
     * and an interstitial prepared. Many callbacks call this after they change state.
     */
    private void refreshUi() {
        Fragment f = this.getDetailsPaneFragment();
        if (this.adBanner != null) {
            if (this.isAdAllowed(f)) {
                this.adBanner.setOnGoPremiumListener(this);
                this.adBanner.setBannerSizeChangedListener(this);
                this.adBanner.load(this);
            } else {
                this.adBanner.setOnGoPremiumListener(null);
                this.adBanner.setBannerSizeChangedListener(null);
                this.adBanner.hide();
            }
        }

        if (f instanceof BaseFragment) {
            ((BaseFragment) f).setNativeAdListener(this);
            ((BaseFragment) f).updateAdVisibility(this.adVisible, AdManager.shouldShowAds(this));
        }

        Fragment pane = this.getDetailsPaneFragment();
        if (pane instanceof ArticlePagerFragment) {
            ((ArticlePagerFragment) pane).bindActivity(this);
        }

        // sShowListAds is static, so every ArticleListAdapter uses it; list ads are off on tablets
        // and while no dictionary is current.
        ArticleListAdapter.sShowListAds = AdManager.shouldShowAds(this) && !MSDictApp.isTablet(this);
        if (DictionaryManager.getInstance(this).getCurrentDictionary() == null) {
            ArticleListAdapter.sShowListAds = false;
        } else if (f instanceof SearchResultsFragment) {
            ((SearchResultsFragment) f).refresh();
        }

        this.prepareInterstitial(this);
    }

    /**
     * Accepting records the agreement and may start key activation; declining or cancelling ends
     * the whole process with System.exit(0), so there is no way to use the app without accepting.
     */
    private void showLicenseAgreement() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.license_agreement_title);
        builder.setMessage(ArticlePopupManager.licenseText);
        builder.setPositiveButton(R.string.btn_accept, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // checkPredefinedKey returns true when it started an activation; setActivated
                // refreshes later in that case, so the refresh here is only for the other case.
                if (!MainActivity.this.checkPredefinedKey(DictionaryManager.getInstance(MainActivity.this))) {
                    MainActivity.this.refreshUi();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                Editor editor = prefs.edit();
                editor.putBoolean("show_license_agreement", false);
                editor.commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_decline, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Uses the selected dictionary, or the first dictionary's data file when none is selected.
     * Tablets get a floating dialog; phones get a full screen on the back stack named "About",
     * which syncNavigationState turns into the dialog form on tablets.
     */
    private void showAboutDictionary() {
        FragmentManager fm = this.getSupportFragmentManager();
        String name = DictionaryManager.getInstance(this).getSelectedDictionaryPath();

        if (name == null) {
            name = DictionaryManager.getInstance(this).getDictionaries()[0].getDataFile();
        }

        AboutDictionaryFragment newFragment = AboutDictionaryFragment.newInstance(name, false);
        if (MSDictApp.isTablet(this)) {
            newFragment.show(fm, "AboutDictionaryFragment");
        } else {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            newFragment.setShowsDialog(false);
            this.replaceDetailsPane(ft, R.id.details_pane, newFragment);
            ft.addToBackStack("About");
            ft.commit();
        }

    }

    /**
     * Changes only the bottom margin of the share button's layout params, in place, and keeps the
     * other three margins.
     */
    private void updateBottomMargin(int margin) {
        if (this.fabShare != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.fabShare.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, margin);
        }

    }

    /**
     * Without the search menu item the intent is stored as pending. With it, the action is
     * rewritten to VIEW, so a later replay of getIntent() goes through handleIntentData, and the
     * search view is expanded.
     */
    private void handleLocateIntent(Intent intent) {
        if (this.searchMenuItem == null) {
            this.pendingIntent = true;
            this.setIntent(intent);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            this.setIntent(intent);
            this.searchMenuItem.expandActionView();
        }

    }

    private void showFragment(Fragment fragment) {
        this.pushDetailsFragment(fragment);
    }

    /**
     * Unlike handlePopupType this also covers interstitials, rating and the download prompt.
     * Afterwards the UI is refreshed, except after the license agreement, whose buttons handle it,
     * and except when checkPredefinedKey has just started an activation.
     */
    private void handleCommercialType(CommercialType commercialType, String from) {
        boolean skipRefreshAndRateValue = false;
        switch (commercialType) {
            case GoPremium:
            case RemoveAds:
            case OfferApp:
                this.handlePopupType(commercialType, from);
                break;
            case LicenseAgreement:
                this.showLicenseAgreement();
                skipRefreshAndRateValue = true;
                break;
            case Interstitial:
                this.showInterstitial(this);
                break;
            case Rate:
                this.showRateDialogOrMarket();
                RatePrompt.recordShown();
                // Counts the rate prompt as shown even when it could not open, as with no
                // connection.
                break;
            case Download:
                this.showDownloadPrompt();
                break;
            default:
                break;
        }

        if (!skipRefreshAndRateValue && !this.checkPredefinedKey(DictionaryManager.getInstance(this))) {
            this.refreshUi();
        }

    }

    /**
     * Builds the pager list from the rows around the query, taken from the results screen's
     * adapter or from a fresh adapter on the last opened dictionary. If the query is not among
     * those rows, the pager gets just the query itself. Always returns true, so callers after it
     * in a chain are never reached.
     */
    private boolean showArticleList(Fragment sourceFragment, String query) {
        ArticleListAdapter adapter;
        if (this.searchFragment == null) {
            Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (f instanceof SearchResultsFragment) {
                this.searchFragment = (SearchResultsFragment) f;
            }
        }

        if (this.searchFragment != null) {
            adapter = (ArticleListAdapter) this.searchFragment.getResultsAdapter();
        } else {
            adapter = new ArticleListAdapter();
            adapter.setQuery(MSDictApp.getLastOpenDictName(this));
        }

        ArrayList<String> articleList = new ArrayList<>();
        int pos = this.buildArticleWindow(adapter, query, articleList);
        if (pos == -1) {
            articleList.clear();
            articleList.add(query);
            pos = 0;
        }

        ArticlePagerFragment d = ArticlePagerFragment.newInstanceFrom(sourceFragment, articleList, pos);
        this.pushDetailsFragment(d);
        return true;
    }

    /**
     * Every bundled dictionary whose data file starts the query, while the user has no
     * entitlement, opens the premium dialog; showGoPremium closes any earlier one, so only one
     * stays open. Returns true when any such dictionary matched.
     */
    private boolean handleLockedDictionary(String query, String from) {
        boolean result = false;

        for (DictionaryInfo info : DictionaryManager.getInstance(this).getDictionaries()) {
            if (info.isBundled() && query.startsWith(info.getDataFile()) && !BillingManager.checkEntitlement(this)) {
                this.showGoPremium(from);
                result = true;
            }
        }

        return result;
    }

    /**
     * itemId is a drawer item id, not a list index. -1 unchecks the current row; an id with no
     * matching row changes nothing.
     */
    private void selectDrawerItem(int itemId) {
        if (this.drawerList != null) {
            if (itemId != -1) {
                for (int i = 0; i < this.drawerList.getCount(); ++i) {
                    ListItem item = (ListItem) this.drawerList.getItemAtPosition(i);
                    if (item.getId() == itemId) {
                        this.drawerList.setItemChecked(i, true);
                        DrawerAdapter adapter = (DrawerAdapter) this.drawerList.getAdapter();
                        adapter.setSelectedIndex(i);
                        return;
                    }
                }
            } else {
                int pos = this.drawerList.getCheckedItemPosition();
                this.drawerList.setItemChecked(pos, false);
            }

        }
    }

    /**
     * The first speech recognition result, when present, wins over the "query" extra.
     * LOOKUP_SEARCH clears the whole back stack before the query is set.
     */
    private void handleSearchAction(Intent intent) {
        ArrayList<String> spoken = intent.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
        String query = spoken != null && !spoken.isEmpty() ? spoken.get(0) : intent.getStringExtra("query");
        boolean preview = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean showLookupHelp = LookupHelpDialog.shouldShowHelp(this) && preview;
        boolean lookupSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
        if (showLookupHelp) {
            this.showLookupHelp(query, "search");
        } else {
            this.setSearchQuery(query, lookupSearch);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pushDetailsFragment(Fragment fragment) {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }

        this.actionMode = null;
        FragmentManager fm = this.getSupportFragmentManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fm.getBackStackEntryCount() >= 15) {
            while (fm.getBackStackEntryCount() > 2) {
                fm.popBackStackImmediate();
            }
        }

        FragmentTransaction ft = fm.beginTransaction();
        this.replaceDetailsPaneWithTag(ft, R.id.details_pane, fragment, null);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * True when the dictionary list is null or empty or none of its data files is present. The for
     * header only holds the array; its body runs at most once, because the update sets it to null
     * and the body ends with break.
     */
    public static boolean hasNoDictionaries(Context context) {
        boolean hasNoDictionaries = true;
        DictionaryManager dm = DictionaryManager.getInstance(context);

        for (DictionaryInfo[] infos = dm.getDictionaries(); infos != null; infos = null) {
            int i = 0;

            while (i < infos.length) {
                if (dm.hasDictionary(infos[i].getDataFile())) {
                    hasNoDictionaries = false;
                    break;
                }

                ++i;
            }
            break;
        }

        return hasNoDictionaries;
    }

    /**
     * A bulk notification with a target screen opens that screen with request code 4201, which
     * onActivityResult skips. Without a target it opens the premium dialog.
     */
    private void handleBulkNotification(Intent intent) {
        String screen = intent.getStringExtra("bulk_notification_target_screen");
        if (!TextUtils.isEmpty(screen)) {
            Intent newIntent = new Intent(this, BulkNotificationActivity.class);
            newIntent.putExtra("bulk_notification_target_screen", screen);
            this.startActivityForResult(newIntent, 4201);
            this.clearIntent();
        } else {
            this.showGoPremium("Notification_Bulk");
        }

    }

    /**
     * Replaces the pane with a new bookmarks screen on the "Favorites" back-stack entry.
     */
    private void showFavorites(Fragment sourceFragment) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        BookmarksFragment d = new BookmarksFragment();
        this.replaceDetailsPane(ft, R.id.details_pane, d);
        ft.addToBackStack("Favorites");
        ft.commit();
    }

    /**
     * True only for SUCCESS. For an update needed, a missing service or a disabled service,
     * Google's error dialog is shown if the app is visible and the context is an activity; every
     * other code, and a null context, only return false.
     */
    public static boolean checkPlayServices(Context context) {
        if (context != null) {
            int gpsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (gpsStatus == ConnectionResult.SUCCESS) {
                return true;
            }

            if ((gpsStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || gpsStatus == ConnectionResult.SERVICE_MISSING || gpsStatus == ConnectionResult.SERVICE_DISABLED) && MSDictApp.isAppVisible() && context instanceof Activity) {
                Dialog gpsDialog = GooglePlayServicesUtil.getErrorDialog(gpsStatus, (Activity) context, 1);
                if (gpsDialog != null) {
                    gpsDialog.show();
                }
            }
        }

        return false;
    }

    /**
     * Settings and clipboard settings never show the banner; About shows it only in multi-pane
     * layouts; the article pager only while adVisible is true; every other screen, a null one
     * included, allows it.
     */
    private boolean isAdAllowed(Fragment f) {
        boolean allowed = true;
        if (!(f instanceof SettingsFragment) && !(f instanceof ClipboardSettingsFragment)) {
            if (f instanceof AboutDictionaryFragment) {
                allowed = this.isMultiPane();
            } else if (f instanceof ArticlePagerFragment) {
                allowed = this.adVisible;
            }
        } else {
            allowed = false;
        }

        return allowed;
    }

    private Fragment findFragment(String tag) {
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment f = null;
        if (fm != null) {
            f = fm.findFragmentByTag(tag);
        }

        return f;
    }

    /**
     * The share dialog is closed first so the word of the day screen is not hidden behind it. The
     * intent is cleared afterwards so a later replay does not open the screen again.
     */
    private void handleWotdAction(String action) {
        if (this.shareDialog != null && this.shareDialog.isAdded()) {
            this.shareDialog.dismissAllowingStateLoss();
        }

        AnalyticsLogger.logNotificationOpen(this, action);
        this.showWordOfDay(Calendar.getInstance().getTimeInMillis());
        this.clearIntent();
    }

    /**
     * A fragment found by tag but not added, such as one already being removed, counts as not
     * shown.
     */
    private boolean isFragmentShown(String fragmentTag) {
        Fragment fragment = this.findFragment(fragmentTag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * Keeps only the action and the bulk target extra, dropping every other extra. A later replay
     * through handlePendingIntent then takes the same notification branch, and
     * handleBulkNotification still finds its target screen.
     */
    private void replaceIntentAction(String oldAction) {
        Intent old = new Intent();
        old.setAction(oldAction);
        old.putExtra("bulk_notification_target_screen", this.getIntent().getStringExtra("bulk_notification_target_screen"));
        this.setIntent(old);
    }

    /**
     * Reuses an article screen already in the pane, so no back-stack entry is added; otherwise the
     * new screen is pushed and added at once before loadArticle runs.
     */
    private boolean showWordArticle(String query) {
        ArticleFragment fragment;
        Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (f instanceof ArticleFragment) {
            fragment = (ArticleFragment) f;
        } else {
            fragment = new ArticleFragment();
            this.pushDetailsFragment(fragment);
        }

        fragment.loadArticle(query);
        return true;
    }

    /**
     * Reads the integer that follows "idx=" and runs to the end of the string; for example
     * "...idx=42" gives 42. If "idx=" is absent, or on any parse failure, -1 is returned.
     */
    private int parseWordIndex(String query) {
        int index = -1;
        if (query != null) {
            String p = "idx=";
            int i = query.indexOf(p);
            if (i != -1) {
                String sindex = query.substring(i + p.length());

                try {
                    index = Integer.parseInt(sindex);
                } catch (NumberFormatException e) {
                }
            }
        }

        return index;
    }

    /**
     * Only queries starting with "//bookmarks/" are handled; everything else returns false so
     * onFragmentAction keeps looking.
     */
    private boolean handleBookmarkPath(String query) {
        boolean result = false;
        if (query != null && query.startsWith("//bookmarks/")) {
            this.showFragment(BookmarksFragment.newInstance(BookmarksFragment.parsePath(query)));
            result = true;
        }

        return result;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must hear about configuration changes to keep its icon size and state
        // right.
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, the back-stack listener and media volume keys. The AdSession callback may
        // run off the main thread, so it hops to the UI thread before onReady touches views.
        super.onCreate(savedInstanceState);
        if (MSDictApp.isAppNamePlaceholder) {
            StrictMode.enableDefaults();
        }

        this.setupViews();
        FragmentManager fm = this.getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this.backStackListener);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.adSession = new AdSession(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.onReady();
                    }
                });
            }
        });
        // A fresh launch locks phones to portrait, puts the home screen in the pane and starts the
        // permission and loading chain. A restored activity keeps its fragments and only clears
        // pendingIntent.
        if (savedInstanceState == null) {
            this.adVisible = false;
            if (!MSDictApp.isTablet(this)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            FragmentTransaction ft = fm.beginTransaction();
            this.replaceDetailsPane(ft, R.id.details_pane, new HomeFragment());
            ft.commit();
            // Runs the commit now so the pane already holds the home screen when showDefaultPane's
            // chain reads it.
            this.getSupportFragmentManager().executePendingTransactions();
            this.showDefaultPane();
        } else {
            this.pendingIntent = false;
        }

        // Created after the first screen is set up; only the ad refresh uses this handler.
        this.handler = new Handler();
        this.startAdRefresh();
    }

    @Override
    public void onDestroy() {
        for (com.facebook.ads.g ad : SmartAdBanner.facebookAds) {
            if (ad != null) {
                ad.b();
            }
        }

        // Stops the ad refresh before super.onDestroy, so no refresh runs on the destroyed
        // activity. The view tree is recycled and the banner destroyed last.
        this.releaseInterstitial();
        this.handler.removeCallbacks(this.adRefreshRunnable);
        super.onDestroy();
        this.getSupportFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
        this.searchMenuItem = null;
        this.searchFragment = null;
        this.recycleView(this.findViewById(R.id.main_view));
        if (this.adBanner != null) {
            this.adBanner.destroy();
        }

        System.gc();
    }

    /**
     * Uses the adapter item id, not the position; the ids are the ones updateDrawerSelection maps
     * back to rows. The chosen action is logged as "Navigation_Drawer_" plus its name, "NONE" for
     * an unknown id, and the drawer closes for any id except 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String action = "NONE";
        Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        FragmentTransaction ft;
        if (id == 503L) {
            action = "ABOUT";
            this.showAboutDictionary();
        } else if (id == 502L) {
            action = "HELP";
            if (AdAvailability.isConnected(this)) {
                Intent i = new Intent(this, UserGuideActivity.class);
                this.startActivity(i);
            } else {
                DialogUtils.showNoConnectionDialog(this, null);
            }
        } else if (id == 104L) {
            action = "GO_PREMIUM";
            this.showGoPremium("Drawer_Menu");
        } else if (id == 301L) {
            action = "WORD_DAY";
            this.showWordOfDay(Calendar.getInstance().getTimeInMillis());
        } else if (id == 102L) {
            action = "SPECIAL_TOPICS";
            ft = this.getSupportFragmentManager().beginTransaction();
            TocFragment fragment = new TocFragment();
            this.replaceDetailsPane(ft, R.id.details_pane, fragment);
            ft.addToBackStack(fragment.getClass().getCanonicalName());
            ft.commit();
        } else if (id == 201L) {
            action = "RECENT";
            this.showRecentHistory(f);
        } else if (id == 202L) {
            action = "FAVORITES";
            this.showFavorites(f);
        } else if (id == 100L) {
            // Home clears the whole stack and replaces the pane without adding a back-stack entry,
            // so Back from home leaves the activity.
            this.popAllBackStack();
            action = "HOME";
            ft = this.getSupportFragmentManager().beginTransaction();
            this.replaceDetailsPane(ft, R.id.details_pane, new HomeFragment());
            ft.commit();
            this.initSearchView();
            this.clearSearchText();
        } else if (id == 101L) {
            action = "DICTIONARY";
            ft = this.getSupportFragmentManager().beginTransaction();
            // An empty query; the 0 is the second argument of newInstance, which onSearchFor fills
            // with the search view's left edge.
            this.searchFragment = SearchResultsFragment.newInstance("", 0);
            this.replaceDetailsPane(ft, R.id.details_pane, this.searchFragment);
            ft.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            ft.commit();
        } else if (id == 501L) {
            action = "SETTINGS";
            ft = this.getSupportFragmentManager().beginTransaction();
            SettingsFragment fragment = new SettingsFragment();
            this.replaceDetailsPane(ft, R.id.details_pane, fragment);
            ft.addToBackStack("Settings");
            ft.commit();
        } else if (id == 401L) {
            action = "RATE";
            this.showRateDialogOrMarket();
        } else if (id == 402L) {
            action = "SHARE";
            this.shareDialog = ShareDialogFragment.showFor(this);
        }

        AnalyticsLogger.logEvent(this, "Navigation_Drawer_" + action);
        if (id != 0L) {
            this.drawerLayout.closeDrawers();
        }

    }

    /**
     * Typing a printable character while the search box is not focused expands search with that
     * character, so the user can start typing from any screen. Tab is left for focus navigation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (super.onKeyDown(keyCode, event)) {
            return true;
        } else if (this.getCurrentFocus() != this.searchView && event.getUnicodeChar() != 0) {
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                return false;
            } else if (this.searchMenuItem != null) {
                this.searchMenuItem.expandActionView();
                String keyPressed = "" + (char) event.getUnicodeChar();
                this.searchView.setQuery(keyPressed, false);
                this.searchView.requestFocus();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
        }

        if (!"com.fenlerel.msdict.intent.action.BUY".equals(action) && !"com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action) && !"com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
            if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
                this.dismissCommercialDialog();
                this.dismissOfferApp();
                this.handleWotdAction(action);
            } else if (!this.isActivityResumed()) {
                this.pendingIntent = true;
                this.setIntent(intent);
            } else {
                this.pendingIntent = false;
                // With FLAG_ACTIVITY_CLEAR_TOP the stack is popped back to before its first entry.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    FragmentManager fm = this.getSupportFragmentManager();

                    try {
                        if (fm.getBackStackEntryCount() > 0) {
                            // Pops everything back to before the first entry, leaving the root
                            // screen.
                            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (action != null) {
                    if (action.equals(Intent.ACTION_SEARCH)) {
                        this.handleSearchAction(intent);
                    } else if (action.equals(Intent.ACTION_VIEW) || action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
                        this.handleIntentData(intent);
                    } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                        this.handleLocateIntent(intent);
                    } else if (action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                        this.showClipboardSettings();
                    } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                        this.showCacheIndexDialog(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                MainActivity.this.showRelinkDialog();
                            }
                        });
                    }
                }
            }
        } else {
            // replaceIntentAction runs before the resumed check, so a paused activity later
            // replays a trimmed intent with the same action.
            this.dismissCommercialDialog();
            AnalyticsLogger.logNotificationOpen(this, action);
            this.replaceIntentAction(action);
            if (this.isActivityResumed()) {
                if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
                    this.handleBulkNotification(intent);
                } else {
                    String source = null;
                    if ("com.fenlerel.msdict.intent.action.BUY".equals(action)) {
                        source = "Notification_Trial";
                    } else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
                        source = "Notification_Personal";
                    }

                    this.showGoPremium(source);
                    this.clearIntent();
                }
            } else {
                this.pendingIntent = true;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * resumed is cleared first so callbacks that fire during pause see the activity as not
     * resumed. The download dialog and search screen are closed and the receiver is unregistered,
     * which balances registerDownloadReceiver in onResume.
     */
    @Override
    public void onPause() {
        MSDictApp.activityPaused();
        this.resumed = false;
        this.dismissDownloadDialog();
        this.closeSearchFragment();
        if (this.adBanner != null) {
            this.adBanner.hide();
        }

        this.unregisterDownloadReceiver();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restoring state so the toggle shows the drawer's restored open or closed
        // state.
        this.drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the storage request; on its result the default popup for the launch
        // action is shown, whatever was granted.
        if (requestCode == 1) {
            CommercialType commercialType = ArticlePopupManager.triggerDefault(this, this.getIntent().getAction());
            this.handlePopupType(commercialType, "On_Startup");
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArticlePopupManager.restoreState(savedInstanceState);
        this.searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
        if (savedInstanceState.containsKey("search-term") && this.searchView != null) {
            this.searchView.setQuery(savedInstanceState.getString("search-term"), true);
        }

    }

    @Override
    public void onResume() {
        // A new drawer adapter each time picks up purchase or dictionary changes made while
        // paused. The pending intent is replayed only when the dictionary is loaded; otherwise
        // onEvent replays it once loading ends.
        super.onResume();
        this.resumed = true;
        MSDictApp.activityResumed();
        if (this.drawerList != null) {
            DrawerAdapter adapter = new DrawerAdapter(this);
            this.drawerList.setAdapter(adapter);
        }

        int rateCount = DeviceUtils.getLaunchCount(this);
        if (rateCount > 0) {
            RatePrompt.updateLaunchCount(PreferenceManager.getDefaultSharedPreferences(this), rateCount);
        }

        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        if (OfferManager.acceptOffer(this)) {
            this.dismissOfferApp();
            ArticlePopupManager.updateAdState(this);
        }

        this.refreshUi();
        if (dictManager.isLoaded()) {
            this.handlePendingIntent();
        }

        this.updateDrawerSelection();
        this.handleSearchIntent();
        this.registerDownloadReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ArticlePopupManager.saveState(outState);
        outState.putString("MainActivity.SearchLanguage", this.searchLanguage);
        // Saves the search text so onRestoreInstanceState can run the search again.
        if (this.searchView != null) {
            outState.putString("search-term", this.searchView.getQuery().toString());
        }

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        if (this.searchMenuItem != null) {
            this.searchMenuItem.expandActionView();
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.syncNavigationState();
        this.setupSearchView(this.getSearchView());
    }

    @Override
    public void onStop() {
        // Balances onStart: the pending submit and the query listener are removed so typing while
        // stopped starts no search.
        if (this.searchView != null) {
            this.searchView.removeCallbacks(this.submitQueryTask);
            this.searchView.setOnQueryTextListener(null);
        }

        if (onStopTask != null) {
            (new Handler()).post(onStopTask);
            onStopTask = null;
        }

        super.onStop();
    }

    @Override
    protected void refreshDrawer() {
        DrawerAdapter adapter = (DrawerAdapter) this.drawerList.getAdapter();
        adapter.rebuild();
    }

    /**
     * Acts only while resumed. It rebuilds the drawer, refreshes ads, tells a registration-aware
     * screen that registration changed, and for online or hybrid editions that are neither in a
     * trial nor full-feature may offer the download and close a purchase dialog.
     */
    @Override
    protected void onReady() {
        if (this.isActivityResumed()) {
            this.drawerList.setAdapter(new DrawerAdapter(this));
            this.refreshUi();
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof RegistrationManager.RegistrationListener) {
                ((RegistrationManager.RegistrationListener) fragment).onRegistrationChanged();
            }

            boolean trialWithoutPurchase = RegistrationManager.getInstance(this).getDaysLeft() > 0 && !BillingManager.checkEntitlement(this);
            if ((MSDictApp.isOnlineEdition(this) || MSDictApp.isHybridEdition(this)) && !trialWithoutPurchase && !MSDictApp.isFullFeatureApp(this) && ArticlePopupManager.shouldPromptDownload(this)) {
                this.showDownloadPrompt();
                this.dismissCommercialDialog();
            }
        }
    }

    /**
     * cancel also dismisses, so the dismiss listener set in showDownloadPrompt saves the checkbox
     * and clears the field.
     */
    public void dismissDownloadDialog() {
        if (this.downloadDialog != null) {
            this.downloadDialog.cancel();
        }

    }

    public void releaseInterstitial() {
        if (this.interstitialManager != null) {
            this.interstitialManager.release();
        }

    }

    /**
     * 0 when there is at most one dictionary or the last opened one is the first; otherwise 1,
     * even with more than two. For example, with three dictionaries and the third last opened, the
     * result is 1.
     */
    public int getSelectedLanguageIndex() {
        DictionaryInfo[] availableDicts = DictionaryManager.getInstance(this).getDictionaries();
        return availableDicts.length <= 1 || MSDictApp.getLastOpenDictName(this).equals(availableDicts[0].getDataFile()) ? 0 : 1;
    }

    @Override
    public void setTitle(int titleId) {
        TextView titleView = (TextView) this.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(titleId);
        }

        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) this.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }

        super.setTitle(title);
    }

    /**
     * Hidden unless there are at least two dictionaries. The selected one is written on the left.
     * The click handler is replaced on each call and always switches between the first two
     * dictionaries.
     */
    public void showLanguageBar() {
        final LinearLayout langBarLayout = (LinearLayout) this.findViewById(R.id.linearLanguageBar);
        DictionaryInfo[] availableDicts = DictionaryManager.getInstance(this).getDictionaries();
        if (availableDicts.length > 1) {
            langBarLayout.setVisibility(View.VISIBLE);
            TextView left = (TextView) langBarLayout.findViewById(R.id.textLanguageFirst);
            TextView right = (TextView) langBarLayout.findViewById(R.id.textLanguageSecond);
            if (this.getSelectedLanguageIndex() == 0) {
                left.setText(availableDicts[0].displayName);
                right.setText(availableDicts[1].displayName);
            } else {
                left.setText(availableDicts[1].displayName);
                right.setText(availableDicts[0].displayName);
            }

            ImageButton switchLangButton = (ImageButton) langBarLayout.findViewById(R.id.buttonSwitchlanguage);
            switchLangButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newIdx = MainActivity.this.getSelectedLanguageIndex() == 1 ? 0 : 1;
                    DictionaryInfo[] infoList = DictionaryManager.getInstance(MainActivity.this).getDictionaries();
                    DictionaryInfo newDict = infoList[newIdx];
                    // A locked dictionary opens the premium dialog instead and leaves the
                    // selection as it was.
                    boolean isLocked = MainActivity.this.handleLockedDictionary(newDict.getDataFile(), "Lang_Switch");
                    if (!isLocked) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        Editor editor = prefs.edit();
                        editor.putString("LastOpenDict", newDict.getDataFile());
                        editor.apply();
                        MainActivity.this.searchLanguage = newDict.getDisplayName();
                        MainActivity.this.setSearchLanguage(MainActivity.this.searchLanguage);
                        MainActivity.this.animateLanguageSwap();
                        Fragment f = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
                        if (f instanceof SearchResultsFragment) {
                            SearchResultsFragment srf = (SearchResultsFragment) f;
                            srf.filterResults(newDict.getDataFile());
                        }
                    }

                }
            });
        } else {
            langBarLayout.setVisibility(View.GONE);
        }

    }

    protected void initSearchView() {
        this.setupSearchView(this.searchView);
    }

    public void clearSearchText() {
        if (this.searchView != null) {
            this.searchView.setQuery("", false);
        }

    }

    /**
     * Offline shows the no-connection dialog; storage state 1 shows the title_no_sd_card dialog; a
     * loaded, registered dictionary starts DownloadService with the START action; an unregistered
     * one opens the popup chosen for the screen. When the dictionary is not loaded, nothing
     * happens.
     */
    void showDownloadOrWarning() {
        if (!AdAvailability.isConnected(this)) {
            DialogUtils.showNoConnectionDialog(this, null);
        } else {
            DictionaryManager dictMgr = DictionaryManager.getInstance(this);
            int writable = dictMgr.getStorageState(this);
            if (writable == 1) {
                Builder builder = new Builder(MSDictApp.wrapForDialog(this));
                builder.setTitle(R.string.title_no_sd_card);
                builder.setMessage(R.string.message_no_sd_card);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();
            } else if (dictMgr.isLoaded()) {
                RegistrationManager registrationMan = RegistrationManager.getInstance(this);
                if (registrationMan.checkRegistered(dictMgr.getIntValue2(), dictMgr.getIntValue3())) {
                    Intent cmd = new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class);
                    this.startService(cmd);
                } else {
                    this.handlePopupType(ArticlePopupManager.getScreenType(this), "Settings_Download");
                }
            }

        }
    }

    /**
     * Order matters: an open drawer closes first, then an article screen walks back its own link
     * history, and only then is the back stack popped. On phones, leaving the last entry also
     * clears the search text. An IllegalStateException from popping after the state was saved is
     * caught and printed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
                this.drawerLayout.closeDrawers();
            } else {
                FragmentManager fm = this.getSupportFragmentManager();
                Fragment f = fm.findFragmentById(R.id.details_pane);
                ArticleFragment af;
                if (ArticleFragment.class.isInstance(f)) {
                    af = (ArticleFragment) f;
                    if (af.canGoBack()) {
                        af.goBack();
                        return;
                    }
                }

                if (fm.getBackStackEntryCount() == 1 && !MSDictApp.isTablet(this)) {
                    this.clearSearchText();
                }

                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * User toggles are reverted with a prompt in the same three cases updateOfflineSwitch forces
     * off; the result is always stored. Reverting with setChecked does not call this method again,
     * as CompoundButton skips its listener while it is already notifying it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (DownloadService.isDownloading()) {
            buttonView.setChecked(false);
            Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
        } else if (this.hasPremiumAccess() && hasNoDictionaries(this)) {
            buttonView.setChecked(false);
            this.showDownloadPrompt();
        } else if (!this.hasPremiumAccess()) {
            buttonView.setChecked(false);
            this.showGoPremium("Offline_Mode");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = prefs.edit();
        editor.putBoolean("offline_switch", buttonView.isChecked());
        editor.commit();
    }

    /**
     * Each of these getters looks the view up on every call, so it returns null while the current
     * layout has no such id.
     */
    public ImageView getAudioImage() {
        return (ImageView) this.findViewById(R.id.imageAudio);
    }

    public TextView getWordView() {
        return (TextView) this.findViewById(R.id.textWord);
    }

    public ImageView getTitleImage() {
        return (ImageView) this.findViewById(R.id.imageTitle);
    }

    public ImageView getTitleImageRight() {
        return (ImageView) this.findViewById(R.id.imageTitleRight);
    }

    public View getLanguageBar() {
        return this.findViewById(R.id.languageBar);
    }

    public View getToolbarShadow() {
        return this.findViewById(R.id.viewToolbarShadow);
    }

    public View getLayoutToolbar() {
        return this.findViewById(R.id.layoutToolbar);
    }

    /**
     * Only the visibility changes; the switch keeps its state and listener.
     */
    public void hideOfflineMode() {
        RelativeLayout offlineModeLayout = (RelativeLayout) this.findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode);
        offlineModeLayout.setVisibility(View.GONE);
    }

    public SearchView getSearchView() {
        return (SearchView) this.findViewById(R.id.search_view);
    }

    /**
     * Searches for whatever the search field holds now.
     */
    public void submitSearchQuery() {
        this.searchWord(this.searchView.getQuery().toString());
    }

    /**
     * Deactivates and forgets the results screen, then pops back-stack entries down to and
     * including the one named "msdict_search_fragment", if there is one. With an empty stack only
     * the drawer and tablet state are re-synced.
     */
    void closeSearchFragment() {
        if (this.searchFragment != null) {
            this.searchFragment.setActive(false);
            this.searchFragment = null;
            FragmentManager fm = this.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                this.syncNavigationState();
            } else {
                fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

    }

    public boolean isActivityResumed() {
        return this.resumed;
    }

    /**
     * Tablets show About as a dialog, so an About screen found in the pane is popped and opened
     * again through showAboutDictionary, which picks the dialog form on tablets.
     */
    void syncNavigationState() {
        this.updateDrawerSelection();
        if (MSDictApp.isTablet(this)) {
            Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (f instanceof AboutDictionaryFragment) {
                this.onBackPressed();
                this.showAboutDictionary();
            }
        }

    }

    /**
     * Resets the dictionary, version and bookmark stores, then recreates the activity so every
     * screen starts from the fresh data.
     */
    public void reloadApp() {
        DictionaryManager.reset(this);
        VersionManager v = VersionManager.getInstance(this);
        v.clear();
        v.reload(this);
        BookmarkStore.reset(this);
        this.recreateActivity();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void recreateActivity() {
        // recreate exists from Honeycomb; older systems finish and start the same intent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.recreate();
        } else {
            this.finish();
            this.startActivity(this.getIntent());
        }

    }

    public void showDownloadReady() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.message_download_ready_title);
        builder.setMessage(R.string.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    public void showClipboardSettings() {
        this.pushDetailsFragment(ClipboardSettingsFragment.newInstance());
    }

    /**
     * Tries each help URL in turn and stops after the first one an app accepts; a URL that fails
     * is printed and the next is tried.
     */
    void openHelpUrls() {
        String[] urls = HelpLinks.URLS;
        if (urls != null) {
            for (int i = 0; i < urls.length; ++i) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[i]));
                    this.startActivity(intent);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Only with a bookmark selection. Any earlier relink dialog is removed in the same
     * transaction, so at most one is added, and nothing is added while the activity is finishing.
     */
    public void showRelinkDialog() {
        if (BookmarkStore.hasSelection(this)) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Fragment prev = this.getSupportFragmentManager().findFragmentByTag(RelinkDialogFragment.class.getCanonicalName());
            if (prev != null) {
                transaction.remove(prev);
            }

            this.relinkDialog = new RelinkDialogFragment();
            if (!this.isFinishing()) {
                try {
                    transaction.add(this.relinkDialog, RelinkDialogFragment.class.getCanonicalName());
                    transaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }

        }
    }

    public void openSearch() {
        this.searchFor(null);
    }

    /**
     * Records whether the prompt came from an article, and either button marks the prompt as
     * answered. Download starts it and updates the settings screen's preference if that screen is
     * showing. On dismiss the "do not ask again" box is saved and the field cleared, which
     * dismissDownloadDialog relies on. Always returns true.
     */
    public boolean showDownloadPrompt() {
        Fragment f = this.getDetailsPaneFragment();
        if (f instanceof ArticlePagerFragment) {
            ArticlePopupManager.downloadPromptFromArticle = true;
        }

        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArticlePopupManager.downloadPromptAnswered = true;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MainActivity.this.showDownloadOrWarning();
                    Fragment f = MainActivity.this.getDetailsPaneFragment();
                    if (f instanceof SettingsFragment) {
                        ((SettingsFragment) f).updateDownloadPreference();
                    }
                }

            }
        };
        Context ctx = MSDictApp.wrapForDialog(this);
        Builder builder = new Builder(ctx);
        builder.setTitle(R.string.title_download_whole_dict);
        builder.setView(View.inflate(ctx, R.layout.download_prompt, null));
        builder.setNegativeButton(R.string.btn_do_not_download, click);
        builder.setPositiveButton(R.string.btn_download, click);
        this.downloadDialog = builder.create();
        this.downloadDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (MainActivity.this.downloadDialog != null) {
                    CheckBox check = (CheckBox) MainActivity.this.downloadDialog.findViewById(R.id.check_box);
                    if (check.isChecked()) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        Editor editor = prefs.edit();
                        editor.putBoolean("suppres-download-prompt", true);
                        editor.commit();
                    }

                    MainActivity.this.downloadDialog = null;
                }

            }
        });
        this.downloadDialog.show();
        return true;
    }

    /**
     * Needs a connection. The remote config flag chooses the in-app rate dialog or the market
     * page. Any exception or error gives false.
     */
    public boolean showRateDialogOrMarket() {
        boolean success = false;
        try {
            if (AdAvailability.isConnected(this)) {
                if (FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")) {
                    success = this.showRateDialog();
                } else {
                    success = this.openMarketPage();
                }
            } else {
                DialogUtils.showNoConnectionDialog(this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } catch (Throwable t) {
            success = false;
        }

        return success;
    }

    public void showOfflineMode() {
        RelativeLayout offlineModeLayout = (RelativeLayout) this.findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode);
        offlineModeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Checked twice: once now and again when the posted task runs, since a purchase or
     * purchase-state dialog may be added in between; so at most one of them is added.
     */
    public void showPurchaseState() {
        if (!this.isCommercialShown() && !this.isPurchaseStateShown()) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivity.this.isCommercialShown() && !MainActivity.this.isPurchaseStateShown()) {
                        try {
                            FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                            PurchaseState fragment = new PurchaseState();
                            transaction.add(fragment, PurchaseState.TAG);
                            transaction.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                        }

                    }
                }
            });
        }

    }

    /**
     * GONE, not INVISIBLE, so the title takes no space while hidden.
     */
    public void setToolbarTitleVisible(boolean isVisible) {
        TextView title = (TextView) this.findViewById(R.id.toolbar_title);
        if (title != null) {
            if (isVisible) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }

    }

    public void clearToolbarMenu() {
        if (this.toolbar != null) {
            this.toolbar.getMenu().clear();
        }

    }

    public void setDrawerIndicator(boolean isEnabled) {
        this.drawerToggle.setDrawerIndicatorEnabled(isEnabled);
    }

    @Override
    public void onGoPremiumClicked() {
        this.showGoPremium("Ad_Banner_Premium");
    }

    @Override
    public void onBannerSizeChanged() {
        // The share button sits 8 dp above the banner, or 80 dp up when there is no banner. For
        // example, a banner 150 px high at density 2 gives 150 + 16 = 166 px.
        int defaultSize = this.adBanner != null ? this.adBanner.getHeight() + (int) DisplayUtils.dpToPx(8.0F) : (int) DisplayUtils.dpToPx(80.0F);
        this.updateBottomMargin(defaultSize);
    }

    public void setSearchLanguage(String language) {
        this.searchLanguage = language;
        if (this.searchView != null) {
            this.searchView.setLanguage(language);
        }

    }

    /**
     * Looks up the row by the query's "idx=" number among the result rows, then takes up to 35
     * rows on each side (71 at most), keeping only rows of view type 0. Returns the position of
     * the exact query in articleList, or -1. Example: idx at row 100 gives rows 65 to 135; a query
     * without idx searches for -1 and usually misses, giving rows 0 to 34.
     */
    public int buildArticleWindow(ArticleListAdapter adapter, String word, ArrayList<String> articleList) {
        int selected = -1;
        if (adapter != null && word != null) {
            int idx = this.searchIndexOf(parseWordIndex(word), adapter, 0, adapter.countResults() - 1);
            int first = Math.max(0, idx - 35);
            int last = Math.min(adapter.getCount() - 1, idx + 35);

            for (int pos = first; pos <= last; ++pos) {
                if (adapter.getItemViewType(pos) == 0) {
                    String rowWord = (String) adapter.getItem(pos);
                    articleList.add(rowWord);
                    if (rowWord.equals(word)) {
                        selected = articleList.size() - 1;
                    }
                }
            }
        }

        return selected;
    }

    @Override
    protected void dismissPurchaseState() {
        PurchaseState purchaseState = this.findPurchaseStateDialog();
        this.dismissDialog(purchaseState);
    }

    @Override
    protected void onCommercialDismissed() {
        this.dismissCommercialDialog();
    }

    /**
     * Runs the popup rule on each opened word. After an interstitial, a non-empty word is
     * normalized and kept; when the article is closing, it is put into the search box after the
     * main view's current work, so the user returns to it.
     */
    @Override
    public void onWordOpened(String text, String selectedText, boolean isClosing) {
        CommercialType commercialType = ArticlePopupManager.getPopupToShow(this);
        this.handleCommercialType(commercialType, "Article_Popup");
        if (commercialType == CommercialType.Interstitial && text != null && text.length() > 0) {
            this.pendingQuery = SearchText.normalize(text);
            if (isClosing) {
                View mainView = this.findViewById(R.id.main_view);
                if (mainView != null) {
                    mainView.post(this.setQueryRunnable);
                }
            }
        }

    }

    /**
     * A loaded native ad turns the banner off on the pager and lifts the share button by the
     * native ad height plus 8 dp.
     */
    @Override
    public void onNativeAdLoaded(Object adData, String adAdapter) {
        this.adVisible = false;
        this.refreshUi();
        int adHeightPx = (int) this.getResources().getDimension(R.dimen.article_native_ad_height);
        int bottomMargin = adHeightPx + (int) DisplayUtils.dpToPx(8.0F);
        this.updateBottomMargin(bottomMargin);
    }

    @Override
    public void onAdUnavailable() {
        this.adVisible = true;
        this.refreshUi();
    }

    /**
     * Only the right margin changes; the other three keep their values.
     */
    public void setToolbarRightMargin(int rightMargin) {
        LinearLayout horizontalLayout = (LinearLayout) this.findViewById(R.id.linearToolbarHorizontal);
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) horizontalLayout.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin);
    }

    /**
     * When the word list's dictionary is not loaded, it is loaded first and the item opens from
     * the load callback; otherwise it opens at once.
     */
    public void openDictionaryItem(final int position, final String wordListDictPath) {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        if (dm.isLoadRequired(wordListDictPath)) {
            dm.loadDictionary(this, wordListDictPath, new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.openDictionaryItemById(position, wordListDictPath);
                }
            });
        } else {
            this.openDictionaryItemById(position, wordListDictPath);
        }

    }

    public void showDownloadWarning(long size) {
        Builder warningDialog = new Builder(this);
        warningDialog.setTitle(R.string.message_download_warning_title);
        // Converts bytes to MiB: 1048576 bytes is 1 MiB, so 52428800 shows as 50.0.
        warningDialog.setMessage(String.format(this.getString(R.string.message_download_warning_text), new Object[]{size / 1048576.0D}));
        warningDialog.setPositiveButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent resume = new Intent("com.fenlerel.msdict.RESUME", null, MainActivity.this, DownloadService.class);
                MainActivity.this.startService(resume);
                Fragment f = MainActivity.this.getDetailsPaneFragment();
                if (f instanceof SettingsFragment) {
                    ((SettingsFragment) f).updateDownloadPreference();
                }

            }
        });
        // Stops the download service's current download.
        warningDialog.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent stop = new Intent("com.fenlerel.msdict.STOP", null, MainActivity.this, DownloadService.class);
                MainActivity.this.startService(stop);
            }
        });
        // Not cancelable, so the user must choose continue or stop and the service is never left
        // waiting.
        warningDialog.setCancelable(false);
        warningDialog.create().show();
    }

    /**
     * The manager is created on first use and reused; each call asks it to prepare another ad.
     */
    public void prepareInterstitial(Context ctx) {
        if (this.interstitialManager == null) {
            this.interstitialManager = new InterstitialAdManager(ctx);
        }

        this.interstitialManager.prepareAd(ctx);
    }

    /**
     * Any earlier cache index dialog is removed in the same transaction so only one exists. The
     * listener is attached before the dialog is added, and nothing is added while finishing.
     */
    public void showCacheIndexDialog(DialogInterface.OnDismissListener onDismissListener) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Fragment prev = this.getSupportFragmentManager().findFragmentByTag(CacheIndexDialogFragment.class.getCanonicalName());
        if (prev != null) {
            transaction.remove(prev);
        }

        this.cacheIndexDialog = new CacheIndexDialogFragment();
        if (onDismissListener != null) {
            this.cacheIndexDialog.setOnDismissListener(onDismissListener);
        }

        if (!this.isFinishing()) {
            try {
                transaction.add(this.cacheIndexDialog, CacheIndexDialogFragment.class.getCanonicalName());
                transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }

    }

    public void showRecentHistory(Fragment hostFragment) {
        this.showRecentHistoryAt(hostFragment, -1);
    }

    /**
     * The position goes to the recent list as "position"; showRecentHistory passes -1.
     */
    public void showRecentHistoryAt(Fragment hostFragment, int currentPosition) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        RecentFragment d = new RecentFragment();
        Bundle b = new Bundle();
        b.putInt("position", currentPosition);
        d.setArguments(b);
        this.replaceDetailsPane(ft, R.id.details_pane, d);
        ft.addToBackStack("Recent");
        ft.commit();
    }

    /**
     * Non-msdict schemes open in another app, if one handles them. For msdict the 7-character
     * "msdict:" prefix is removed and the rest is tried in order: locked check, redirect, bookmark
     * path, then the article list. The list always returns true, so showWordArticle is not reached.
     */
    @Override
    public void onFragmentAction(Fragment sourceFragment, String query) {
        Link dp = Link.parse(query);
        String scheme = dp.getScheme();
        if (scheme != null) {
            if (!scheme.equalsIgnoreCase("msdict")) {
                // Links with another scheme go to whatever app handles them; with none installed
                // the failure is only printed.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(dp.toString()));
                try {
                    this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }

            query = query.substring(7);
            dp = Link.parse(query);
        }

        if (!this.handleLockedDictionary(query, "Article_Popup") && !this.handleRedirect(query, dp) && !this.handleBookmarkPath(query) && !this.showArticleList(sourceFragment, query)) {
            this.showWordArticle(query);
        }

    }

    public void replaceDetailsPane(FragmentTransaction fm, int viewId, Fragment newFragment) {
        this.replaceDetailsPaneWithTag(fm, viewId, newFragment, null);
    }

    /**
     * The old fragment is removed explicitly before replace in the same transaction. The tag is
     * used only when given, and the drawer selection is updated here and again by
     * backStackListener once a back-stack change lands.
     */
    public void replaceDetailsPaneWithTag(FragmentTransaction fm, int viewId, Fragment newFragment, String tag) {
        Fragment old = this.getSupportFragmentManager().findFragmentById(viewId);
        if (old != null) {
            fm.remove(old);
        }

        if (tag == null) {
            fm.replace(viewId, newFragment);
        } else {
            fm.replace(viewId, newFragment, tag);
        }

        this.updateDrawerSelection();
    }

    public void setDictionaryCallback(DictionaryManager.DictionaryCallback callback) {
        this.dictionaryCallback = callback;
    }

    /**
     * Wires the search field to this activity: no keyboard action key, a hint, the search language
     * (defaulting to the first dictionary's name), a query listener that drives live search, and a
     * camera button that opens OCR capture with the screen width.
     */
    protected void setupSearchView(final SearchView sv) {
        if (sv != null) {
            sv.setVisibility(View.VISIBLE);
            sv.setSearchActivity(this);
            sv.setImeOptions(EditorInfo.IME_ACTION_NONE);
            sv.setQueryHint(this.getString(R.string.search_field_hint));
            if (this.searchLanguage == null) {
                DictionaryInfo[] infos = DictionaryManager.getInstance(this).getDictionaries();
                if (infos != null && infos.length > 0) {
                    this.searchLanguage = infos[0].getDisplayName();
                }
            }

            sv.setLanguage(this.searchLanguage);
            sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    boolean propagateEvent = false;
                    Fragment f = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
                    boolean isSearchFragment = f instanceof SearchResultsFragment;
                    // Home starts a search only for non-empty text, so clearing the field on the
                    // home screen does not open the results list.
                    boolean isHomeFragment = query.length() > 0 && f instanceof HomeFragment;
                    boolean shouldRefresh = !TextUtils.equals(MainActivity.this.lastQuery, query);
                    MainActivity.this.lastQuery = query;
                    if ((isSearchFragment || isHomeFragment) && shouldRefresh) {
                        // searchWord opens or reuses the results screen with this text; returning
                        // true marks the change as handled.
                        MainActivity.this.searchWord(query);
                        MainActivity.this.pendingQuery = query;
                        propagateEvent = true;
                    }

                    return propagateEvent;
                }
            });
            sv.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Point screenSize = DisplayUtils.getDisplaySize(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    intent.putExtra("width", screenSize.x);
                    MainActivity.this.startActivity(intent);
                }
            });
        }

    }

    @Override
    public void onStartupCheck(String query) {
        // After the base check, the popup for startup with the current intent action is shown,
        // unless the activity is finishing.
        super.onStartupCheck(query);
        if (!this.isFinishing()) {
            CommercialType commercialType = ArticlePopupManager.triggerOnStart(this, this.getIntent().getAction());
            this.handlePopupType(commercialType, "On_Startup");
        }

    }

    @Override
    protected void onPermissionChecked(boolean granted) {
        // Shows the resume popup before the base class goes on with the permission result.
        if (!this.isFinishing()) {
            CommercialType commercialType = ArticlePopupManager.triggerOnResume(this, this.getIntent().getAction());
            this.handlePopupType(commercialType, "On_Startup");
        }

        super.onPermissionChecked(granted);
    }

    /**
     * Any open help dialog is closed first; the new one is added from a posted task.
     * showBuiltInLookup is true once the help no longer needs showing.
     */
    public void showLookupHelp(final String query, final String from) {
        this.dismissLookupHelp();
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = MainActivity.this.getSupportFragmentManager().beginTransaction();
                boolean showBuiltInLookup = !LookupHelpDialog.shouldShowHelp(MainActivity.this);
                LookupHelpDialog lookupDialog = LookupHelpDialog.newInstance(query, from, showBuiltInLookup);
                ft.add(lookupDialog, LookupHelpDialog.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Finds the word's row by binary search on encoded row text, then builds a window of up to 35
     * rows on each side, selecting the row whose item id is the found position. When the word is
     * not found, the pager shows only textPath.
     */
    public void showSearchResults(String word, String dictPath, String textPath) {
        int selected = 0;
        ArticleListAdapter adapter = new ArticleListAdapter();
        adapter.setQuery(dictPath);
        adapter.filterBy("");
        ArrayList<String> articleList = new ArrayList<>();
        int pos = this.binarySearchKey(word, adapter.getQuery(), 0, adapter.getCount());
        if (pos != -1) {
            int first = Math.max(0, pos - 35);
            int last = Math.min(adapter.getCount() - 1, pos + 35);

            for (int inx = first; inx <= last; ++inx) {
                if (adapter.getItemViewType(inx) == 0) {
                    articleList.add((String) adapter.getItem(inx));
                    if (adapter.getItemId(inx) == (long) pos) {
                        selected = articleList.size() - 1;
                    }
                }
            }
        } else {
            articleList.add(textPath);
        }

        ArticlePagerFragment newFragment = ArticlePagerFragment.newInstance(articleList, selected);
        this.pushDetailsFragment(newFragment);
    }

    @Override
    public void onWordListReady(ArrayList<String> articleList) {
        this.dismissPaymentMethodPicker();
        super.onWordListReady(articleList);
    }

    /**
     * With ignoreBackStack the stack is cleared and the search view set up again before the text
     * goes in; the query is set without being submitted.
     */
    public void setSearchQuery(String query, boolean ignoreBackStack) {
        if (ignoreBackStack) {
            this.popAllBackStack();
            this.initSearchView();
        }

        this.getSearchView().setQuery(query, false);
        this.getSearchView().requestFocus();
    }

    @Override
    public void onWordsSelected(ArrayList<String> articles, int selPos) {
        ArticlePagerFragment newFragment = ArticlePagerFragment.newInstance(articles, selPos);
        this.pushDetailsFragment(newFragment);
    }

    @Override
    public void onArticlesSelected(ArrayList<String> articles, int selPos) {
        ArticlePagerFragment newFragment = ArticlePagerFragment.newInstance(articles, selPos);
        this.pushDetailsFragment(newFragment);
    }

    /**
     * The key is marked as checked first, so checkPredefinedKey never retries it. Success stores
     * premium, reloads data if needed and recreates. Failure with no trial days left turns off
     * popups and finishes the activity. onReady then acts only if still resumed.
     */
    @Override
    public void setActivated(boolean activateSuccess) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = prefs.edit();
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();
        this.refreshUi();
        if (activateSuccess) {
            MSDictApp.getBillingPreferences(this.getApplicationContext()).edit().putBoolean("isPremium", true).commit();
            MSDictApp.premium = true;
            DictionaryManager dmngr = DictionaryManager.getInstance(this);
            if (dmngr.needsReload()) {
                this.reloadApp();
            }

            this.recreateActivity();
            this.dismissCommercialDialog();
        } else {
            RegistrationManager regManager = RegistrationManager.getInstance(this);
            if (regManager.getDaysLeft() <= 0) {
                ArticlePopupManager.active = false;
                this.finish();
            }
        }

        this.onReady();
    }

    /**
     * Returns true only when an activation with the bundled key was started, in which case
     * setActivated finishes the flow. A missing key is recorded as checked; without a connection
     * false is returned and nothing is recorded, so the check runs again later.
     */
    boolean checkPredefinedKey(DictionaryManager dm) {
        if (dm != null && dm.isLoaded()) {
            this.onStartRestore();
            SerialManager sman = SerialManager.getInstance();
            if (sman.isActivated()) {
                return false;
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean checked = prefs.getBoolean("predefined-key-checked", false);
                if (checked) {
                    return false;
                } else {
                    String key = sman.readKeyResource();
                    if (key == null) {
                        Editor editor = prefs.edit();
                        editor.putBoolean("predefined-key-checked", true);
                        editor.commit();
                        return false;
                    } else if (AdAvailability.isConnected(this)) {
                        ActivationController serialTask = new ActivationController(this);
                        serialTask.activate(key);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean canRefresh(DelayedRefreshFragment sender) {
        // Always false, so DelayedRefreshFragment screens never refresh through this host.
        return false;
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * position is used both as the centre of the window and as the item id that marks the selected
     * row, so both must refer to the same row; when no row matches, the first one is selected.
     */
    public void openDictionaryItemById(int position, String wordListDictPath) {
        ArticleListAdapter adapter = new ArticleListAdapter();
        adapter.setQuery(wordListDictPath);
        adapter.filterBy("");
        ArrayList<String> articleList = new ArrayList<>();
        int first = Math.max(0, position - 35);
        int last = Math.min(adapter.getCount() - 1, position + 35);
        int selected = 0;

        for (int i = first; i <= last; ++i) {
            if (adapter.getItemViewType(i) == 0) {
                articleList.add((String) adapter.getItem(i));
                if (adapter.getItemId(i) == (long) position) {
                    selected = articleList.size() - 1;
                }
            }
        }

        ArticlePagerFragment d = ArticlePagerFragment.newInstance(articleList, selected);
        this.pushDetailsFragment(d);
    }

    /**
     * Allows state loss because notification taps can arrive after onSaveInstanceState.
     */
    public void showWordOfDay(long time) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        WordOfDayFragment w = WordOfDayFragment.newInstance(time);
        this.replaceDetailsPane(ft, R.id.details_pane, w);
        ft.addToBackStack(WordOfDayFragment.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackStackChangedHook(String stateString) {
        // A back-stack change can reveal a dictionary set that needs reloading, in which case the
        // whole app data is reloaded and the activity recreated.
        super.onBackStackChangedHook(stateString);
        DictionaryManager dm = DictionaryManager.getInstance(this);
        if (dm.needsReload()) {
            this.reloadApp();
        }

    }

    /**
     * Reuses a results screen already in the pane, or creates one tagged "msdict_search_fragment"
     * and puts it on the back stack, passing the search view's left edge. The screen is then
     * shown, activated and given the text. With startHomeScreen the field is focused and the
     * keyboard opened after the transactions are queued.
     */
    public void onSearchFor(String query, boolean startHomeScreen) {
        final FragmentManager fm = this.getSupportFragmentManager();
        int loc = this.searchView.getLeft();
        Fragment f = fm.findFragmentById(R.id.details_pane);
        if (f instanceof SearchResultsFragment) {
            this.searchFragment = (SearchResultsFragment) f;
        } else {
            this.searchFragment = SearchResultsFragment.newInstance(query, loc);
            FragmentTransaction ft = fm.beginTransaction();
            this.replaceDetailsPaneWithTag(ft, R.id.details_pane, this.searchFragment, "msdict_search_fragment");
            ft.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }

        FragmentTransaction showSearchTransaction = fm.beginTransaction();
        showSearchTransaction.show(this.searchFragment).commitAllowingStateLoss();
        this.searchFragment.setActive(true);
        this.searchFragment.setSearchText(query);
        if (startHomeScreen) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.getSearchView().requestFocus();
                    MainActivity.this.showKeyboard();
                }
            });
        }

    }

    /**
     * False until prepareInterstitial has created the manager; otherwise the manager decides.
     */
    public boolean showInterstitial(Context ctx) {
        return this.interstitialManager != null ? this.interstitialManager.showAd(ctx) : false;
    }

    @Override
    public void onAboutClosed() {
        this.refreshUi();
        this.updateOfflineSwitch();
    }

    public void searchWord(String query) {
        this.onSearchFor(query, false);
    }

    @Override
    public void onEvent() {
        // Passes the event to the pane if it listens, replays the pending intent, and shows the
        // article popup for the current action. The dictionary callback and a refresh run only
        // once the storage permission is held.
        super.onEvent();
        Fragment detailsFragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (detailsFragment instanceof MSDictApp.Listener) {
            ((MSDictApp.Listener) detailsFragment).onEvent();
        }

        this.handlePendingIntent();
        if (!this.isFinishing()) {
            CommercialType commercialType = ArticlePopupManager.triggerArticle(this, this.getIntent().getAction());
            this.handlePopupType(commercialType, "On_Startup");
        }

        if (this.hasStoragePermission()) {
            if (this.dictionaryCallback != null) {
                this.dictionaryCallback.onFinished();
            }

            this.refreshUi();
        }

    }

    /**
     * A tap outside the focused text field clears its focus and hides the keyboard; the event is
     * still dispatched as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = this.getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens the pager on just this one query.
     */
    public void searchForList(String query) {
        ArrayList<String> articleList = new ArrayList<>();
        articleList.add(query);
        ArticlePagerFragment newFragment = ArticlePagerFragment.newInstance(articleList, 0);
        this.pushDetailsFragment(newFragment);
    }

    public void openDictionarySearch(boolean startHomeScreen) {
        this.onSearchFor("", startHomeScreen);
    }

    @Override
    public void onOfferAppRequested() {
        this.openOfferApp();
    }

    /**
     * Skipped while the offer-app dialog is showing. Any purchase dialog is closed first, and the
     * new one is added from a posted task that checks again, so the close is done before the add.
     */
    public void showGoPremium(final String from) {
        if (!this.isOfferAppShown()) {
            this.dismissCommercialDialog();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int inAppKind = 0;
                    if (!MainActivity.this.isOfferAppShown()
                            && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? !MainActivity.this.isDestroyed() : true)) {
                        String inAppType = PremiumConfig.getInAppType(MainActivity.this);
                        switch (inAppType) {
                            case "subscription-triple":
                                inAppKind = 2;
                                break;
                            case "subscription":
                                inAppKind = 1;
                                break;
                            // "not-initialized" and any unknown type (logged) fall back to the
                            // one-time buy dialog, the same as "one-time".
                            case "not-initialized":
                                inAppKind = 3;
                                break;
                            case "one-time":
                                break;
                            default:
                                inAppKind = -1;
                                break;
                        }
                        switch (inAppKind) {
                            case 0:
                                MainActivity.this.addFragmentWithArgs(new BuyDialogFragment(), BuyDialogFragment.TAG, from);
                                break;
                            case 1:
                                MainActivity.this.addFragmentWithArgs(new SubscriptionDialogFragment(), SubscriptionDialogFragment.TAG, from);
                                break;
                            case 2:
                                MainActivity.this.addFragmentWithArgs(new TripleSubscriptionDialogFragment(), TripleSubscriptionDialogFragment.TAG, from);
                                break;
                            case 3:
                                MainActivity.this.addFragmentWithArgs(new BuyDialogFragment(), BuyDialogFragment.TAG, from);
                                break;
                            default:
                                Log.e("MSDict:", "Unknown inapp type: " + inAppType);
                                MainActivity.this.addFragmentWithArgs(new BuyDialogFragment(), BuyDialogFragment.TAG, from);
                                break;
                        }
                    }
                }
            });
        }
    }

    public void searchFor(String query) {
        this.showLookupHelp(query, "search");
    }

    /**
     * Skipped while a purchase dialog is showing. The analytics event is logged here even if the
     * posted task later finds a purchase dialog and adds nothing.
     */
    public void showOfferApp(final String offerApp) {
        if (!this.isCommercialShown()) {
            this.dismissOfferApp();
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!MainActivity.this.isCommercialShown()) {
                        FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                        OfferAppDialogFragment fragment = OfferAppDialogFragment.newInstance(offerApp);
                        transaction.add(fragment, OfferAppDialogFragment.TAG);
                        transaction.commitAllowingStateLoss();
                    }

                }
            });
            AnalyticsLogger.logEvent(this, "Offer_App_" + offerApp);
        }

    }

    @Override
    public void openCardPayment() {
        // Request code 4101 sends the result to onPurchaseResult in onActivityResult.
        Intent i = new Intent(this, PayWithCardWebActivity.class);
        i.putExtra("show_progress_bar", true);
        i.putExtra("show_error_on_warning", false);
        this.startActivityForResult(i, 4101);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActionModeStarted(ActionMode mode) {
        this.actionMode = mode;
        super.onActionModeStarted(mode);
    }

    /**
     * 4101 is the card payment result and 4201 the bulk notification screen, which needs nothing
     * here. Every other code closes the purchase dialog and goes to the billing helper; if it
     * throws, the exception is swallowed and the code counts as not handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean handled = false;
        if (requestCode == 4101) {
            this.onPurchaseResult(resultCode, data);
        } else if (requestCode != 4201) {
            try {
                this.dismissCommercialDialog();
                handled = BillingManager.getBillingHelper().handleActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
            }

            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * No purchase, refreshed purchases and a granted license all re-run onReady, which rebuilds
     * the drawer and refreshes ads while resumed.
     */
    @Override
    protected void onNoPurchase() {
        this.onReady();
    }

    @Override
    protected void onSubscribed() {
        this.dismissCommercialDialog();
    }

    @Override
    protected void onPurchasesRefreshed() {
        this.onReady();
    }

    @Override
    protected void updateUi() {
        this.refreshUi();
    }

    @Override
    protected void onLicensed() {
        this.onReady();
    }

    @Override
    public void onNoAdsRequested() {
        this.showPurchaseState();
    }

    /**
     * The start of a fresh launch: asks for the storage permission, or, when it is already held,
     * goes on to load the dictionary.
     */
    private void showDefaultPane() {
        if (this.hasStoragePermission()) {
            this.onPermissionChecked(true);
        } else {
            this.requestPermissionIfNeeded();
        }
    }

    /**
     * Runs once the dictionaries are loaded: the language bar needs them.
     */
    private void onStartRestore() {
        this.showLanguageBar();
    }

    /**
     * The first refresh comes 60000 ms after start, not at once; adRefreshRunnable then
     * reschedules itself.
     */
    private void startAdRefresh() {
        this.handler.postDelayed(this.adRefreshRunnable, 60000L);
    }

    /**
     * The download prompt's "do not ask again" box.
     */
    public static boolean shouldSuppressDownloadPrompt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("suppres-download-prompt", false);
    }

    /**
     * The picker is shown only if the helper built one after refresh; its toolbar action refreshes
     * ads and lists.
     */
    public void showMoreDictionaries() {
        ToolbarHelper helper = new ToolbarHelper(new ToolbarHelper.Listener() {
            @Override
            public void onToolbarAction() {
                MainActivity.this.refreshUi();
            }
        }, this.getSearchView());
        helper.refresh();
        if (helper.getDictionaryPicker() != null) {
            helper.getDictionaryPicker().show();
        }
    }

    public void showMarketFallback() {
        Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same popup rule as articles, but logs the given source.
     */
    public void showPopup(String from) {
        this.handleCommercialType(ArticlePopupManager.getPopupToShow(this), from);
    }

    /**
     * Toolbar state the screens set in configureActionBar; resetToolbar puts back the home state.
     */
    public void setDrawerEnabled(boolean enabled) {
        this.drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Takes a pixel height or a LayoutParams constant such as WRAP_CONTENT; requestLayout makes
     * the new height apply.
     */
    public void setToolbarHeight(int height) {
        this.toolbar.getLayoutParams().height = height;
        this.toolbar.requestLayout();
    }

    public void setToolbarInset(int inset) {
        // Only the start inset changes; the end inset keeps its current value.
        this.toolbar.setContentInsetsRelative(inset, this.toolbar.getContentInsetEnd());
    }

    /**
     * Sub-pages hide the search field and language bar; GONE lets the toolbar contents shift into
     * their space.
     */
    public void setSubPageMode(boolean subPage) {
        int visibility = subPage ? View.GONE : View.VISIBLE;
        this.getSearchView().setVisibility(visibility);
        this.getLanguageBar().setVisibility(visibility);
    }

    public TextView getToolbarTitle() {
        return (TextView) this.findViewById(R.id.toolbar_title);
    }

    public View getSettingsContainer() {
        return this.findViewById(R.id.linearToolbarHorizontal);
    }

    /**
     * Puts the toolbar back in its default state: drawer icon shown and drawer unlocked, natural
     * height, search and language bar visible, settings row visible.
     */
    public void resetToolbar() {
        this.hideOfflineMode();    // the home screen shows it again
        this.setDrawerIndicator(true);
        this.setDrawerEnabled(true);
        this.setToolbarHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setSubPageMode(false);
        this.getSettingsContainer().setVisibility(View.VISIBLE);
    }
}
