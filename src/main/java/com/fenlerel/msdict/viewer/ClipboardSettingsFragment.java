/*
 * Shows the tap-to-translate settings (on/off switch, target dictionary, prompt type) and keeps
 * them in step with TTTSettings. On every resume, syncSettings reloads TTTSettings from its files
 * and copies any differing values into the default SharedPreferences. The setup methods then bind
 * the widgets and register this fragment as their change listener. onPreferenceChange routes each
 * change by key to a handler that stores it in TTTSettings, notifies the tap-to-translate receiver
 * or provider, and logs an analytics event; the switch and dictionary handlers also refresh the
 * service through MSDictApp.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTSettings;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class ClipboardSettingsFragment extends BasePreferenceFragment
        implements OnPreferenceChangeListener, DictChoiceListPreference.Callback {

    private DictionaryManager dictionaryManager;

    /**
     * The value is stored in TTTSettings first, so the notification and the service update that
     * follow both see the new package.
     */
    private void onDictPackageChanged(Preference preference, Object newValue) {

        String newDict = newValue.toString();

        TTTSettings.getInstance().setTargetPackage(newDict,
                true, getActivity());
        AnalyticsLogger.logEvent(getActivity(), "TTT_Settings_Dict_Changed");

        // Before Android O the package change goes through TTTReceiver; from O onward it goes
        // through TTTProvider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TTTReceiver.notifyPackageChanged(getActivity(), newDict);
        } else {
            TTTProvider.notifyPackageChanged(getActivity(), newDict);
        }

        MSDictApp.updateTapToTranslateService(getActivity());
    }

    /**
     * Unlike the other two handlers, this one notifies TTTReceiver on every SDK level and does not
     * call updateTapToTranslateService.
     */
    private void onPromptTypeChanged(Preference preference, Object newValue) {
        String newValueStr = newValue.toString();
        TTTSettings.getInstance().setPromptType(newValueStr,
                true, getActivity());

        TTTReceiver.notifyPromptChanged(getActivity(), newValueStr);

        AnalyticsLogger.logEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
    }

    /**
     * The arguments bundle is empty; the fragment needs no parameters.
     */
    public static ClipboardSettingsFragment newInstance() {
        Bundle args = new Bundle();
        ClipboardSettingsFragment fragment = new ClipboardSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onSwitchChanged(Preference preference, Object newValue) {
        // The switch supplies a Boolean, and parsing its string form yields true only for "true"
        // (any case).
        boolean newState = Boolean.valueOf(newValue.toString());
        TTTSettings.getInstance().setEnabled(newState, true, getActivity());

        TTTReceiver.notifyEnabledChanged(getActivity(), newState);

        MSDictApp.updateTapToTranslateService(getActivity());

        if (newState) {
            AnalyticsLogger.logEvent(getActivity(), "TTT_Settings_Enabled");
        } else {
            AnalyticsLogger.logEvent(getActivity(), "TTT_Settings_Disabled");
        }
    }

    /**
     * Registers this fragment as the change listener and as the DictChoiceListPreference callback,
     * which openMarket implements; unlike the other setup methods, no value is assigned here.
     */
    private void setupDictPreference() {
        DictChoiceListPreference preference = (DictChoiceListPreference)
                findPreference("ttt_dict_package");

        preference.setOnPreferenceChangeListener(this);
        preference.setCallback(this);
    }

    private void setupPromptPreference() {
        ListPreference preference = (ListPreference)findPreference("ttt_prompt_type");
        preference.setValue(TTTSettings.getInstance().getPromptType());
        preference.setOnPreferenceChangeListener(this);
    }

    /**
     * The listener is attached before setChecked, but setChecked does not fire change listeners,
     * so restoring the state does not re-run onSwitchChanged.
     */
    private void setupSwitchPreference() {
        Preference switchPreference = findPreference("ttt_translate_switch");
        switchPreference.setOnPreferenceChangeListener(this);
        ((SwitchPreference)switchPreference).setChecked(
                TTTSettings.getInstance().isEnabled());
    }

    /**
     * Makes SharedPreferences agree with TTTSettings and writes only the keys that differ. A
     * missing switch key reads as true, so if the files say disabled, false is written. A missing
     * dictionary or prompt key reads as null, equals(null) is false, and the TTTSettings value is
     * written. TTTSettings must return non-null package and prompt values here.
     */
    private void syncSettings() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        boolean switchStatus = prefs.getBoolean("ttt_translate_switch", true);
        String dictPackage = prefs.getString("ttt_dict_package", null);
        String promptType = prefs.getString("ttt_prompt_type", null);

        // init must come before loadFromFiles, and both must come before the getters below read
        // the values.
        TTTSettings.init(getActivity());
        TTTSettings.getInstance().loadFromFiles(getActivity());

        boolean isEnabled = TTTSettings.getInstance().isEnabled();
        String targetPackage = TTTSettings.getInstance().getTargetPackage();
        String promptTypeNew = TTTSettings.getInstance().getPromptType();

        if (isEnabled != switchStatus) {
            editor.putBoolean("ttt_translate_switch", isEnabled);
        }
        if (!targetPackage.equals(dictPackage)) {
            editor.putString("ttt_dict_package", targetPackage);
        }
        if (!promptTypeNew.equals(promptType)) {
            editor.putString("ttt_prompt_type", promptTypeNew);
        }
        // commit writes synchronously, so the setup calls that follow in onResume read the synced
        // values.
        editor.commit();
    }

    /**
     * Assumes the host is MainActivity. Hides search and the language bar, disables the drawer
     * indicator, sets an 88dp toolbar and shows the settings container.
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

    /**
     * Opens a store search through a market: URI. If no app handles it, the
     * ActivityNotFoundException is caught and the fallback is shown, but only when the host is a
     * MainActivity.
     */
    @Override
    public void openMarket() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=publisher:example_publisher"));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showMarketFallback();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_clipboard);
        dictionaryManager = DictionaryManager.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    /**
     * The host toolbar is reset before the preference list view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).resetToolbar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Returns true for every key, so each change is accepted and stored. Unknown keys pass through
     * with no side effects.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "ttt_translate_switch":
                onSwitchChanged(preference, newValue);
                break;
            case "ttt_dict_package":
                onDictPackageChanged(preference, newValue);
                break;

            case "ttt_prompt_type":
                onPromptTypeChanged(preference, newValue);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * syncSettings must run before the setup methods so the widgets show the freshly synced
     * values.
     */
    @Override
    public void onResume() {
        super.onResume();
        configureActionBar();

        syncSettings();
	setupSwitchPreference();
        setupDictPreference();
        setupPromptPreference();
    }
}
