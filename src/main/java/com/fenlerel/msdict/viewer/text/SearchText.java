package com.fenlerel.msdict.viewer.text;

/**
 * Text for the search box.
 */
public class SearchText {
    /** Drops surrounding spaces and punctuation and joins inner runs of spaces into one. */
    public static String normalize(String text) {
        return text.replaceAll("^[\\p{Punct}\\s]+|[\\p{Punct}\\s]+$", "").replaceAll("\\s+", " ");
    }
}
