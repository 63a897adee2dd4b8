package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.util.Log;

import com.fenlerel.markup.Node;

import java.io.InputStream;

/**
 * One request queued on DictionaryManager: "&lt;data file&gt;?&lt;CacheRequest&gt;", or a bare data
 * file to open that dictionary. DictionaryManager's relay calls the on... events below on the main
 * thread; each turns into the hook a subclass overrides.
 */
public abstract class CacheProgressTask {
    CacheProgressTask next;
    private final String request;

    public CacheProgressTask(String url) {
        request = url;
    }

    public String getRequest() {
        return request;
    }

    protected abstract Context getContext();

    // events from DictionaryManager.CallbackRelay

    public void onTaskDone() {
        onComplete();
    }

    public void onStatus(String word) {
        setWord(word);
    }

    public void onProgress(long first, long second) {
        onCounts(first, second);
    }

    public void onProgress(int index) {
        onEntryIndex(index);
    }

    public void onData(String url, int type, InputStream data) {
        onDataLoaded(url, type, data);
    }

    public void onFileReady(String title, Node tree, String url) {
        if (tree == null)
            onNotFound(url);
        else
            onDocumentLoaded(title, tree, url);
    }

    public void onFailure(Throwable cause) {
        onError(cause);
    }

    public void onEnd() {
        onUpdate();
    }

    public void onBegin() {
    }

    public void onStarted() {
    }

    public void onMessage(String message) {
    }

    public void onFinished() {
    }

    // hooks

    /** The request is over, whatever its outcome. */
    public void onComplete() {
    }

    public void onError(Throwable error) {
        Log.w("CacheProgressTask", request, error);
    }

    /** The word an entry request is about, sent before its tree. */
    public void setWord(String word) {
    }

    /** The entry an answer starts at: an article's entry or the first match of a prefix. */
    public void onEntryIndex(int index) {
    }

    /**
     * For a word, the number of entries matching it exactly and, when there are none, the number
     * starting with it; for the cache, the number of pages and of those already cached.
     */
    public void onCounts(long first, long second) {
    }

    public void onDocumentLoaded(String title, Node tree, String url) {
    }

    public void onNotFound(String url) {
    }

    public void onDataLoaded(String url, int type, InputStream data) {
    }

    /** Entries that were not cached when asked for have been loaded. */
    public void onUpdate() {
    }

    public void onDataReady() {
    }
}
