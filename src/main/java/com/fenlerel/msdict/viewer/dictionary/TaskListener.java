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
    void onStatus(String word);

    /** A resource: its URL, its type (2 for Speex sound, 1 otherwise) and its bytes. */
    void onData(String url, int type, InputStream data);

    /** A node tree with its title, or a null tree when nothing matched; url is the request. */
    void onFileReady(String title, Node tree, String url);

    void onFailure(Throwable cause);

    void onMessage(String message);

    void onFinished();
}
