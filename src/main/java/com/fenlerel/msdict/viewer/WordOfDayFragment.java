/*
 * Shows a pager of 365 daily articles that ends at the current moment, with arrows and a date
 * label for moving between days. Pages and times convert with a fixed 24-hour step: position 364
 * is now, and each step back subtracts one day. The adapter makes one WordOfDayArticleFragment per
 * position. When a page becomes primary, setPrimaryItem updates the shared date field, the label
 * and the next arrow. It also takes the page's article URL as the current word, or waits for
 * onWordLoaded if the URL is not known yet. The date is saved across re-creation and picks the
 * starting page, and the activity's note button is shown on resume and hidden on stop.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.monetization.SmartNativeAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WordOfDayFragment extends BasePagerFragment implements WordOfDayArticleFragment.OnWordLoadedListener {

	private ImageView previousArrow;
	private ImageView nextArrow;
	private TextView dateText;
	/**
	 * The day being shown. setPrimaryItem sets it, onSaveInstanceState saves it, and it chooses
	 * the starting page.
	 */
	private long date;
	private ImageView noteButton;
	private LinearLayout toolbarContainer;
	/**
	 * Locale.US keeps month names in English whatever the device locale is.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat ("dd MMMM yyyy", Locale.US);

	/**
	 * Word of the day contains 365 elements. Indexing them from 0 to 364 in
	 * time order.
	 * Position 364 is considered current date.
	 * 
	 * @param position
	 *            Index from 0 to 364
	 * @return Timestamp
	 */
	private long positionToTime (int position) {
		long currentDate = Calendar.getInstance ().getTimeInMillis ();
		// The 1000L keeps the product in long. 364 days is 31,449,600,000 ms, which would overflow
		// int. Position 0 gives now minus 364 days.
		return currentDate - (364 - position) * 1000L * 60 * 60 * 24;
	}

	private int timeToPosition (long timestamp) {
		long currentDate = Calendar.getInstance ().getTimeInMillis ();
		// 86,400,000 ms fits in int, and integer division drops partial days. A timestamp 36 hours
		// old gives 364 - 1 = 363.
		return (int) (364 - ((currentDate - timestamp) / (1000 * 60 * 60 * 24)));
	}

	/** Fragment creator. */
	public static WordOfDayFragment newInstance (long date) {
		Bundle args = new Bundle ();
		args.putLong ("date", date);
		WordOfDayFragment fragment = new WordOfDayFragment ();
		fragment.setArguments (args);
		return fragment;
	}

	private void updateDate (long date) {
		Calendar now = Calendar.getInstance ();
		// The clone keeps the current calendar's settings, and only the time is replaced.
		Calendar dateCal = (Calendar) now.clone ();
		dateCal.setTimeInMillis (date);
		dateText.setText (dateFormat.format (dateCal.getTime ()));
		dateCal.add (Calendar.DATE, 1); // add a day
		// The next arrow is disabled when one day after the shown date is still in the future. For
		// example, a date 23 hours old disables it and one 25 hours old does not.
		if (dateCal.after (now)) {
			nextArrow.setEnabled (false);
		} else {
			nextArrow.setEnabled (true);
		}
	}

	private void showNoteDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ())
				.setTitle (R.string.word_day_note_dialog_title)
				.setMessage (R.string.word_day_note_dialog_text)
				.setPositiveButton (R.string.btn_ok, new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int id) {
						dialog.dismiss ();
					}
				});
		builder.show ();
	}

	/** Fragment life-cycle. */

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate (R.layout.pager_wotd, container, false);

		toolbarContainer = (LinearLayout) rootView.findViewById (R.id.linearToolbarContainer);
		// toolbar, titleView, audioButton, shareButton, swipeHint, progressBar and pager are
		// fields inherited from BasePagerFragment.
		toolbar = (Toolbar) rootView.findViewById (R.id.toolbar_article);
		dateText = (TextView) rootView.findViewById (R.id.textWotdDate);
		previousArrow = (ImageView) rootView.findViewById (R.id.imageArrowLeft);
		nextArrow = (ImageView) rootView.findViewById (R.id.imageArrowRight);
		titleView = (TextView) rootView.findViewById (R.id.title);
		audioButton = (ImageView) rootView.findViewById (R.id.icon_audio);
		// Looked up in the activity, not in this fragment's layout.
		shareButton = (FloatingActionButton) getActivity ().findViewById (R.id.fabShare);
		swipeHint = (TextView) rootView.findViewById (R.id.textSwipe);
		progressBar = (ProgressBar) rootView.findViewById (R.id.progressLoadArticle);
		pager = (ViewPager) rootView.findViewById (R.id.pagerArticle);
		setNativeAd ((SmartNativeAd) rootView.findViewById (R.id.smartNativeAd));

		setClickListeners ();
		((MainActivity) getActivity ()).syncNavigationState ();
		setHasOptionsMenu (false);
		// Uses the child manager because the pages are fragments nested inside this one.
		pagerAdapter = new WordOfDayPagerAdapter (getChildFragmentManager ());
		// Registered before setAdapter and setCurrentItem so that the position field follows the
		// initial page.
		pager.addOnPageChangeListener (this);
		pager.setAdapter (pagerAdapter);
		pager.setCurrentItem (timeToPosition (date));
		// If the page is already set to the desired position, the listener won't trigger.
		// Make the page update variables by calling the method manually.
		if (firstLoad) {
			onPageSelected (timeToPosition (date));
			// Cleared here, and set again in onCreate only when the fragment is created fresh.
			firstLoad = false;
		}

		return rootView;
	}

	@Override
	public void onWordLoaded (String word, ArticleFragment article) {
		// The pager also builds neighbouring pages, and their loads are ignored so that only the
		// visible page sets the word.
		if (article == pagerAdapter.getCurrentFragment ()) {
			this.word = word;
		}
	}

	@Override
	public void configureActionBar () {
		// Configure toolbar
		super.configureActionBar ();
		((MainActivity) getActivity ()).resetToolbar ();
		((MainActivity) getActivity ()).setDrawerIndicator (false);
		((MainActivity) getActivity ()).setTitle (R.string.label_word_day);
		((MainActivity) getActivity ()).setSubPageMode (true);
		// The button belongs to the activity's toolbar, which is shared, so onStop hides it again.
		noteButton = ((MainActivity) getActivity ()).getTitleImageRight ();
		noteButton.setVisibility (View.VISIBLE);
		noteButton.setOnClickListener (this);
	}

	@Override
	protected View getToolbarContainer () {
		View view = super.getToolbarContainer ();
		// In multi-pane mode this fragment's own container is used instead of the inherited one.
		return isMultiPane () ? toolbarContainer : view;
	}

	@Override
	public void onPageSelected (int position) {
		// Holds the current page for the arrow handlers.
		this.position = position;
	}

	@Override
	protected void setClickListeners () {
		super.setClickListeners ();

		previousArrow.setOnClickListener (this);
		nextArrow.setOnClickListener (this);
	}

	/** Click handler. */
	@Override
	public void onClick (View v) {
		// This check sits outside the else chain below, so a note click also reaches super.onClick
		// after the dialog opens.
		if (v == noteButton) {
			showNoteDialog ();
		}
		if (v == previousArrow) {
			// Keeps moves inside positions 0 to 364.
			if (position > 0) {
				pager.setCurrentItem (position - 1);
			}
		} else if (v == nextArrow) {
			if (position < 364) {
				pager.setCurrentItem (position + 1);
			}
		} else {
			super.onClick (v);
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		if (savedInstanceState == null) {
			// Defaults to now, and a "date" argument overrides it.
			date = Calendar.getInstance ().getTimeInMillis ();
			Bundle args = getArguments ();
			if (args != null && args.containsKey ("date")) {
				date = args.getLong ("date");
			}
			firstLoad = true;
		} else if (savedInstanceState.containsKey ("date")) {
			date = savedInstanceState.getLong ("date");
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		outState.putLong ("date", date);
	}


	@Override
	public void onResume () {
		super.onResume ();
		configureActionBar ();
	}

	@Override
	public void onStop () {
		super.onStop ();
		// configureActionBar may never have run, in which case noteButton is still null.
		if (noteButton != null) {
			noteButton.setVisibility (View.GONE);
		}
	}

	private class WordOfDayPagerAdapter extends BasePagerAdapter {

		private WordOfDayPagerAdapter (FragmentManager fm) {
			super (fm);
		}

		// There will be 365 dates
		@Override
		public int getCount () {
			// Matches positions 0 to 364 used by positionToTime and timeToPosition.
			return 365;
		}

		@Override
		public Fragment getItem (int position) {
			WordOfDayArticleFragment articleFragment = WordOfDayArticleFragment.newInstance (positionToTime (position));
			articleFragment.setLoadListener (WordOfDayFragment.this);
			return articleFragment;
		}

		@Override
		public void setPrimaryItem (ViewGroup container, int position, Object object) {
			// ViewPager calls this again for the same page, so the work only happens when the
			// primary page changes.
			if (getCurrentFragment () != object) {
				super.setPrimaryItem (container, position, object);
				// Worked out from the current clock, so the same position maps to a later time the
				// later this runs.
				date = positionToTime (position);
				if (getCurrentFragment () instanceof WordOfDayArticleFragment) {
					WordOfDayArticleFragment frag = (WordOfDayArticleFragment) getCurrentFragment ();
					String articleUrl = frag.getArticleUrl ();
					if (!TextUtils.isEmpty (articleUrl)) {
						word = articleUrl;
						// The URL is already known, so the listener is cleared to stop later loads
						// from overwriting the word.
						frag.setOnWordLoadedListener (null);
					} else {
						// Get notified once the article is loaded.
						frag.setOnWordLoadedListener (WordOfDayFragment.this);
					}
				}
				// Refreshes the label and the next arrow for the newly shown day.
				updateDate (date);
			}
		}
	}
}
