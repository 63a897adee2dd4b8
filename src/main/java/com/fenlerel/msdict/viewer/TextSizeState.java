package com.fenlerel.msdict.viewer;

/**
 * Whether the article pager's text size bar is showing; the articles' text size icon follows it.
 */
public class TextSizeState {
	public static boolean active;
}
