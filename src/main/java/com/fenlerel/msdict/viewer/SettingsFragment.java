/*
 * Runs the main settings screen inflated from R.xml.settings. On every resume it rebuilds the
 * action bar and recomputes each preference's enabled state, summary and listeners from the
 * current state of DictionaryManager, DownloadService, CacheIndexDialogFragment and MSDictApp.
 * Clicks are handed to MainActivity to open dialogs or other screens. When the cache-index dialog
 * is dismissed, onDismiss re-evaluates the cache preference. The fragment's own onPreferenceChange
 * treats the preference as a ListPreference and shows the chosen entry as its summary.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.RegistrationManager;

public class SettingsFragment extends BasePreferenceFragment
        implements OnDismissListener, OnPreferenceChangeListener {

    private DictionaryManager dictionaryManager;

    /**
     * allowed starts true and is replaced by isSearchAllowed only for an online manager. The
     * preference is enabled with a click handler only when nothing is caching, nothing is
     * downloading and allowed is false. Every other case shows the index_cached summary and
     * disables it. For example, an offline manager keeps allowed true and so takes the disabled
     * branch.
     */
    private void updateCachePreference() {
        Preference cacheIndexPreference = findPreference("cache_index");
        DictionaryManager dictionaryManager = DictionaryManager
                .getInstance(getActivity());
        boolean allowed = true;
        if (dictionaryManager.isOnline()) {
            allowed = dictionaryManager.isSearchAllowed();
        }

        boolean isIndexing = CacheIndexDialogFragment.isCaching;
        boolean isDownloading = DownloadService.isDownloading();
        if (!(isIndexing || isDownloading || allowed)) {
            cacheIndexPreference.setEnabled(true);
            cacheIndexPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // This fragment is passed along as an OnDismissListener, and its
                            // onDismiss re-runs this method.
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity())
                                        .showCacheIndexDialog(SettingsFragment.this);
                            }
                            return true;
                        }
                    });
        } else {
            cacheIndexPreference
                    .setSummary(getString(R.string.index_cached));
            cacheIndexPreference.setEnabled(false);
        }
    }

    /**
     * In the Collins audio app the tap-to-translate group is removed from the screen. Otherwise,
     * clicking it opens the clipboard settings screen in MainActivity.
     */
    private void updateTttGroup() {
        Preference preference = findPreference("ttt_translate_group");
        if (!MSDictApp.isCollinsAudioApp(getActivity())) {
            preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showClipboardSettings();
                    return true;
                }
            });
        } else {
            // After a removal, later resumes get null from findPreference, so both the screen and
            // the preference are checked first.
            if (getPreferenceScreen() != null && preference != null) {
		getPreferenceScreen().removePreference(preference);
	    }
        }
    }

    /**
     * The listener returns true for every value, so any toggle is accepted and stored through the
     * preference's normal persistence.
     */
    private void updateCircleShare() {
        Preference preference = findPreference("circle_share");
        preference.setSummary(R.string.summary_circle_share);
        preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                boolean status = Boolean.valueOf(newValue.toString());
                if (status) {
                }
                return true;
            }
        });
    }

    /**
     * For an online manager, registration is checked with its two int values; offline it counts as
     * registered. The redeem entry is removed when that check passes and the app is full-feature,
     * premium or subscribed. Otherwise, clicking it opens the redeem dialog.
     */
    private void updateRedeemCode() {
        Preference preference = findPreference("redeem_code");
        if (preference != null) {
            boolean checkAuthStatus = true;
            if (dictionaryManager.isOnline()) {
                checkAuthStatus = RegistrationManager.getInstance(getContext())
                        .checkRegistered(
                                dictionaryManager.getIntValue2(),
                                dictionaryManager.getIntValue3());
            }
	    if (checkAuthStatus && (MSDictApp.isFullFeatureApp(getContext())
                || MSDictApp.isPremiumUser(getActivity()) ||
                MSDictApp.isSubscribedUser(getActivity()))) {
                // Once removed, the entry cannot be found on later resumes, which is why the null
                // check above is needed.
                getPreferenceScreen().removePreference(preference);
            } else {
                preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showRedeemDialog(false);
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * The chosen value is passed to MainActivity.applyTheme as the theme key, with true as the
     * second argument, and the change is accepted.
     */
    private void updateTheme() {
        Preference themePref = findPreference("theme");
        themePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = newValue.toString();
                ((MainActivity) getActivity()).applyTheme(key, true);
                return true;
            }
        });
    }

    /**
     * Disabled for non-premium dictionaries. The listener accepts every value.
     */
    private void updateWordDay() {
        Preference wordDayPref = findPreference("word_day");
        wordDayPref.setSummary(R.string.summary_word_day);
        if (!dictionaryManager.isPremium()) {
            wordDayPref.setEnabled(false);
        }
        wordDayPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean status = Boolean.valueOf(newValue.toString());
                if (status) {

                }
                return true;
            }
        });
    }

    /**
     * Shows the same disabled "downloaded" state as the busy branch of updateDownloadPreference.
     */
    public void disableDownloadPreference() {
        Preference downloadPreference = findPreference("download_data");
        if (downloadPreference != null) {
            downloadPreference.setEnabled(false);
            downloadPreference.setSummary(getString(R
                    .string.settings_downloaded_summary));
        }
    }

    /**
     * Enabled only when no cache indexing and no download is running. The click handler is
     * registered again on each call and opens the download flow or a warning through MainActivity.
     */
    public void updateDownloadPreference() {
        Preference downloadPreference = findPreference("download_data");
        if (downloadPreference != null) {
            boolean isIndexing = CacheIndexDialogFragment.isCaching;
            boolean isDownloading = DownloadService.isDownloading();
            if (!isIndexing && !isDownloading) {
                downloadPreference.setEnabled(true);
                downloadPreference.setSummary(getString(R
                        .string.settings_download_summary));
                downloadPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showDownloadOrWarning();
                        }
                        return true;
                    }
                });
            } else {
                downloadPreference.setEnabled(false);
                downloadPreference.setSummary(getString(R
                        .string.settings_downloaded_summary));
            }
        }
    }

    /**
     * Same host setup as the clipboard settings screen: an 88dp toolbar, settings title, search
     * and language bar hidden.
     */
    protected void configureActionBar() {
        ((MainActivity) getActivity()).clearSearchText();
        ((MainActivity) getActivity()).setDrawerEnabled(true);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarHeight((int)
                DisplayUtils.dpToPx(88.0F));
        ((MainActivity) getActivity()).setDrawerIndicator(false);
        ((MainActivity) getActivity()).setTitle(
                getString(R.string.title_settings));
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSettingsContainer()
                .setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        dictionaryManager = DictionaryManager.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).resetToolbar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Re-evaluates the cache preference when the cache-index dialog closes, since indexing may
     * have finished.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        updateCachePreference();
    }

    /**
     * Works only for ListPreference; any other preference type would throw ClassCastException. The
     * value is set before the summary so that getEntry returns the label of the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue((String) newValue);
        listPreference.setSummary(listPreference.getEntry());
        return true;
    }

    /**
     * Every update runs on each resume because downloads, indexing and purchase state can change
     * while the screen is away.
     */
    @Override
    public void onResume() {
        super.onResume();
        configureActionBar();
        updateDownloadPreference();
        updateCachePreference();
        updateWordDay();
        updateCircleShare();
        updateRedeemCode();
        updateTttGroup();
        updateTheme();
    }
}
