/*
 * Shows one dictionary article in an ArticleView, with back navigation, inline images, audio
 * links, bookmarks, recent entries and a text-selection action mode. ArticlePresenter owns
 * loading: it queues CacheProgressTask callbacks with DictionaryManager, keeps an ArticleHistory
 * of urls with scroll offsets, and fills an image cache the view draws from.
 * FragmentArticlePresenter overrides word and link handling to hand navigation to MainActivity,
 * and after each document it refreshes the menu, the sound url and the ad slot. The fragment
 * builds the presenter in onCreateView and nulls it in onDestroyView, so code that touches
 * presenter or articleView relies on running between those two calls. State survives recreation
 * through the Bundle keys written in onSaveInstanceState and read back in onCreate and in the
 * presenter constructor.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenlerel.layout.Dimensioned;
import com.fenlerel.markup.Node;
import com.fenlerel.doc.DocumentProvider;
import com.fenlerel.text.TextStyle;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.ads.AdAvailability;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.engine.index.query.Link;
import com.fenlerel.msdict.engine.index.storage.errors.MissingDataException;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.DrawableFactory;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The fragment also acts as the listener for a text-size SeekBar, whose progress is stored as the
 * TextSize preference and applied to the article view.
 */
@SuppressLint("NewApi")
public class ArticleFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Called when the font size item in the options menu is chosen; set through
     * setFontSizeListener and skipped when null.
     */
    public interface FontSizeListener {
        public void onFontSizeRequested();
    }

    /**
     * Lets a host show progress while a word or link lookup runs; the word path calls
     * onLoadStarted before queueing and onLoadFinished from WordLoadCallback or from its early
     * exits.
     */
    public interface LoadListener {
        public void onLoadStarted();

        public void onLoadFinished();
    }

    /**
     * Receives the audio link that setSoundUrl stores, which is null when the shown document has
     * none.
     */
    public interface SoundUrlListener {
        public void onUrlChanged(String url);
    }

    /**
     * Starts the contextual action mode on behalf of the fragment; the long-click handler calls it
     * without a null check, so it must be set before the first long click.
     */
    public interface ActionModeStarter {
        ActionMode startActionMode(ActionMode.Callback cb);
    }

    public interface WordOpenListener {
        public void onWordOpened(String word, String articleUrl, boolean word404);
    }

    /**
     * The url goes into the arguments under "article-url"; onCreate copies that key into
     * articleUrl, and onCreateView then opens it.
     */
    public static ArticleFragment newInstance(String url) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("article-url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The url the fragment was asked to show, used as the bookmark and recent-history value; only
     * loadArticle, onCreate and restored state set it, so in-article link navigation leaves it
     * unchanged.
     */
    protected String articleUrl;
    /**
     * Set when saveFavorite runs before both a url and a title exist;
     * PresenterCallback.onPopupWord retries the save once the next document has reported its
     * title.
     */
    protected boolean pendingSave;
    /**
     * Audio link found by findDataUrl in the shown document; playSound sends it back through the
     * presenter's link handling.
     */
    private String soundUrl;
    protected ArticleView articleView;
    /**
     * Non-null while a menu refresh is posted, so a burst of preference changes posts only one
     * runnable.
     */
    private MenuInvalidator menuInvalidator;
    protected ArticlePresenter.ArticlePresenterCallback popupListener;
    protected ArticlePresenter presenter;
    /**
     * The running contextual action mode, or null; onDestroyActionMode resets it so the next long
     * click starts a new one.
     */
    private ActionMode actionMode = null;
    private Intent speechIntent;
    private FontSizeListener fontSizeListener;
    private LoadListener loadListener;
    private SoundUrlListener urlListener;
    private ActionModeStarter actionModeStarter;
    private Node initialDocument;
    private String initialUrl;
    /**
     * Kept so that setupArticleListeners can call it after replacing it on the view;
     * setupTouchAndLongClick must run first or this is still null when touches arrive.
     */
    private View.OnTouchListener actionModeTouchListener;

    /**
     * Clears the field before refreshing, so a preference change arriving after this run can post
     * a new refresh; the activity check covers a fragment that was detached while the runnable
     * waited.
     */
    private class MenuInvalidator implements Runnable {
        @Override
        public void run() {
            menuInvalidator = null;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Registered on the bookmark preferences in onStart; because the favorites star depends on
     * bookmarks, any change refreshes the options menu, and the view is required because the
     * refresh is posted to it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (getView() != null) {
                if (menuInvalidator == null) {
                    menuInvalidator = new MenuInvalidator();
                    getView().post(menuInvalidator);
                }
            }
        }
    };

    /**
     * Loads a word chosen inside the article without displaying it here; instead, the match counts
     * decide whether MainActivity opens the single entry by its index or shows a result list for
     * the url.
     */
    private class WordLoadCallback extends CacheProgressTask {
        /**
         * Dictionary prefix passed with the entry index to openDictionaryItem.
         */
        private String baseUrl;
        private int index;
        private String currentUrl;
        private boolean singleMatch = false;

        /**
         * The url is the full request, the base plus a "?" query; base is kept apart for opening
         * the entry by index.
         */
        private WordLoadCallback(String url, String base) {
            super(url);
            baseUrl = base;
        }

        @Override
        public void onEntryIndex(int index) {
            this.index = index;
        }

        /**
         * Counts of (1, 0) or (0, 1) make singleMatch true, while (1, 1), (2, 0) or (0, 0) leave
         * it false and lead to a list search.
         */
        @Override
        public void onCounts(long exactCount, long prefixCount) {
            // exactly one of the two counts is one: the entry can be opened directly
            singleMatch = (exactCount == 1 && prefixCount == 0) || (exactCount == 0 && prefixCount == 1);
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void setWord(String word) {
            this.currentUrl = word;
        }

        @Override
        public void onDocumentLoaded(String title, Node doc, String url) {
            // The base handling runs first, and the load listener is told the lookup ended before
            // navigation passes control to MainActivity.
            super.onDocumentLoaded(title, doc, url);
            if (loadListener != null)
                loadListener.onLoadFinished();
            // The match counts and the entry index arrive before the document, so singleMatch and
            // index are already set at this point.
            if (getActivity() instanceof MainActivity) {
                // Routing only happens when the host is MainActivity; in any other host the loaded
                // word is dropped after the listener is notified.
                if (singleMatch)
                    ((MainActivity) getActivity()).openDictionaryItem(index, baseUrl);
                else
                    ((MainActivity) getActivity()).searchForList(url);
            }
        }

        /**
         * A word with no article still reaches MainActivity as a list search for the same url.
         */
        @Override
        public void onNotFound(String url) {
            if (loadListener != null)
                loadListener.onLoadFinished();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).searchForList(url);
            }
        }

        /**
         * Errors end the progress indication but start no navigation, so the article on screen
         * stays as it was.
         */
        @Override
        public void onError(Throwable err) {
            if (loadListener != null)
                loadListener.onLoadFinished();
        }
    }

    /**
     * Drives one ArticleView: it supplies documents and images to it, draws images, and reacts to
     * selected words and links. A single pending load lives in wordCallback, and each new article,
     * resource or audio load dequeues the previous task before enqueuing its own.
     */
    public static class ArticlePresenter implements DocumentProvider,
            ArticleView.ImageDrawer, ArticleView.LinkListener {
        /**
         * onPopupWord reports the title of each newly appended document; onPopupRequested asks the
         * host to offer an upgrade when a bundled dictionary is not available to the user.
         */
        public interface ArticlePresenterCallback {
            public void onPopupWord(String url);

            public void onPopupRequested();
        }

        /**
         * Replaced by openArticle and by the resource and audio branches of link handling;
         * getPosition reads the entry index from it only when it is a DocumentLoadCallback.
         */
        protected CacheProgressTask wordCallback;
        /**
         * Keyed by "?" plus a request query for dictionary images and by short icon names for
         * built-in icons; resetImageCache replaces it for every article opened.
         */
        private DictionaryCache imageCache;
        /**
         * True while an ImageLoadCallback is queued, so loadImage starts at most one image fetch
         * at a time; onComplete clears it.
         */
        private boolean imageLoading = false;
        /**
         * History entries pair a url with a scroll offset; while showingLatest is false, the
         * current entry is the document on screen.
         */
        ArticleHistory history = new ArticleHistory();
        protected ArticleView articleView;

        private ArticlePresenterCallback callback;
        /**
         * True while a newly requested document is loading: getHistoryUrl then returns null, which
         * makes onDocumentLoaded append the result as a new history entry instead of treating it
         * as a revisit.
         */
        private boolean showingLatest = true;
        /**
         * Holds the loaded document's title rather than its url; openArticle nulls it, so
         * hasArticle stays false until the next document arrives.
         */
        protected String currentArticleUrl = null;
        /**
         * Filled only when more than one dictionary is installed, and appended in parentheses to
         * titles saved in recents and bookmarks.
         */
        public String dictionaryName = null;

        public void setCurrentUrl(String url) {
            this.currentArticleUrl = url;
        }

        /**
         * saveCurrent stores the scroll offset of the entry being left before anything changes.
         * The old task is dequeued before the new one is queued, and the view and image cache are
         * cleared in between, so images of the previous article are not reused.
         */
        protected void openArticle(String url, boolean saveCurrent, boolean asPopup) {
            if (saveCurrent) {
                saveHistoryPosition();
            }
            DictionaryManager dm = DictionaryManager.getInstance(articleView.getContext());
            dm.dequeue(wordCallback);
            this.currentArticleUrl = null;
            wordCallback = new DocumentLoadCallback(url, asPopup);
            articleView.clearDocument();
            resetImageCache();
            dm.enqueue(wordCallback);
        }

        public Context getContext() {
            return articleView.getContext();
        }

        /**
         * The history is compacted before it is written, then written as a size plus pairs such as
         * "article-url0" and "article-offset0"; the constructor reads these same keys, which do
         * not clash with the fragment's own plain "article-url" key.
         */
        public void saveState(Bundle outState) {
            saveHistoryPosition();
            history.compact();
            outState.putInt("history-size", history.size());
            for (int i = 0; i < history.size(); i++) {
                outState.putString("article-url" + i, history.getUrl(i));
                outState.putInt("article-offset" + i, history.getOffset(i));
            }
        }

        /**
         * @return the cached image item for the url, requesting it first
         */
        @Override
        public Dimensioned getImage(String url) {
            // With forcePost false a fetch is only queued while the cache has room, so the item
            // returned may still be a placeholder without a bitmap.
            loadImage(url, false);
            return imageCache.get(url);
        }

        @Override
        public void drawImage(Canvas canvas, Paint paint, int x, int y,
                              Dimensioned di) {
            // The cast relies on every item in imageCache being a SizedItem, as loadImage and
            // loadIcon create.
            SizedItem item = (SizedItem) di;
            // An item being drawn without its target flag but with a label is requested again with
            // forcePost, so images that reach the screen are fetched even when the cache is full.
            if (!item.hasTargetFlag() && item.getLabel() != null) {
                loadImage("?" + item.getLabel(), true);
            }
            Bitmap bitmap = (Bitmap) item.getTarget();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, y, paint);
            }
        }

        /**
         * The budget is eight bytes per screen pixel; for example, a 1080 by 1920 screen gives
         * 16,588,800 bytes.
         */
        void resetImageCache() {
            final DisplayMetrics dm = articleView.getResources().getDisplayMetrics();
            int imgMemory = dm.heightPixels * dm.widthPixels * 8;
            imageCache = new DictionaryCache(imgMemory);
        }

        /**
         * Loads an article for display: a document matching the current history entry is treated
         * as a revisit and restored to its saved offset, while any other document is appended to
         * history and scrolled to its url fragment.
         */
        class DocumentLoadCallback extends CacheProgressTask {
            String word;
            boolean showAsPopup = false;
            /**
             * Entry index reported by the loader, or -1 until onEntryIndex runs; the local offset
             * in onDocumentLoaded shadows this field.
             */
            int offset = -1;

            public DocumentLoadCallback(String url, boolean popup) {
                super(url);
                showAsPopup = popup;
            }

            @Override
            public void onDocumentLoaded(String title, Node doc, String url) {
                // Only a non-empty title replaces the title and dictionary name; with an empty one
                // the title stays null from openArticle, and dictionaryName keeps the value from
                // the previous article.
                if (title != null && title.length() > 0) {
                    DictionaryManager dm = DictionaryManager.getInstance(getContext());
                    String name = null;
                    // With a single dictionary the name stays null, so titles carry no suffix;
                    // with several, the loop picks the dictionary whose data file equals the
                    // current code, and the last such match wins.
                    if (dm.getDictionaries().length > 1) {
                        for (DictionaryInfo info : dm.getDictionaries()) {
                            if (info.getDataFile().equals(dm.getCurrentDictionaryCode())) {
                                name = info.getName();
                            }
                        }
                    }
                    dictionaryName = name;
                    currentArticleUrl = title;
                }
                // Matching the current history entry means this is a revisit, from goBack,
                // restored state or a reload; the view was cleared beforehand, so an offset of 0
                // needs no scroll.
                if (url.equals(getHistoryUrl())) {
                    showDocument(doc, showAsPopup);
                    int offset = history.offset();
                    if (offset > 0) {
                        articleView.scrollToPosition(offset);
                    }
                } else {
                    // The callback runs before history.add and showDocument, and after the title
                    // was set above, so PresenterCallback can save a pending favorite with that
                    // title.
                    showingLatest = false;
                    if (callback != null) {
                        callback.onPopupWord(title);
                    }
                    history.add(url);
                    showDocument(doc, showAsPopup);
                    // The fragment is tried as an anchor first raw, then decoded by
                    // CacheRequest.decode; an offset of 0 is left alone because the fresh document
                    // already starts at the top.
                    String fragment = Link.parse(url).getFragment();
                    if (fragment != null) {
                        int fragmentOffset = articleView.getDocView().findAnchorOffset(
                                fragment);
                        if (fragmentOffset < 0) {
                            try {
                                String fragDecoded = CacheRequest.decode(fragment);
                                fragmentOffset = articleView.getDocView().findAnchorOffset(
                                        fragDecoded);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fragmentOffset > 0) {
                            System.out
                                    .println("Moving to fragment offset: " + fragmentOffset);
                            articleView.scrollToPosition(fragmentOffset);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable err) {
                // A MissingDataException gets a message document containing a styled node that
                // carries the current history url as attribute 1; any other error shows no
                // document. In both cases the base handler runs afterwards.
                if (articleView != null && MissingDataException.class.isInstance(err)) {
                    Node doc = createMessageDocument();
                    doc.addChild(1);
                    Node link = doc.addChild(12)
                            .addChild(7);
                    TextStyle ts = new TextStyle();
                    ts.decoration = 1;
                    ts.color = Color.BLUE;
                    ts.flags = 8704;
                    link.setStyle(ts);
                    link.setAttribute(1, getHistoryUrl());
                    link.addChild(1);
                    showDocument(doc, showAsPopup);
                } else {
                    showDocument(null, false);
                }
                super.onError(err);
            }

            /**
             * setWord having supplied a word selects word_not_found, and otherwise
             * document_not_found is used; the message is split at its first "%s" so the word gets
             * its own styled node.
             */
            @Override
            public void onNotFound(String url) {
                if (articleView != null) {
                    Node doc = createMessageDocument();
                    String msg = null;
                    if (word == null) {
                        msg = articleView.getResources().getString(
                                R.string.document_not_found);
                    } else {
                        msg = articleView.getResources().getString(
                                R.string.word_not_found);
                    }
                    Node text = doc.addChild(1);
                    // For example, a message "No entry for %s." with the word "cat" becomes the
                    // text "No entry for ", a styled node "cat", and then the text ".".
                    int placeholder = msg.indexOf("%s");
                    if (placeholder >= 0) {
                        String prefix = msg.substring(0, placeholder);
                        text.setText(msg.substring(0, placeholder));
                        Node content = doc.addChild(3);
                        TextStyle ts = new TextStyle();
                        ts.color = 0L;
                        ts.fontStyle = 2;
                        ts.flags = 576;
                        content.setStyle(ts);
                        content.addChild(1).setText(word);
                        doc.addChild(1)
                                .setText(msg.substring(placeholder + "%s".length()));
                    } else {
                        text.setText(msg);
                    }
                    showDocument(doc, showAsPopup);
                }
            }

            @Override
            public void setWord(String word) {
                this.word = word;
            }

            @Override
            public void onEntryIndex(int index) {
                this.offset = index;
            }

            @Override
            protected Context getContext() {
                return ArticlePresenter.this.getContext();
            }

            public int getOffset() {
                return offset;
            }

            /**
             * The root node has a margin of 12 on each side and grey 0x808080 text; callers add
             * the message nodes beneath it.
             */
            Node createMessageDocument() {
                TextStyle ts = new TextStyle();
                ts.marginLeft = 12;
                ts.marginTop = 12;
                ts.marginRight = 12;
                ts.marginBottom = 12;
                ts.color = 0x808080L;
                ts.flags = 514;
                Node doc = Node.create(0);
                doc.setStyle(ts);
                return doc;
            }
        }

        /**
         * Plays audio data of type 2 through SpeexUtils.createAudioTrack; data of any other type
         * shows an unsupported-format error.
         */
        class AudioCallback extends CacheProgressTask {

            AudioCallback(String url) {
                super(url);
            }

            @Override
            protected Context getContext() {
                return ArticlePresenter.this.getContext();
            }

            @Override
            public void onDataLoaded(String url, int type, InputStream data) {
                if (type == 2) {
                    SpeexUtils.createAudioTrack(data);
                } else {
                    String message = getContext().getString(
                            R.string.msg_unsupported_file_format);
                    DialogUtils.showError(articleView.getContext(), message,
                            null);
                }
            }
        }

        class ImageLoadCallback extends CacheProgressTask {

            ImageLoadCallback(String url) {
                super(url);
            }

            /**
             * Walks the children before removing them, so every descendant drops its background
             * callback and its ImageView bitmap.
             */
            private void recycleView(View view) {
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null);
                }

                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(null);
                }

                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        recycleView(((ViewGroup) view).getChildAt(i));
                    }

                    ((ViewGroup) view).removeAllViews();
                }
            }

            @Override
            protected Context getContext() {
                return ArticlePresenter.this.getContext();
            }

            @Override
            public void onDataLoaded(String url, int type, InputStream data) {
                Bitmap b = null;
                try {
                    b = BitmapFactory.decodeStream(data);
                    try {
                        data.close();
                    } catch (Exception e) {
                    }
                } catch (OutOfMemoryError err) {
                    if (b != null) {
                        b.recycle();
                    }
                    Toast.makeText(
                            articleView.getContext(),
                            "Your app is low on virtual memory and might crash. Please restart app.",
                            Toast.LENGTH_LONG).show();
                    recycleView(articleView);
                    System.gc();
                    return;

                }
                // Data that does not decode leaves the image a placeholder too.
                if (b == null)
                    return;
                // The url given to this task is the cache key loadImage used, so "?" plus its
                // query rebuilds that same key.
                Link link = Link.parse(url);
                String query = "?" + link.getQuery();
                // The size is row bytes times height; for example, a 100 by 50 bitmap at 4 bytes
                // per pixel counts 400 times 50, which is 20,000 bytes.
                imageCache.update(query, b, b.getWidth(), b.getHeight(),
                        b.getRowBytes() * b.getHeight());
                // A real bitmap changes the layout, so the top offset is read before the reset and
                // restored afterwards to keep the reader at the same text.
                int pos = articleView.getDocView().getTopOffset();
                articleView.resetView();
                articleView.scrollToPosition(pos);
            }

            @Override
            public void onComplete() {
                // Clearing the flag lets the next loadImage call queue another fetch.
                imageLoading = false;
            }

        }

        /**
         * The view gets this presenter as its image loader, image drawer and link listener.
         * Restored history is replayed so that each setOffset applies to the entry just added; if
         * any entries exist, the current one is reopened with showingLatest false, which sends it
         * down the revisit path that restores its offset.
         */
        public ArticlePresenter(ArticleView av, Bundle state) {
            articleView = av;
            articleView.setImageLoader(this);
            articleView.setImageDrawer(this);
            articleView.setOnLinkListener(this);

            if (state != null) {
                int size = state.getInt("history-size", 0);
                for (int i = 0; i < size; i++) {
                    String url = state.getString("article-url" + i);
                    history.add(url);
                    int offset = state.getInt("article-offset" + i);
                    history.setOffset(offset);
                }
                if (history.size() > 0) {
                    showingLatest = false;
                    openArticle(history.getCurrent(), false, false);
                }
            }
        }

        /**
         * Word lookup is disabled while the dictionary manager reports itself updatable; the
         * subclass adds menu, sound and layout refreshes on top of this.
         */
        void showDocument(Node doc, boolean isPopup) {
            if (DictionaryManager.getInstance(articleView.getContext())
                    .isUpdatable()) {
                articleView.setLookupEnabled(false);
            } else {
                articleView.setLookupEnabled(true);
            }
            articleView.setDocument(doc);
        }

        public void setCallback(ArticlePresenterCallback callback) {
            this.callback = callback;
        }


        /**
         * Builds a type 2 CacheRequest for the word and opens it in the dictionary found for
         * baseUrl, or in the current dictionary when baseUrl is null. A bundled dictionary on a
         * non-premium manager proceeds only when both isPremiumUser and isSubscribedUser are true;
         * otherwise onPopupRequested is called and nothing opens.
         */
        @Override
        public void onWordSelected(String word, String baseUrl) {
            articleView.clearSelection();
            saveHistoryPosition();
            String code = null;
            if (baseUrl != null) {
                DictionaryManager dm = DictionaryManager.getInstance(articleView.getContext());
                DictionaryInfo di = dm.findDictionary(null, baseUrl);
                if (di != null) {
                    code = di.getDataFile();
                    if (di.isBundled() && !dm.isPremium()) {
                        if(MSDictApp.isPremiumUser(getContext()) &&
                           MSDictApp.isSubscribedUser(getContext())) {}
                        else {
                            if (callback != null) callback.onPopupRequested();
                            return;
                        }
                    }
                }
            } else {
                code = DictionaryManager.getInstance(articleView.getContext()).getCurrentDictionaryCode();
            }

            CacheRequest request = new CacheRequest();
            request.setQuery(word);
            request.setType((byte) 2);
            String query = "?" + request.toString();
            // With the code "en" the link becomes "en?" plus the request; with no code it is the
            // bare "?" query.
            openLink(code != null ? code + query : query);
        }

        /**
         * url2 is resolved against url1 before comparing, so a relative "#anchor" counts as the
         * same document as url1.
         */
        boolean isSameLink(String url1, String url2) {
            Link current = Link.parse(url1);
            Link target = Link.resolve(current, url2);
            return matchesLink(current, target);
        }

        /**
         * A null component in target counts as matching, so a link with only a fragment matches
         * any non-null current; a null current never matches.
         */
        boolean matchesLink(Link current, Link target) {
            return current != null
                    && (target.getScheme() == null || target.getScheme().equalsIgnoreCase(current.getScheme()))
                    && (target.getHost() == null || target.getHost().equalsIgnoreCase(current.getHost()))
                    && (target.getQuery() == null || target.getQuery().equalsIgnoreCase(current.getQuery()));
        }

        /**
         * Links are checked in this order: other schemes go to an ACTION_VIEW intent,
         * same-document links are reduced to their fragment, fragments scroll, resources and audio
         * get their own tasks, and everything else opens as a new article.
         */
        @Override
        public void onLinkSelected(String url) {
            articleView.clearSelection();
            saveHistoryPosition();
            String currentUrl = getHistoryUrl();
            Link newLink = null;
            Link current = null;
            if (currentUrl != null) {
                current = Link.parse(currentUrl);
            }
            newLink = Link.resolve(current, url);

            if (newLink.getScheme() != null
                    && !newLink.getScheme().equalsIgnoreCase("msdict")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(newLink.toString()));
                articleView.getContext().startActivity(browserIntent);
            } else {
                // A link to the document already shown keeps only its "#" part, or becomes "#", so
                // it is handled as an in-page scroll without a reload.
                if (matchesLink(current, newLink)) {
                    if (newLink.getFragment() != null) {
                        url = url.substring(url.indexOf('#'), url.length());
                    } else {
                        url = "#";
                    }
                }
                DictionaryManager dm = DictionaryManager.getInstance(articleView.getContext());
                if (url.startsWith("#")) {
                    String fragment = url.substring(1);
                    int fragmentOffset = articleView.getDocView().findAnchorOffset(fragment);
                    if (fragmentOffset < 0) {
                        try {
                            String fragDecoded = CacheRequest.decode(fragment);
                            fragmentOffset = articleView.getDocView().findAnchorOffset(
                                    fragDecoded);
                        } catch (Exception e) {
                            // Do nothing if not found
                        }
                    }
                    // A history entry is added only if the scroll actually moved and a current
                    // history entry exists; goBack can then return to the earlier position through
                    // its isSameLink path.
                    if (fragmentOffset >= 0) {
                        int old = articleView.getCurrentPosition();
                        articleView.scrollToPosition(fragmentOffset);
                        if (articleView.getCurrentPosition() != old && getHistoryUrl() != null) {
                            history.add(newLink.toString());
                        }
                    }
                } else if (CacheRequest.isResource(url)) {
                    // A resource replaces the pending task with a bare CacheProgressTask that only
                    // supplies a context.
                    dm.dequeue(wordCallback);

                    wordCallback = new CacheProgressTask(newLink.toString()) {
                        @Override
                        protected Context getContext() {
                            return ArticlePresenter.this.getContext();
                        }
                    };
                    dm.enqueue(wordCallback);
                } else if (CacheRequest.isAudio(url)) {
                    AnalyticsLogger.logEventWithItem(getContext(), "Article_Audio", "From_Article");

                    boolean premiumUser = MSDictApp.hasAccess(articleView.getContext());
                    boolean subscribedUser = MSDictApp.isSubscribedUser(articleView.getContext());
                    if (!dm.isPremium() && !subscribedUser && !premiumUser) {
                        if(articleView.getContext() instanceof MainActivity) {
                            MainActivity ma = (MainActivity) articleView.getContext();
                            ma.showGoPremium("Article_Audio");
                        }
                    } else {
                        dm.dequeue(wordCallback);
                        wordCallback = new AudioCallback(newLink.toString());
                        dm.enqueue(wordCallback);
                    }
                } else {
                    openLink(newLink.toString());
                }
            }
        }

        /**
         * An item already cached with its target flag needs nothing more. For a "?" type 2
         * request, a placeholder labelled with the query is stored and a fetch is queued when none
         * is running and the call is forced or the cache still has room; any other url is checked
         * against the fixed icon names.
         */
        void loadImage(String url, boolean forcePost) {
            if (imageCache.contains(url)) {
                SizedItem loadedItem = imageCache.get(url);
                if (loadedItem != null && loadedItem.hasTargetFlag())
                    return;
            }
            // The doubled negation reduces to requiring more than one character and a leading '?';
            // "?x" enters this branch, while "?" or "A" skip it.
            if (!(url.length() > 1 && url.charAt(0) == '?') == false) {
                CacheRequest qp = CacheRequest.parse(url.substring(1));
                if (qp != null) {
                    if (qp.getType() == 2) {
                        ensureMissingImage();
                        if(imageCache.get(url) == null) {
                            SizedItem item = new SizedItem(url.substring(1));
                            imageCache.put(url, item);
                        }
                        boolean shouldPost = false;
                        shouldPost = !imageCache.isFull();

                        // For example, with the cache full, getImage alone queues nothing, but
                        // drawing the same item passes forcePost true and starts the fetch.
                        forcePost |= shouldPost;
                        if (!imageLoading && forcePost) {
                            imageLoading = true;
                            DictionaryManager.getInstance(articleView.getContext()).enqueue(
                                    new ImageLoadCallback(url));
                        }
                        return;
                    }
                }

            }

            // Names with no icon add nothing, so getImage returns whatever the cache already holds
            // for them, possibly null.
            if (url.equals("A")) {
                imageCache.put(url, loadIcon(R.drawable.a));
            } else if (url.equals("E")) {
                imageCache.put(url, loadIcon(R.drawable.e));
            } else if (url.equals("I")) {
                imageCache.put(url, loadIcon(R.drawable.i));
            } else if (url.equals("AUK")) {
                imageCache.put(url, loadIcon(R.drawable.auk));
            } else if (url.equals("AUS")) {
                imageCache.put(url, loadIcon(R.drawable.aus));
            } else if (url.equals("Play")) {
                imageCache.put(url, loadIcon(R.drawable.dict_icons_66));
            }

        }

        /**
         * The size is counted as row bytes times height, and the icon carries no label, so
         * drawImage never refetches it.
         */
        private SizedItem loadIcon(int resourceId) {
            Bitmap src = BitmapFactory.decodeResource(articleView.getResources(),
                    resourceId);
            int bytes = src.getRowBytes() * src.getHeight();
            return new SizedItem(src, src.getWidth(), src.getHeight(),
                    bytes, null);
        }

        /**
         * The missing-image bitmap is decoded once and shared by all SizedItem placeholders
         * through the static shared target.
         */
        private void ensureMissingImage() {
            if (SizedItem.getSharedTarget() == null) {
                Bitmap src = BitmapFactory.decodeResource(
                        articleView.getResources(), R.drawable.missing_image);
                SizedItem.setSharedTarget(src, src.getWidth(), src.getHeight());
            }

        }

        /**
         * Opening is allowed with access, with ads available, or from a popup; otherwise only the
         * storage and network check runs. showingLatest is set so the result is appended to
         * history as a new entry.
         */
        public void openUrl(String url, boolean fromPopup) {
            Context context = articleView.getContext();
            if (MSDictApp.hasAccess(context)
                    || AdAvailability.isAvailable(context)
                    || fromPopup) {
                showingLatest = true;
                openArticle(url, true, fromPopup);
            } else {
                DialogUtils.checkStorageAndNetwork(context, null);
            }
        }

        public void openLink(String url) {
            openUrl(url, false);
        }

        public String getCurrentArticleUrl() {
            return currentArticleUrl;
        }

        /**
         * Returns the entry index of the last document load, or -1 when the pending task is not a
         * DocumentLoadCallback, for example after an audio link.
         */
        public int getPosition() {
            int position = -1;
            if (wordCallback instanceof DocumentLoadCallback) {
                position = ((DocumentLoadCallback) wordCallback).getOffset();
            }
            return position;
        }

        /**
         * With empty history there is no entry to update, so nothing is saved.
         */
        void saveHistoryPosition() {
            if (history.size() > 0 && articleView != null) {
                history.setOffset(articleView.getDocView().getTopOffset());
            }
        }

        /**
         * Returns null while a new document is loading, and otherwise the url of the current
         * history entry.
         */
        String getHistoryUrl() {
            return showingLatest ? null : history.getCurrent();
        }

        /**
         * While showingLatest is true, any entry counts, because back returns to the current
         * history entry; otherwise a previous entry is needed.
         */
        public boolean hasHistory() {
            return showingLatest ? history.size() > 0 : history.hasPrevious();
        }

        /**
         * Leaving a fresh load, the first back redisplays the current history entry without
         * popping it. Otherwise the entry is popped, and if the new current entry is the same
         * document, only its saved offset is restored; for example, history [A, A#b] pops A#b and
         * scrolls within A without a reload.
         */
        public void goBack() {
            if (showingLatest) {
                if (history.size() == 0) {
                    return;
                }
                showingLatest = false;
            } else {
                saveHistoryPosition();
                if (!history.hasPrevious()) {
                    return;
                }
                String url1 = history.getCurrent();
                history.pop();
                String url2 = history.getCurrent();
                if (isSameLink(url1, url2)) {
                    int pos = history.offset();
                    articleView.scrollToPosition(pos);
                    return;
                }
            }
            openArticle(history.getCurrent(), false, false);
        }

        // Returns the first link in the chain whose query has a bare "data" parameter.
        public String findDataUrl(Node doc) {
            while (doc != null) {
                if (doc.getType() == 7) {
                    boolean matches = matchesDictionary(doc);
                    String url = doc.getAttribute(1);
                    if (url != null && matches) {
                        int queryOffset = url.indexOf("?");
                        if (queryOffset < 0) {
                            break;
                        }
                        queryOffset += "?".length();
                        String query = url.substring(queryOffset);
                        for (StringTokenizer st = new StringTokenizer(query,
                                "&"); st.hasMoreTokens(); ) {
                            String nameValue = st.nextToken();
                            if ("data".equalsIgnoreCase(nameValue)) {
                                return url;
                            }
                        }
                    }
                }
                doc = doc.getNext();
            }
            return null;
        }

        /**
         * Compares the node's inherited attribute 3 case-insensitively with the display name of
         * the current dictionary, and nodes without that attribute always match. If no dictionary
         * has the current code, dictName stays "" and any non-empty attribute fails.
         */
        private boolean matchesDictionary(Node doc) {
            String word = doc.getInheritedAttribute(3);
            String code = DictionaryManager.getInstance(getContext())
                    .getCurrentDictionaryCode();
            DictionaryInfo[] dis = DictionaryManager.getInstance(getContext())
                    .getDictionaries();
            String dictName = "";
            for (DictionaryInfo dictionaryInfo : dis) {
                if (dictionaryInfo.getDataFile().equals(code)) {
                    dictName = dictionaryInfo.displayName;
                    break;
                }
            }
            if (!TextUtils.isEmpty(word)) {
                return word.equalsIgnoreCase(dictName);
            }
            return true;
        }
    }

    /**
     * Bridges presenter events to the fragment; onPopupRequested casts the activity to
     * MainActivity without a check, so it assumes that host.
     */
    class PresenterCallback implements ArticlePresenter.ArticlePresenterCallback {
        @Override
        public void onPopupRequested() {
            MainActivity ma = (MainActivity) getActivity();
            ma.showGoPremium("Article_Popup");
        }

        @Override
        public void onPopupWord(String url) {
            // Events arriving after the fragment is detached are ignored.
            if (!isAdded())
                return;

            // The title was set before this callback, so a deferred favorite can now be saved.
            if (pendingSave) {
                saveFavorite();
            }
            if (ArticleFragment.this.popupListener != null) {
                ArticleFragment.this.popupListener.onPopupWord(url);
            }
        }
    }

    /**
     * Changes word and link selection to go through MainActivity's entry and list navigation, and
     * refreshes the fragment's menu, sound url, layout and ad slot after each document.
     */
    protected class FragmentArticlePresenter extends ArticlePresenter {
        ArticleFragment fragment;

        public FragmentArticlePresenter(ArticleView av, ArticleFragment fragment, Bundle state) {
            super(av, state);
            this.fragment = fragment;
        }

        /**
         * Reads the value after "?txt=" up to "#" or the end of the part past base; for example,
         * base "d" and url "d?txt=cat#x" give "cat". It returns null when the url is not longer
         * than base or the tag is absent.
         */
        private String extractTextParam(String url, String base) {
            String entryIndex = null;
            if (url != null && base != null && url.length() > base.length()) {
                String urlOffset = url.substring(base.length());
                String idxTag = "?txt=";
                int idxOffset = urlOffset.indexOf(idxTag);
                if (idxOffset != -1) {
                    idxOffset += idxTag.length();
                    int idxEnd = urlOffset.indexOf("#", idxOffset);
                    entryIndex = urlOffset.substring(idxOffset, idxEnd == -1 ? urlOffset
                            .length() : idxEnd);
                }
            }
            return entryIndex;
        }

        /**
         * Everything after "?idx=" must parse as an int; "d?idx=42" gives 42, while "d?idx=42#a"
         * fails to parse and gives -1.
         */
        private int extractIndexParam(String url, String base) {
            int entryIndex = -1;
            if (url != null && base != null && url.length() > base.length()) {
                String urlOffset = url.substring(base.length());
                String idxTag = "?idx=";
                int idxOffset = urlOffset.indexOf(idxTag);
                if (idxOffset != -1) {
                    idxOffset += idxTag.length();
                    String indexStr = urlOffset.substring(idxOffset);
                    try {
                        entryIndex = Integer.parseInt(indexStr);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            return entryIndex;
        }

        /**
         * The word becomes a type 2 request appended to the base and goes to a WordLoadCallback;
         * this task is not stored in wordCallback, so later article loads do not dequeue it.
         */
        private void openPopup(String wordUrl, String baseUrl) {
            CacheRequest req = new CacheRequest();
            req.setQuery(wordUrl);
            req.setType((byte) 2);
            String follow = "?" + req.toString();
            String code = baseUrl != null ? baseUrl + follow : follow;
            WordLoadCallback callback = new WordLoadCallback(code, baseUrl);
            DictionaryManager.getInstance(articleView.getContext()).enqueue(callback);
        }

        @Override
        void showDocument(Node doc, boolean isPopup) {
            super.showDocument(doc, isPopup);
            // A height of 0 is read before the layout changes below and marks a view not laid out
            // yet.
            boolean loading = articleView.getHeight() == 0;
            if (actionMode != null) {
                actionMode.invalidate();
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                fragment.setSoundUrl(findDataUrl(doc));
                fragment.onNavigate(getCurrentArticleUrl());
                // In the scrolling layout the view is sized to the document height and scrolled to
                // the top; a view that was not laid out yet reloads the current history entry so
                // it lays out at its real size.
                if (articleView.getParent().getParent() instanceof ScrollView) {
                    ScrollView scrollView = (ScrollView) articleView.getParent().getParent();
                    scrollView.scrollTo(0, 0);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, articleView.getDocumentHeightInPixels());
                    articleView.setLayoutParams(lp);
                    articleView.invalidate();
                    if (loading) {
                        String url = getHistoryUrl();
                        if (url != null) {
                            openArticle(url, true, true);
                        }
                    }
                }
                // The ad slot is emptied and refilled whenever ads should show, and gets a new ad
                // only when a native ad id is configured.
                if (fragment != null && fragment.getView() != null) {
                    ViewGroup nativeAd = (ViewGroup) fragment.getView().findViewById(R.id.native_ad);
                    DictionaryManager dm = DictionaryManager.getInstance(getContext());
                    if (nativeAd != null && AdManager.shouldShowAds(getContext())) {
                        nativeAd.removeAllViews();
                        if (dm.getAdmobNativeId() != null) {
                            // The ad size is given in dp, taken from the slot's measured width and
                            // the listAdHeight dimension.
                            int width = (int) DisplayUtils.pxToDp(nativeAd.getMeasuredWidth());
                            int height = (int) DisplayUtils.pxToDp(getActivity().getResources().getDimension(R.dimen.listAdHeight));
                            nativeAd.addView(AdManager.getInstance().createAdView(getContext(), width, height));
                        }
                    }

                }
            }
        }


        /**
         * Applies the same bundled-dictionary rule as the base class, but here a failed check
         * shows the upgrade screen and ends the load that was already announced.
         */
        @Override
        public void onWordSelected(String wordUrl, String baseUrl) {
            AnalyticsLogger.logEvent(getActivity(), "Article_Open_Word");
            if (loadListener != null)
                loadListener.onLoadStarted();
            if (actionMode != null)
                actionMode.finish();
            String code = null;
            if (baseUrl != null) {
                DictionaryManager dm = DictionaryManager.getInstance(articleView.getContext());
                DictionaryInfo di = dm.findDictionary(null, baseUrl);
                if (di != null) {
                    code = di.getDataFile();
                    if (di.isBundled() && !dm.isPremium()
                            && !MSDictApp.isPremiumUser(getActivity())
                            && !MSDictApp.isSubscribedUser(getActivity())) {
                        if(getActivity() instanceof MainActivity) {
                            MainActivity ma = (MainActivity) getActivity();
                            ma.showGoPremium("Article_Popup");
                        }
                        if (loadListener != null)
                            loadListener.onLoadFinished();
                        return;
                    }
                }
            } else {
                code = DictionaryManager.getInstance(getActivity()).getCurrentDictionaryCode();
            }
            // Both the word and the dictionary code are needed. Otherwise nothing opens, and the
            // load that onLoadStarted announced is finished.
            if (wordUrl != null && code != null)
                openPopup(wordUrl, code);
            else if (loadListener != null)
                loadListener.onLoadFinished();
        }

        /**
         * Follows the base link rules, except that new articles open through MainActivity: by
         * entry index when the url has "?idx=", otherwise as search results with the "?txt="
         * label; outside MainActivity the base openLink is used.
         */
        @Override
        public void onLinkSelected(String linkUrl) {
            AnalyticsLogger.logEvent(getActivity(), "Article_Open_Word");
            if (actionMode != null) {
                actionMode.finish();
            }
            articleView.clearSelection();
            saveHistoryPosition();
            String currentUrl = getHistoryUrl();
            Link newLink = null;
            Link current = null;
            if (currentUrl != null) {
                current = Link.parse(currentUrl);
            }
            newLink = Link.resolve(current, linkUrl);
            if (newLink.getScheme() != null
                    && !newLink.getScheme().equalsIgnoreCase("msdict")) {
                ArticleFragment.this.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri
                        .parse(newLink.toString())));
            } else {
                if (matchesLink(current, newLink)) {
                    if (newLink.getFragment() != null) {
                        linkUrl = linkUrl.substring(linkUrl.indexOf('#'), linkUrl.length());
                    } else {
                        linkUrl = "#";
                    }
                }
                DictionaryManager dm = DictionaryManager.getInstance(getActivity());
                if (linkUrl.startsWith("#")) {
                    String fragment = linkUrl.substring(1);
                    int fragmentOffset = articleView.getDocView().findAnchorOffset(fragment);
                    if (fragmentOffset < 0) {
                        try {
                            String fragDecoded = CacheRequest.decode(fragment);
                            fragmentOffset = articleView.getDocView().findAnchorOffset(fragDecoded);
                        } catch (Exception e) {
                            // Do nothing if not found
                        }
                    }
                    if (fragmentOffset >= 0) {
                        int old = articleView.getCurrentPosition();
                        articleView.scrollToPosition(fragmentOffset);
                        if (articleView.getCurrentPosition()
                                != old && getHistoryUrl() != null) {
                            history.add(newLink.toString());
                        }
                    }
                } else if (CacheRequest.isResource(linkUrl)) {
                    dm.dequeue(wordCallback);
                    wordCallback = new CacheProgressTask(newLink.toString()) {
                        @Override
                        protected Context getContext() {
                            return FragmentArticlePresenter.this.getContext();
                        }
                    };
                    dm.enqueue(wordCallback);
                } else if (CacheRequest.isAudio(linkUrl)) {
                    AnalyticsLogger.logEventWithItem(getActivity(), "Article_Audio", "From_Article");

                    boolean premiumUser = MSDictApp.hasAccess(getActivity());
                    boolean subscribedUser = MSDictApp.isSubscribedUser(getActivity());
                    if (!dm.isPremium() && !premiumUser && !subscribedUser) {
                        if(getActivity() instanceof MainActivity) {
                            MainActivity ma = (MainActivity) getActivity();
                            ma.showGoPremium("Article_Audio");
                        }
                    } else {
                        dm.dequeue(wordCallback);
                        wordCallback = new AudioCallback(newLink.toString());
                        dm.enqueue(wordCallback);
                    }
                } else {
                    if (loadListener != null)
                        loadListener.onLoadStarted();
                    String urlStr = newLink.toString();
                    // base is the url without its query, and both extract methods read only the
                    // part after it.
                    String base = DictionaryManager.stripQuery(urlStr);
                    if (getActivity() instanceof MainActivity) {
                        int idx = extractIndexParam(urlStr, base);
                        if (idx != -1) {
                            ((MainActivity) getActivity()).openDictionaryItem(idx, base);
                        } else {
                            String label = extractTextParam(urlStr, base);
                            ((MainActivity) getActivity()).showSearchResults(label, base, urlStr);
                        }
                    } else {
                        super.openLink(urlStr);
                    }
                }
            }
        }

    }

    private void onNavigate(String currentUrl) {
    }

    /**
     * Replaces everything from "variants" onward with "open&idx=" and the entry index; for
     * example, "d?variants&q=x" with index 5 becomes "d?open&idx=5". It returns null when there is
     * no index or no "variants".
     */
    private String buildOpenUrl(String url) {
        int idx = presenter.getPosition();
        int p = url.indexOf("variants");
        String result = null;
        if (idx != -1 && p != -1) {
            String prefix = url.substring(0, p);
            result = prefix + "open" + "&idx=" + idx;
        }
        return result;
    }

    /**
     * Setting a click listener makes the view clickable, even with an empty handler. The touch
     * handler hides the soft keyboard of the focused view, then delegates.
     */
    private void setupArticleListeners() {
        if (articleView != null) {
            articleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            articleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = ArticleFragment.this.getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    // The view holds one touch listener, so this one also runs the action mode's.
                    return actionModeTouchListener.onTouch(v, event);
                }
            });
        }
    }

    /**
     * Used by onDestroyView to release the article view tree; it works the same way as
     * ImageLoadCallback's version.
     */
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleView(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Writes to RecentHistory rather than to bookmarks, labelled "title (dictionary)" when a
     * dictionary name is known. getTitle returns "" with no presenter, so the save is deferred
     * until a title exists.
     */
    public void saveFavorite() {
        if (TextUtils.isEmpty(articleUrl) || TextUtils.isEmpty(getTitle())) {
            pendingSave = true;
        } else {
            RecentHistory rh = RecentHistory.getInstance(articleView.getContext());
            if (presenter != null && presenter.dictionaryName != null) {
                rh.add(articleUrl, getTitle() + " (" + presenter.dictionaryName + ")");
            } else {
                rh.add(articleUrl, getTitle());
            }
            rh.save(articleView.getContext());
            pendingSave = false;
        }
    }

    //---------------------------------------------------------
    // Content Management
    //---------------------------------------------------------

    public void setActionModeStarter(ActionModeStarter actionModeStarter) {
        this.actionModeStarter = actionModeStarter;
    }

    public void setPopupListener(ArticlePresenter.ArticlePresenterCallback popupListener) {
        this.popupListener = popupListener;
    }

    public void setFontSizeListener(FontSizeListener listener) {
        this.fontSizeListener = listener;
    }

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void setUrlListener(SoundUrlListener listener) {
        this.urlListener = listener;
    }

    /**
     * Open prefers a selected link over selected text; copy takes the selection and copy all takes
     * the whole text. Other ids return false so they go on to other handlers.
     */
    public boolean handleContextItem(int itemId) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        String selectedText;
        if (itemId == R.id.open) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (articleView.getSelectedLink() != null) {
                presenter.onLinkSelected(articleView.getSelectedLink());
            } else {
                presenter.onWordSelected(articleView.getSelectedText(),
                        articleView.getSelectedLanguage());
            }
            return true;
        } else if (itemId == R.id.copy) {
            selectedText = articleView.getSelectedText();
            clipboard.setText(selectedText);
            return true;
        } else if(itemId == R.id.copy_all) {
            selectedText = articleView.getText();
            clipboard.setText(selectedText);
            return true;
        }
        return false;
    }

    /**
     * The first long click starts the action mode, and later ones only invalidate it so enabled
     * items follow the new selection. A touch down while the mode is active posts an invalidate so
     * the menu is updated after the view has processed the touch.
     */
    void setupTouchAndLongClick() {
        articleView.setOnLongClickListener(new View.OnLongClickListener() {
            android.view.ActionMode.Callback callback = new android.view.ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.article_context, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Open needs a selection and is disabled while the dictionary is updatable,
                    // the same rule showDocument applies to lookup.
                    if (articleView != null) {
                        String selectedText = articleView.getSelectedText();
                        MenuItem itemOpen = menu.findItem(R.id.open);
                        itemOpen.setEnabled(selectedText != null);
                        if(DictionaryManager.getInstance(articleView.getContext()).isUpdatable()) itemOpen.setEnabled(false);

                        MenuItem itemCopy = menu.findItem(R.id.copy);
                        itemCopy.setEnabled(selectedText != null);
                    }
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    return handleContextItem(item.getItemId());
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                }
            };

            @Override
            public boolean onLongClick(View v) {
                if (actionMode != null) {
                    actionMode.invalidate();
                } else {
                    actionMode = actionModeStarter.startActionMode(callback);
                }
                return true;
            }
        });

        articleView.setOnTouchListener(actionModeTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (actionMode != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (actionMode != null)
                                actionMode.invalidate();
                        }
                    });
                }
                // Returning false leaves the touch to the view itself, so selection handling still
                // runs.
                return false;
            }
        });

    }

    //---------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------

    public void loadArticle(String url) {
        // The URL is the article's own from now on, for its bookmark. Before the view exists it is
        // also stored in the arguments, and onCreate and onCreateView then open it.
        articleUrl = url;
        if (presenter == null) {
            if (getArguments() == null) {
                setArguments(new Bundle());
            }
            getArguments().putString("article-url", url);
        } else {
            // Once the view exists, the url opens as a new history entry.
            presenter.openLink(url);
        }
    }

    /**
     * The listener is notified even when the url is null, so a host can hide its audio control.
     */
    public void setSoundUrl(String url) {
        soundUrl = url;
        if (urlListener != null)
            urlListener.onUrlChanged(url);

    }

    public boolean canGoBack() {
        return presenter == null ? false : presenter.hasHistory();
    }

    /**
     * False while a load is in progress, because openArticle nulls the title.
     */
    public boolean hasArticle() {
        return presenter != null && !TextUtils.isEmpty(presenter.getCurrentArticleUrl());
    }

    /**
     * Removes a bookmark whose value equals url, or adds one labelled with the title when the
     * title is known. It returns true only when an entry was added.
     */
    protected boolean toggleFavorite(String url) {
        boolean added = false;
        TreeNode root = BookmarkStore.getRoot(getActivity());
        TreeNode tn = root.findByValue(url);
        if (tn != null) {
            tn.detach();
            BookmarkStore.saveCurrent(getActivity());
        } else {
            if (presenter.currentArticleUrl != null) {
                if (presenter.dictionaryName != null) {
                    root.addEntry(presenter.getCurrentArticleUrl() + " (" + presenter.dictionaryName + ")", url);
                } else {
                    root.addEntry(presenter.getCurrentArticleUrl(), url);
                }
                BookmarkStore.saveCurrent(getActivity());
                added = true;
            }
        }
        return added;
    }

    //---------------------------------------------------------
    // Getters
    //---------------------------------------------------------

    public String getSoundUrl() {
        return soundUrl;
    }

    public String getTitle() {
        return presenter != null ? presenter.getCurrentArticleUrl() : "";
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    //---------------------------------------------------------
    // Button Actions
    //---------------------------------------------------------

    public void goBack() {
        if (presenter != null) {
            presenter.goBack();
        }
    }

    /**
     * Going through onLinkSelected applies the same audio access rules as a tap in the article;
     * the event is logged even when there is no sound.
     */
    public void playSound() {
        if (null != soundUrl) {
            presenter.onLinkSelected(soundUrl);
        }
        AnalyticsLogger.logEventWithItem(getActivity(), "Article_Audio", "From_Toolbar");
    }

    /**
     * Checks both the buildOpenUrl form of articleUrl and articleUrl itself, and either one being
     * bookmarked counts; without an open form, only articleUrl is checked.
     */
    public boolean isFavorite() {
        TreeNode secondNode = null;
        TreeNode urlNode = null;
        if (presenter != null && articleUrl != null) {
            TreeNode root = BookmarkStore.getRoot(getActivity());
            boolean secondQuery = false;
            String second = buildOpenUrl(articleUrl);
            if (second == null) {
                second = articleUrl;
            } else {
                secondQuery = true;
            }
            secondNode = root.findByValue(second);
            if (secondQuery) {
                urlNode = root.findByValue(articleUrl);
            }
            return secondNode != null || urlNode != null;
        }
        return false;
    }

    public boolean toggleCurrentFavorite() {
        return toggleFavorite(articleUrl);
    }


    //---------------------------------------------------------
    // Menu
    //---------------------------------------------------------

    void shareArticle() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // This local holds the title and shadows the field of the same name.
        String articleUrl = getTitle();
        if (articleUrl != null)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, articleUrl);
        // The package name fills the store link template, and the body ends with the full article
        // text.
        String googlePlayLink = getActivity().getPackageName();
        String link = String.format(getString(R.string.link_google_play), googlePlayLink);
        String body = articleUrl + "\n" + "definition from\n" + getString(R.string.app_full_name)
                + " - " + link + " \n\n" + articleView.getText();
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_word)));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleContextItem(item.getItemId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Saved state takes precedence over the arguments, so a recreated fragment keeps the url
        // it last loaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("article-url")) {
            articleUrl = savedInstanceState.getString("article-url");
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
        } else if (getArguments() != null && getArguments().containsKey("article-url")) {
            articleUrl = getArguments().getString("article-url");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast assumes the context menu is registered only on the ArticleView.
        ArticleView tv = (ArticleView) v;
        String selectedText = tv.getSelectedText();
        if (selectedText != null) {
            menu.setHeaderTitle(selectedText);
            menu.add(0, R.id.open, 0, R.string.menu_open_article);
            menu.add(0, R.id.copy, 0, R.string.menu_copy);
        } else {
            if (presenter.getCurrentArticleUrl() != null) {
                menu.setHeaderTitle(presenter.getCurrentArticleUrl());
            }
        }
        // Copy all is offered only when the document has content.
        if (tv.getDocumentLength() > 0) {
            menu.add(0, R.id.copy_all, 0, R.string.menu_copy_all);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_article, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The layout with an ad slot is used only when ads should show and a dictionary storage
        // path exists.
        if (AdManager.shouldShowAds(getActivity())) {
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            String dictionaryPath = dm.getStoragePath();
            if (null != dictionaryPath) {
                view = inflater.inflate(R.layout.article, container, false);
            } else {
                view = inflater.inflate(R.layout.article_no_ad, container, false);
            }
        } else {
            view = inflater.inflate(R.layout.article_no_ad, container, false);
        }
        articleView = (ArticleView) view.findViewById(R.id.article);
        // The presenter must exist before the listeners are set up, and setupTouchAndLongClick
        // must run before setupArticleListeners, which relies on the listener it creates.
        presenter = new FragmentArticlePresenter(articleView, this, savedInstanceState);
        presenter.setCallback(new PresenterCallback());
        articleView.setZoomEnabled(true);
        String textSizeValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("TextSize", "normal");
        articleView.setTextSize(textSizeValue);
        setupTouchAndLongClick();
        setupArticleListeners();

        setSoundUrl(soundUrl);
        // Restored history makes getHistoryUrl non-null, because the constructor set showingLatest
        // false, so articleUrl is not opened a second time over it.
        if (articleUrl != null && presenter.getHistoryUrl() == null) {
            presenter.openLink(articleUrl);
        } else if (initialDocument != null) {
            presenter.setCurrentUrl(initialUrl);
            presenter.showDocument(initialDocument, false);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // After this, presenter and articleView are null, and code reached later must tolerate
        // that.
        recycleView(articleView);
        articleView = null;
        presenter = null;
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is handled separately and does not stop the checks below; super is always called.
        if ((item.getItemId() == R.id.menuSearch)) {
            ((MainActivity) getActivity()).openDictionarySearch(true);
        }
        if (item.getItemId() == R.id.menuShare) {
            shareArticle();
        } else if (item.getItemId() == R.id.menuFavorites) {
            toggleCurrentFavorite();
        } else if (item.getItemId() == R.id.menuFontSize) {
            if (fontSizeListener != null)
                fontSizeListener.onFontSizeRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem favoritesItem = menu.findItem(R.id.menuFavorites);
        MenuItem fontSizeItem = menu.findItem(R.id.menuFontSize);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // circle_share defaults to true, which removes share unless it is turned off; with no
        // article, favorites and share are both removed.
        if (prefs.getBoolean("circle_share", true)) {
            menu.removeItem(R.id.menuShare);
        }
        if (hasArticle()) {
            if (isFavorite()) {
                favoritesItem.setIcon(DrawableFactory.getArticleStarActive(getActivity()));
            } else {
                favoritesItem.setIcon(DrawableFactory.getArticleStarInactive(getActivity()));
            }
        } else {
            menu.removeItem(R.id.menuFavorites);
            menu.removeItem(R.id.menuShare);
        }
        if (TextSizeState.active) {
            fontSizeItem.setIcon(DrawableFactory.getArticleTextActive(getActivity()));
        } else {
            fontSizeItem.setIcon(DrawableFactory.getArticleTextInactive(getActivity()));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The raw progress is stored as text; for example, 3 becomes "3".
        String newSize = Integer.valueOf(progress).toString();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TextSize", newSize);
        editor.commit();

        articleView.setTextSize(newSize);
        articleView.invalidate();
        // In the scrolling layout the view is reset and the current history entry reloaded, so its
        // height matches the new text size.
        if (articleView.getParent().getParent() instanceof ScrollView) {
            articleView.setMinimumHeight(articleView.getDocumentLength());
            articleView.resetView();
            if (presenter.getHistoryUrl() != null) {
                presenter.openArticle(presenter.getHistoryUrl(), true, true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (presenter != null)
            presenter.saveState(outState);
        // The url keys are written next to the presenter's indexed history keys in the same
        // bundle.
        outState.putString("article-url", articleUrl);
        outState.putString("sound-url", soundUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each registration here has an unregistration in onStop; it also sets the text size on
     * articleView, which must exist by then.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(textSizeListener);
        String newSize = prefs.getString("TextSize", "normal");
        articleView.setTextSize(newSize);
        MSDictApp.getBookmarkPreferences(getActivity()).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                unregisterOnSharedPreferenceChangeListener(textSizeListener);
        MSDictApp.getBookmarkPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reacts only to the TextSize key, such as the commit made in onProgressChanged, and reapplies
     * it to the view.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener textSizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("TextSize".equals(key)) {
                String newSize = prefs.getString("TextSize", "normal");
                articleView.setTextSize(newSize);
            }
        }
    };

}
