/*
 * Robolectric tests that drive MainActivity's search. Each test builds and sets up the activity,
 * types a query through the search box or the drawer's entry point, and then waits, using both the
 * main looper and real time, until the dictionary's worker thread has filled the results list. The
 * helpers build on each other: headwords() searches the empty string and reads every word row's
 * text by its idx, prefix() takes two letters from the middle headword, and choose() searches that
 * prefix and clicks the first word row. The provider test queries suggestions on its own thread
 * and passes the returned address back to the activity.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Searching the sample dictionary through the results list and the suggestions provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics: the article is laid out at its height
public class SearchTest {
    /**
     * Rebuilt before each test, and the controller is kept so that tests can send new intents to
     * the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist before any test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The dictionary queue outlives each test's looper: a request still in flight would stall the next test. */
    @After
    public void freshManager() {
        DictionaryManager.reset(activity);
    }

    /**
     * Polls done up to 400 times, and each round moves the paused main looper on by 50 ms and then
     * parks for 5 ms of real time. That gives at most 20 s of looper time and about 2 s of wall
     * time before the check below fails.
     */
    private static void settle(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(5000000); // real time for the dictionary's worker thread
        }
        // Checked once more after the loop, so a condition that turns true in the last round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the list as the drawer does; once it is open, the text is typed into the search box. */
    private SearchResultsView search(String text) {
        if (activity.getSupportFragmentManager().findFragmentById(R.id.details_pane)
                instanceof SearchResultsFragment) activity.getSearchView().setQuery(text, false);
        else activity.onSearchFor(text, false);
        // Runs the posted fragment work so that R.id.search_results exists in the layout before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final SearchResultsView list = (SearchResultsView) activity.findViewById(R.id.search_results);
        // Done when the list has a row and any suggestions helper is no longer busy. A single
        // no-matches row also counts.
        settle(() -> list.getAdapter().getCount() > 0 && (list.getAdapter().suggestions == null
                || !list.getAdapter().suggestions.isBusy()));
        return list;
    }

    /**
     * Pulls the number after "idx=" from an article address, so "...idx=12" gives 12. The item
     * must be a String, and the assertion fails when no idx is present.
     */
    private static int index(Object url) {
        Matcher m = Pattern.compile("idx=(\\d+)").matcher((String) url);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Every headword, read through the list's own data source once the empty search shows them all (between any ad rows). */
    private List<String> headwords() {
        final ArticleListAdapter adapter = search("").getAdapter();
        List<String> words = new ArrayList<>();
        for (int p = 0; p < adapter.getCount(); p++) {
            // View type 0 marks a word row, so header and ad rows are skipped.
            if (adapter.getItemViewType(p) != 0) continue;
            final int at = index(adapter.getItem(p));
            // Word rows must carry consecutive indexes from 0, so words.get(i) is headword i; the
            // tests below rely on this.
            assertEquals(words.size(), at);
            // A row's text can arrive later than the row itself, so each word is waited for.
            settle(() -> adapter.getQuery().getItemText(at) != null);
            words.add(adapter.getQuery().getItemText(at));
        }
        // The empty search must show every entry of the dictionary.
        assertEquals(DictionaryManager.getInstance(activity).getEntryCount(), words.size());
        return words;
    }

    private String prefix(List<String> words) {
        // The middle headword's first two letters, lowercased: with 10 words it takes word 5. The
        // headword needs at least two characters.
        return words.get(words.size() / 2).substring(0, 2).toLowerCase();
    }

    @Test
    public void emptyQueryShowsAllAndPrefixShowsItsHeadwordsInOrderUnderAHeader() {
        List<String> words = headwords();
        String prefix = prefix(words);
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            // Expected indexes, kept in dictionary order and matched without regard to case.
            if (words.get(i).toLowerCase().startsWith(prefix)) expected.add(i);
        }
        ArticleListAdapter adapter = search(prefix).getAdapter();
        // The first row must be a header, of view type 2 or 3.
        assertTrue(adapter.getItemViewType(0) == 2 || adapter.getItemViewType(0) == 3);
        List<Integer> shown = new ArrayList<>();
        for (int p = 0; p < adapter.getCount(); p++) {
            if (adapter.getItemViewType(p) == 0) shown.add(index(adapter.getItem(p)));
        }
        // Comparing the lists checks both which words are shown and their order.
        assertEquals(expected, shown);
    }

    @Test
    public void aMissingWordShowsTheNoMatchesRow() {
        ArticleListAdapter adapter = search("zzqxjw").getAdapter();
        assertEquals(1, adapter.getCount());
        // Type 5 is the only row when nothing matches.
        assertEquals(5, adapter.getItemViewType(0));
    }

    /** The first word row of the prefix's results, chosen. */
    private SearchResultsView choose() {
        SearchResultsView list = search(prefix(headwords()));
        int row = 0;
        while (list.getAdapter().getItemViewType(row) != 0) row++;
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // A word row's item is its article address, and the pager's current page must now report
        // that address.
        assertEquals(list.getAdapter().getItem(row), openedArticle());
        return list;
    }

    /** The user is unpaid: the article opens while ads can be had. */
    @Test
    public void choosingARowOpensItsArticle() {
        choose();
        final ArticleFragment page = openedPage();
        settle(() -> page.articleView.getDocumentLength() > 0);
    }

    @Test
    public void offlineAnUnpaidUserGetsTheNoConnectionMessageInsteadOfTheArticle() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose();
        assertEquals(activity.getString(R.string.msg_no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The article view stays empty behind the message.
        assertEquals(0, openedPage().articleView.getDocumentLength());
    }

    private ArticleFragment openedPage() {
        ArticlePagerFragment pager = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        // The details pane must hold the pager once an article is open.
        return (ArticleFragment) pager.pagerAdapter.getCurrentFragment();
    }

    /** The address of the article the pager shows. */
    private String openedArticle() {
        return openedPage().getArticleUrl();
    }

    @Test
    public void theProviderSuggestsWordsThatOpenTheirArticle() throws Exception {
        String prefix = prefix(headwords());
        final Uri uri = Uri.parse("content://" + activity.getPackageName() + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + prefix);
        // A one-element array lets the lambda hand its cursor back to the test.
        final Cursor[] result = new Cursor[1];
        // The query runs off the main thread so that thread stays free. The loop below moves the
        // looper on 10 ms at a time and joins for 5 ms at a time until the query thread ends.
        Thread query = new Thread(() -> result[0] = activity.getContentResolver()
                .query(uri, null, null, null, null));
        query.start();
        while (query.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            query.join(5);
        }
        Cursor cursor = result[0];
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
                .toLowerCase().startsWith(prefix));
        String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        // The suggestion's intent data is sent as a VIEW intent, in the way search delivers a
        // chosen suggestion. The opened article must have that same address.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(data, openedArticle());
    }
}
