package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * Turns a key press on an article view into a move of its selection or scroll position; returns
 * true when the key was used.
 */
public interface KeyHandler {
	boolean handleKey(int keyCode, KeyEvent event, ArticleView view);
}
