package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A support Fragment, so MainActivity can keep it in details_pane, that shows a framework
 * preference screen. The screen is a framework PreferenceFragment placed in this fragment's view
 * while it is resumed and removed on pause, so the framework fragment manager never has to
 * restore it. Preferences are found from onResume on; each resume inflates the resources again.
 */
public class BasePreferenceFragment extends Fragment {
    public static class Screen extends PreferenceFragment {
    }

    private final ArrayList<Integer> resources = new ArrayList<>();
    private Screen screen;

    public void addPreferencesFromResource(int preferencesResId) {
        resources.add(preferencesResId);
    }

    public Preference findPreference(CharSequence key) {
        return screen.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return screen.getPreferenceScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setId(R.id.preference_frame);
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        screen = new Screen();
        getActivity().getFragmentManager().beginTransaction().replace(R.id.preference_frame, screen).commit();
        getActivity().getFragmentManager().executePendingTransactions();
        for (int id : resources) {
            screen.addPreferencesFromResource(id);
        }
    }

    @Override
    public void onPause() {
        getActivity().getFragmentManager().beginTransaction().remove(screen).commitAllowingStateLoss();
        super.onPause();
    }
}
