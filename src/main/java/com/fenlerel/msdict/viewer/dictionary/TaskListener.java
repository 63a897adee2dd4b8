package com.fenlerel.msdict.viewer.dictionary;

import com.fenlerel.markup.Node;

import java.io.InputStream;

/**
 * Receives, on the main thread, the results of the request DictionaryService is running.
 */
public interface TaskListener {
    /** The request is over, whatever its outcome; the next one may start. */
    void onTaskDone();

    /** The word the request is about. */
    void onStatus(String message);

    /** A resource: its URL, its type (2 for Speex sound, 1 otherwise) and its bytes. */
    void onData(String tag, int id, InputStream value);

    /** A node tree with its title, or a null tree when nothing matched; path is the request. */
    void onFileReady(String tag, Node value, String path);

    void onFailure(Throwable cause);

    void onMessage(String message);

    void onFinished();
}
