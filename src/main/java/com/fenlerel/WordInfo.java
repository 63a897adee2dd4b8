package com.fenlerel;

/**
 * The attributes in force at a word of a document, indexed like the node attributes (3 is the
 * language or heading).
 */
public class WordInfo {
	public final String[] fields = new String[7];

	public String getField(int id) {
		return id >= 0 && id < fields.length ? fields[id] : null;
	}
}
