/*
 * Exercises the favourites, recent, contents, word-of-the-day, home, about, test-results and
 * cache-index screens against the sample dictionary. setUp waits for a current dictionary and
 * writes a bookmark root with two entries, pear and then apple, each addressed as d?open&idx=.
 * Tests drive fragments and dialogs by hand, often using reflection to reach private adapters,
 * tasks and fields. idle() and waitFor() run the main looper, waitFor polling in real time for
 * worker results, and settle() waits after each test until the dictionary manager has no current
 * or pending request. Tests that change shared statics put them back in finally blocks.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.config.SerialManager;
import com.fenlerel.msdict.index.EntryTree;
import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.daily.DailyArticle;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.ClearBookmarksDialog;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The favourites, recent, contents, word of the day, home, about and cache index screens on the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The bookmark root as set up before each test; tests edit it in place and save it through
     * BookmarkStore.
     */
    private TreeNode root;

    private static void idle() {
        // Runs only the tasks that are already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of looper work plus a 10 ms sleep, about 5 s, then asserts the
        // condition.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Idles first so pending fragment transactions are committed before the lookup.
     */
    private Fragment pane() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * Idling before the click makes sure the dialog exists; idling after lets the click's effects
     * run.
     */
    private static void clickPositive(DialogFragment dialog) {
        idle();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The chosen address arrives through a callback, so it is caught in a one-element array and
     * polled for rather than returned at once.
     */
    private String wordOfDay(Calendar day) throws Exception {
        final String[] url = new String[1];
        DailyArticle.scheduleArticleForDay(new DailyArticle.ArticleCallback() {
            @Override
            public void onArticleChosen(String chosen) {
                url[0] = chosen;
            }
        }, activity, day);
        waitFor(() -> url[0] != null);
        return url[0];
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> DictionaryManager.getInstance(activity).getCurrentDictionaryCode() != null);
        // Resetting the store makes the next getRoot read the root back from preferences.
        BookmarkStore.reset(activity);
        root = BookmarkStore.getRoot(activity);
        root.clearChildren();
        // pear is added before apple but has the higher idx, 2 against 1, and the sorting tests
        // depend on that mismatch.
        root.addEntry("pear", "d?open&idx=2");
        root.addEntry("apple", "d?open&idx=1");
        // Saved so that any later reset or reload sees these two entries.
        BookmarkStore.saveCurrent(activity);
    }

    /** The dictionary queue outlives each test's looper: it is left to run dry for the next test. */
    @After
    public void settle() throws Exception {
        // current and pending are private, so they are read by reflection.
        final Field current = DictionaryManager.class.getDeclaredField("current");
        final Field pending = DictionaryManager.class.getDeclaredField("pending");
        current.setAccessible(true);
        pending.setAccessible(true);
        final DictionaryManager manager = DictionaryManager.getInstance(activity);
        // Both being null means no request is running or queued.
        waitFor(() -> current.get(manager) == null && pending.get(manager) == null);
    }

    @Test
    public void favouritesGetAFolderAreRenamedMovedAndSurviveARestart() throws Exception {
        // The positive button creates the folder Fruit under the root.
        BookmarkDialogFragment add = BookmarkDialogFragment.newInstance(root, "Fruit");
        add.show(activity.getSupportFragmentManager(), null);
        clickPositive(add);
        // The new folder is the root's first folder child.
        RenameBookmarkDialog rename = RenameBookmarkDialog.newInstance(root.getFolderChild(0));
        rename.show(activity.getSupportFragmentManager(), null);
        idle();
        // The dialog's custom view container holds the name field as its first child.
        FrameLayout custom = (FrameLayout) rename.getDialog().findViewById(android.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Fruits");
        clickPositive(rename);
        // apple, at idx 1, is the entry being moved.
        BookmarkMoveDialog move = BookmarkMoveDialog.newInstance(root.findByValue("d?open&idx=1"));
        move.show(activity.getSupportFragmentManager(), null);
        idle();
        ListView targets = ((AlertDialog) move.getDialog()).getListView();
        assertEquals(2, targets.getCount());
        // Position 1 is the Fruits folder, as the checks below show apple ending up inside it.
        targets.performItemClick(null, 1, 1);

        // Resetting and reading again brings the tree back from the saved preferences, as a
        // restart would.
        BookmarkStore.reset(activity);
        TreeNode restored = BookmarkStore.getRoot(activity);
        // The folder is first and pear second, since apple left the root's top level.
        assertEquals("Fruits", restored.getTitleAt(0));
        assertEquals("apple", restored.getFolderChild(0).getTitleAt(0));
        assertEquals("pear", restored.getTitleAt(1));
    }

    @Test
    public void aFolderBesideElevenFavouritesKeepsItsEntryAcrossARestart() throws Exception {
        // Two folders plus nine entries make eleven children, so indexes reach 10, a two-digit
        // key.
        root.clearChildren();
        root.addFolder("Animals");
        root.addFolder("Fruit");
        root.getFolderChild(1).addEntry("cat", "d?open&idx=3");
        for (int i = 0; i < 9; i++)
            root.addEntry("word" + i, "d?open&idx=" + (10 + i));
        BookmarkStore.saveCurrent(activity);
        // Loads straight from the bookmark preferences instead of the store's cached root.
        TreeNode restored = BookmarkStore.loadBookmarks(MSDictApp.getBookmarkPreferences(activity));
        assertEquals("cat", restored.getFolderChild(1).getTitleAt(0));
        // Index 10 holds word8, after the two folders and word0 to word7.
        assertEquals(root.getTitleAt(10), restored.getTitleAt(10));

        // a store saved before, with the eleventh at the plain key "10", still reads it
        SharedPreferences.Editor saved = MSDictApp.getBookmarkPreferences(activity).edit().clear().putInt("numChilds", 11);
        // The older layout stores the count under numChilds and each child's title and url under
        // keys prefixed with its index, for example 10title and 10url.
        for (int i = 0; i < 11; i++)
            saved.putString(i + "title", "word" + i).putString(i + "url", "d?open&idx=" + i);
        saved.commit();
        // The eleventh child, word10, has to be read from the plain key 10.
        assertEquals("word10", BookmarkStore.loadBookmarks(MSDictApp.getBookmarkPreferences(activity)).getTitleAt(10));
    }

    @Test
    public void aPathToAnEntryOpensTheDeepestFolderThatResolves() throws Exception {
        // the first row was a folder once; now it is the entry pear
        BookmarksFragment list = BookmarksFragment.newInstance(new ArrayList<>(Arrays.asList(0, 0)));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.details_pane, list).commitNow();
        // Sorting A to Z acts on the root and puts apple first, which shows the fragment fell back
        // to the root when the path did not resolve to a folder.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_az));
        assertEquals("apple", root.getTitleAt(0));
    }

    @Test
    public void favouritesAreSortedDeletedWithUndoAndCleared() throws Exception {
        BookmarksFragment list = new BookmarksFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.details_pane, list).commitNow();
        // Z to A puts pear first.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_za));
        assertEquals("pear", root.getTitleAt(0));

        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.recycler_view);
        Object adapter = rows.getAdapter();
        // scheduleDelete is looked up on the adapter's runtime class; setAccessible covers the
        // case where that class is not public.
        Method delete = adapter.getClass().getMethod("scheduleDelete", int.class);
        delete.setAccessible(true);
        delete.invoke(adapter, 0);
        // Measuring and laying out the list creates the view holders, so row 0's undo button can
        // be found.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Undo is pressed before the looper runs the delayed delete.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonUndo).performClick();
        // Four seconds of looper time pass any delete delay, and both entries are still there.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(2, root.childCount());
        // The second delete has no undo, so once the delay passes the removal of pear is saved,
        // leaving apple first in the stored list.
        delete.invoke(adapter, 0);
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals("apple", BookmarkStore.loadBookmarks(MSDictApp.getBookmarkPreferences(activity)).getTitleAt(0));

        // The clear dialog is found under its class's canonical name as the tag.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.clear_bookmarks));
        idle();
        clickPositive((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                ClearBookmarksDialog.class.getCanonicalName()));
        assertTrue(list.isEmpty());
        // The stored root is empty too, not just the list on screen.
        assertEquals(0, BookmarkStore.loadBookmarks(MSDictApp.getBookmarkPreferences(activity)).childCount());
    }

    @Test
    public void relinkingRewritesTheIndexButKeepsTheAddedOrder() throws Exception {
        TreeNode pear = root.findByValue("d?open&idx=2");
        // BookmarkPageSelector is a private nested class of BookmarkStore, so it is built by
        // reflection.
        Class<?> selector = Class.forName("com.fenlerel.msdict.viewer.BookmarkStore$BookmarkPageSelector");
        Constructor<?> create = selector.getDeclaredConstructor(Context.class, TreeNode.class, String.class, String.class);
        create.setAccessible(true);
        // The arguments are the context, the node, the dictionary code d and the title.
        Object task = create.newInstance(activity, pear, "d", "pear");
        // Every declared method that takes a single int is called with 9, and the test expects
        // that call to relink the address to idx 9.
        for (Method m : selector.getDeclaredMethods()) {
            if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == int.class) {
                m.setAccessible(true);
                m.invoke(task, 9);
            }
        }
        assertEquals("d?open&idx=9", pear.getValue());
        // Sorting by index still puts pear first because it was added first, so relinking changed
        // only the address and not the order key.
        root.sortByIndex();
        assertEquals("pear", root.getTitleAt(0));
    }

    @Test
    public void recentWordsListNewestFirstAndOpenOne() throws Exception {
        RecentHistory history = RecentHistory.getInstance(activity);
        history.clear();
        history.add("d?open&idx=1", "apple");
        history.add("d?open&idx=2", "pear");
        history.save(activity);
        // Newest first puts pear, the last one added, at position 0.
        activity.showRecentHistory(null);
        ListView list = (ListView) pane().getView().findViewById(android.R.id.list);
        assertEquals("pear", list.getAdapter().getItem(0));
        // Position 1 is apple, and opening it shows the article pager.
        list.performItemClick(null, 1, 1);
        assertTrue(pane() instanceof ArticlePagerFragment);
    }

    /** BitmapFactory as on a device, where a resource that is no image decodes to null. */
    @Implements(BitmapFactory.class)
    public static class DeviceBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            // Delegates to the default shadow and turns its NotFoundException into null.
            try {
                return ShadowBitmapFactory.decodeResource(res, id, options);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }

    @Test
    @Config(shadows = DeviceBitmapFactory.class)
    public void contentsShowTheTreeAndOpenAFolderAndAnEntry() throws Exception {
        // 102 opens the contents.
        activity.onItemClick(null, null, 0, 102L);
        waitFor(() -> pane() instanceof TocFragment && ((ListView) pane().getView().findViewById(android.R.id.list)).getCount() > 0);
        ListView list = (ListView) pane().getView().findViewById(android.R.id.list);
        int folder = 0;
        // Rows of view type 1 are taken as folders; the first one is used.
        while (list.getAdapter().getItemViewType(folder) != 1)
            folder++;
        // The current pane is kept so the wait below can tell when a new one replaces it.
        Fragment top = pane();
        list.performItemClick(null, folder, folder);
        waitFor(() -> pane() != top && ((ListView) pane().getView().findViewById(android.R.id.list)).getCount() > 0);
        ListView sub = (ListView) pane().getView().findViewById(android.R.id.list);
        // The sub-list adapter's private tree is read to tell entries from folders; the first
        // index without children is an entry.
        Field tree = sub.getAdapter().getClass().getDeclaredField("tree");
        tree.setAccessible(true);
        int entry = 0;
        while (((EntryTree) tree.get(sub.getAdapter())).hasChildren(entry))
            entry++;
        sub.performItemClick(null, entry, entry);
        assertTrue(pane() instanceof ArticlePagerFragment);
    }

    @Test
    public void contentsOpenedTwiceInARowListTheDictionaryOnce() throws Exception {
        // The static flag is cleared because it may still be set from an earlier test.
        TocFragment.cacheComplete = false;
        // Two clicks in a row, with no idling between them.
        activity.onItemClick(null, null, 0, 102L);
        activity.onItemClick(null, null, 0, 102L);
        waitFor(() -> TocFragment.cacheComplete);
        // Waiting for the dictionary queue to drain means a second listing, if one had started,
        // would finish before the count is taken.
        settle();
        // Exactly one set of entries is cached.
        assertEquals(1, TocFragment.cacheEntries.size());
    }

    /** A second dictionary beside the sample: its files again, under the name "second". */
    private DictionaryManager addSecondDictionary() throws Exception {
        // Copies the sample's three files into a folder named second. It then replaces the private
        // dictionaries array inside the manager's service field with the sample's info and a new
        // info for second. Callers reset the manager afterwards.
        DictionaryManager dm = DictionaryManager.getInstance(activity);
        File sample = new File(dm.getDownloadPath(), "sample"), second = new File(dm.getDownloadPath(), "second");
        second.mkdirs();
        for (String name : new String[] { "HEADER", "REC_0", "REC_1" })
            Files.copy(new File(sample, name).toPath(), new File(second, name).toPath());
        Field service = DictionaryManager.class.getDeclaredField("service");
        service.setAccessible(true);
        Field list = service.getType().getDeclaredField("dictionaries");
        list.setAccessible(true);
        list.set(service.get(dm), new DictionaryInfo[] { dm.getDictionaries()[0],
                new DictionaryInfo("second", "Second", 0, 1, "second", null, null, null, null, false) });
        return dm;
    }

    /** Opens the cache dialog and waits until it has asked the size and offers Yes; returns its view. */
    private View cacheDialogOfferingYes() throws Exception {
        // Idling lets the dialog fragment be added before it is looked up under its canonical-name
        // tag.
        activity.showCacheIndexDialog(null);
        idle();
        final View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                CacheIndexDialogFragment.class.getCanonicalName())).getDialog().getWindow().getDecorView();
        // Yes only becomes visible once the size has been asked.
        waitFor(() -> view.findViewById(R.id.buttonYes).getVisibility() == View.VISIBLE);
        return view;
    }

    @Test
    public void withTwoDictionariesTheContentsHeadEachByTitleAndCachingTakesTheOpenOne() throws Exception {
        DictionaryManager dm = addSecondDictionary();
        try {
            TocFragment.cacheComplete = false;
            activity.onItemClick(null, null, 0, 102L);
            waitFor(() -> TocFragment.cacheComplete);
            ListView list = (ListView) pane().getView().findViewById(android.R.id.list);
            View header = list.getAdapter().getView(0, null, list);
            // The first row is a header carrying the sample's title.
            assertEquals("Sample Nature Dictionary", ((TextView) header.findViewById(R.id.text)).getText().toString());

            // Makes second the open dictionary, so caching should take it rather than the sample.
            dm.selectDictionary(1);
            final View view = cacheDialogOfferingYes();
            view.findViewById(R.id.buttonYes).performClick();
            waitFor(() -> view.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
            // After caching, the current dictionary is still second.
            assertEquals("second", dm.getCurrentDictionaryCode());
        } finally {
            DictionaryManager.reset(activity);
            TocFragment.cacheComplete = false;
        }
    }

    @Test
    public void theWordOfTheDayStaysAllDayChangesTheNextAndOpens() throws Exception {
        Calendar today = Calendar.getInstance();
        // The same day has to give the same address twice.
        String word = wordOfDay(today);
        assertEquals(word, wordOfDay(today));
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        // The next day has to give a different one.
        assertNotEquals(word, wordOfDay(tomorrow));

        // The daily article is for those with access: bought here through the store stand-in set paid.
        Field paid = BillingHelper.class.getDeclaredField("paidSku");
        paid.setAccessible(true);
        paid.set(null, "premium");
        Field serial = SerialManager.class.getDeclaredField("instance");
        serial.setAccessible(true);
        try {
            BillingManager.initialize(activity, activity);
            BillingManager.startPurchase(activity, false, activity);
            idle();
            // Opens the word of the day for today's time.
            activity.showWordOfDay(today.getTimeInMillis());
            final WordOfDayFragment wotd = (WordOfDayFragment) pane();
            waitFor(() -> wotd.pagerAdapter.getCurrentFragment() != null
                    && ((WordOfDayArticleFragment) wotd.pagerAdapter.getCurrentFragment()).hasArticle());
            // The article shown has to be the same address the daily choice gave.
            assertEquals(word, ((WordOfDayArticleFragment) wotd.pagerAdapter.getCurrentFragment()).getArticleUrl());
        } finally {
            paid.set(null, null);
            BillingManager.setPremium(false);
            MSDictApp.setPremium(false, activity);
            serial.set(null, null);
        }
    }

    @Test
    public void homeCardsShowTheWordAndRecentWordsAndAct() throws Exception {
        RecentHistory history = RecentHistory.getInstance(activity);
        history.clear();
        history.add("d?open&idx=1", "apple");
        history.save(activity);
        // commitNow adds the home fragment at once, so its view can be read right away.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.details_pane, new HomeFragment()).commitNow();
        final View home = pane().getView();
        // The title is filled in asynchronously, so the test waits for it to have text.
        waitFor(() -> ((TextView) home.findViewById(R.id.textWotdTitle)).length() > 0);
        LinearLayout words = (LinearLayout) home.findViewById(R.id.linearRecentWords);
        // The first recent-word row shows apple.
        assertEquals("apple", ((TextView) words.getChildAt(0)).getText().toString());
        // See all opens the recent list in the pane.
        home.findViewById(R.id.textRecentSeeAll).performClick();
        assertTrue(pane() instanceof RecentFragment);
    }

    @Test
    public void aboutShowsTheDictionaryDetails() throws Exception {
        // 503 opens the about screen.
        activity.onItemClick(null, null, 0, 503L);
        idle();
        // Looks the fragment up by tag first and falls back to the pane.
        AboutDictionaryFragment about = (AboutDictionaryFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
        if (about == null)
            about = (AboutDictionaryFragment) pane();
        assertEquals(DictionaryManager.getInstance(activity).getDictionaryTitle(), about.documentTitle);
        assertNotNull(about.articleView);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertNotNull(version);
        // The version line is the label, a space, then the package's version name.
        assertEquals(activity.getString(R.string.label_version) + " " + version,
                ((TextView) about.getView().findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void testResultsOutlastARotationAndOkClosesTheirScreen() throws Exception {
        // A plain FragmentActivity hosts the dialog, apart from the main activity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity rotated = host.get();
        TestResultsDialogFragment.newInstance("Fruit", 9, 7, 1).show(rotated.getSupportFragmentManager(), "results");
        idle();
        // Recreating works like a rotation; the fragment manager restores the dialog under the tag
        // results.
        host.recreate();
        idle();
        // The old instance is not finishing.
        assertFalse(rotated.isFinishing());
        clickPositive((DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("results"));
        // OK finishes the activity that now hosts the dialog.
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void theCacheIndexDialogCachesWithProgress() throws Exception {
        activity.showCacheIndexDialog(null);
        idle();
        final CacheIndexDialogFragment dialog = (CacheIndexDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CacheIndexDialogFragment.class.getCanonicalName());
        // Uses the fragment's own view if it has one, otherwise the dialog's decor view.
        final View view = dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
        waitFor(() -> view.findViewById(R.id.buttonYes).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.buttonYes).performClick();
        waitFor(() -> view.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        // The message has to match exactly once the Close button appears.
        assertEquals("Caching completed!", ((TextView) view.findViewById(R.id.textCacheMessage)).getText().toString());
    }

    @Test
    public void leavingAndComingBackWhileCachingOffersNoSecondCaching() throws Exception {
        final View view = cacheDialogOfferingYes();
        view.findViewById(R.id.buttonYes).performClick();
        // Runs pause through resume without destroying the activity, so view still belongs to the
        // same dialog.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> view.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        // Yes stays hidden after coming back, so a second caching is not offered.
        assertEquals(View.GONE, view.findViewById(R.id.buttonYes).getVisibility());
    }
}
