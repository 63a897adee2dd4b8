/*
 * Feeds the dictionary result list. Rows are dictionary entries read through DictionaryManager.
 * They can be narrowed by a SearchController filter (modes 1 to 3) or replaced by
 * PrefixSuggestions (mode 4), and ad rows are mixed in at fixed positions. SearchQuery owns
 * loading: when the manager's current dictionary code differs from the query text, it enqueues a
 * SearchTask, and until that finishes counts come back as 0 and entry texts as null. getCount,
 * getItemViewType, getItem and getView must all shift positions the same way for headers, the
 * searching row and ads, using adCountBefore.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.monetization.NativeAdStore;
import com.fenlerel.msdict.ads.AdManager;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.DeviceUtils;
import com.fenlerel.msdict.index.DictionaryIndex;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.text.SymbolTables;

public class ArticleListAdapter extends
    DelayedRefreshFragment.IconMenuAdapter implements AdManager.AdCallback {

    /**
     * Global switch read by isAdPosition and adCountBefore; while it is false there are no ad rows
     * and no ad offsets in position mapping.
     */
    public static boolean sShowListAds = false;

    /**
     * Binds the list to one query text and loads the dictionary data for it on demand; setQuery
     * replaces the whole object rather than changing its text.
     */
    public class SearchQuery implements
            SearchController.SearchDataSource {
        SearchTask task;

        /**
         * Cached entry count; -1 means not known yet, so getItemCount and onComplete look it up
         * again once the data is readable.
         */
        int totalCount = -1;

        String queryText;

        boolean loaded = false;

        public SearchQuery(final String queryText) {
            this.queryText = queryText;
        }

        /**
         * Background load of the query's data; its callbacks keep the list and any active filter
         * or suggestions in step with loading.
         */
        class SearchTask extends CacheProgressTask {

            boolean failed = false;

            SearchTask(final String queryText) {
                super(queryText);
            }

            @Override
            protected Context getContext() {
                return ArticleListAdapter.this.getActivity();
            }

            @Override
            public void onDataReady() {
                // Entries can now be read, so a waiting filter search is resumed; with no filter,
                // the suggestions' follow-up filter is resumed instead.
                notifyDataSetChanged();

                /* resume the filter search */
                SearchController filter = getFilter();
                if (filter != null)
                    filter.resumeSearchNow();
                else if (suggestions != null)
                    suggestions.refreshFilter();
            }

            /**
             * Marks the task failed so onComplete skips onDataReady, and pauses the filter so it
             * stops scanning entries that cannot be read.
             */
            @Override
            public void onError(Throwable e) {

                /* remember the failure */
                failed = true;

                /* pause the filter search */
                if (ArticleListAdapter.this.getFilter() != null)
                    ArticleListAdapter.this.getFilter().pauseSearch();

                super.onError(e);
            }

            @Override
            public void onComplete() {

                /* the request is finished; fetch the item count if still unknown */
                task = null;
                if (totalCount < 0)
                    totalCount = DictionaryManager
                            .getInstance(getContext()).getEntryCount();

                // The failure flag only suppresses onDataReady for this completion and is then
                // cleared.
                if (!failed)
                    onDataReady();
                failed = false;
                super.onComplete();
            }

            @Override
            public void onUpdate() {
                notifyDataSetChanged();
            }

            /**
             * ensureLoaded compares this name with queryText to decide whether the queued task
             * already covers the query.
             */
            String getName() {
                return getRequest();
            }
        }

        /**
         * While data is loading this returns 0 and leaves totalCount at -1, so the count is read
         * from the manager on the first call after the data becomes current.
         */
        public int getItemCount() {
            if (totalCount < 0) {
                if (!ensureLoaded(false))
                    totalCount = DictionaryManager
                        .getInstance(ArticleListAdapter.this.getActivity())
                        .getEntryCount();
                else
                    return 0;
            }
            return totalCount;
        }

        /**
         * A null key from current data means the entry is not readable yet; a reload is forced,
         * but null is still returned, so callers must handle null.
         */
        public String getItemKey(final int index) {
            if (!ensureLoaded(false)) {
                String ret;
                ret = DictionaryManager
                        .getInstance(ArticleListAdapter.this.getActivity())
                        .getEntryKey(index);
                if (ret == null)
                    ensureLoaded(true);
                return ret;
            }
            return null;
        }

        public String getItemText(final int index) {
            if (!ensureLoaded(false)) {
                String ret;
                ret = DictionaryManager
                    .getInstance(ArticleListAdapter.this.getActivity())
                    .getEntryText(index);
                if (ret == null)
                    ensureLoaded(true);
                return ret;
            }
            return null;
        }

        /**
         * Returns false when the data is current and can be read directly, and true when a load is
         * pending or was just started. The check compares the adapter's query text with the
         * manager's current dictionary code, and force skips it. Example: with query "abc" and
         * current code "abc", ensureLoaded(false) returns false, while ensureLoaded(true) enqueues
         * a task unless one named "abc" is already queued.
         */
        boolean ensureLoaded(final boolean force) {
            boolean ret = true;
            DictionaryManager manager = DictionaryManager
                    .getInstance(ArticleListAdapter.this.getActivity());
            if (!force && ArticleListAdapter.this.getQueryText()
                    .equals(manager.getCurrentDictionaryCode())) {
                ret = false;
            } else {

                /* no reason to reload data that has been already requested */
                if (task != null) {
                    if (task.getName().equals(queryText))
                        return ret;
                    /* remove old search */
                    manager.dequeue(task);
                }
                // The task stays stored, so later calls treat it as pending until onComplete
                // clears it.
                task = new SearchTask(queryText);
                manager.enqueue(task);
            }
            return ret;
        }

        public DictionaryIndex getSearchOptions() {
            return DictionaryManager.getInstance(
                    ArticleListAdapter.this.getActivity()).getProductInfo();
        }

        /**
         * Unlike the adapter's getQueryText, this returns the manager's language, which
         * PrefixSuggestions passes to WordMatcher.
         */
        public String getQueryText() {
            return DictionaryManager
                    .getInstance(ArticleListAdapter.this.getActivity()).getLanguage();
        }

        public String getText() {
            return queryText;
        }

    };

    protected Activity activity;

    /**
     * Null until setQuery receives text; while it is null, getCount and countResults return 0.
     */
    SearchQuery query = null;

    /**
     * setFilterMode keeps at most one of filter and suggestions at a time; getFilterMode checks
     * suggestions first.
     */
    SearchController filter;

    PrefixSuggestions suggestions;

    /**
     * Set when a search ends with nothing to show; getCount then reports a single row and
     * getItemViewType returns 5 for it. filterSuggestions clears it before a new search.
     */
    public boolean noResults = false;

    /**
     * Registers the adapter with the ad manager, so an ad arriving or failing redraws the list.
     */
    public ArticleListAdapter() {
        AdManager.getInstance().setCallback(this);
    }

    /**
     * On phones the refresh is posted to the UI thread, and it is dropped when no activity is
     * attached; on tablets it runs directly on the calling thread.
     */
    private void refreshOnMainThread() {
        if (MSDictApp.isTablet(activity)) {
            notifyDataSetChanged();
        } else if (activity != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shared with PrefixSuggestions, which forwards its own search end here; onSearchEnd derives
     * noResults from countResults.
     */
    final SearchController.SearchListener filterListener = new SearchController.SearchListener() {
        public void onSearchEnd() {
            noResults = countResults() == 0;
            notifyDataSetChanged();
        }

        public void onMatchFound() {
            if (filter != null)
                filter.resumeSearchNow();
            notifyDataSetChanged();
        }
    };

    /**
     * Drops any filter, since its matches refer to the old query's data; a null text leaves no
     * query and an empty list. Suggestions are kept as they are.
     */
    public void setQuery(final String queryText) {
        query = null;
        if (filter != null) {
            filter.cancelSearch();
            filter = null;
        }
        if (queryText != null)
            query = new SearchQuery(queryText);
        notifyDataSetChanged();
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which lets the searching row be
     * made unclickable.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public String getQueryText() {
        if (query == null) {
            return null;
        }
        return query.getText();
    }

    public void filterBy(String filterTerm) {
        if (getFilter() != null)
            getFilter().setQuery(filterTerm);
    }

    @Override
    public void onAdReady(Context context, String fullScreenUrl, String embeddedUrl,
            Bitmap embeddedResource, int adType) {
        refreshOnMainThread();
    }

    @Override
    public void onAdFailed(Context context) {
        NativeAdStore.getInstance().setAppInstallAd(null);
        NativeAdStore.getInstance().setContentAd(null);
        refreshOnMainThread();
    }

    /**
     * Takes list positions, not data indices. Example with ads on: 4, 30 and 60 are ad rows; 0
     * never is.
     */
    public boolean isAdPosition(int filterIndex) {
        if (!sShowListAds) {
            return false;
        }

        /* one ad near the top of the list, then one every 30 positions */
        if (filterIndex == 4) {
            return true;
        }

        return filterIndex != 0
                && filterIndex % 30 == 0;
    }

    /**
     * Counts the ad positions strictly below filterIndex: the multiples of 30 up to filterIndex,
     * minus filterIndex itself if it is one, plus the ad at 4 once filterIndex is above 4.
     * Examples: 4 gives 0, 5 gives 1, 30 gives 1, 31 gives 2.
     */
    public int adCountBefore(int filterIndex) {
        if (!sShowListAds) {
            return 0;
        }

        int numOfAds = filterIndex / 30;

        if (filterIndex != 0 &&
                filterIndex % 30 == 0) {
            numOfAds--;
        }

        if (filterIndex > 4) {
            numOfAds++;
        }

        return numOfAds;
    }

    public SearchQuery getQuery() {
        return query;
    }

    /**
     * Returns false when neither a filter nor suggestions are active, telling the caller the term
     * was not applied.
     */
    public boolean filterSuggestions(final String filterTerm) {
        if (filter != null) {
            noResults = false;
            filter.search(filterTerm);
        } else if (suggestions != null) {
            noResults = false;
            suggestions.setQuery(filterTerm);
        } else
            return false;
        return true;
    }

    /**
     * The field is cleared before cancelling, so getFilter and getFilterMode already report no
     * filter while the old search is being cancelled.
     */
    protected void releaseFilter() {
        SearchController oldFilter = filter;
        filter = null;
        if (oldFilter != null)
            oldFilter.cancelSearch();
    }

    /**
     * Mode -1 turns filtering off, 1 to 3 are SearchController modes and 4 switches to prefix
     * suggestions; any other value throws. Moving between 1, 2 and 3 keeps the existing controller
     * and only changes its mode.
     */
    public void setFilterMode(int index) {

        /* don't reset the filtering all over again */
        if (getFilterMode() == index)
            return;

        switch (index) {
        case -1:
            /* filtering off */
            if (suggestions != null) {
                suggestions.cancel();
                suggestions = null;
            }
            releaseFilter();
            break;
        case 1:
        case 2:
        case 3:
            if (suggestions != null) {
                suggestions.cancel();
                suggestions = null;
            }
            if (filter == null)
                filter = new SearchController(query, filterListener, index);
            else
                filter.setFilterMode(index);
            break;
        case 4:
            /* prefix suggestions */
            releaseFilter();
            suggestions = new PrefixSuggestions(this);
            break;
        default:
            throw new RuntimeException("Unknown filtering mode");
        }

        notifyDataSetChanged();
    }

    /**
     * Suggestions take precedence, so mode 4 is reported whenever they exist.
     */
    public int getFilterMode() {
        if (suggestions != null)
            return 4;
        else if (filter != null)
            return filter.getFilterMode();
        return -1;
    }

    public String getFilterText() {
        if (getFilter() != null)
            return getFilter().getQuery();
        return null;
    }

    public boolean hasNoResults() {
        return noResults;
    }

    /**
     * Counts rows including the extra ones. In suggestions mode one header is added when there are
     * matches, a second when unpinned matches follow pinned ones, and a searching row while busy.
     * Example: 10 matches with 3 pinned, not busy: 10 + 1 + 1 + adCountBefore(10), which is 1,
     * gives 13.
     */
    public int getCount() {

        if (noResults) {
            return 1;
        }

        if (query == null)
            return 0;
        int ret = 0;
        if (getFilterMode() == 4) {
            ret = suggestions.matchCount();
            if (ret > 0)
                ret++;
            if (suggestions.getPinnedCount() > 0
                    && suggestions.matchCount() > suggestions.getPinnedCount())
                ret++;
            if (suggestions.isBusy())
                ret++;

            ret += adCountBefore(suggestions.matchCount());

        } else if (filter != null) {
            ret = filter.getMatchCount();

            // A negative match count means the filter has no count yet, so the full entry list is
            // counted instead.
            if (ret >= 0) {
                ret += adCountBefore(filter.getMatchCount());
                if (filter.isSearching())
                    ret++;

                return ret;
            }

            ret = query.getItemCount();
            ret += adCountBefore(query.getItemCount());
        } else {

            ret = query.getItemCount();
            ret += adCountBefore(query.getItemCount());
        }
        return ret;
    }

    @Override
    public boolean isEnabled(int position) {
        switch (getFilterMode()) {
        case -1:
            return true;
        case 4:
            // Only the last row can be disabled, and only while it is the busy indicator.
            if (suggestions.isBusy() && (position + 1 == getCount()))
                return false;
            break;
        default:
            if (filter.isSearching() && (position + 1 == getCount()))
                return false;
            break;
        }
        return true;
    }

    /**
     * Maps a list position back to a dictionary index and returns the query text, '?', then a type
     * 1 entry request for that index. Example with no filtering and ads on: position 6 minus
     * adCountBefore(6), which is 1, gives entry 5.
     */
    public Object getItem(int filterIndex) {
        CacheRequest request = new CacheRequest();
        int dictIndex;
        /* request an entry */
        request.setType((byte) 1);
        if (getFilterMode() == 4) {

            // Position 0 is the header row, so later positions move down by one.
            if (filterIndex > 0)
                filterIndex -= 1;

            filterIndex -= adCountBefore(filterIndex);

            // Steps over the suggestions header that sits after the pinned block.
            if (suggestions.getPinnedCount() > 0
                    && filterIndex > suggestions.getPinnedCount())
                filterIndex--;
            dictIndex = suggestions.matchAt(filterIndex);
        } else if (getFilterMode() != -1) {

            filterIndex -= adCountBefore(filterIndex);
            dictIndex = filter.getMatchIndex(filterIndex);
        } else {
            dictIndex = filterIndex - adCountBefore(filterIndex);
        }
        request.setEntryIndex(dictIndex);
        return getQueryText() + "?" + request.toString();
    }

    public long getItemId(int filterIndex) {
        return filterIndex;
    }

    /**
     * Types are 0 entry, 1 searching row, 2 matches header, 3 suggestions header, 4 ad and 5 no
     * matches; getViewTypeCount must stay at 6 to cover them.
     */
    public int getItemViewType(int filterIndex) {
        if (noResults) {
            return 5;
        }
        if (suggestions != null) {
            if (suggestions.getPinnedCount() > 0) {
                if (filterIndex == 0)
                    return 2;
                filterIndex--;
            }
            // The suggestions header sits right after the pinned rows and the ads before it; rows
            // past it are moved down by one so the checks below see header-free positions.
            if (suggestions.matchCount() > suggestions.getPinnedCount()) {
                final int adsBefore = adCountBefore(filterIndex);
                if (!isAdPosition(filterIndex)
                        && (suggestions.getPinnedCount() + adsBefore == filterIndex)) {
                    return 3;
                }
                if (filterIndex > adsBefore + suggestions.getPinnedCount()) {
                    filterIndex--;
                }
            }
            // The row just past all matches is the searching indicator.
            if (suggestions.matchCount() == filterIndex)
                return 1;
        }

        if (isAdPosition(filterIndex)) {
            return 4;
        }

        // In filter modes the row right after the last match is the searching indicator.
        if ((filter != null) && (filter.getMatchCount() == filterIndex))
            return 1;
        return 0;
    }

    public int getViewTypeCount() {
        return 6;
    }

    public View getView(int filterIndex, View convertView, ViewGroup parent) {
        final int type = getItemViewType(filterIndex);

        String entryName;

        // Each plain row type has its own layout, and the list recycles views per type, so a
        // recycled view can be reused unchanged.
        if (type == 5) {
            /* no matches */
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.no_matches, null);
            }
        } else if (type == 1) {
            /* still searching */
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.searching, null);
            }
        } else if (type == 2) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.header_matches, null);
            }
        } else if (type == 3) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.header_suggestions, null);
            }
        } else if (type == 4) {

            // The tag records which ad type built the view; a recycled ad view is rebuilt when the
            // current ad type differs.
            String adTag = AdManager.getInstance().getAdType(parent.getContext());

            if (convertView == null ||
                    convertView.getTag() == null ||
                    !convertView.getTag().equals(adTag)) {
                // The ad size is passed in dp, converted from the list's measured width and the
                // listAdHeight dimension.
                int width = (int) DisplayUtils.pxToDp(parent.getMeasuredWidth());
                int height = (int) DisplayUtils.pxToDp(
                        activity.getResources().getDimension(R.dimen.listAdHeight));
                convertView = AdManager.getInstance().createAdView(
                        parent.getContext(), width, height);
                convertView.setTag(adTag);
            }

        } else {
            convertView = super.getView(filterIndex, convertView, parent);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.icon);
            TextView text = (TextView) convertView
                    .findViewById(R.id.text);

            int dictIndex;
            // Same mapping as getItem: headers and ads are taken out to reach an index into the
            // suggestions or filter matches.
            if (getFilterMode() == 4) {

                filterIndex -= 1;
                final int adsBefore = adCountBefore(filterIndex);

                if (suggestions.getPinnedCount() > 0
                        && filterIndex > suggestions.getPinnedCount() + adsBefore)
                    filterIndex--;

                filterIndex -= adsBefore;
                dictIndex = suggestions.matchAt(filterIndex);

            } else if (getFilterMode() != -1) {
                filterIndex -= adCountBefore(filterIndex);
                dictIndex = filter.getMatchIndex(filterIndex);
            } else {
                dictIndex = filterIndex - adCountBefore(filterIndex);
            }
            entryName = query.getItemText(dictIndex);
            // Text is null while data loads; the row is then blanked, because a recycled view may
            // still show another entry.
            if (entryName != null)
                text.setText(SymbolTables.format(entryName, MSDictApp.
                        getSymbolTypeface(activity)));
            else
                text.setText(null);
        }
        return convertView;
    }

    /**
     * Totals results plus ad slots; filterListener only tests the total for zero when setting
     * noResults.
     */
    public int countResults() {
        int result = 0;

        if (query != null) {

            if (getFilterMode() == 4) {

                int resultCount = suggestions.matchCount();

                result += resultCount;
                result += adCountBefore(resultCount);

            } else if (filter != null) {

                if (filter.getMatchCount() >= 0) {
                    int resultCount = filter.getMatchCount();

                    result += resultCount;
                    result += adCountBefore(resultCount);

                    return result;
                }

                int resultCount = query.getItemCount();

                result += resultCount;
                result += (2 * adCountBefore(resultCount));
            } else {
                int resultCount = query.getItemCount();

                result += resultCount;
                result += (2 * adCountBefore(resultCount));
            }
        }

        return result;
    }

    /**
     * Returns the text being matched, from suggestions if active, else from the filter, or null
     * when neither exists; SearchResultsFragment compares it with its own text on resume.
     */
    public String getCurrentText() {
        String ret = null;
        if (suggestions != null)
            ret = suggestions.getQuery();
        else if (getFilter() != null)
            ret = getFilter().getSearchText();
        return ret;
    }

    public SearchController getFilter() {
        return this.filter;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        // Goes through getCount, so the no-results state counts as one row and is not empty.
        return getCount() == 0;
    }

}
