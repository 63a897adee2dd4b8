/*
 * Keeps one bookmark tree in memory, loaded lazily from the bookmark preferences and written back
 * whole, with each node stored under keys built from its path. Nodes are marked by their expanded
 * flag, which the helpers here set, count and test across the tree. A refresh walks the marked
 * leaves whose titles carry a bracketed suffix and queues a dictionary lookup for each word. When
 * a lookup reports an entry index, the node's "&idx=" value is rewritten, the node is unmarked,
 * the tree is saved and the listener given to refreshBookmarks runs. reset makes the next getRoot
 * reload from preferences.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.engine.index.query.CacheRequest;
import com.fenlerel.msdict.viewer.dictionary.CacheProgressTask;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class BookmarkStore {

    /**
     * The cached tree shared by every caller; saveCurrent writes nothing while it is null.
     */
    private static TreeNode rootBookmarks = null;
    /**
     * Only the latest listener given to refreshBookmarks is kept, and it runs after every
     * page-index update, including updates from lookups queued by earlier refreshes.
     */
    private static Runnable changeListener;

    // Single tree strategy.
    public static TreeNode getRoot(Context context) {
       if(rootBookmarks == null) {
           SharedPreferences prefs = MSDictApp.getBookmarkPreferences(context);
           rootBookmarks = loadBookmarks(prefs);
           // An empty stored root title is replaced by the localized bookmarks title; this change
           // lives only in memory until the tree is saved.
           if (rootBookmarks.getTitle().length() == 0) {
               rootBookmarks.setTitle(context.getResources().getString(R.string.bookmarks_title));
           }
       }
        return rootBookmarks;
    }

    public static TreeNode loadBookmarks(SharedPreferences prefs) {
        return readNode(prefs, "");
    }

    private static TreeNode readNode(SharedPreferences prefs, String baseName) {
        // Keys are the path prefix plus a field; the root uses "", its second child "1", and that
        // child's first child "10". An index of ten or more is written in brackets, so the root's
        // eleventh child is "(10)"; a store saved before that is read at the plain key.
        String title = prefs.getString(baseName + "title", "");
        String url = prefs.getString(baseName + "url", null);
        // An empty stored url is read back as no url.
        if(url != null && url.length() == 0) {
            url = null;
        }
        int numChilds = prefs.getInt(baseName + "numChilds", 0);
        TreeNode retval = new TreeNode(title, url, numChilds);

        for(int i = 0; i < numChilds; i++) {
            String childName = childName(baseName, i);
            TreeNode child = readNode(prefs, prefs.contains(childName + "numChilds") ? childName : baseName + i);
            retval.insertChild(child, -1);
        }

        return retval;
    }

    public static void refreshBookmarks(Context ctx, Runnable listener) {
        changeListener = listener;
        refreshChildren(getRoot(ctx), ACTION_REFRESH, ctx);
    }

    private static void writeNode(SharedPreferences.Editor ed, TreeNode node, String baseName) {
        ed.putString(baseName + "title", node.getTitle());
        ed.putString(baseName + "url", node.getValue());
        ed.putInt(baseName + "numChilds", node.childCount());

        for(int i = 0; i < node.childCount(); i++) {
            writeNode(ed, node.getChild(i), childName(baseName, i));
        }
    }

    /** The key prefix of a node's i-th child, as readNode and writeNode both use it. */
    private static String childName(String baseName, int i) {
        // For example, baseName "1" with i 3 gives "13", and with i 12 gives "1(12)".
        return baseName + (i < 10 ? "" + i : "(" + i + ")");
    }

    private static final int ACTION_SELECT = 0;
    private static final int ACTION_REFRESH = 1;

    private static void refreshChildren(TreeNode target, int action, Context context) {
        if (target != null) {
            for (int i = 0; i < target.childCount(); i++) {
                TreeNode child = target.getChild(i);
                if (child != null) {
                    // Refresh child children first.
                    refreshChildren(child, action, context);
                    applyAction(child, action, context);
                }
            }
        }
    }

    public static boolean saveTree(SharedPreferences prefs, TreeNode node) {
        // The editor is cleared first, so keys of nodes removed since the last save do not linger.
        // commit writes synchronously and returns whether it succeeded.
        SharedPreferences.Editor ed = prefs.edit().clear();
        writeNode(ed, node, "");
        return ed.commit();
    }

    /**
     * Lookup task for one marked leaf. It queries the leaf's word as a CacheRequest of type 2 on
     * the leaf's url and writes the reported entry index back into that leaf.
     */
    private static class BookmarkPageSelector extends CacheProgressTask {
        private Context context;
        private TreeNode node;

        public BookmarkPageSelector(Context ctx, TreeNode node, String url, String word) {
            super(buildUrl(url, word));
            this.context = ctx;
            this.node = node;
        }

        private static String buildUrl(String base, String word) {
            CacheRequest req = new CacheRequest();
            req.setType((byte) 2);
            req.setQuery(word);
            return base + "?" + req.toString();
        }

        /**
         * Replaces everything from the last "&idx=" onward; for example, "a&idx=3&x=1" with
         * pageIndex 7 becomes "a&idx=7". A value without "&idx=" is left as is, and then nothing
         * is saved or notified.
         */
        private static void updatePageIndex(TreeNode target, Context ctx, int pageIndex) {
            String value = target.getValue();
            if(value != null) {
                int sub_end = value.lastIndexOf("&idx=");
                if(sub_end != -1) {
                    value = value.substring(0, sub_end);
                    value += "&idx=" + pageIndex;
                    target.setValue(value);

                    // Collapse after refresh.
                    target.setExpanded(false);

                    saveCurrent(ctx);
                    if(changeListener != null) {
                        changeListener.run();
                    }
                }
            }
        }

        @Override
        public void onEntryIndex(int pageIndex) {
            updatePageIndex(node, context, pageIndex);
        }

        @Override
        protected Context getContext() {
            return context;
        }
    }

    private static void applyAction(TreeNode target, int action, Context ctx) {
        switch(action) {
            case ACTION_SELECT:
                // Selecting marks leaves only; folders are never marked.
                if(!target.isFolder()) {
                    target.setExpanded(true);
                }
                break;
            case ACTION_REFRESH:
                // Only marked leaves are refreshed, and only when the title contains " (" and the
                // url is still non-null after its query is stripped. For example, "apple (3)" is
                // looked up as "apple". The node changes only when the queued task reports its
                // index.
                if(target.isExpanded() && !target.isFolder()) {
                    String url = target.getValue();
                    url = DictionaryManager.stripQuery(url);
                    String title = target.getTitle();
                    int sub_end = title.lastIndexOf(" (");
                    if(sub_end != -1 && url != null) {
                        title = title.substring(0, sub_end);
                        BookmarkPageSelector selector = new BookmarkPageSelector(ctx, target, url, title);
                        DictionaryManager.getInstance(ctx).enqueue(selector);
                    }
                }
                break;

        }
    }

    /**
     * Counts marked nodes but descends only into marked children. For example, a marked folder
     * holding two marked leaves next to an unmarked folder holding one gives 3.
     */
    public static int countExpanded(TreeNode target, Context ctx) {
        int retval = 0;
        if (target != null) {
            for (int i = 0; i < target.childCount(); i++) {
                TreeNode child = target.getChild(i);
                if (child != null && child.isExpanded()) {
                    retval += 1 + countExpanded(child, ctx);
                }
            }
        }
        return retval;
    }

    public static void selectAll(Context ctx) {
        refreshChildren(getRoot(ctx), ACTION_SELECT, ctx);
    }

    /**
     * Drops the loaded tree, so that the next getRoot reads it from preferences again.
     */
    public static void reset(Context ctx) {
        rootBookmarks = null;
    }

    public static void saveCurrent(Context ctx) {
        if(rootBookmarks != null) {
            SharedPreferences prefs = MSDictApp.getBookmarkPreferences(ctx);
            saveTree(prefs, rootBookmarks);
        }
    }

    public static boolean hasSelection(Context ctx) {
        return anySelected(getRoot(ctx), ctx);
    }

    /**
     * Unlike countExpanded, this also searches below unmarked nodes, and it stops at the first
     * marked node found.
     */
    public static boolean anySelected(TreeNode target, Context ctx) {
        boolean retval = false;
        if(target != null) {
            for(int i = 0; !retval && i < target.childCount(); i++) {
                TreeNode child = target.getChild(i);
                if(child != null) {
                    retval = child.isExpanded() || anySelected(child, ctx);
                }
            }
        }
        return retval;
    }

    public static int countBookmarks(Context ctx) {
        // Uses countExpanded's rule, so marked nodes inside unmarked folders are not counted.
        return countExpanded(getRoot(ctx), ctx);
    }
}
