package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Holds the revision of the dictionary data the app runs with. MainActivity.reloadApp clears and
 * reloads it together with the other singletons when the data changes.
 */
public class VersionManager {
    private static VersionManager instance;
    private String revision;

    public static synchronized VersionManager getInstance(Context context) {
        if (instance == null) {
            instance = new VersionManager();
            instance.reload(context);
        }
        return instance;
    }

    public void clear() {
        revision = null;
    }

    public void reload(Context context) {
        revision = DictionaryManager.getInstance(context).getRevision();
    }
}
