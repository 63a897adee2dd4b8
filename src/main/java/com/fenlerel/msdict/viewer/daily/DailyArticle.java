package com.fenlerel.msdict.viewer.daily;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.WordList;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class DailyArticle {
    /**
     * Counts attempts within one scheduleArticleAt call; reset to 1 there and capped at 10 in
     * pickAndDeliver.
     */
    private static int recursionCount;

    /**
     * Added to the day seed, so each rejected word moves the seed and the next pick for the same
     * day draws a different index.
     */
    public static int skipCount = 0;

    public static int getDaySeed(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        // Example: year 2000, day 10, skipCount 0 gives 2000*366 + 10*1024 = 742240.
        return year * 366 + day * 1024 + skipCount;
    }

    /**
     * With stable true the generator is seeded from the day, so the same date and skipCount
     * yield the same pick; otherwise the pick is unseeded.
     */
    private static String chooseArticleUrl(Context context, Calendar cal, boolean stable) {
        Random rng;
        if (stable) {
            int daySeed = getDaySeed(cal);
            rng = new Random(daySeed);
        } else {
            rng = new Random();
        }

        DictionaryManager dm = DictionaryManager.getInstance(context);
        DictionaryInfo[] dictionaries = dm.getDictionaries();
        // The extra draw shifts the generator sequence when more than one dictionary exists, so
        // removing it would change which article each day selects.
        if (dictionaries.length > 1) {
            // consumes one value from the generator; the result is not used
            rng.nextInt(2);
        }

        return pickRandomArticle(context, dictionaries, rng);
    }

    /**
     * Falls back to the first dictionary's data file when no current dictionary is set, or when
     * the second is bundled and the user is neither premium nor subscribed. Assumes dictionaries
     * is non-empty.
     */
    private static String getDefaultArticle(Context context, DictionaryInfo[] dictionaries) {
        String initialArticle;
        if (dictionaries.length > 1) {
            if (dictionaries[1].isBundled() && !MSDictApp.isPremiumUser(context) && !MSDictApp.isSubscribedUser(context)) {
                initialArticle = dictionaries[0].getDataFile();
            } else {
                if (DictionaryManager.getInstance(context).getCurrentDictionaryCode() == null) {
                    initialArticle = dictionaries[0].getDataFile();
                } else {
                    initialArticle = DictionaryManager.getInstance(context).getCurrentDictionaryCode();
                }
            }
        } else {
            if (DictionaryManager.getInstance(context).getCurrentDictionaryCode() == null) {
                initialArticle = dictionaries[0].getDataFile();
            } else {
                initialArticle = DictionaryManager.getInstance(context).getCurrentDictionaryCode();
            }
        }
        return initialArticle;
    }

    private static String pickRandomArticle(Context context, DictionaryInfo[] dictionaries, Random rng) {
        String initialArticle = getDefaultArticle(context, dictionaries);
        // An index is drawn only when the default is the current dictionary; otherwise the empty
        // string is returned.
        if (initialArticle.equals(DictionaryManager.getInstance(context).getCurrentDictionaryCode())) {
            // nextInt requires a positive bound, so a zero entry count throws here.
            return initialArticle + "?article&open&idx=" + rng.nextInt(DictionaryManager.getInstance(context).getEntryCount());
        }
        return "";
    }

    private static void incrementSkipCount() {
        skipCount++;
    }

    public static interface ArticleCallback {
        public void onArticleChosen(String url);
    }

    private static class ArticleLoadTask extends CacheProgressTask {
        private Context context;
        private ArticleCallback callback;

        private Calendar calendar;
        private boolean stable;

        ArticleLoadTask(Context context, ArticleCallback callback, String url, Calendar calendar, boolean stable) {
            super(url);
            this.context = context;
            this.callback = callback;
            this.calendar = calendar;
            this.stable = stable;
        }

        @Override
        protected Context getContext() {
            return context;
        }

        @Override
        public void onComplete() {
            // Now that the dictionary is loaded, try again.
            pickAndDeliver(callback, context, calendar, stable);
        }
    }

    /**
     * Request a random word of the day for this device based on the current
     * date. The answer may arrive later if the dictionary has to be loaded
     * first.
     *
     * @param callback  to receive the answer
     * @param context   may be used to ask for a refill of the cache
     */
    public static void scheduleArticle(ArticleCallback callback, Context context) {
        scheduleArticleForDay(callback, context, Calendar.getInstance());
    }

    /**
     * Request a random word of the day for this device (same as
     * {@link #scheduleArticle(ArticleCallback, Context)}). This version calculates
     * a seed for the random number generator based on a specific date so that
     * you can get the word of any previous day.
     *
     * @param callback  to receive the answer
     * @param context   may be used to ask for a refill of the cache
     * @param cal       A Calendar instance with the day of interest
     */
    public static void scheduleArticleForDay(ArticleCallback callback, Context context, Calendar cal) {
        scheduleArticleAt(callback, context, cal, true);
    }

    public static void scheduleArticleAt(ArticleCallback callback, Context context, Calendar cal, boolean stable) {
        // Resetting here limits the retries of one request to ten picks in total, and each
        // request starts from the day's own seed.
        recursionCount = 1;
        skipCount = 0;
        if (DictionaryManager.getInstance(context).isOnline()) {
            pickAndDeliver(callback, context, cal, stable);
        } else {
            DictionaryManager dm = DictionaryManager.getInstance(context);
            DictionaryInfo[] dictionaries = dm.getDictionaries();
            String initialArticle = getDefaultArticle(context, dictionaries);

            // When offline the dictionary is loaded first and the pick is retried from
            // onComplete.
            dm.enqueue(new ArticleLoadTask(context, callback, initialArticle, cal, stable));
        }
    }

    public static void scheduleArticleWithFlag(ArticleCallback callback, Context context, boolean stable) {
        Calendar cal = Calendar.getInstance();
        scheduleArticleAt(callback, context, cal, stable);
    }

    private static boolean isArticleCached(Context context, String article) {
        Uri uri = Uri.parse(article);
        CacheRequest query = CacheRequest.parse(uri.getQuery());
        int entryIndex = query.getIndex();
        return DictionaryManager.getInstance(context).isEntryCached(entryIndex);
    }

    private static void requestArticleLoad(Context context, String article, Runnable then) {
        Uri uri = Uri.parse(article);
        CacheRequest query = CacheRequest.parse(uri.getQuery());
        int entryIndex = query.getIndex();

        DictionaryManager dm = DictionaryManager.getInstance(context);
        dm.loadEntryThen(entryIndex, then);
    }

    /**
     * Has a side effect: every rejected word increments skipCount, which changes later day seeds.
     */
    public static boolean isArticleAvailable(String article, Context context) {
        boolean onGoodList = true;

        Uri uri = Uri.parse(article);
        CacheRequest query = CacheRequest.parse(uri.getQuery());
        int entryIndex = query.getIndex();
        String word = DictionaryManager.getInstance(context).getEntryKey(entryIndex);
        if (word == null) {
            return false;
        }

        word = word.toLowerCase(Locale.UK);
        // Text from the first "(" on is dropped before the list lookup; a "(" at position 0 is
        // left in place.
        int paren = word.indexOf("(");
        if (paren > 0) {
            word = word.substring(0, paren);
        }

        WordList included = WordList.getIncludedWords(context);
        // The included list, when loaded, takes precedence; the excluded list is consulted only
        // otherwise.
        if (included.isLoaded()) {
            onGoodList = included.contains(word);
            if (onGoodList == false) {
                incrementSkipCount();
            }
        } else {
            WordList excluded = WordList.getExcludedWords(context);
            if (excluded.contains(word)) {
                incrementSkipCount();
                onGoodList = false;
            }
        }
        return onGoodList;
    }

    private static void pickAndDeliver(ArticleCallback callback, Context context, Calendar cal, boolean stable) {
        String chosenArticle = chooseArticleUrl(context, cal, stable);
        if (isArticleCached(context, chosenArticle)) {
            if (isArticleAvailable(chosenArticle, context)) {
                callback.onArticleChosen(chosenArticle);
            } else {
                // After ten attempts the callback is never invoked, so callers may receive no
                // answer at all.
                if (recursionCount < 10) {
                    recursionCount++;
                    pickAndDeliver(callback, context, cal, stable);
                }
            }
        } else {
            // If the dictionary is not enabled, it is selected first and the whole pick is
            // repeated afterwards.
            Runnable callPickAgain = new Runnable() {
                @Override
                public void run() {
                    pickAndDeliver(callback, context, cal, stable);
                }
            };

            requestArticleLoad(context, chosenArticle, callPickAgain);
        }
    }
}
