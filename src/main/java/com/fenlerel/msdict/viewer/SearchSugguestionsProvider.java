/*
 * Serves search suggestions for the system search UI by scanning each installed dictionary for
 * entries that match the typed text. query() checks the URI, takes the text from its last path
 * segment and calls getSuggestions(). getSuggestions() posts a QueryTask to the main looper and
 * blocks on that task's monitor. The task enqueues one SuggestionsOperation per dictionary on
 * DictionaryManager; each operation's callbacks add rows to the task's shared MatrixCursor, and
 * its onComplete() moves the task to the next dictionary. When no dictionary is left, the task is
 * notified and the waiting caller returns the filled cursor.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.markup.Node;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class SearchSugguestionsProvider extends ContentProvider {

    /**
     * Every row has these columns: a row id, the suggestion text, the DictionaryManager revision
     * it was found under, and the URI launched when it is picked.
     */
    private static final String[] SUGGESTION_COLUMNS = {
        "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    /**
     * Suggestion paths, with or without a trailing query segment, map to code 0, and shortcut
     * paths map to code 1, using the package name as the authority. Anything else gives NO_MATCH,
     * which query() rejects.
     */
    private static UriMatcher buildUriMatcher(String pPackageName) {
        Log.d("MSDict", "buildUriMatcher(" + pPackageName + ")");

        UriMatcher tResult = new UriMatcher(UriMatcher.NO_MATCH);
        tResult.addURI(
            pPackageName,
            SearchManager.SUGGEST_URI_PATH_QUERY,
            0);
        tResult.addURI(
            pPackageName,
            SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
            0);
        tResult.addURI(
            pPackageName,
            SearchManager.SUGGEST_URI_PATH_SHORTCUT,
            1);
        tResult.addURI(
            pPackageName,
            SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
            1);
        return tResult;
    }

    /**
     * Returns null when there is no query text or when the wait is interrupted. Otherwise it
     * returns the task's cursor once every dictionary has been visited. pProjection is not used,
     * so rows always carry all SUGGESTION_COLUMNS.
     */
    private Cursor getSuggestions(String pQuery, String[] pProjection) {
        Cursor tCursor = null;
        Log.d("MSDict", "getSuggestions");
        if (pQuery == null) {
            Log.w("MSDict", "DONE [query==null]");
        }
        else {
            QueryTask tTask = new QueryTask(pQuery);
            // The monitor is taken before posting, so run() or onComplete(), which notify inside
            // synchronized(task), cannot notify until wait() has released it; a notify before the
            // wait would leave this caller blocked.
            synchronized (tTask) {
                try {
                    Handler tHandler = new Handler(getContext().getMainLooper());
                    tHandler.post(tTask);
                    Log.d("MSDict", "waiting...");
                    tTask.wait();
                    Log.d("MSDict", "query='" + pQuery + "' DONE");
                    tCursor = tTask.getCursor();
                }
                catch (InterruptedException e) {
                    Log.w("MSDict", "query='" + pQuery + "' DONE [interupted]");
                }
            }
        }

        return tCursor;
    }

    /**
     * Collects the visible text of the subtree at pTree by walking nodes in getNext() order up to
     * tEnd. Node types 10 and 11 only mark a pending space, type 13 adds "?", type 1 adds the
     * node's text, and other types are skipped. A run of space nodes becomes one space, written
     * only before the next text, so trailing spaces are dropped; nodes [1 "go", 10, 11, 1 "on"]
     * give "go on".
     */
    static String treeToText(Node pTree) {
        // The text ends at the next sibling of the nearest ancestor that has one
        Node tEnd = pTree.getParent();

        // If no ancestor has a next sibling, tEnd ends as null and the walk below stops when
        // getNext() returns null.
        while (tEnd != null) {
            if (tEnd.getNextSibling() != null) {
                tEnd = tEnd.getNextSibling();
                break;
            }
            tEnd = tEnd.getParent();
        }

        String tResult = "";
        boolean tWasSpace = false;
        Node tStart = pTree;
        while (
            tStart != tEnd)
        {
            short tType = tStart.getType();
            switch (tType) {
                case 10:
                case 11:
                    tWasSpace = true;
                    break;

                case 13:
                    if (tWasSpace) {
                        tResult += " ";
                    }
                    tResult += "?";
                    tWasSpace = false;
                    break;

                case 1:
                    if (tWasSpace) {
                        tResult += " ";
                    }
                    tResult += tStart.toString();
                    tWasSpace = false;
                    break;

                default:
                    break;
            }
            tStart = tStart.getNext();
        }
        return tResult;

    }

    /**
     * Per-query state shared by the chain of SuggestionsOperations: the lowercased text used for
     * prefix matching, the CacheRequest string appended to each dictionary URI, the cursor that
     * receives all rows, and the index of the dictionary being searched.
     */
    class QueryTask implements Runnable {

        String queryText;
        String queryKey;
        MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);
        int position = 0;

        public QueryTask(String pQuery) {
            // Lowercased so that entry keys, which onEntryIndex also lowercases, match regardless
            // of case.
            queryKey = pQuery.toLowerCase();
            CacheRequest tReq = new CacheRequest();
            tReq.setType((byte) 0);
            tReq.setQuery(pQuery);
            queryText = tReq.toString();
        }

        /**
         * Returns the data file of the dictionary at position, or null when position is past the
         * list or the manager has no list.
         */
        public String getSuggestionUri() {
            String tResult = null;

            DictionaryManager tDM =
            		DictionaryManager.getInstance(
                getContext());

            DictionaryInfo[] tInfos = tDM.getDictionaries();
            if (tInfos != null) {
                // Returning null here is the end-of-dictionaries signal checked by run() and
                // onComplete().
                if (position < tInfos.length) {
                    tResult = tInfos[position].getDataFile();
                }
            }

            return tResult;
        }

        /**
         * Linear scan of the rows added so far. A row counts as a duplicate only when both its
         * text and its revision equal the new suggestion and the current revision, so the same
         * text under another revision is added again.
         */
        boolean addRowIfNew(String pSuggestion, String pIntent) {
            DictionaryManager tDM =
            		DictionaryManager.getInstance(
                getContext());

            if (cursor.moveToFirst()) {
                int tCol1_Idx =
                        cursor.getColumnIndex(
                        SearchManager.SUGGEST_COLUMN_TEXT_1);
                int tCol2_Idx =
                        cursor.getColumnIndex(
                        SearchManager.SUGGEST_COLUMN_TEXT_2);

                do {
                    String tCol1 =
                            cursor.getString(tCol1_Idx);
                    String tCol2 =
                            cursor.getString(tCol2_Idx);
                    if (tCol1.equals(pSuggestion)) {
                        if (tCol2.equals(tDM.getRevision())) {
                            return false;
                        }
                    }
                }
                while (cursor.moveToNext());

            }
            // Ids follow row order, because the count is read before addRow: the first row gets 0
            // and the third gets 2.
            long tId = cursor.getCount();
            String[] tRow = new String[] {
                Long.toString(tId),
                pSuggestion,
                tDM.getRevision(),
                pIntent,
            };
            cursor.addRow(tRow);
            return true;
        }

        /**
         * For a dictionary file "a.dic" and request string "q" this yields "a.dic?q", the URI that
         * each SuggestionsOperation hands to CacheProgressTask.
         */
        public String getQueryUri() {
            String tResult =
                    getSuggestionUri() +
                    "?" +
                    queryText;

            return tResult;
        }

        public String getQuery() {
            return queryKey;
        }

        Cursor getCursor() {
            return cursor;
        }

        /**
         * Called only from onComplete(), after a dictionary's operation finishes, so the next
         * getSuggestionUri() names the next dictionary.
         */
        void advance() {
            position++;
        }

        @Override
        public void run() {
            // Runs on the main looper. It starts the chain with the first dictionary, or wakes the
            // waiting caller at once when there are no dictionaries.
            String tUri = getSuggestionUri();
            if (tUri == null) {
                synchronized (this) {
                    notify();
                }
            }
            else {
                SuggestionsOperation tOp = new SuggestionsOperation(this, getContext());
                DictionaryManager tDM = DictionaryManager.getInstance(getContext());
                tDM.enqueue(tOp);
            }
        }
    }

    /**
     * Searches one dictionary for the task's query. On completion it enqueues the operation for
     * the next dictionary or notifies the task, so each query has at most one operation queued at
     * a time.
     */
    static class SuggestionsOperation extends CacheProgressTask {

        private Context context;
        QueryTask task;

        SuggestionsOperation(QueryTask pTask, Context pContext) {
            super(pTask.getQueryUri());
            this.task = pTask;
            this.context = pContext;
        }

        @Override
        public void onComplete() {
            Log.d("MSDict", "SuggestionsOperation.operationCompleted()");
            super.onComplete();

            // With 2 dictionaries, finishing position 1 advances to 2; getSuggestionUri() then
            // returns null and the waiting caller is released.
            task.advance();
            String tUri = task.getSuggestionUri();
            if (tUri == null) {
                synchronized (task) {
                    task.notify();
                }
            }
            else {
                SuggestionsOperation tOp = new SuggestionsOperation(task, context);
                DictionaryManager tDM = DictionaryManager.getInstance(context);
                tDM.enqueue(tOp);
            }
        }

        @Override
        public void onEntryIndex(int pFilePos) {
            // Each dictionary may add at most 5 new rows: the cursor may grow to its current count
            // plus 5, and tGetCount counts down the rows still allowed.
            int tStartGetCount = task.getCursor().getCount();
            tStartGetCount += 5;
            int tGetCount = tStartGetCount - task.getCursor().getCount();

            // Scans entries from pFilePos while their keys start with the query. It stops at the
            // first key that does not match, at a null key, at the end of the entries, or after 5
            // rows were actually added; duplicates do not use up the allowance.
            int tCurrentIndex = pFilePos;
            for (; (tCurrentIndex <
            		DictionaryManager.getInstance(getContext()).getEntryCount() &&
                tGetCount > 0); ++tCurrentIndex)
            {
                String tEntry =
                		DictionaryManager.getInstance(getContext())
                    .getEntryKey(tCurrentIndex);
                if (tEntry == null) {
                    break;
                }
                String tEntryLower = tEntry.toLowerCase();
                // Matching entries link to their index, e.g. index 42 in "a.dic" gives
                // "a.dic?idx=42".
                if (tEntryLower.startsWith(task.getQuery())) {
                    //add suggestion
                    String tSugg =
                            task.getSuggestionUri() +
                            "?idx=" +
                            Integer.toString(tCurrentIndex);
                    boolean
                            tAdd = task.addRowIfNew(
                            tEntryLower,
                            tSugg);
                    if (tAdd) {
                        --tGetCount;
                    }
                }
                else {
                    break;
                }
            }
        }

        /**
         * Walks from pCurrentNode in getNext() order and adds a row for each node of type 7. The
         * row's text is treeToText() of that node, and its link is the node's attribute 1 appended
         * to the dictionary's data file; rows from this path are not capped at 5.
         */
        @Override
        public void onDocumentLoaded(
                String pUri,
                Node pCurrentNode,
                String pQuery)
        {
            while (pCurrentNode != null) {
                short tNodeType = pCurrentNode.getType();
                switch (tNodeType) {
                    case 7:
                        String tPath =
                                pCurrentNode.getAttribute(1);
                        String tLinkToUri =
                                task.getSuggestionUri() +
                                tPath;
                        String tSuggestion = treeToText(pCurrentNode);
                        task.addRowIfNew(tSuggestion, tLinkToUri);
                        break;
                    default:
                        break;
                }
                pCurrentNode =
                        pCurrentNode.getNext();
            }
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        protected Context getContext() {
            return context;
        }
    }

    private Cursor getShortcuts(String pQuery, String[] pProjection) {
        return null;
    }
    private UriMatcher uriMatcher;

    /**
     * The matcher is built before super.attachInfo(), which calls onCreate(), so it exists before
     * any query can arrive.
     */
    @Override
    public void attachInfo(Context pContext, ProviderInfo pInfo) {
        uriMatcher = buildUriMatcher(pContext.getPackageName());
        super.attachInfo(pContext, pInfo);
    }

    @Override
    public int delete(Uri pUri, String pSelection, String[] pSelectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri pUri) {
        String tResult = null;

        int tMatch = uriMatcher.match(pUri);
        switch (tMatch) {
            case 0:
                tResult = SearchManager.SUGGEST_MIME_TYPE;
                break;
            case 1:
                tResult = SearchManager.SHORTCUT_MIME_TYPE;
                break;
        }

        return tResult;
    }

    @Override
    public Uri insert(Uri pUri, ContentValues pValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(
            Uri pUri,
            String[] pProjection,
            String pSelection,
            String[] pSelectionArgs,
            String pSortOrder)
    {
        Cursor tResult = null;
        String tQueryString = null;

        // Selection, selection arguments and sort order are rejected, since the cursor is built
        // only from the URI.
        if (!TextUtils.isEmpty(pSelection)) {
            throw new IllegalArgumentException(
                    "selection not allowed for " + pUri);
        }
        if (pSelectionArgs != null && pSelectionArgs.length != 0) {
            throw new IllegalArgumentException(
                    "selectionArgs not allowed for " + pUri);
        }
        if (!TextUtils.isEmpty(pSortOrder)) {
            throw new IllegalArgumentException(
                    "sortOrder not allowed for " + pUri);
        }

        int tMatch =
                uriMatcher.match(
                pUri);
        switch (tMatch) {
            case 0:
                // A path with more than one segment carries the typed text in its last segment. A
                // bare suggestion path leaves tQueryString null, and getSuggestions() then returns
                // null.
                if (pUri.getPathSegments().size() > 1) {
                    tQueryString =
                            pUri.getLastPathSegment();
                }
                tResult =
                        getSuggestions(
                        tQueryString,
                        pProjection);
                break;

            case 1:
                if (pUri.getPathSegments().size() > 1) {
                    tQueryString =
                            pUri.getLastPathSegment();
                }
                tResult =
                        getShortcuts(
                        tQueryString,
                        pProjection);
                break;

            default:
                throw new IllegalArgumentException(
                        "Unknown URL " + pUri);
        }
        return tResult;
    }

    @Override
    public int update(
            Uri pUri,
            ContentValues pValues,
            String pSelection,
            String[] pSelectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
