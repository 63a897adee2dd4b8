package com.fenlerel.markup;

import com.fenlerel.text.TextStyle;

import java.util.HashMap;

/**
 * A dictionary's style sheet: styles by name, either an element name ("b"), a class (".noun") or
 * both ("b.noun").
 */
public class StyleBitsSource {
	private final HashMap<String, TextStyle> styles = new HashMap<String, TextStyle>();

	/** The named style, or null when the sheet has none. */
	public TextStyle getStyles(String name) {
		return styles.get(name);
	}

	public void setStyles(String name, TextStyle style) {
		styles.put(name, style);
	}
}
