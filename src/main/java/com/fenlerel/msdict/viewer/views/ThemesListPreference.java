/*
 * Shows a ListPreference dialog in which each theme row, built by an inner adapter, carries a
 * colour swatch and a radio button. When the dialog is prepared, the entry values are copied into
 * entries and the current choice is read from the "theme" key of the default shared preferences. A
 * tap on a row or its radio button passes that row's entry value to callChangeListener, stores it
 * with setValue only if accepted and then dismisses the dialog.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThemesListPreference extends ListPreference {
    /**
     * Per-row view references kept in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView imageView;
        RadioButton radioButton;
    }

    /**
     * Adapter that draws each theme row with a colour swatch and a radio button. Choosing a row
     * sets the preference's value, if its change listener accepts it, and dismisses the dialog.
     */
    private class ThemeAdapter extends BaseAdapter {
        /**
         * Value read at dialog preparation; rows are checked against it only when it is non-empty,
         * so with no stored theme no radio button is set by getView.
         */
        private String selectedTheme;
        private Context context;
        // the button view index should match the list index in the preference
        // dialog
        private HashMap<Integer, RadioButton> radioButtons;
        
        public ThemeAdapter(Context context, String selectedTheme) {
            this.context = context;
            this.selectedTheme = selectedTheme;
            radioButtons = new HashMap<Integer, RadioButton>();
        }

        @Override
        public int getCount() {
            // Rows come from the entry values copied in onPrepareDialogBuilder, so this must not
            // be called before that copy exists.
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are just their positions; row content is looked up in entries by
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.theme_choice_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.imageThemeIcon);
                viewHolder.radioButton = (RadioButton) convertView
                        .findViewById(R.id.radioThemeChoice);

            } else {
                // A recycled row already carries its ViewHolder, stored at the end of the previous
                // getView call.
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String key = entries[position].toString();
            // The radio button's id and map key are both set to the row position, which the click
            // handler below relies on to check exactly one button.
            viewHolder.radioButton.setId(position);
            radioButtons.put(position, viewHolder.radioButton);

            if (!TextUtils.isEmpty(selectedTheme)) {
                if (selectedTheme.equals(key)) {
                    viewHolder.radioButton.setChecked(true);
                } else {
                    viewHolder.radioButton.setChecked(false);
                }
            }

            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String entry = entries[position].toString();

                    // Checks the tapped button and unchecks every other button the adapter has
                    // recorded, keeping the radio group single-choice across rows.
                    for (Map.Entry<Integer, RadioButton> button : radioButtons.entrySet()) {
                        int key = button.getKey();
                        RadioButton rbutton = button.getValue();
                        if (key == position) {
                            rbutton.setChecked(true);
                        } else {
                            rbutton.setChecked(false);
                        }
                    }

                    // As in ListPreference, the value is set (and saved under this preference's
                    // key) only when the change listener accepts it.
                    if (callChangeListener(entry)) {
                        setValue(entry);
                    }
                    getDialog().dismiss();
                }
            });

            // Swatch colours are fixed by position for the first four entries; any further row
            // keeps whatever image its layout or recycled view already shows.
            switch (position) {
            case 0:
                viewHolder.imageView.setImageResource(R.color.color_blue_15);
                break;
            case 1:
                viewHolder.imageView.setImageResource(R.color.color_blue_14);
                break;
            case 2:
                viewHolder.imageView.setImageResource(R.color.color_orange_1);
                break;
            case 3:
                viewHolder.imageView.setImageResource(R.color.color_red_2);
                break;
            default:
                break;
            }

            // Tapping anywhere on the row selects it the same way the radio button does, without
            // updating the other buttons since the dialog closes at once.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String entry = entries[position].toString();
                    if (callChangeListener(entry)) {
                        setValue(entry);
                    }
                    getDialog().dismiss();
                }
            });

            convertView.setTag(viewHolder);
            return convertView;
        }
    }

    private ThemeAdapter adapter;
    private CharSequence[] entries;
    private LayoutInflater inflater;
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public ThemesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Copied fresh each time the dialog opens, so changes to the entry values since the last
        // opening are picked up.
        entries = Arrays.copyOf(getEntryValues(), getEntryValues().length);

        if (entries == null) {
            throw new IllegalStateException("ListPreference requires an "
                    + "_entryValues array.");
        }
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the stored value under the fixed "theme" key, with null when none is stored.
        String selectedTheme = sharedPreferences.getString("theme", null);
        adapter = new ThemeAdapter(context, selectedTheme);
        // The dialog's own item-click handler does nothing; all selection is handled by the row
        // listeners in ThemeAdapter.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        // Removes the positive button, so a row tap is the only way to pick a theme.
        builder.setPositiveButton(null, null);
    }
}
