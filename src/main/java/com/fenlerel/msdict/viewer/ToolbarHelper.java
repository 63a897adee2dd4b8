package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The home screen's dictionary choice: a picker of the installed dictionaries that selects the
 * chosen one and tells the listener.
 */
public class ToolbarHelper {

    public interface Listener {
        void onToolbarAction();
    }

    private final Listener listener;
    private final View view;
    private AlertDialog dictionaryPicker;

    public ToolbarHelper(Listener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    /**
     * Rebuilds the picker from the current list of dictionaries; with fewer than two there is
     * nothing to pick and the picker is null.
     */
    public void refresh() {
        final DictionaryManager dm = DictionaryManager.getInstance(view.getContext());
        DictionaryInfo[] dictionaries = dm.getDictionaries();
        dictionaryPicker = null;
        if (dictionaries == null || dictionaries.length < 2)
            return;
        String[] names = new String[dictionaries.length];
        for (int i = 0; i < dictionaries.length; i++)
            names[i] = dictionaries[i].displayName;
        dictionaryPicker = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.menu_more_dictionaries)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dm.selectDictionary(which);
                        listener.onToolbarAction();
                    }
                })
                .create();
    }

    public AlertDialog getDictionaryPicker() {
        return dictionaryPicker;
    }
}
