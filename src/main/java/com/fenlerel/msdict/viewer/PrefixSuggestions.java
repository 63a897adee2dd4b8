/*
 * Builds the mode 4 list for ArticleListAdapter: an ordered vector of dictionary entry indices.
 * Its first pinnedCount items come from a loaded suggestions document, and the rest come from
 * scanning entries or from a follow-up filter. setQuery cancels running work and enqueues a
 * SuggestionTask. Its callbacks scan from a start index and pin matches from the document. On
 * completion, for queries of two or more characters, it starts a SearchController whose matches
 * are appended. The adapter reads matchCount, matchAt, getPinnedCount and isBusy to lay out rows.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.msdict.core.index.WordMatcher;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.markup.Node;

import java.util.Vector;

public class PrefixSuggestions {
    /**
     * Pending suggestions request; null once it completes or is cancelled, which isBusy relies on.
     */
    protected CacheProgressTask task;

    protected ArticleListAdapter adapter;

    /**
     * Number of leading entries in matchPositions that are pinned; unpinned matches always come
     * after them.
     */
    protected int pinnedCount;

    protected String query;

    Vector<Integer> matchPositions = new Vector<Integer>();

    protected SearchController filter;

    /**
     * Number of filter matches already copied into matchPositions; reset when a new filter starts.
     */
    protected int scanIndex;

    protected class SuggestionTask extends
            CacheProgressTask {

        public SuggestionTask(String query, final String suggestionsQuery) {
            super(buildKey(query, suggestionsQuery));
        }

        @Override
        protected Context getContext() {
            return PrefixSuggestions.this.adapter != null ?
                PrefixSuggestions.this.adapter.getActivity() : null;
        }

        @Override
        public void onEntryIndex(int startIndex) {
            scanFrom(startIndex);
        }

        @Override
        public void onDocumentLoaded(final String name, Node term, String iconName) {
            addMatches(term);
        }

        @Override
        public void onComplete() {
            super.onComplete();

            // The field is cleared only if it still holds this task, so a newer request started by
            // setQuery stays tracked.
            if (task == this)
                task = null;
            adapter.notifyDataSetChanged();

            if (query.length() >= 2) {
                scanIndex = 0;
                // Mode 1 is used when the suggestions found nothing, mode 2 otherwise.
                int mode = (matchCount() == 0) ? 1 : 2;
                filter = new SearchController(adapter.getQuery(),
                        filterListener, mode);
                filter.search(query);
            }
        }

        @Override
        public void onMessage(String key) {
        }

    };

    protected final SearchController.SearchListener filterListener =
        new SearchController.SearchListener() {
        public void onSearchEnd() {
            // Clearing filter ends the busy state; the adapter's own listener then decides whether
            // to show no results.
            filter = null;
            adapter.notifyDataSetChanged();
            adapter.filterListener.onSearchEnd();
        }

        public void onMatchFound() {
            // Copies every filter match not yet seen as an unpinned match, then asks the filter to
            // resume with an argument of 100.
            while (scanIndex < filter.getMatchCount())
                addMatch(filter.getMatchIndex(scanIndex++), false);
            adapter.notifyDataSetChanged();
            /* resume the filter search */
            if (filter != null)
                filter.resumeSearch(100);
        }
    };

    /**
     * Builds the key: the local name, '?', then a type 3 request carrying the query.
     */
    static String buildKey(final String localName, final String query)
    {
        CacheRequest request = new CacheRequest();

        /* create the list of suggestions */
        request.setType((byte) 3);

        /* the query */
        request.setQuery(query);

        return localName + "?" + request.toString();
    }
    PrefixSuggestions(ArticleListAdapter adapter)
    {
        /* set the adapter */
        this.adapter = adapter;
    }

    void cancel()
    {
        DictionaryManager.getInstance(adapter.getActivity())
            .dequeue(task);
        task = null;
        if (filter != null)
        {
            filter.cancelSearch();
            filter = null;
        }
    }

    /**
     * Scans at most 1000 entries per call, capped at the entry count, and stops at the first entry
     * whose text is not readable yet. Example: from 500 with 1200 entries the scan covers 500 to
     * 1199.
     */
    void scanFrom(int index)
    {
        int end = index + 1000;
        if (end > adapter.getQuery().getItemCount())
            end = adapter.getQuery().getItemCount();
        for (; index < end; index++)
        {
            final String key = adapter.getQuery().getItemText(index);
            if (key == null) {
                break;
            }
            if (WordMatcher.matchesPattern(key, query, adapter.getQuery()
                    .getSearchOptions(), adapter.getQuery().getQueryText()))
                addMatch(index, false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds each entry index once. With high set, the index goes at the end of the pinned block,
     * and an existing unpinned copy is moved there. Example: [7, 3, 9] with pinnedCount 1 and
     * addMatch(9, true) becomes [7, 9, 3] with pinnedCount 2.
     */
    void addMatch(final int index, final boolean high)
    {
        boolean exists = false;
        for (int i = 0; i < matchCount(); i++)
            if (matchPositions.get(i) == index)
            {
                exists = true;
                if (high && (i >= pinnedCount))
                {
                    matchPositions.remove(i);
                    matchPositions.insertElementAt(index, pinnedCount++);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        if (exists)
            return;
        if (high)
            matchPositions.insertElementAt(index, pinnedCount++);
        else
            matchPositions.add(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * A node of type 0, then one of type 8, is stepped into through its first child; each sibling
     * at that level yields one index, parsed from attribute 1 of its first child without its first
     * character.
     */
    void addMatches(Node matches)
    {
        if (matches.getType() == 0)
            matches = matches.getFirstChild();
        if (matches.getType() == 8)
            matches = matches.getFirstChild();
        for (; matches != null; matches = matches.getNextSibling())
        {
            int index = CacheRequest.parse(matches.getFirstChild().getAttribute(1).substring(1)).getIndex();
            addMatch(index, true);
        }
    }

    public void setQuery(final String toQuery)
    {
        /* stop current query */
        cancel();

        /* remember query, clear matches */
        query = toQuery;
        matchPositions.clear();
        adapter.notifyDataSetChanged();

        /* reset pinned count */
        pinnedCount = 0;

        /* start suggestions query */
        if (query != null)
        {
            // The key uses the adapter query's text, so the adapter must have a query before
            // suggestions are requested.
            task = new SuggestionTask(adapter.getQuery().getText(),
                    query);
            DictionaryManager.getInstance(adapter.getActivity()).enqueue(
                    task);
        }
    }

    int matchCount()
    {
        return matchPositions.size();
    }

    int matchAt(final int filterIndex)
    {
        return matchPositions.get(filterIndex);
    }

    public String getQuery() {
        return query;
    }

    void refreshFilter()
    {
        if (filter != null)
            filter.resumeSearchNow();
    }

    boolean isBusy()
    {
        // Busy while either the suggestions request or the follow-up filter search runs; the
        // adapter then shows a searching row.
        return (task != null) || ((filter != null) && filter.isSearching());
    }

    int getPinnedCount()
    {
        return pinnedCount;
    }

};
