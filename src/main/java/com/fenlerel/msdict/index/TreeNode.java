/*
 * Tree of titled nodes where a node with a null value is a folder and any other node is a leaf
 * carrying a key. Children live in a list created on first need, and each child keeps only a weak
 * reference to its parent, so getParent returns null once the parent is no longer held elsewhere.
 * addFolder and addEntry keep folders ahead of leaves, and every sort comparator puts folders
 * first as well, ordering only within each group. findByValue and indexOfDescendant search the
 * children depth-first.
 */
package com.fenlerel.msdict.index;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Provides functionality for a node in a tree.
 */
public class TreeNode {
    /** the children of this node */
    private ArrayList<TreeNode> children = null;
    /** a reference to the parent */
    private WeakReference<TreeNode> parentRef = null;
    /** the folder or entry title */
    private String title;
    /** the key, null for folders */
    private String value;
    /** the position of this node inside the parent array */
    private int index;
    /** the expanded/collapsed state of this node */
    private boolean expanded;

    /**
     * Constructs a TreeNode with the given title, value and children capacity.
     */
    public TreeNode(String t, String v, int childrenCapacity) {
        title = t;
        value = v;
        // A capacity of zero or less leaves the list null until insertChild creates it.
        if (childrenCapacity > 0)
            children = new ArrayList<TreeNode>(childrenCapacity);
    }

    /** if necessary creates the children array list */
    private void ensureChildren() {
        if (children == null)
            children = new ArrayList<TreeNode>(1);
    }

    public final int childCount() {
        return children != null ? children.size() : 0;
    }

    /**
     * Returns null when the child is a leaf. Callers must keep index below childCount(), because
     * the list may be null.
     */
    public TreeNode getFolderChild(int index) {
        TreeNode c = children.get(index);
        return c.value != null ? null : c;
    }

    /**
     * Pre-order search that checks this node, then each child's subtree in order, and returns the
     * first match. Folders never match because their value is null.
     */
    public TreeNode findByValue(String needle) {
        TreeNode r = null;
        if (getValue() != null && needle.equals(getValue()))
            r = this;
        else {
            int numChildren = childCount();
            for (int i = 0; i < numChildren; i++)
                if ((r = getChild(i).findByValue(needle)) != null)
                    break;
        }
        return r;
    }

    /**
     * Returns the position of the direct child whose subtree holds the value, or -1 when the value
     * is null or no subtree holds it.
     */
    public int indexOfDescendant(String value) {
        int retval = -1;
        if (value != null) {
            int numChildren = childCount();
            for (int i = 0; i < numChildren; i++)
                if (getChild(i).findByValue(value) != null) {
                    retval = i;
                    break;
                }
        }
        return retval;
    }

    /**
     * Like getValueAt and getChild, this needs an existing child at index.
     */
    public String getTitleAt(int index) {
        return children.get(index).title;
    }

    public String getValueAt(int index) {
        return children.get(index).value;
    }

    public boolean isFolder() {
        return value == null;
    }

    public TreeNode getChild(int index) {
        return children.get(index);
    }

    public void insertChild(TreeNode node, int index) {
        ensureChildren();
        // A negative index appends at the end.
        if (index >= 0)
            children.add(index, node);
        else
            children.add(node);

        node.setIndex(children.size() - 1);
        // The parent is held weakly, so a child never keeps its parent alive.
        node.parentRef = new WeakReference<TreeNode>(this);
    }

    /**
     * Needs a live parent. The node goes into folder before its first leaf, or at the end if there
     * is none, and that position is returned.
     */
    public int moveTo(TreeNode folder) {
        int posInTarget;
        getParent().removeChild(indexInParent());
        // find the first empty place
        for (posInTarget = 0; posInTarget < folder.childCount(); posInTarget++)
            if (folder.getFolderChild(posInTarget) == null)
                break;
        folder.insertChild(this, posInTarget);
        return posInTarget;
    }

    public void setIndex(int newIndex) {
        index = newIndex;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Inserts an empty folder.
     */
    public void addFolder(String s) {
        TreeNode child = new TreeNode(s, null, 0);
        insertChild(child, 0);
    }

    /**
     * Adds a leaf to the tree.
     */
    public void addEntry(String s, String v) {
        TreeNode child = new TreeNode(s, v, 0);
        int pos = -1;

        // Finds the first leaf: with children [folder, folder, leaf], pos is 2 and the new leaf
        // goes before the old one; with [folder, folder], pos reaches size and becomes -1, so the
        // leaf is appended.
        if (children != null) {
            for (pos = 0; pos < children.size() && children.get(pos).value == null; pos++)
                ;
            if (pos == children.size())
                pos = -1;
        }

        insertChild(child, pos);
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean value) {
        this.expanded = value;
    }

    /**
     * Deep copy of the node.
     */
    public TreeNode deepCopy() {
        // The copy starts with expanded false, and insertChild sets each copied child's parent to
        // the new node.
        TreeNode thisNode = new TreeNode(getTitle(), getValue(), childCount());

        if (children != null) {
            for (TreeNode child : this.children) {
                thisNode.insertChild(child.deepCopy(), -1);
            }
        }

        return thisNode;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String newTitle) {
        title = newTitle;
    }

    public TreeNode getNthValued(int i) {
        int counter = 0;
        for (int n = 0; n < childCount(); n++) {
            TreeNode curr = getChild(n);
            // Folder children, whose value is null, are not counted. The count is 1-based: i equal
            // to 1 returns the first valued child.
            if (curr.getValue() != null && curr.getValue().length() > 0)
                counter++;
            if (counter == i)
                return curr;
        }
        return null;
    }

    @Override
    public Object clone() {
        return deepCopy();
    }

    /**
     * Gets the parent node.
     */
    public final TreeNode getParent() {
        // The referent is cleared once the parent is collected, so this can return null even when
        // parentRef is set.
        return parentRef == null ? null : parentRef.get();
    }

    /**
     * Removes this node from its parent.
     */
    public void detach() {
        getParent().children.remove(this);
    }

    /**
     * Removes all children.
     */
    public void clearChildren() {
        if (children != null)
            children.clear();
    }

    /**
     * Sorts the children by title.
     */
    public void sortByTitle() {
        if (children != null) {
            // Titles compare after lowercasing. An empty or null title compares equal to any other
            // title.
            Collections.sort(children, new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode a1, TreeNode a2) {
                    if (a1.isFolder() && !a2.isFolder())
                        return -1;
                    if (!a1.isFolder() && a2.isFolder())
                        return 1;

                    if (TextUtils.isEmpty(a1.title) || TextUtils.isEmpty(a2.title))
                        return 0;
                    return a1.title.toLowerCase().compareTo(a2.title.toLowerCase());
                }
            });
        }
    }

    /**
     * Sorts the children by title, descending.
     */
    public void sortByTitleDesc() {
        if (children != null) {
            Collections.sort(children, new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode a1, TreeNode a2) {
                    if (a1.isFolder() && !a2.isFolder())
                        return -1;
                    if (!a1.isFolder() && a2.isFolder())
                        return 1;

                    if (TextUtils.isEmpty(a1.title) || TextUtils.isEmpty(a2.title))
                        return 0;
                    // Negating reverses only the title order; folders still come first.
                    return -a1.title.toLowerCase().compareTo(a2.title.toLowerCase());
                }
            });
        }
    }

    /**
     * Sorts the children by index, ascending.
     */
    public void sortByIndex() {
        if (children != null) {
            Collections.sort(children, new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode a1, TreeNode a2) {
                    if (a1.isFolder() && !a2.isFolder())
                        return -1;
                    if (!a1.isFolder() && a2.isFolder())
                        return 1;

                    // Orders by the stored index field, which insertChild sets from the list size
                    // at insertion.
                    return a1.index - a2.index;
                }
            });
        }
    }

    /**
     * Sorts the children by index, descending.
     */
    public void sortByIndexDesc() {
        if (children != null) {
            Collections.sort(children, new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode a1, TreeNode a2) {
                    if (a1.isFolder() && !a2.isFolder())
                        return -1;
                    if (!a1.isFolder() && a2.isFolder())
                        return 1;

                    return a2.index - a1.index;
                }
            });
        }
    }

    /**
     * Compares children by identity instead of reading the index field, so the result holds after
     * a sort.
     */
    public int indexInParent() {
        if (parentRef != null) {
            TreeNode parent = getParent();
            for (int i = 0; i < parent.childCount(); i++)
                if (parent.getChild(i) == this)
                    return i;
        }
        return -1;
    }

    /**
     * Removes a child.
     */
    public void removeChild(int pos) {
        children.remove(pos);
    }

    /**
     * Gets the number of children that have a value (leaves).
     */
    public int countValued() {
        int numFolders = childCount();
        // Starts from the total and subtracts one for each folder child found.
        for (int i = numFolders - 1; i >= 0; i--)
            if (getFolderChild(i) != null)
                numFolders--;

        return numFolders;
    }
}
