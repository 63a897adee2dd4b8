package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.ArticleListAdapter;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

/**
 * The list of headwords of the current dictionary. An empty search shows the whole list; any
 * other text shows its prefix suggestions.
 */
public class SearchResultsView extends ListView {

    private Activity activity;

    private boolean scrolling;

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Gives the list its adapter over the current dictionary.
     */
    public void init(Context context) {
        ArticleListAdapter adapter = new ArticleListAdapter();
        adapter.setActivity(activity);
        adapter.setQuery(MSDictApp.getLastOpenDictName(context));
        setAdapter(adapter);
        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling = scrollState != SCROLL_STATE_IDLE;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    @Override
    public ArticleListAdapter getAdapter() {
        return (ArticleListAdapter) super.getAdapter();
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void search(String text) {
        ArticleListAdapter adapter = getAdapter();
        adapter.setFilterMode(TextUtils.isEmpty(text) ? -1 : 4);
        adapter.filterSuggestions(text);
        // Cancelling the previous text's search may have marked it as having no matches.
        adapter.noResults = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * The scope bar is the host's language bar, which hides itself with a single dictionary.
     */
    public void setScopeBarVisible(boolean visible) {
        if (visible && activity instanceof MainActivity) {
            ((MainActivity) activity).showLanguageBar();
        }
    }
}
