package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

/**
 * The articles shown in an article view, newest last, each with the position it was left at.
 */
public class ArticleHistory {
	private final ArrayList<String> urls = new ArrayList<String>();
	private final ArrayList<Integer> offsets = new ArrayList<Integer>();

	public void add(String url) {
		urls.add(url);
		offsets.add(0);
	}

	/** Sets the position of the newest entry. */
	public void setOffset(int offset) {
		if (!offsets.isEmpty())
			offsets.set(offsets.size() - 1, offset);
	}

	public int offset() {
		return offsets.isEmpty() ? 0 : offsets.get(offsets.size() - 1);
	}

	/** The newest URL, or null. */
	public String getCurrent() {
		return urls.isEmpty() ? null : urls.get(urls.size() - 1);
	}

	public void pop() {
		urls.remove(urls.size() - 1);
		offsets.remove(offsets.size() - 1);
	}

	public boolean hasPrevious() {
		return urls.size() > 1;
	}

	public int size() {
		return urls.size();
	}

	public String getUrl(int index) {
		return urls.get(index);
	}

	public int getOffset(int index) {
		return offsets.get(index);
	}

	/** Drops an entry followed by one with the same URL, the later keeping its position. */
	public void compact() {
		for (int i = urls.size() - 2; i >= 0; i--) {
			if (urls.get(i).equals(urls.get(i + 1))) {
				urls.remove(i);
				offsets.remove(i);
			}
		}
	}
}
