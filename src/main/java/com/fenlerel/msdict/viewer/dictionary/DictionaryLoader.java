package com.fenlerel.msdict.viewer.dictionary;

/**
 * A request that opens a dictionary, or looks a word up in it and runs onNone when nothing matches.
 */
public abstract class DictionaryLoader extends CacheProgressTask {
    private final Runnable onNone;

    public DictionaryLoader(String url) {
        this(url, null);
    }

    public DictionaryLoader(String url, Runnable onNone) {
        super(url);
        this.onNone = onNone;
    }

    @Override
    public void onNotFound(String url) {
        if (onNone != null)
            onNone.run();
    }
}
