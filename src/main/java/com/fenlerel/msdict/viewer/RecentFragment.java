/*
 * Shows the history from RecentHistory.getInstance as a plain list of display texts and hands
 * selections to the host activity. Each change, from a long tap or from the clear item, is saved
 * at once and followed by refreshList, which rebuilds the adapter from the history. onResume
 * rebuilds it again so that changes made elsewhere show up.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The recent words, newest first. A tap opens the words as a pager at the tapped one, a long tap
 * removes a word, and the menu clears the list. The argument "position", when not negative, opens
 * that entry at once.
 */
public class RecentFragment extends BaseFragment {

    public interface Listener {
        void onArticlesSelected(ArrayList<String> articles, int selPos);
    }

    private ListView listView;

    private RecentHistory getHistory() {
        return RecentHistory.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and can add the clear item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_list, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // The empty view shows in place of the list when the history has no entries.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openEntry(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The list position equals the history index, because refreshList adds entries in
                // history order.
                getHistory().removeEntry(position);
                getHistory().save(getActivity());
                refreshList();
                // Returning true consumes the long tap, so it does not also fire a click.
                return true;
            }
        });
        refreshList();
        final int position = getArguments() != null ? getArguments().getInt("position", -1) : -1;
        // Only on first creation and for an index inside the history; a restored fragment or an
        // out-of-range index shows the list instead.
        if (savedInstanceState == null && position >= 0 && position < getHistory().size()) {
            // Opened once only, after this transaction; going back shows the list.
            getArguments().putInt("position", -1);
            // Posted so that the entry opens after onCreateView returns and the list is in place,
            // not while the fragment is still being created.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    openEntry(position);
                }
            });
        }
        return view;
    }

    /**
     * The entry is marked as selected, so opening it does not move it to the top of the list.
     */
    void openEntry(int position) {
        RecentHistory history = getHistory();
        ArrayList<String> uris = new ArrayList<String>();
        // The URIs are gathered in the same order as the displayed texts, so position indexes both
        // lists.
        for (int i = 0; i < history.size(); i++)
            uris.add(history.getEntry(i).getUri());
        history.setSelectedIndex(position);
        // A host that does not implement Listener gets nothing, though the selection is still set.
        if (getActivity() instanceof Listener)
            ((Listener) getActivity()).onArticlesSelected(uris, position);
    }

    private void refreshList() {
        RecentHistory history = getHistory();
        ArrayList<String> words = new ArrayList<String>();
        for (int i = 0; i < history.size(); i++)
            words.add(history.getEntry(i).getDisplayText());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, words));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so that entries added or removed while this fragment was hidden
        // appear.
        refreshList();
        configureActionBar();
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        getActivity().setTitle(R.string.label_recent_words);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.menu_clear_recent, Menu.NONE, R.string.menu_clear_recent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_recent) {
            // Clearing is saved immediately, with no confirmation.
            getHistory().clear();
            getHistory().save(getActivity());
            refreshList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
