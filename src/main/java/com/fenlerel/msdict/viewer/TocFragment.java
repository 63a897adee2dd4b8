/*
 * Shows dictionary tables of contents as a list. Contents are loaded once per process into the
 * static cacheEntries by a chain of TocCacheTasks queued on DictionaryManager, one task per
 * dictionary, and cacheComplete marks the end of the chain. Without a url argument,
 * CombinedAdapter flattens the top level of every cached dictionary, adding a header row per
 * dictionary when there is more than one. With a url, DictTreeAdapter shows the subtree that the
 * url names. Selecting a row builds a url with buildUrl and passes it to the host's
 * FragmentCallback. A selectWord call that arrives before an adapter exists is held in
 * pendingSelection until refreshAdapter.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.markup.Node;
import com.fenlerel.msdict.ads.DisplayUtils;
import com.fenlerel.msdict.index.EntryTree;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.engine.index.query.Link;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.text.SymbolTables;

import java.util.ArrayList;

public class TocFragment extends DelayedRefreshFragment {
    /**
     * Shared by all instances and replaced with a new list only in onCreate while cacheComplete is
     * false.
     */
    static ArrayList<CacheEntry> cacheEntries;
    /**
     * Set once the last dictionary finishes loading, or right away when there are no dictionaries.
     */
    static boolean cacheComplete = false;
    private ListView listView;
    /**
     * The language index captured at first creation, kept through saved state and later passed to
     * selectDictionary.
     */
    private int dictIndex;
    /**
     * Ensures startIndexing calls selectDictionary only once, including across recreation.
     */
    private boolean indexRestored;
    private IconMenuAdapter adapter;
    private String pendingSelection = null;

    /**
     * Depth-first search that looks only at entries with children, so a leaf key never matches;
     * the first folder in preorder whose key equals text wins. For example, with folder A
     * containing folder B, searching "B" checks A, descends into it and returns B's subtree.
     * Returns null when no folder matches.
     */
    static EntryTree findSubtree(EntryTree tree, String text) {
        for (int i = 0; i < tree.size(); i++) {
            if (!tree.hasChildren(i))
                continue;
            EntryTree subtree = tree.subtree(i);
            if (text.equals(tree.keyAt(i)))
                return subtree;
            subtree = findSubtree(subtree, text);
            if (subtree != null)
                return subtree;
        }
        return null;
    }

    /**
     * Without a url the fragment shows the combined view of all dictionaries.
     */
    public static TocFragment newInstance(String url) {
        TocFragment fragment = new TocFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        if (url != null)
            args.putString("url", url);
        return fragment;
    }

    private void startIndexing() {
        if (!indexRestored) {
            indexRestored = true;
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            dm.selectDictionary(dictIndex);
        }
    }

    /**
     * Encodes the row as type 1 with the entry key as its path, flag 0 for a folder and 1 for a
     * leaf, giving "dictName?" plus the request string. DictTreeAdapter parses urls of this form
     * back into a dictionary name and a key.
     */
    String buildUrl(String dictName, EntryTree tree, int position) {
        CacheRequest cr = new CacheRequest();
        cr.setType((byte) 1);
        cr.setPath(tree.keyAt(position));
        if (tree.hasChildren(position)) {
            cr.setFlag((byte) 0);
        } else {
            cr.setFlag((byte) 1);
        }
        return dictName + "?" + cr.toString();
    }

    /**
     * The row is highlighted before the type check, so a header row, whose item is null, is
     * highlighted but sends nothing. The host must implement MSDictApp.FragmentCallback.
     */
    void onItemSelected(int position) {
        adapter.setSelectedPosition(position);
        Object item = adapter.getItem(position);
        if (!String.class.isInstance(item))
            return;
        String url = (String) item;
        ((MSDictApp.FragmentCallback) getActivity()).onFragmentAction(this, url);
    }

    @Override
    protected void refresh() {
        selectCurrent();
    }

    /**
     * Matches word against the adapter's items, which are buildUrl strings, so only a url of that
     * form can match. A null word or no match clears the selection with -1.
     */
    public void selectWord(String word) {
        if (adapter == null) {
            pendingSelection = word;
        } else {
            if (word == null) {
                adapter.setSelectedPosition(-1);
            } else {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (word.equals(adapter.getItem(i))) {
                        adapter.setSelectedPosition(i);
                        return;
                    }
                }
                adapter.setSelectedPosition(-1);
            }
        }
    }

    @Override
    protected void configureActionBar() {
        ((MainActivity) getActivity()).clearSearchText();
        ((MainActivity) getActivity()).setDrawerEnabled(true);
        ((MainActivity) getActivity()).setToolbarHeight((int)
                DisplayUtils.dpToPx(72.0F));
        ((MainActivity) getActivity()).setTitle(R.string.drawer_contents);
        ((MainActivity) getActivity()).setDrawerIndicator(false);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSettingsContainer()
                .setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a view or when the host, which must be an ActivityCallback, refuses the
     * refresh. It selects the first real entry: row 1 when the combined view has headers (row 0 is
     * a header), otherwise row 0.
     */
    void selectCurrent() {
        View view = getView();
        if (view == null || !((ActivityCallback) getActivity()).canRefresh(this))
            return;
        int count = adapter.getCount();
        if (count == 0)
            return;
        onItemSelected(adapter instanceof CombinedAdapter && ((CombinedAdapter) adapter).isMultiDictionary() ? 1 : 0);
    }

    /**
     * Does nothing before the view exists. A tree adapter first tries to locate its subtree. The
     * pending selection is applied after notifyDataSetChanged so that it searches the loaded rows.
     */
    void refreshAdapter() {
        if (getView() == null || listView == null) {
            return;
        }
        if (listView.getAdapter() instanceof DictTreeAdapter) {
            DictTreeAdapter adapter = (DictTreeAdapter) listView.getAdapter();
            adapter.loadTree();
        }
        ((IconMenuAdapter) listView.getAdapter()).notifyDataSetChanged();
        if (pendingSelection != null) {
            selectWord(pendingSelection);
            pendingSelection = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            dictIndex = ((MainActivity) getActivity()).getSelectedLanguageIndex();
            indexRestored = false;
        } else {
            // Both keys are optional; a missing key leaves the field at its default.
            if (savedInstanceState.containsKey("dictIndex"))
                dictIndex = savedInstanceState.getInt("dictIndex");
            if (savedInstanceState.containsKey("indexRestored"))
                indexRestored = savedInstanceState.getBoolean("indexRestored");
        }
        // Swapping in a new list stops any older chain still running, because each task checks
        // that its list is still the current one. For example, if the fragment is recreated before
        // loading ends, the first chain's next onComplete sees a different list and queues nothing
        // more.
        if (!cacheComplete) {
            cacheEntries = new ArrayList<>();
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            if (dm.getDictionaries() == null || dm.getDictionaries().length == 0)
                cacheComplete = true;
            else
                dm.enqueue(new TocCacheTask(getActivity(), 0));
        }
        String url = null;
        if (getArguments() != null)
            url = getArguments().getString("url");
        // The adapter is chosen once here and attached to the list in onCreateView.
        if (url == null)
            adapter = new CombinedAdapter();
        else
            adapter = new DictTreeAdapter(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.toc, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });
        listView.setAdapter(adapter);
        // The progress view is hidden; an empty list simply shows no rows.
        View progress = rootView.findViewById(android.R.id.empty);
        progress.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).resetToolbar();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
        configureActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("dictIndex", dictIndex);
        outState.putBoolean("indexRestored", indexRestored);
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes on start as well as on resume, so rows cached while the fragment was stopped
     * appear.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshAdapter();
    }

    /**
     * Holds one loaded contents document: the data-file name used for lookups, the title shown on
     * header rows, and the entry tree built from the document root.
     */
    private static class CacheEntry {
        String name;
        String title;
        EntryTree tree;

        CacheEntry(String name, String title, Node root) {
            this.name = name;
            this.title = title;
            tree = new EntryTree(root);
        }
    }

    private class DictTreeAdapter extends IconMenuAdapter {
        String dictName;
        String tocKey;
        EntryTree tree;

        /**
         * Reverses buildUrl: the url path gives the dictionary name, and the query is parsed as a
         * CacheRequest whose path is the folder key.
         */
        DictTreeAdapter(String url) {
            Link urlp = Link.parse(url);
            dictName = urlp.getPath();
            CacheRequest urlq = CacheRequest.parse(urlp.getQuery());
            this.tocKey = urlq.getPath();
        }

        /**
         * Searches the first cached entry whose name matches the dictionary name, ignoring case.
         * If the dictionary is not cached yet or the key is not found, tree stays null, the list
         * shows no rows, and the next call tries again. Once found, the tree is kept.
         */
        public void loadTree() {
            if (tree == null) {
                for (int i = 0; i < cacheEntries.size(); i++) {
                    CacheEntry entry = cacheEntries.get(i);
                    if (entry.name.equalsIgnoreCase(dictName)) {
                        tree = findSubtree(entry.tree, tocKey);
                        break;
                    }
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tree == null ? 0 : tree.size();
        }

        /**
         * Needs a non-null tree; getCount returns 0 while tree is null, so the list never asks for
         * items then.
         */
        @Override
        public Object getItem(int position) {
            return buildUrl(dictName, tree, position);
        }

        @TargetApi(11)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) rootView.findViewById(R.id.icon);

            TextView text = (TextView) rootView.findViewById(R.id.text);
            String label = tree.labelAt(position);
            text.setText(SymbolTables.format(label, MSDictApp.getSymbolTypeface(getActivity())));
            // Folder rows get an arrow: the full-colour one in multi-pane layout, the black one
            // otherwise.
            if (tree.hasChildren(position)) {
                ImageView menuIcon = (ImageView) rootView.findViewById(R.id.menu_icon);

                if (isMultiPane()) {
                    menuIcon.setImageResource(R.drawable.arrow_full_right);
                } else {
                    menuIcon.setImageResource(R.drawable.arrow_full_right_black);
                }
                menuIcon.setVisibility(View.VISIBLE);
            }
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    android.R.color.transparent));
            return rootView;
        }

        @Override
        public boolean isEmpty() {
            return tree == null || tree.size() == 0;
        }
    }

    /**
     * Rows are laid out dictionary by dictionary, with a header before each dictionary only when
     * there are several. For example, dictionaries with 3 and 2 top-level entries give 7 rows: 0
     * header, 1–3 entries, 4 header, 5–6 entries. A single dictionary with 3 entries gives 3 rows
     * and no header.
     */
    private class CombinedAdapter extends IconMenuAdapter {
        static final int TYPE_TOPIC = 0;
        static final int TYPE_FOLDER = 1;
        static final int TYPE_HEADER = 2;
        /**
         * Set to the highest type value, so getViewTypeCount returns 3.
         */
        static final int MAX_TYPES = TYPE_HEADER;

        boolean isMultiDictionary() {
            return cacheEntries.size() > 1;
        }

        /**
         * Returns false because header rows exist; isEnabled decides for each row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            int count = 0;
            for (int i = 0; i < cacheEntries.size(); i++) {
                if (isMultiDictionary())
                    count++;
                count += cacheEntries.get(i).tree.size();
            }
            return count;
        }

        /**
         * Walks the dictionaries, subtracting each header and each tree size. In the 3+2 example,
         * position 5 becomes 4 after the first header, 1 after the first tree, and 0 after the
         * second header, giving entry 0 of the second dictionary. Header rows and out-of-range
         * positions give null.
         */
        @Override
        public Object getItem(int position) {
            for (int i = 0; i < cacheEntries.size(); i++) {
                if (isMultiDictionary()) {
                    if (position == 0)
                        return null;
                    --position;
                }
                int count = cacheEntries.get(i).tree.size();
                if (position < count) {
                    String dictName = cacheEntries.get(i).name;
                    EntryTree tree = cacheEntries.get(i).tree;
                    return buildUrl(dictName, tree, position);
                }
                position -= count;
            }
            return null;
        }

        /**
         * Uses the same walk as getItem. Positions past the end return IGNORE_ITEM_VIEW_TYPE.
         */
        @Override
        public int getItemViewType(int position) {
            for (int i = 0; i < cacheEntries.size(); i++) {
                if (isMultiDictionary()) {
                    if (position == 0)
                        return TYPE_HEADER;
                    --position;
                }
                int count = cacheEntries.get(i).tree.size();
                if (position < count) {
                    EntryTree tree = cacheEntries.get(i).tree;
                    return tree.hasChildren(position) ? TYPE_FOLDER : TYPE_TOPIC;
                }
                position -= count;
            }
            return IGNORE_ITEM_VIEW_TYPE;
        }

        /**
         * Uses the same walk again to choose the label. A header row shows the dictionary title in
         * bold over a translucent dark background (alpha 48).
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
            TextView text = (TextView) rootView.findViewById(R.id.text);
            boolean header = false;
            String label = null;
            for (int i = 0; i < cacheEntries.size(); i++) {
                if (isMultiDictionary()) {
                    if (position == 0) {
                        label = cacheEntries.get(i).title;
                        text.setTypeface(text.getTypeface(), Typeface.BOLD);
                        rootView.setBackgroundColor(Color.argb(48, 0, 0, 0));
                        break;
                    }
                    --position;
                }
                int count = cacheEntries.get(i).tree.size();
                if (position < count) {
                    label = cacheEntries.get(i).tree.labelAt(position);
                    if (cacheEntries.get(i).tree.hasChildren(position)) {
                        ImageView menuIcon = (ImageView) rootView.findViewById(R.id.menu_icon);

                        if (isMultiPane()) {
                            menuIcon.setImageResource(R.drawable.arrow_full_right);
                        } else {
                            menuIcon.setImageResource(R.drawable.arrow_full_right_black);
                        }
                        menuIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                position -= count;
            }
            // label stays null when the position is past the end, and it is passed to the
            // formatter as is.
            text.setText(SymbolTables.format(label, MSDictApp.getSymbolTypeface(getActivity())));
            if (header) {
                icon.setImageBitmap(null);
            } else {
                icon.setImageResource(android.R.color.transparent);
            }
            return rootView;
        }

        @Override
        public int getViewTypeCount() {
            return MAX_TYPES + 1;
        }

        @Override
        public boolean isEmpty() {
            // Also true before the first load, while cacheEntries is still null.
            return cacheEntries == null || cacheEntries.size() == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_HEADER;
        }
    }

    /**
     * Loads the special "locate" document of dictionary number index. Each loaded document adds a
     * CacheEntry to this chain's list, and each completion either queues the next dictionary or
     * ends the chain.
     */
    private class TocCacheTask extends CacheProgressTask {
        int index;
        /**
         * Set by onError; a failed task stops the chain, leaving cacheComplete false so the next
         * onCreate starts a new load.
         */
        boolean failed = false;
        // The list this chain fills; once a newer chain has replaced it, this chain stops.
        ArrayList<CacheEntry> entries = cacheEntries;

        TocCacheTask(Context context, int index) {
            // index must be within the manager's dictionary array.
            super(DictionaryManager.getInstance(context).getDictionaries()[index]
                    .getDataFile() + "?special&locate&idx=0");
            this.index = index;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }

        @Override
        public void onComplete() {
            // Refreshing after each dictionary lets rows appear as they load, including for a
            // failed or replaced chain.
            refreshAdapter();
            if (!failed && entries == cacheEntries) {
                ++index;
                DictionaryManager dm = DictionaryManager.getInstance(getActivity());
                if (index < dm.getDictionaries().length) {
                    dm.enqueue(new TocCacheTask(getContext(), index));
                } else {
                    // After the last dictionary the load is marked complete, the saved dictionary
                    // is selected once, and the first entry is opened.
                    cacheComplete = true;
                    startIndexing();
                    selectCurrent();
                }
            }
        }

        @Override
        public void onDocumentLoaded(String title, Node root, String url) {
            // Entries are keyed by the cached dictionary's data file, the url before its query,
            // and titled with that dictionary's title.
            CacheEntry entry = new CacheEntry(DictionaryManager.stripQuery(url),
                    title, root);
            entries.add(entry);
        }

        @Override
        public void onError(Throwable t) {
            // Recorded before the superclass handling so that the following onComplete stops the
            // chain.
            failed = true;
            super.onError(t);
        }
    }
}
