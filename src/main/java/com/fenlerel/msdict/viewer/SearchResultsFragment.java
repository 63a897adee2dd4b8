/*
 * Hosts the search results list inside MainActivity. It keeps the search text, passes it to a
 * SearchResultsView and opens the article whose URL the adapter returns for a tapped row. The text
 * comes from the arguments or saved state in onCreate and is saved again in onSaveInstanceState;
 * onResume reruns the search when the adapter's current text differs. refresh tries to open the
 * result at position 1 and, if the list is not ready, registers a DataSetObserver that retries on
 * each change until it succeeds; onStop removes it. The activity is cast to MainActivity,
 * MSDictApp.FragmentCallback and ActivityCallback.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.config.OfferManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

public class SearchResultsFragment extends DelayedRefreshFragment {

    private String searchText;

    /**
     * Defaults to 64 and is carried through the arguments and the saved state.
     */
    private int paddingLeft;

    /**
     * Observer registered by refresh; non-null means a retry is waiting for the list to change,
     * and it also keeps refresh from registering a second one.
     */
    private DataSetObserver adapterObserver;

    /**
     * Set only when the activity implements NoAdsListener; otherwise the no-ads menu item falls
     * through to the superclass.
     */
    private HomeFragment.NoAdsListener host;

    private boolean scopeBarVisible = false;

    private SearchResultsView resultsView;

    /**
     * The arguments use the same keys as the saved state, so onCreate reads both with one set of
     * names.
     */
    public static SearchResultsFragment newInstance(final String searchText,
            final int paddingLeft) {
        SearchResultsFragment fragment;

        fragment = new SearchResultsFragment();

        Bundle args = new Bundle();
        args.putString("searchText", searchText);
        args.putInt("paddingLeft", paddingLeft);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opens the article for position 1 when the list has more than one row and returns true; with
     * one row or none it returns false, so refresh waits.
     */
    private boolean openSingleResult() {
        DelayedRefreshFragment.IconMenuAdapter adapter = getResultsAdapter();
        if ((adapter != null) && (adapter.getCount() > 1)) {

            String url = (String) adapter.getItem(1);

            /* open the article */
            ((MSDictApp.FragmentCallback) getActivity()).onFragmentAction(
                    this, url);
            return true;
        }
        return false;
    }

    /**
     * Before the view exists only the text is stored; onResume searches for it later.
     */
    public void setSearchText(final String text) {
        searchText = text;
        if (getView() != null && resultsView != null) {
            resultsView.search(text);
        }
    }

    @Override
    public void onSelectionChanged(boolean isSelected) {
        super.onSelectionChanged(isSelected);

        if (isAdded())
            getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void refresh() {
        // The activity can veto the refresh, in which case nothing is opened or registered.
        if (!((ActivityCallback) getActivity()).canRefresh(this)) return;
        if (!openSingleResult() && (adapterObserver == null)) {

            /* wait for the list to be changed again */
            adapterObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // The observer removes itself after a successful open, so later list changes
                    // do not open the article again.
                    if (openSingleResult() && getResultsAdapter() != null) {
                        getResultsAdapter().unregisterDataSetObserver(this);
                        adapterObserver = null;
                    }
                }

                @Override
                public void onInvalidated() {
                    // On invalidation the observer is dropped without opening anything.
                    if (getResultsAdapter() != null)
                        getResultsAdapter().unregisterDataSetObserver(this);
                    adapterObserver = null;
                }
            };
            getResultsAdapter().registerDataSetObserver(adapterObserver);
        }
    }

    /**
     * Changes the adapter's query to filterTerm, then reruns the current search text so the list
     * shows results for the new query.
     */
    public void filterResults(final String filterTerm) {
        if (resultsView != null) {
            if (null != resultsView.getAdapter()) {

                /* change the query, then search the text again */
                resultsView.getAdapter().setQuery(filterTerm);

                setSearchText(searchText);
            }
        }
    }

    /**
     * The flag is applied when the view is created; once the view exists, the scope bar is shown
     * only if more than one dictionary is available, regardless of value.
     */
    public void setScopeBarVisible(final boolean value) {
        scopeBarVisible = value;
        if (getView() != null) {
            DictionaryInfo[] dinfos = DictionaryManager.getInstance(getActivity()).getDictionaries();
            resultsView.setScopeBarVisible(dinfos.length > 1);
        }
    }

    @Override
    protected void configureActionBar() {
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).getSearchView().setEnabled(true);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).supportInvalidateOptionsMenu();
        ((MainActivity) getActivity()).setToolbarInset((int) DisplayUtils.dpToPx(16.0F));
        ((MainActivity) getActivity()).setDrawerIndicator(false);
        getActivity().setTitle(MSDictApp.getDictTitle(getActivity()));

        SearchView searchView = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setupSearchView(searchView);
        // The saved search text is put back into the toolbar's search view each time the bar is
        // configured.
        searchView.setQuery(searchText, true);

        ((MainActivity) getActivity()).getToolbarShadow().setVisibility(View.VISIBLE);
    }

    /**
     * Null before onCreateView, and also whenever getView is null; refreshAdapter expects the view
     * to exist.
     */
    public IconMenuAdapter getResultsAdapter() {
        return (getView() != null) ? resultsView.getAdapter() : null;
    }

    /**
     * Unlike getResultsAdapter, this only needs resultsView to have been set, so it can still
     * return an adapter when getView is null.
     */
    public IconMenuAdapter getAdapterIfAny() {
        return resultsView != null ? resultsView.getAdapter() : null;
    }

    public void refreshAdapter() {

        getResultsAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 64 is the default when neither the arguments nor the saved state supply a value.
        paddingLeft = 64;
        if (savedInstanceState == null) {
            /* fetch initial arguments */
            searchText = "";
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("searchText"))
                    searchText = args.getString("searchText");
                if (args.containsKey("paddingLeft"))
                    paddingLeft = args.getInt("paddingLeft", 64);
            }

        } else {
            /* restore instance state */
            if (savedInstanceState.containsKey("searchText"))
                searchText = savedInstanceState.getString("searchText");
            if (savedInstanceState.containsKey("paddingLeft"))
                paddingLeft = savedInstanceState.getInt("paddingLeft", 64);

        }

        if (getActivity() instanceof HomeFragment.NoAdsListener) {
            host = (HomeFragment.NoAdsListener) getActivity();
        }
    }

    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_home, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment,
                container, false);
        resultsView = (SearchResultsView) view
            .findViewById(R.id.search_results);
        resultsView.attachActivity(getActivity());
        resultsView.init(getActivity());

        resultsView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(final AdapterView<?> parent,
                            final View view, final int position, final long id) {
                        // Taps during a scroll are ignored, so a fling is not taken as a
                        // selection.
                        if (resultsView.isScrolling()) {
                            return;
                        }
                        // The adapter item is the article URL string that the activity opens.
                        final String url = (String) parent.getAdapter().getItem(position);

                        /* open the article */
                        ((MSDictApp.FragmentCallback) getActivity()).onFragmentAction(
                                SearchResultsFragment.this, url);
                        AnalyticsLogger.logEventWithItem(getActivity(), "Article_Open", "From_List");
                    }
                });
        resultsView.setScopeBarVisible(scopeBarVisible);
        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).syncNavigationState();

        return view;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showMoreDictionaries();
                AnalyticsLogger.logEvent(getActivity(), "Search_List_More_Dicts");
            }
            return true;
        } else if (item.getItemId() == R.id.menuNoAds &&
                host != null) {
            host.onNoAdsRequested();
            AnalyticsLogger.logEvent(getActivity(), "Search_List_No_Ads");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard when the fragment pauses, using whichever view holds focus.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The no-ads item is removed whenever no offer should be shown.
        if (!OfferManager.shouldShowOffer(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        configureActionBar();

        String currentText = resultsView.getAdapter().getCurrentText();
        // The comparison is made in both directions, so null on exactly one side counts as a
        // difference and triggers a new search.
        if ((currentText != null && !currentText.equals(searchText)) ||
                (searchText != null && !searchText.equals(currentText))) {
            if (DisplayUtils.isMultiPane(getActivity())) {
                /* multi-pane layouts hand the search text to the activity */
                ((MainActivity) getActivity()).searchFor(searchText);
            } else {
                setScopeBarVisible(true);
                setSearchText(searchText);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {

        bundle.putString("searchText", searchText);
        bundle.putInt("paddingLeft", paddingLeft);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStop() {
        // Removes a pending observer so it cannot open an article after the fragment stops.
        if (adapterObserver != null) {
            getResultsAdapter().unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }

        super.onStop();
    }

}
