package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;

/**
 * A list of words for the word of the day, read once from an asset with one word a line. A list
 * whose asset is missing is not loaded and contains nothing.
 */
public class WordList {
    private static WordList included;
    private static WordList excluded;

    private final HashSet<String> words = new HashSet<String>();
    private boolean loaded;

    /** Words the word of the day is drawn from only, when this list exists. */
    public static synchronized WordList getIncludedWords(Context context) {
        if (included == null)
            included = new WordList(context, "wotd_included.txt");
        return included;
    }

    /** Words never shown as the word of the day. */
    public static synchronized WordList getExcludedWords(Context context) {
        if (excluded == null)
            excluded = new WordList(context, "wotd_excluded.txt");
        return excluded;
    }

    private WordList(Context context, String asset) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(asset), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim().toLowerCase(Locale.UK);
                    if (line.length() > 0)
                        words.add(line);
                }
                loaded = true;
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // No such list.
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The word is compared trimmed; DailyArticle passes it lower-cased. */
    public boolean contains(String word) {
        return words.contains(word.trim());
    }
}
