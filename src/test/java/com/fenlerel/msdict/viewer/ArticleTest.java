/*
 * Drives the main activity through the sample dictionary's article pages, with native graphics so
 * drawn pixels are real. setUp waits for the dictionary, searches the empty string and clicks the
 * first result, so every test that uses the pager starts with the apple article open in the
 * details pane. settle() and shown() advance the main looper while sleeping in real time, because
 * the dictionary answers from a worker thread. find() scans the laid-out document for where a
 * string begins, and tap() sends a short touch there. The teardown resets the shared dictionary
 * manager and the paid flags so each test starts from the same state.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.document.DocumentView;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.ToggleButtonWithTooltip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Reading the sample dictionary's articles in the article pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h320dp") // a short screen, where the article scrolls
public class ArticleTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The storage permission is granted before the activity is built so that the start loads
        // the dictionary instead of stopping to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() creates, starts and resumes the activity, so it is live before the paid flag is
        // set on it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // paid, as a test may set it: no ad layout, so the article view scrolls itself, and sound
        MSDictApp.setPremium(true, activity);
        // Each settle round is 50 ms of looper time plus 20 ms of real time, so this gives up
        // after roughly 8 s of real waiting.
        settle(() -> DictionaryManager.getInstance(activity).isLoaded());
        // the article opens from its row in the results list
        activity.onSearchFor("", false);
        // Runs whatever the search posted to the main looper before the results view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final SearchResultsView list = (SearchResultsView) activity.findViewById(R.id.search_results);
        settle(() -> list.getAdapter().getCount() > 0);
        // A null view at position 0 stands for a tap on the first row; the id comes from the
        // adapter, so the click handler sees the id a real tap would give it.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
    }

    /** The dictionary queue and the paid state outlive each test: a request still in flight would stall the next test. */
    @After
    public void freshManagerUnpaid() {
        DictionaryManager.reset(activity);
        // Both the app's flag and the billing manager's flag are cleared, so neither leaves the
        // next test running as paid.
        MSDictApp.setPremium(false, activity);
        BillingManager.setPremium(false);
    }

    /**
     * Polls done up to 400 times. Each round advances the main looper's clock by 50 ms, which runs
     * every task that falls due, then parks this thread so the worker can make progress.
     */
    private static void settle(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(20000000); // real time for the dictionary's worker thread
        }
        // The condition is checked once more after the loop, so a condition that is met on the
        // last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns null while the details pane holds something other than the pager, or while the pager
     * has no adapter yet, so settle conditions can call this before the pager exists.
     */
    private ArticleFragment page() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        return f instanceof ArticlePagerFragment && ((ArticlePagerFragment) f).pagerAdapter != null
                ? (ArticleFragment) ((ArticlePagerFragment) f).pagerAdapter.getCurrentFragment() : null;
    }

    /** The page shown once it has the article titled title. */
    private ArticleFragment shown(final String title) {
        // Requiring a non-zero document length as well as the title means callers can scan the
        // text as soon as this returns.
        settle(() -> page() != null && title.equals(page().getTitle()) && page().articleView.getDocumentLength() > 0);
        return page();
    }

    /** A point on the first place the text starts, in the view's pixels. */
    private static Point find(ArticleView view, String text) {
        // Scans document coordinates row by row, on every second pixel row from the current
        // vertical offset down and on every column, and returns the first point whose text offset
        // starts with text. The point is converted to view pixels: x + 1 lands just inside the
        // character, and subtracting the offset turns document y into view y. For example, an
        // offset of 100 and a hit at y 140 give view y 40.
        DocumentView doc = view.getDocView();
        for (int y = doc.getOffsetY(); y < doc.getDocumentHeight(); y += 2)
            for (int x = 0; x < doc.getDocumentWidth(); x++) {
                // A negative offset means there is no text at that point, so the point is skipped.
                int at = doc.getOffsetAt(x, y, true);
                if (at >= 0 && doc.getText(at, text.length(), false).equals(text))
                    return new Point(x + 1, y - doc.getOffsetY());
            }
        throw new AssertionError(text);
    }

    private static void tap(ArticleView view, Point p) {
        // The down and the up share a point and are 10 ms apart, which makes a short tap rather
        // than a long press. The 500 ms of looper time afterwards lets any click handling that the
        // view posts with a delay run before the caller checks the result.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void opensStyledWithItsImageAndALinkOpensAnEntryThatBackLeavesAtTheSameScroll() {
        ArticleFragment apple = shown("apple");
        ArticleView view = apple.articleView;
        // Checking for a word of the body proves the article text loaded, not just the title.
        assertTrue(view.getText().contains("noun"));
        // Waits until the presenter's cached item for the article's picture reports hasTargetFlag,
        // so the drawing below does not race the image load.
        settle(() -> ((SizedItem) apple.presenter.getImage("?txt=apple.png")).hasTargetFlag());
        // links are drawn in the style sheet's colour
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is drawn into a bitmap of its own size; under native graphics this gives real
        // pixels to inspect.
        view.draw(new Canvas(shot));
        // Every pixel is compared with the exact opaque ARGB value 0xFF1565C0, and a single match
        // anywhere is enough to pass.
        boolean linkColour = false;
        for (int y = 0; y < shot.getHeight(); y++)
            for (int x = 0; x < shot.getWidth(); x++)
                linkColour |= shot.getPixel(x, y) == 0xFF1565C0;
        assertTrue(linkColour);

        // taller text, so the article scrolls; Back comes to the same line
        apple.onProgressChanged(null, 6, true);
        view.scrollTo(0, 100);
        final int line = view.getCurrentPosition();
        // A positive position proves the scroll moved away from the top; otherwise the Back check
        // below could pass simply by reopening at the top.
        assertTrue(line > 0);
        // pear is a link inside the apple article, so tapping it replaces the page with that
        // entry.
        tap(view, find(view, "pear"));
        shown("pear");
        activity.onBackPressed();
        final ArticleFragment back = shown("apple");
        // Back must restore the recorded position, not merely reopen apple.
        settle(() -> back.articleView.getCurrentPosition() == line);
    }

    @Test
    public void aTappedWordOpensItsEntry() {
        ArticleView view = shown("apple").articleView;
        // fruit is a plain word in the apple text; tapping it looks the word up, and the page
        // changes to its entry.
        tap(view, find(view, "fruit"));
        shown("fruit");
    }

    @Test
    public void textSizeAndZoomChangeTheLayout() {
        ArticleFragment apple = shown("apple");
        ArticleView view = apple.articleView;
        // The height is taken in pixels before the change, so a larger text size must make it
        // grow.
        int height = view.getDocumentHeightInPixels();
        apple.onProgressChanged(null, 6, true);
        assertTrue(view.getDocumentHeightInPixels() > height);

        // a double tap zooms in twice about the tap, which the view then scrolls to keep in place
        Point p = new Point(view.getWidth() / 2, 10);
        // All four events share one base time and are offset in steps of 100 ms, so the two taps
        // are close enough to count as a double tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // This check holds for a twofold zoom about the tap from no scroll. The tapped x moves to
        // 2·p.x in the content, so keeping it under the finger needs a scroll of p.x. For example,
        // p.x 160 becomes content x 320, and a scroll of 160 puts it back at 160.
        assertEquals(p.x, view.getScrollX(), 1);
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboard() {
        ArticleFragment apple = shown("apple");
        // a long press selects the word and starts the action mode instead of looking it up
        Point p = find(apple.articleView, "crisp");
        // The looper is advanced a full second between down and up, which is past the long-press
        // delay. No real time is needed because that delay is a looper delay.
        long t = SystemClock.uptimeMillis();
        apple.articleView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        apple.articleView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The copy action is called directly instead of through the action mode's menu.
        apple.handleContextItem(R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The whole word has to be on the clipboard, not just the character that was pressed.
        assertEquals("crisp", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void thePronunciationPlays() {
        // A one-element array lets the lambda add to the count. The listener is registered before
        // the article opens, so it catches every write the audio track reports.
        final int[] bytes = { 0 };
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes[0] += data.length);
        ArticleFragment apple = shown("apple");
        assertNotNull(apple.getSoundUrl());
        apple.playSound();
        // Any bytes written to the audio track count as the sound playing.
        settle(() -> bytes[0] > 0);
    }

    @Test
    public void theStarAddsAndRemovesAFavourite() {
        ArticleFragment apple = shown("apple");
        assertFalse(apple.isFavorite());
        apple.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
        assertTrue(apple.isFavorite());
        apple.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
        assertFalse(apple.isFavorite());

        // an article loaded into the same page is starred under its own address
        apple.loadArticle("sample?idx=1");
        // Waits until the page has a title other than apple, which shows the second entry has
        // loaded into the same fragment.
        settle(() -> apple.getTitle() != null && !apple.getTitle().equals("apple"));
        apple.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
        // The bookmark's value must be exactly the address passed to loadArticle.
        assertNotNull(BookmarkStore.getRoot(activity).findByValue("sample?idx=1"));
        apple.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
        assertFalse(apple.isFavorite());
    }

    @Test
    public void aWordFromALockedDictionaryStopsTheLoadingIndicator() {
        ArticleFragment apple = shown("apple");
        DictionaryManager dm = DictionaryManager.getInstance(activity);
        // The current dictionary's info is found by its code.
        DictionaryInfo info = dm.findDictionary(null, dm.getCurrentDictionaryCode());
        // Clearing the paid flag and marking the dictionary bundled gives the locked case; the
        // finally puts the bundled flag back even if the call throws.
        MSDictApp.setPremium(false, activity);
        info.bundled = true;
        try {
            apple.presenter.onWordSelected("pear", info.getDataFile());
        } finally {
            info.bundled = false;
        }
        ArticlePagerFragment pager = (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        // The indicator must already be hidden right after the call, with no looper idling.
        assertEquals(View.GONE, pager.progressBar.getVisibility());
    }

    @Test
    public void anImageThatDoesNotDecodeLeavesTheArticle() {
        ArticleFragment apple = shown("apple");
        // The inner callback is created on the presenter instance and given three bytes that do
        // not decode for an address no article uses; the article must keep its text.
        apple.presenter.new ImageLoadCallback("sample?txt=none.png")
                .onDataLoaded("sample?txt=none.png", 2, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        assertTrue(apple.articleView.getText().contains("noun"));
    }

    @Test
    public void aToolbarButtonLabelledInItsLayoutMovesBetweenItsRows() {
        // The text comes from an attribute set, as inflating the button from a layout would supply
        // it.
        ToggleButtonWithTooltip button = new ToggleButtonWithTooltip(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Go Premium").build());
        button.setFocusableInTouchMode(true); // focused as by the D-pad, outside touch mode
        assertTrue(button.requestFocus());
        // A true result means the button handled D-pad down itself instead of passing it on.
        assertTrue(button.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }

    @Test
    public void aPictureStoredAgainInTheImageCacheCountsOnce() {
        DictionaryCache cache = new DictionaryCache(1000);
        // The same key is stored twice with equal items, and the cache must stay not full, so the
        // second put replaces the first in its count rather than adding to it.
        cache.put("?txt=apple.png", new SizedItem(new Object(), 10, 10, 500, null));
        cache.put("?txt=apple.png", new SizedItem(new Object(), 10, 10, 500, null));
        assertFalse(cache.isFull());
    }
}
