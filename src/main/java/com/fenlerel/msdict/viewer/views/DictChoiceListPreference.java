/*
 * Builds the list from the apps whose receivers answer the shared tap-to-translate action. It also
 * intercepts a choice of the market entry and hands it to the callback, so that entry is never
 * stored.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the dictionary app that answers tap-to-translate: one entry per installed app of the
 * family (value: its package name), and a last entry that opens the market instead.
 */
public class DictChoiceListPreference extends ListPreference {
    private static final String MARKET = "market";

    public interface Callback {
        void openMarket();
    }

    private Callback callback;

    public DictChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PackageManager pm = context.getPackageManager();
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();
        for (ResolveInfo info : TTTReceiver.getReceivers(context)) {
            // An app may declare more than one matching receiver; only its first one adds an
            // entry, so labels and values stay paired one to one.
            if (values.contains(info.activityInfo.packageName))
                continue;
            entries.add(info.activityInfo.applicationInfo.loadLabel(pm));
            values.add(info.activityInfo.packageName);
        }
        entries.add(context.getString(R.string.ttt_more_dictionaries));
        values.add(MARKET);
        // ListPreference matches entries to values by index, so both lists must be built in the
        // same order.
        setEntries(entries.toArray(new CharSequence[0]));
        setEntryValues(values.toArray(new CharSequence[0]));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        if (MARKET.equals(newValue)) {
            if (callback != null)
                callback.openMarket();
            // Returning false keeps the stored value unchanged, so a previously chosen app stays
            // selected; without a callback the tap does nothing.
            return false;
        }
        return super.callChangeListener(newValue);
    }
}
