/*
 * Builds and drives the dictionary app's home screen out of cards: word of the day, recent words,
 * lookup, translator, a rotating premium card, no ads, rate and invite friends. Creation inflates
 * and wires every card. Once the DictionaryManager reports that dictionaries are loaded, directly
 * or through onFinished, the word of the day is picked for dateMillis by DailyArticle and fetched
 * as a queued WordOfDayLoader task. The premium card's variant comes from a dash-separated
 * Firebase Remote Config list and is stored in default SharedPreferences so it can rotate between
 * sessions. Remote config flags and offer checks also decide which optional cards and menu items
 * appear.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.markup.Node;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.engine.index.query.Link;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dialogs.ShareDialogFragment;
import com.fenlerel.msdict.viewer.daily.DailyArticle;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;
import com.fenlerel.msdict.viewer.text.SymbolTables;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

public class HomeFragment extends BaseFragment
                          implements View.OnClickListener,
                                     ToolbarHelper.Listener,
                                     DictionaryManager.DictionaryCallback {
    /**
     * wotdUrl is the article URL of the shown word of the day and serves as the base URL when
     * resolving soundUrl for playback. All three strings survive recreation through
     * onSaveInstanceState.
     */
    private String adUnitId, wotdUrl, soundUrl;
    /**
     * The most recently queued audio task. It is kept so the next playAudio call can dequeue it
     * before queuing a new one.
     */
    private CacheProgressTask soundCallback;
    private ToolbarHelper toolbarHelper;
    private CardView wotdCard, recentCard, translatorCard, lookupCard;
    private NoAdsListener noAdsListener;
    private CardView inviteFriendsCard, rateCard;
    private CardView noAdsCard;
    private ImageView wotdInfoButton, wotdSoundButton, wotdPrevButton, wotdNextButton,
                      recentIcon, wotdIcon, premiumIcon, discountIcon;
    private Button goButton;
    /**
     * Time in milliseconds of the day whose word is shown. It starts at the current time and moves
     * in whole 24-hour steps in shiftDate.
     */
    private long dateMillis;
    /**
     * Limits the show*Card analytics impression to one per resume. onResume clears it, and the
     * first show*Card call sets it.
     */
    private boolean promoShown;

    private ProgressBar wotdProgress, recentProgress;
    private TextView wotdLabel, wotdTitle, wotdSubtitle, wotdDate,
                     recentLabel, recentSeeAll, premiumTitle, premiumSubtitle, noAdsSubtitle;
    private View premiumCard;
    private RelativeLayout premiumContainer;

    private LinearLayout recentWordsLayout;

    /**
     * Rotation order of premium card names from remote config. It is null when the config is
     * empty, and nextPremiumCard then returns its argument unchanged.
     */
    private String[] premiumCards;

    /**
     * Splits on "-", so a value "premium-offline-audio" gives three entries. It runs in onCreate
     * and again in onFinished, so a config fetched after creation can still take effect.
     */
    private void loadPremiumCardsConfig() {
        // the premium card order comes from remote config as a dash-separated list
        String premiumConfig = FirebaseRemoteConfig.getInstance().getString("premium_cards");
        this.premiumCards = null;
        if (!TextUtils.isEmpty(premiumConfig))
            premiumCards = premiumConfig.split("-");
    }

    /**
     * Optional activity callback for No Ads requests. onCreate picks it up only when the host
     * activity implements it, and it stays null otherwise.
     */
    public static interface NoAdsListener {
        public void onNoAdsRequested();
    }

    // returns the frame that follows the given one; the last frame is reused
    private FrameLayout nextFrame(FrameLayout frame,
                                  FrameLayout frame1,
                                  FrameLayout frame2,
                                  FrameLayout frame3,
                                  FrameLayout frame4,
                                  FrameLayout frame5) {
        // Frames are compared by identity. Once frame5 is reached it keeps being returned, so any
        // further cards stack in that same frame.
        if (frame == frame1) return frame2;
        else if (frame == frame2) return frame3;
        else if (frame == frame3) return frame4;
        else if (frame == frame4) return frame5;
        return frame;
    }

    /**
     * Redistributes the optional cards over the five placeholder frames in the multi-pane layout.
     * Each card fills the next frame in a fixed order: translator, lookup, no ads, rate, and last
     * invite friends.
     */
    private void layoutHomeCards() {
        if (!isMultiPane()) return;
        View view = getView();
        if (view == null) return;

        FrameLayout frame1 = (FrameLayout) view.findViewById(R.id.frameCard4);
        FrameLayout frame2 = (FrameLayout) view.findViewById(R.id.frameCard5);
        FrameLayout frame3 = (FrameLayout) view.findViewById(R.id.frameCard6);
        FrameLayout frame4 = (FrameLayout) view.findViewById(R.id.frameCard7);
        FrameLayout frame5 = (FrameLayout) view.findViewById(R.id.frameCard8);

        // All frames are emptied first. The cards were already placed in fixed frames by the
        // inflate methods, and a view that still has a parent cannot be added to another one.
        if (frame1 != null) frame1.removeAllViews();
        if (frame2 != null) frame2.removeAllViews();
        if (frame3 != null) frame3.removeAllViews();
        if (frame4 != null) frame4.removeAllViews();
        if (frame5 != null) frame5.removeAllViews();

        // Skipped cards leave no gap. For example, with the translator disabled and the offer not
        // shown, lookup goes into frame1, rate into frame2 and invite friends into frame3.
        FrameLayout current = frame1;
        if (isTranslatorEnabled()) {
            // add translator card
            current.addView(translatorCard);
            current = nextFrame(current, frame1, frame2, frame3, frame4, frame5);
        }

        if (!MSDictApp.isCollinsAudioApp(getActivity())) {
            // add lookup card
            current.addView(lookupCard);
            current = nextFrame(current, frame1, frame2, frame3, frame4, frame5);
        }

        if (OfferManager.shouldShowOffer(getActivity())) {
            // add no ads card
            current.addView(noAdsCard);
            current = nextFrame(current, frame1, frame2, frame3, frame4, frame5);
        }

        if (FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
            current.addView(rateCard);
            current = nextFrame(current, frame1, frame2, frame3, frame4, frame5);
        }

        current.addView(inviteFriendsCard);
    }

    /**
     * When the layout has a placeholder frame, the card is inflated into it and that new card is
     * returned. Otherwise the card already placed in the layout under its own id is used. The
     * other inflate methods below follow the same pattern with their own frames.
     */
    private CardView inflateWotdCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardWotd);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard1);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_wotd, frame, false);
            frame.addView(card);
        }

        return card;
    }

    private CardView inflateRecentCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardRecent);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard2);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_recent, frame, false);
            frame.addView(card);
        }

        return card;
    }

    private CardView inflateLookupCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardLookup);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard5);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_lookup, frame, false);
            frame.addView(card);
        }

        return card;
    }

    /**
     * Two conditions must both hold: the remote config flag is on, and the app is either the
     * full-feature edition or has the translator available.
     */
    private boolean isTranslatorEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enabled_translator_card")
                && (MSDictApp.isFullFeatureApp(getActivity()) || MSDictApp.isTranslatorAvailable(getActivity()));
    }

    private CardView inflateTranslatorCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardTranslator);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard4);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_translator, frame, false);
            frame.addView(card);
        }
        // Only switches the card on. If the translator is disabled, the card keeps whatever
        // visibility its layout gives it.
        if (isTranslatorEnabled()) {
            card.setVisibility(View.VISIBLE);
        }

        return card;
    }

    private CardView inflateNoAdsCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardNoAds);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard6);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_no_ads, frame, false);
            frame.addView(card);
        }

        return card;
    }

    private CardView inflateRateCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardRate);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard7);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_rate, frame, false);
            frame.addView(card);
        }

        return card;
    }

    private CardView inflateInviteCard(View view, LayoutInflater inflater) {
        CardView card = (CardView) view.findViewById(R.id.cardInviteFriends);
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.frameCard8);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_invite_friends, frame, false);
            frame.addView(card);
        }

        return card;
    }

    /**
     * Also clears the title and subtitle, so the previous day's word is not shown while the new
     * article loads.
     */
    private void showWotdDate(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);

        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        String dateStr = dateFormat.format(calendar.getTime());
        wotdDate.setText(dateStr);

        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    /**
     * The enabled state set here is based on the date before the shift. showWotd then calls
     * updateNavButtons with the shifted date, and that later call decides the final state.
     */
    private void shiftDate(int shiftDays) {
        // check if it's the last allowed date
        Calendar currentCal = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(dateMillis);
        nextDay.add(Calendar.DATE, 1);
        if (nextDay.after(currentCal)) {
            wotdNextButton.setEnabled(false);
        } else wotdNextButton.setEnabled(true);

        DailyArticle.skipCount = 0;
        // A day is counted as a fixed 86400000 ms. The L suffix makes the multiplication happen in
        // long arithmetic.
        dateMillis += shiftDays * 86400000L;
        showWotd(dateMillis);
    }

    /**
     * Runs in a fixed order: show the progress spinner, forget the old article URL, show the date
     * with empty texts, set the navigation buttons, then ask DailyArticle for the article. The
     * spinner is hidden only when WordOfDayLoader finishes or fails.
     */
    private void showWotd(long dateMillis) {
        wotdProgress.setVisibility(View.VISIBLE);
        wotdUrl = null;
        showWotdDate(dateMillis);
        updateNavButtons(dateMillis);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);

        // get the word of the day article for this date
        DailyArticle.scheduleArticleForDay(new DailyArticle.ArticleCallback() {
            @Override
            public void onArticleChosen(String url) {
                loadWotd(url);
            }
        }, getActivity(), calendar);
    }

    /**
     * Forward navigation is allowed only when the shown date plus one day is not later than now.
     * Showing today disables it, while showing yesterday at the same clock time, or earlier,
     * enables it.
     */
    private void updateNavButtons(long dateMillis) {
        // check if it's the last allowed date
        Calendar currentCal = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(dateMillis);
        nextDay.add(Calendar.DATE, 1);
        if (nextDay.after(currentCal)) {
            wotdNextButton.setEnabled(false);
        } else wotdNextButton.setEnabled(true);
    }

    /**
     * The URL is recorded before the task is queued, so playAudio can resolve sound links relative
     * to this article.
     */
    private void loadWotd(String url) {
        this.wotdUrl = url;

        DictionaryManager dman = DictionaryManager.getInstance(getActivity());
        dman.enqueue(new WordOfDayLoader(url));
    }

    /**
     * Rechecks the remote flag each time and shows or hides the rate card to match. The isAdded
     * guard skips this work when the fragment is detached.
     */
    @Override
    public void onEvent() {
        super.onEvent();

        if (!isAdded())
            return;

        if (FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled"))
            rateCard.setVisibility(View.VISIBLE);
        else rateCard.setVisibility(View.GONE);
    }

    /**
     * Refreshes the premium card and the options menu. Their visibility depends on the user's paid
     * or subscribed state.
     */
    @Override
    public void onExpired() {
        super.onExpired();
        if (!isAdded()) return;

        updatePremiumCard();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * DictionaryCallback hook, registered in onViewCreated when dictionaries are not ready yet. It
     * reloads the card config and loads the word of the day once loading completes.
     */
    @Override
	public void onFinished()
	{
        if (!isAdded())
            return;

        loadPremiumCardsConfig();
        showWotd(dateMillis);
        updatePremiumCard();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A fresh start shows today and asks the DictionaryManager for the native ad unit id. A
		// restore reads each saved key only when it is present, so missing keys leave the field at
		// its default.
		if (savedInstanceState == null) {
			dateMillis = Calendar.getInstance().getTimeInMillis();
			adUnitId = DictionaryManager.getInstance(getActivity()).getAdmobNativeId();
		} else {
			if (savedInstanceState.containsKey("date-millis"))
				dateMillis = savedInstanceState.getLong("date-millis");
			if (savedInstanceState.containsKey("ad-unit-id"))
				adUnitId = savedInstanceState.getString("ad-unit-id");
            if (savedInstanceState.containsKey("sound-url"))
                soundUrl = savedInstanceState.getString("sound-url");
            if (savedInstanceState.containsKey("wotd-url"))
                wotdUrl = savedInstanceState.getString("wotd-url");
		}

        this.loadPremiumCardsConfig();

        // The No Ads listener is optional. Without it, the No Ads card and menu item do nothing in
        // this fragment.
        if (getActivity() instanceof NoAdsListener) {
            noAdsListener = (NoAdsListener) getActivity();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.home, container, false);

		wotdCard = inflateWotdCard(v, inflater);
        wotdProgress = (ProgressBar) wotdCard.findViewById(R.id.progressWotd);
        wotdIcon = (ImageView) wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfoButton = (ImageView) wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = (ImageView) wotdCard.findViewById(R.id.imageWotdSound);
        wotdLabel = (TextView) wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = (TextView) wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = (TextView) wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = (TextView) wotdCard.findViewById(R.id.textWotdDate);
        wotdPrevButton = (ImageView) wotdCard.findViewById(R.id.imageWotdLeft);
        wotdNextButton = (ImageView) wotdCard.findViewById(R.id.imageWotdRight);


		wotdPrevButton.setImageDrawable(DrawableFactory.getLeftArrowButton(getActivity()));
		wotdNextButton.setImageDrawable(DrawableFactory.getRightArrowButton(getActivity()));

		recentCard = inflateRecentCard(v, inflater);
		recentProgress = (ProgressBar) recentCard.findViewById(R.id.progressRecent);
        recentIcon = (ImageView) recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = (TextView) recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAll = (TextView) recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = (LinearLayout) recentCard.findViewById(R.id.linearRecentWords);

		lookupCard = inflateLookupCard(v, inflater);

        translatorCard = inflateTranslatorCard(v, inflater);

        // Layouts without a premium CardView use the outside RelativeLayout as the premium card,
        // so clicks and visibility changes apply to that container instead.
        CardView premiumCardView = (CardView) v.findViewById(R.id.cardPremium);
        RelativeLayout outsideContainer = (RelativeLayout) v.findViewById(R.id.relativeOutsideContainer);
        premiumCard = premiumCardView;
        if (premiumCard == null)
            premiumCard = outsideContainer;

        premiumContainer = (RelativeLayout) premiumCard.findViewById(R.id.relativeInsideContainer);
        premiumIcon = (ImageView) premiumCard.findViewById(R.id.imagePremiumIcon);
        discountIcon = (ImageView) premiumCard.findViewById(R.id.imageDiscount);
        premiumTitle = (TextView) premiumCard.findViewById(R.id.textPremiumTitle);
        premiumSubtitle = (TextView) premiumCard.findViewById(R.id.textPremiumSubtitle);
        goButton = (Button) premiumCard.findViewById(R.id.buttonGo);

        inviteFriendsCard = inflateInviteCard(v, inflater);

        rateCard = inflateRateCard(v, inflater);

		noAdsCard = inflateNoAdsCard(v, inflater);
        noAdsSubtitle = (TextView) noAdsCard.findViewById(R.id.textNoAdsSubtitle);
        // The remote config number of ad-free days is put into the localized subtitle template.
        // The long is narrowed to int for formatting.
        int days = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String subtitle = String.format(getString(R.string.card_no_ads_subtitle), days);
        noAdsSubtitle.setText(subtitle);
        noAdsCard.setOnClickListener(this);

        // Creation only hides the rate card. onEvent later shows or hides it again when it is
        // called.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled"))
            rateCard.setVisibility(View.GONE);

        toolbarHelper = new ToolbarHelper(this, v);

        setHasOptionsMenu(true);

        ((MainActivity)getActivity()).syncNavigationState();
        setClickListeners();
        return v;
	}

    /**
     * Each listener is attached only when its view exists. Layouts may leave some of them out, and
     * onClick tells them apart by identity.
     */
    private void setClickListeners() {
        if (wotdIcon != null) wotdIcon.setOnClickListener(this);
        if (wotdInfoButton != null) wotdInfoButton.setOnClickListener(this);
        if (wotdSoundButton != null) wotdSoundButton.setOnClickListener(this);
        if (wotdLabel != null) wotdLabel.setOnClickListener(this);
        if (wotdTitle != null) wotdTitle.setOnClickListener(this);
        if (wotdSubtitle != null) wotdSubtitle.setOnClickListener(this);
        if (wotdPrevButton != null) wotdPrevButton.setOnClickListener(this);
        if (wotdNextButton != null) wotdNextButton.setOnClickListener(this);

        if (recentIcon != null) recentIcon.setOnClickListener(this);
        if (recentLabel != null) recentLabel.setOnClickListener(this);
        if (recentSeeAll != null) recentSeeAll.setOnClickListener(this);

        if (lookupCard != null) lookupCard.setOnClickListener(this);
        if (translatorCard != null) translatorCard.setOnClickListener(this);

        if (premiumCard != null) premiumCard.setOnClickListener(this);
        if (goButton != null) goButton.setOnClickListener(this);

        if (inviteFriendsCard != null) inviteFriendsCard.setOnClickListener(this);
        if (rateCard != null) rateCard.setOnClickListener(this);
    }

	private void showWordDayNote() {
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.word_day_note_dialog_title)
			.setMessage(R.string.word_day_note_dialog_text)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}

	/**
	 * The article is opened for dateMillis, not for the fetched URL, so MainActivity looks up the
	 * article for that date itself.
	 */
	private void openWotdArticle() {
        // open article for date
        if (getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).showWordOfDay(dateMillis);
    }

    /**
     * The referrer source defaults to the embedded dictionary id and is replaced by the
     * URL-encoded app name. If encoding throws, the dictionary id is kept.
     */
    private void openMarketPage() {
        String utmSource = MSDictApp.getEmbeddedDictId(getActivity());
        try {
            utmSource = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) { }

        Uri uriToMarket = Uri.parse("market://details?id=com.fenlerel.msdict.embedded.wireless.svcon.tlen.full"+
                "&referrer=utm_source%3D" + utmSource +
                "%26utm_medium%3DDictInstallApps" +
                "%26utm_campaign%3DNoAds");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uriToMarket);
        // Starting the activity fails when nothing can handle a market: URI, so the exception is
        // caught and only printed.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones read in onCreate. A missing or null value falls back to
		// onCreate's defaults or leaves the field null.
		outState.putLong("date-millis", dateMillis);
		outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", this.soundUrl);
        outState.putString("wotd-url", this.wotdUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Loads the word of the day now only when the DictionaryManager is both initialized and
		// loaded. Otherwise it registers for onFinished, which does the load later.
		if (DictionaryManager.getInstance(getActivity()).isInitialized()
                && DictionaryManager.getInstance(getActivity()).isLoaded()) {
			showWotd(dateMillis);
		} else {
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).setDictionaryCallback(this);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		// Any of the four header views opens the full article for the shown date.
		if (view == wotdTitle || view == wotdSubtitle ||
                view == wotdIcon || view == wotdLabel) {
			openWotdArticle();
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_WOTD_Open");
        }
		else if (view == wotdInfoButton)
			showWordDayNote();
		else if (view == wotdSoundButton) {
            playAudio(this.soundUrl);
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_WOTD_Audio");
        }
		else if (view == wotdPrevButton) {
            shiftDate(-1);
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_WOTD_Go_Back");
        }
		else if (view == wotdNextButton) {
            shiftDate(1);
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_WOTD_Go_Forward");
        }
		else if (view == recentIcon || view == recentLabel || view == recentSeeAll) {
            ((MainActivity)getActivity()).showRecentHistory(this);
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_Recent_Word");
        }
		else if (view == premiumCard || view == goButton) {
            AnalyticsLogger.logCardClick(this.getActivity());
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).showGoPremium("Home_Card");
        }
		else if (view == lookupCard) {
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).openSearch();
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_Lookup");
        }
        else if (view == translatorCard) {
            // If the translator package is installed, its launcher intent is started. A package
            // without a launch intent is silently ignored. If it is not installed, openMarketPage
            // sends the user to its store page.
            if (DeviceUtils.isAppInstalled(getActivity(),
                    "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full")) {
                PackageManager pm = getActivity().getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
                if (intent != null)
                    startActivity(intent);
            } else {
                openMarketPage();
            }
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_Translator");
        }
        else if (view == noAdsCard && noAdsListener != null) {
            noAdsListener.onNoAdsRequested();
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_No_Ads");
        }
        else if (view == rateCard) {
            ((MainActivity)getActivity()).showRateDialogOrMarket();
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_Rate");
        }
        else if (view == inviteFriendsCard) {
            ShareDialogFragment.showFor(getActivity());
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Card_Invite_Friends");
        }
	}
	
	/**
	 * Queued task that fetches the word of the day article and fills the card's title, subtitle
	 * and sound button when the document arrives.
	 */
	private class WordOfDayLoader extends CacheProgressTask {
		String query;
		
		public WordOfDayLoader(String url) {
			super(url);
		}
		
		@Override
		protected Context getContext() {
			return getActivity();
		}

		@Override
		public void setWord(String query) {
			this.query = query;
		}

        /**
         * Scans this node and every node after it for a link node (type 7) whose query has a
         * bare "data" parameter, matched without regard to case. "data=x" does not match. A
         * matching-language link with no "?" ends the whole search with null rather than moving
         * on.
         */
        private String findSoundUrl(Node start) {
            // walk the nodes in document order looking for a link with a "data" parameter
            while(start != null) {
                // Only nodes of type 7 are checked. Their attribute 1 is read as the link URL, and
                // the language check must pass before the query string is examined.
                if (start.getType() == 7) {
                    boolean matchLanguage = matchesLanguage(start);
                    String url = start.getAttribute(1);
                    if (url != null && matchLanguage) {
                        // get the query params
                        int idx = url.indexOf("?");
                        if (idx < 0) break;
                        String params = url.substring(idx + 1);
                        StringTokenizer tokenizer = new StringTokenizer(params, "&");
                        boolean hasData = false;
                        while (tokenizer.hasMoreTokens()) {
                            String param = tokenizer.nextToken();
                            if ("data".equalsIgnoreCase(param)) {
                                hasData = true;
                                break;
                            }
                        }
                        if (hasData) return url;
                    }
                }
                start = start.getNext();
            }
            return null;
        }

        /**
         * The node's attribute 3 is compared, ignoring case, with the display name of the
         * dictionary whose data file equals the current dictionary code. An empty category matches
         * any dictionary. A non-empty category does not match if no dictionary has that data file.
         */
        private boolean matchesLanguage(Node start) {
            String category = start.getAttribute(3);
            String curDict = DictionaryManager.getInstance(getContext()).getCurrentDictionaryCode();
            String curDictName = "";
            DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getContext()).getDictionaries();
            for (DictionaryInfo dict : dictionaries) {
                if (dict.getDataFile().equals(curDict)) {
                    curDictName = dict.displayName;
                    break;
                }
            }
            if (!TextUtils.isEmpty(category))
                return category.equalsIgnoreCase(curDictName);
            return true;
        }

        /**
         * Long queries are cut for the title. A 25-character query keeps its first 18 characters
         * plus "...", which gives 21. The subtitle is the first child of the article body rendered
         * as HTML.
         */
        @Override
		public void onDocumentLoaded(String query, Node article, String url) {
			String title = query;
			if (query.length() > 20)
				title = query.substring(0, 18) + "...";
			
			wotdTitle.setText(title);
			Node text = article.getBody();
			if (text != null) {
				Node child = text.getFirstChild();
				String html = "";
				// Empty img elements are dropped before rendering. A body with no child leaves the
				// HTML empty.
				if (child != null)
					html = child.toString().replace("<img></img>", "");
				
				// do not show a table of contents as the subtitle
				if (!Html.fromHtml(html).toString().startsWith("Table of contents:"))
					wotdSubtitle.setText(Html.fromHtml(html));
			}

            // A sound link decides the layout. With one, the sound button shows and the info
            // button gives up its right-edge alignment and gets a 4dp margin. Without one, the
            // info button moves back to the right edge with no margin.
            HomeFragment.this.soundUrl = findSoundUrl(article);
            if (!TextUtils.isEmpty(HomeFragment.this.soundUrl)) {
                wotdSoundButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin =
                        (int) DisplayUtils.dpToPx(4);
            } else {
                wotdSoundButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin =
                        (int) DisplayUtils.dpToPx(0);
            }

            wotdProgress.setVisibility(View.GONE);
		}
		
		@Override
		public void onMessage(String e) { }

		@Override
		public void onError(Throwable t) {
			// Hides only the spinner. The card keeps the date with empty title and subtitle set by
			// showWotdDate.
			super.onError(t);
			wotdProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshed on every resume: the toolbar, the recent words, and the premium card with a fresh
	 * impression flag. The lookup card is hidden in the Collins audio app.
	 */
	@Override
	public void onResume() {
		super.onResume();
        configureActionBar();

        loadRecentWords();

		toolbarHelper.refresh();
        promoShown = false;
        updatePremiumCard();

        if (MSDictApp.isCollinsAudioApp(this.getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
 	}

    /**
     * Shows at most 10 history entries as comma-joined text views. Each view's tag holds its
     * history index for the click handler.
     */
    private void loadRecentWords() {
        recentProgress.setVisibility(View.VISIBLE);

        RecentHistory history = RecentHistory.getInstance(getActivity());
        int size = history.size();
        int max = 10;
        int nToShow = Math.min(size, max);

        recentWordsLayout.removeAllViews();

        if (size > 0) {
            String allWords = "";
            for (int i = 0; i < nToShow; ++i) {
                String word = history.getEntry(i).getDisplayText();
                TextView textView = new TextView(this.getActivity());
                textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_card));
                textView.setTextSize(22);
                textView.setTextColor(DrawableFactory.getWordsTextColor(this.getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);
                if (i < nToShow - 1) word += ", ";
                allWords += word;
                textView.setText(SymbolTables.format(word, MSDictApp.getSymbolTypeface(getActivity())));
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (Integer) view.getTag();
                        ((MainActivity)HomeFragment.this.getActivity()).showRecentHistoryAt(null, pos);
                    }
                });
                recentWordsLayout.addView(textView);

                // Once the joined text passes 35 characters, the current word is shortened so the
                // total ends in "..." and no more words are added. For example, with 30 characters
                // before it, "elephant, " makes 40, so 8 characters are cut and it shows "el...".
                int threshold = 35;
                if (allWords.length() > threshold) {
                    String ellipsis = "...";
                    int lengthToCut = allWords.length() - threshold + ellipsis.length();

                    int newLength = word.length() - lengthToCut;
                    // If the cut is longer than the word, the word is shown in full. Either way,
                    // the loop still stops here.
                    if (newLength >= 0)
                        textView.setText(SymbolTables.format(
                                word.substring(0, newLength) + ellipsis,
                                MSDictApp.getSymbolTypeface(getActivity())));
                    break;
                }
            }
        } else {
            TextView textView = new TextView(this.getActivity());
            textView.setText("No recent words.");
            textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.selector_card));
            recentWordsLayout.addView(textView);
        }

        recentProgress.setVisibility(View.GONE);
    }

    /**
     * A full-feature app never uses "offline" directly: it starts rotating from there. Other
     * editions default to the offline card.
     */
    private String defaultPremiumCard() {
        if (MSDictApp.isFullFeatureApp(getActivity()))
            return resolvePremiumCard("offline");
        return "offline";
    }

    /**
     * Walks the remote rotation order for up to five steps, stopping at the first card that
     * applies to this edition. If none applies, "premium" is used. An app with the thesaurus
     * available always gets "theusaurus".
     */
    private String resolvePremiumCard(String premiumCard) {
        if (MSDictApp.isThesaurusAvailable(getActivity())) return "theusaurus";

        boolean resolved = false;
        int nextAttempts = 0;
        // With no remote list, nextPremiumCard returns the same name, so the same card is checked
        // on all five steps.
        while (!resolved && nextAttempts < 5) {
            premiumCard = nextPremiumCard(premiumCard);
            switch (premiumCard) {
                case "premium":
                    resolved = !MSDictApp.isFullFeatureApp(getActivity());
                    break;
                case "offline":
                    resolved = !MSDictApp.isFullFeatureApp(getActivity());
                    break;
                case "audio":
                    // The audio card needs audio support and must not be shown in the Collins
                    // audio app, which does not get it.
                    resolved = MSDictApp.supportsAudio(getActivity()) && !MSDictApp.isCollinsAudioApp(getActivity());
                    break;
                case "ads":
                    resolved = !MSDictApp.isAdFreeEdition(getActivity());
                    break;
                case "trial":
                    resolved = MSDictApp.isTrialEdition(getActivity());
                    break;
            }
            nextAttempts++;
        }

        if (!resolved)
            premiumCard = "premium";

        return premiumCard;
    }

    /**
     * Returns the entry after the given name and wraps to the first. For
     * ["premium","offline","audio"], "audio" gives "premium". A name not in the list gives -1 as
     * its index, which leads to the first entry.
     */
    private String nextPremiumCard(String premiumCard) {
        if (this.premiumCards == null || premiumCard == null)
            return premiumCard;

        int found = -1;
        for (int i = 0; i < this.premiumCards.length; ++i) {
            String card = this.premiumCards[i];
            if (premiumCard.equals(card)) {
                found = i;
                break;
            }
        }

        if (found < this.premiumCards.length - 1)
            premiumCard = this.premiumCards[found + 1];
        else premiumCard = this.premiumCards[0];

        return premiumCard;
    }

    /**
     * Shows the discount promo when promotions are enabled. Otherwise it shows the stored card
     * name and rotates to the next applicable one at most every 10 seconds. The name and the next
     * rotation time are saved back each time.
     */
    private void updatePremiumCard() {
        if (shouldShowPremiumCard()) {
            if (premiumCard != null)
                premiumCard.setVisibility(View.VISIBLE);

            if (Notificator.isPromoEnabled(getActivity())) {
                discountIcon.setVisibility(View.VISIBLE);
                showPromoCard();
            } else {
                discountIcon.setVisibility(View.GONE);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String premiumCardName = pref.getString("next-premium-card", defaultPremiumCard());

                if (MSDictApp.isThesaurusAvailable(getActivity())) {
                    premiumCardName = "theusaurus";
                }

                long currentTime = System.currentTimeMillis();
                long nextPremiumCardTime = pref.getLong("next-premium-card-time", -1);
                // On the first run there is no saved time, so the deadline is set 10 seconds ahead
                // and the default card is shown without rotating.
                if (nextPremiumCardTime == -1)
                    nextPremiumCardTime = currentTime + 10000;
                if (currentTime > nextPremiumCardTime) {
                    nextPremiumCardTime = System.currentTimeMillis() + 10000;
                    premiumCardName = resolvePremiumCard(premiumCardName);
                }

                // A stored name that matches no case leaves the card's earlier contents unchanged,
                // although the card is still visible.
                switch (premiumCardName) {
                    case "premium": showPremiumCard(); break;
                    case "theusaurus": showThesaurusCard(); break;
                    case "offline": showOfflineCard(); break;
                    case "audio": showAudioCard(); break;
                    case "ads": showAdsCard(); break;
                    case "trial": showTrialCard(); break;
                }

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("next-premium-card", premiumCardName);
                editor.putLong("next-premium-card-time", nextPremiumCardTime);
                editor.apply();
            }
        } else {
            if (premiumCard != null)
                premiumCard.setVisibility(View.GONE);
        }
    }

    /**
     * The thesaurus and full-feature editions defer to the billing manager's upgrade prompt
     * decision. Other editions show the card to anyone who is neither paid nor subscribed.
     */
    private boolean shouldShowPremiumCard() {
        boolean paidApp = MSDictApp.isPremiumUser(getActivity());
        boolean subscribed = MSDictApp.isSubscribedUser(getActivity());
        boolean premium = BillingManager.shouldPromptUpgrade(getActivity());

        boolean show;
        if (MSDictApp.isThesaurusAvailable(getActivity()) || MSDictApp.isFullFeatureApp(getActivity()))
            show = premium;
        else show = !paidApp && !subscribed;
        return show;
    }

    /**
     * The title depends on whether the DictionaryManager reports a limited dictionary.
     */
    private void showPremiumCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(DrawableFactory.getPremiumIcon(getActivity()));
        if (DictionaryManager.getInstance(getActivity()).isLimited())
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        else
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        premiumSubtitle.setText(getString(R.string.card_go_premium_subtitle));
        goButton.setBackground(DrawableFactory.getPremiumButtonBackground(getActivity()));
        goButton.setTextColor(DrawableFactory.getPremiumButtonTextColor(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "premium");
            promoShown = true;
        }
    }

    /**
     * Same look as showPremiumCard, with the discount subtitle and a "promo" impression instead.
     */
    private void showPromoCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(DrawableFactory.getPremiumIcon(getActivity()));
        if (DictionaryManager.getInstance(getActivity()).isLimited())
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        else
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        premiumSubtitle.setText(getString(R.string.card_go_premium_discount_subtitle));
        goButton.setBackground(DrawableFactory.getPremiumButtonBackground(getActivity()));
        goButton.setTextColor(DrawableFactory.getPremiumButtonTextColor(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "promo");
            promoShown = true;
        }
    }

    private void showThesaurusCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(DrawableFactory.getThesaurusIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_get_thesaurus_title));
        premiumSubtitle.setText(getString(R.string.card_get_thesaurus_subtitle));
        goButton.setBackground(DrawableFactory.getOfflineButtonBackground(getActivity()));
        goButton.setTextColor(DrawableFactory.getOfflineButtonTextColor(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "theusaurus");
            promoShown = true;
        }
    }

	private void showOfflineCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(DrawableFactory.getOfflineIcon(getActivity()));
		premiumTitle.setText(getString(R.string.card_offline_dictionary_title));
		premiumSubtitle.setText(getString(R.string.card_offline_dictionary_subtitle));
        goButton.setBackground(DrawableFactory.getOfflineButtonBackground(getActivity()));
        goButton.setTextColor(DrawableFactory.getOfflineButtonTextColor(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "offline");
            promoShown = true;
        }
	}

    private void showAudioCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(DrawableFactory.getAudioIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_audio_title));
        premiumSubtitle.setText(getString(R.string.card_audio_subtitle));
        goButton.setBackground(DrawableFactory.getAudioButtonBackground(getActivity()));
        goButton.setTextColor(DrawableFactory.getAudioButtonTextColor(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "audio");
            promoShown = true;
        }
    }

    private void showAdsCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_remove_ads_background));
        premiumIcon.setImageDrawable(DrawableFactory.getRemoveAdsIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_remove_ads_title));
        premiumSubtitle.setText(getString(R.string.card_remove_ads_subtitle));
        goButton.setBackground(DrawableFactory.getRemoveAdsButtonBackground(getActivity()));
        goButton.setTextColor(DrawableFactory.getRemoveAdsButtonTextColor(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "ads");
            promoShown = true;
        }
    }

    /**
     * The subtitle shows the remaining trial days when there are more than zero, and the no-trial
     * label otherwise.
     */
    private void showTrialCard() {
        premiumContainer.setBackground(DrawableFactory.getThemeDrawable(getActivity(),
                R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(DrawableFactory.getHomeTrialCard(getActivity()));
        premiumTitle.setText(getString(R.string.card_trial_title));
        int daysLeft = RegistrationManager.getInstance(this.getContext()).getDaysLeft();
        String subtitle;
        if (daysLeft > 0)
            subtitle = String.format(getString(R.string.card_trial_subtitle), daysLeft);
        else subtitle = getString(R.string.label_about_no_trial);
        premiumSubtitle.setText(subtitle);
        goButton.setBackground(DrawableFactory.getAudioButtonBackgroundAgain(getActivity()));
        goButton.setTextColor(DrawableFactory.getAudioButtonTextColorFallback(getActivity()));
        if (!promoShown) {
            AnalyticsLogger.logCardShown(getActivity(), "trial");
            promoShown = true;
        }
    }

	/**
	 * Resets MainActivity's shared toolbar for the home screen: dictionary title, search view
	 * shown and drawer enabled. Only non-tablet devices get a 16dp right margin.
	 */
	@Override
	protected void configureActionBar() {
		((MainActivity)getActivity()).resetToolbar();
        ((MainActivity)getActivity()).showOfflineMode();
		((MainActivity)getActivity()).clearSearchText();
        ((MainActivity)getActivity()).setDrawerEnabled(true);
		getActivity().setTitle(MSDictApp.getDictTitle(getActivity()));

		SearchView searchView = ((MainActivity)getActivity()).getSearchView();
		((MainActivity)getActivity()).setupSearchView(searchView);
		((MainActivity)getActivity()).getSearchView().setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).getLayoutToolbar().setVisibility(View.VISIBLE);

		if (!MSDictApp.isTablet(getActivity()))
			((MainActivity)getActivity()).setToolbarRightMargin((int)DisplayUtils.dpToPx(16));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.toolbar_home, menu);
	}

    /**
     * Runs after each invalidateOptionsMenu call, from onExpired and setAdVisible, so the No Ads
     * item follows the current offer state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (!OfferManager.shouldShowOffer(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for both handled items, even when the dictionary picker is missing. With no
		// No Ads listener, the No Ads item falls through to the superclass.
		if (item.getItemId() == R.id.menuMoreDictionaries) {
			if (toolbarHelper != null && toolbarHelper.getDictionaryPicker() != null) {
				toolbarHelper.getDictionaryPicker().show();
                AnalyticsLogger.logEvent(this.getActivity(), "Home_Icon_More_Dicts");
            }
		} else if (item.getItemId() == R.id.menuNoAds && noAdsListener != null) {
            noAdsListener.onNoAdsRequested();
            AnalyticsLogger.logEvent(this.getActivity(), "Home_Icon_No_Ads");
        } else return super.onOptionsItemSelected(item);
		
		return true;
	}

	@Override
	public void onToolbarAction() {
		if (getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).openDictionarySearch(true);
	}

    /**
     * Resolves the sound link against the word of the day article URL, or against no base if that
     * URL is null. Playback needs a dictionary that is not limited, or a paid or subscribed user;
     * otherwise the premium screen opens.
     */
    public void playAudio(String url) {
        if (TextUtils.isEmpty(url)) return;
        Link soundQuery = Link.resolve(
                wotdUrl != null ? Link.parse(wotdUrl) : null, url);

        DictionaryManager manager = DictionaryManager.getInstance(this.getActivity());
        boolean paidApp = MSDictApp.isPremiumUser(getActivity());
        boolean subscribed = MSDictApp.isSubscribedUser(getActivity());
        if (!manager.isLimited() || paidApp || subscribed) {
            // The previous playback task is taken off the queue before the new one is queued.
            manager.dequeue(soundCallback);
            soundCallback = new AudioPlayback(soundQuery.toString());
            manager.enqueue(soundCallback);
        } else {
            if (this.getActivity() instanceof MainActivity)
                ((MainActivity)this.getActivity()).showGoPremium("Article_Audio");
        }
    }

    private class AudioPlayback extends CacheProgressTask {
        AudioPlayback(String url) {
            super(url);
        }

        @Override
        public void onDataLoaded(String url, int codecId, InputStream stream) {
            // codec 2 is a Speex stream
            if (codecId == 2) {
                SpeexUtils.createAudioTrack(stream);
            } else {
                // Streams in any other codec are not played, and an unsupported-format error
                // dialog is shown instead.
                String msg = getContext().getString(R.string.msg_unsupported_file_format);
                DialogUtils.showError(getActivity(), msg, null);
            }
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }
    }

    /**
     * After the superclass updates the ad, the menu is refreshed, the No Ads card is shown or
     * hidden to match the offer, and the multi-pane frames are laid out again.
     */
    @Override
    public void setAdVisible(boolean visible) {
        if (!this.isAdded()) return;

        super.setAdVisible(visible);

        getActivity().invalidateOptionsMenu();

        boolean showNoAds = OfferManager.shouldShowOffer(getActivity());

        if (noAdsCard != null) {
            if (showNoAds)
                noAdsCard.setVisibility(View.VISIBLE);
            else noAdsCard.setVisibility(View.GONE);
        }

        this.layoutHomeCards();
    }
}
