/*
 * Shows the article for one calendar day. newInstance stores a timestamp under "date", and
 * onCreate copies it into the calendar field, or takes the saved value when the fragment is
 * re-created. onCreateView builds the view and presenter. For users with access, it then asks
 * DailyArticle to pick that day's article. The callback records the URL, tells the
 * OnWordLoadedListener and loads the article. onSaveInstanceState writes the calendar back under
 * "date", and the menu hides favorites and share until an article is present.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.ads.AdAvailability;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.viewer.daily.DailyArticle;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Calendar;

public class WordOfDayArticleFragment extends ArticleFragment {

	private View createArticleView (LayoutInflater inflater, ViewGroup container) {
		// The layout with an ad is used only when ads are enabled and the dictionary storage path
		// is not null. Otherwise the ad-free layout is used.
		boolean existsDictionaryDirectory = DictionaryManager
				.getInstance (getActivity ()).getStoragePath () != null;
		return
				(AdManager.shouldShowAds(getActivity()) && existsDictionaryDirectory)
						? inflater.inflate (R.layout.article, container, false)
						: inflater.inflate (R.layout.article_no_ad, container, false);
	}

	/**
	 * Null unless set by the pager. It is checked before each use.
	 */
	private OnWordLoadedListener wordListener;

	public interface OnWordLoadedListener {
		public void onWordLoaded (String word, ArticleFragment article);
	}


	/**
	 * Starts at the current moment and is replaced by the "date" argument or the saved date in
	 * onCreate.
	 */
	private Calendar calendar = Calendar.getInstance ();

	/** Fragment creator. */
	public static WordOfDayArticleFragment newInstance (long date) {
		Bundle args = new Bundle ();
		args.putLong ("date", date);
		WordOfDayArticleFragment fragment = new WordOfDayArticleFragment ();
		fragment.setArguments (args);
		return fragment;
	}


	private void configureArticle (Bundle savedInstanceState) {
		articleView.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {}
		});
		articleView.setZoomEnabled (true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
		// Falls back to "normal" when no text size preference has been saved.
		String textSize = prefs.getString ("TextSize", "normal");
		articleView.setTextSize (textSize);

		// Runs only on a fresh creation. On re-creation the presenter gets savedInstanceState
		// through its constructor.
		if (savedInstanceState == null) {
			if (getArguments () != null) {
				String word = getArguments ().getString ("article-url");
				if (word != null) {
					presenter.openLink (word);
				}
			}
		}
	}

	private void loadWordForDate (Calendar calendar) {
		// Returns early when the fragment is detached, because the access checks and the
		// scheduling below need getActivity().
		if (!isAdded ()) {
			return;
		}

		boolean userCanAccessDailyArticle = MSDictApp.isPremiumUser (getActivity ()) ||
				MSDictApp.hasAccess (getActivity ());
		if (userCanAccessDailyArticle) {
			// Stored so that onSaveInstanceState saves the day actually being shown.
			this.calendar = calendar;

			DailyArticle.scheduleArticleForDay (new DailyArticle.ArticleCallback () {

				@Override
				public void onArticleChosen (String articleUrl) {
					// Written to the inherited field before the listener runs, so the URL is
					// already recorded when the pager is notified.
					WordOfDayArticleFragment.super.articleUrl = articleUrl;
					if (wordListener != null) {
						wordListener.onWordLoaded (articleUrl, WordOfDayArticleFragment.this);
					}
					loadArticle (articleUrl);
				}
			}, getActivity (), calendar);


		}
	}

	public void setOnWordLoadedListener (OnWordLoadedListener listener) {
		this.wordListener = listener;
	}

	/** Fragment life-cycle. */

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		if (savedInstanceState == null) {
			// containsKey is needed because getLong returns 0 for a missing key. That would move
			// the calendar to the epoch.
			if (getArguments () != null && getArguments ().containsKey ("date")) {
				long date =
						getArguments ().getLong ("date");
				calendar.setTimeInMillis (date);
			}
		} else if (savedInstanceState.containsKey ("date")) {
			long date = savedInstanceState.getLong ("date");
			calendar.setTimeInMillis (date);
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets the static DailyArticle.skipCount, which every instance shares, each time a view
		// is built.
		DailyArticle.skipCount = 0;
		View view = createArticleView (inflater, container);
		articleView = (ArticleView) view.findViewById (R.id.article);
		presenter = new FragmentArticlePresenter (articleView, this, savedInstanceState);
		presenter.setCallback (new ArticlePresenter.ArticlePresenterCallback () {
			@Override
			public void onPopupRequested () {
				((MainActivity) getActivity ()).showPopup ("Article_Popup");
			}

			@Override
			public void onPopupWord (String url) {
				// A pending favorite save is finished before the popup word is passed on.
				if (pendingSave) {
					saveFavorite ();
				}
				if (popupListener != null) {
					popupListener.onPopupWord (url);
				}
			}
		});
		configureArticle (savedInstanceState);
		boolean hasAccess = MSDictApp.hasAccess (getActivity ());
		boolean isSubscribedUser = MSDictApp.isSubscribedUser (getActivity ());
		DictionaryManager man = DictionaryManager.getInstance (getActivity ());
		// This check is wider than the one in loadWordForDate, which needs premium status or
		// access. A subscribed user without either gets the options menu but no scheduled article.
		if (hasAccess || isSubscribedUser || man.isPremium () || MSDictApp.isPremiumUser (getActivity ())) {
			loadWordForDate (calendar);
			setHasOptionsMenu (true);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Saves the day even when no article has loaded yet.
		outState.putLong ("date", calendar.getTimeInMillis ());
		super.onSaveInstanceState (outState);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		inflater.inflate (R.menu.toolbar_article_wotd, menu);
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		// Show starred icon
		MenuItem item = menu.findItem (R.id.menuFavorites);
		// Before an article loads there is nothing to star or share.
		if (hasArticle ()) {
			if (this.isFavorite ()) {
				item.setIcon (DrawableFactory.getArticleStarActive (getActivity ()));
			} else {
				item.setIcon (DrawableFactory.getArticleStarInactiveWotd (getActivity ()));
			}
		} else {
			// Only when article is loaded you can mark it as favorite or share.
			// Otherwise you will mark no contents.
			menu.findItem (R.id.menuFavorites).setVisible (false);
			menu.findItem (R.id.menuShare).setVisible (false);
		}
	}
}
