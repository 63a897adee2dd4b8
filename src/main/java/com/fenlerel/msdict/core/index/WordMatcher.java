package com.fenlerel.msdict.core.index;

import com.fenlerel.msdict.index.DictionaryIndex;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The ways a word list entry can match the text typed in the search box.
 */
public class WordMatcher {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean startsWith(String word, String text) {
		return word.toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT));
	}

	public static boolean contains(String word, String text) {
		return word.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
	}

	/**
	 * Whether text is a prefix of word under the dictionary's collation, so that letters the
	 * collation weighs alike (case, accents) match; without a collation, a plain prefix match.
	 */
	public static boolean matchesPattern(String word, String text, DictionaryIndex collation, String language) {
		if (collation == null)
			return startsWith(word, text);
		return collation.matchesAllNodes(word.getBytes(UTF8), text.getBytes(UTF8));
	}
}
