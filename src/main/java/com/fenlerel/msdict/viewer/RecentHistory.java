/*
 * Keeps a single in-memory list of recently viewed URIs with their display texts, newest first,
 * capped at 50 entries. The list is loaded from the history preferences the first time getInstance
 * is called, and written back only when save is called. Each URI appears at most once and each
 * display text is made unique with a numbered suffix.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class RecentHistory {

	public class Entry {
		protected String uri; // this must be unique
		protected String displayText;

		public Entry(String uri, String displayText) {
			this.uri = uri;
			this.displayText = displayText;
		}

		public String getUri() {
			return uri;
		}

		public String getDisplayText() {
			return displayText;
		}

	}

	static protected RecentHistory instance = null;
	protected int selectedIndex = -1;

	List<Entry> entries = new ArrayList<Entry>();

	/**
	 * Entries are stored as "size" plus the keys "<i>URI" and "<i>displayText", with index 0 the
	 * newest. The loader walks from the oldest index down, and each add inserts at the front, so
	 * the saved order is restored. Loading stops at the first missing key.
	 */
	public static RecentHistory getInstance(Context context) {
		if (instance == null) {
			instance = new RecentHistory();

			SharedPreferences prefs = MSDictApp.getHistoryPreferences(context);
			int size = prefs.getInt("size", 0);

			for (int i = size - 1; i >= 0; --i) {
				String uri = prefs.getString(Integer.toString(i) + "URI", null);
				if (uri != null) {
					String displayText = prefs.getString(Integer.toString(i)
							+ "displayText", null);
					if (displayText != null) {
						instance.add(uri, displayText);
					} else {
						break;
					}
				} else {
					break;
				}
			}
		}
		return instance;
	}

	/**
	 * Appends "(1)", "(2)" and so on until no entry has that text. For example, if "cat" and
	 * "cat(1)" exist, the result is "cat(2)".
	 */
	private String uniqueDisplayText(String displayText) {
		String result = displayText;
		int sequence = 1;
		while (containsDisplayText(result)) {
			result = displayText + "(" + sequence + ")";
			++sequence;
		}
		return result;
	}

	private boolean containsDisplayText(String displayText) {
		for (int i = 0; i < entries.size(); ++i) {
			Entry e = entries.get(i);
			if (e.getDisplayText().equals(displayText)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return entries.size();
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < entries.size(); ++i) {
			Entry e = entries.get(i);
			if (e.getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	// if same uri is added twice, replace the old one so that new one moves to top of list
	public void add(String uri, String displayText) {
		int index = indexOfUri(uri);
		if (index >= 0) {
			if (index == selectedIndex) {
				return; // omit selected index
			}
			entries.remove(index);
		}
		
		selectedIndex = -1; // clear the selection
		
		String uniqueDisplayText = uniqueDisplayText(displayText);

		Entry entry = new Entry(uri, uniqueDisplayText);
		entries.add(0, entry);
		while (entries.size() > 50)
			entries.remove(entries.size() - 1);
	}

	public Entry getEntry(int i) {
		return entries.get(i);
	}

	public void clear() {
		entries.clear();
	}

	public void save(Context context) {
		SharedPreferences.Editor edit = MSDictApp.getHistoryPreferences(context).edit();

		int size = entries.size();
		edit.putInt("size", entries.size());
		for (int i = size - 1; i >= 0; --i) {
			Entry entry = getEntry(i);
			edit.putString(Integer.toString(i) + "URI", entry.getUri());
			edit.putString(Integer.toString(i) + "displayText",
					entry.getDisplayText());
		}
		// Keys at indices at or above the new size are not removed, but loading reads only up to
		// "size".
		edit.commit();
	}

	public void removeEntry(int i) {
		entries.remove(i);
	}

}
