/*
 * Checks how TreeNode keeps folders ahead of entries whatever the insertion order, and how it
 * counts and finds entries by value. Moving, sorting and detaching must keep parents and counts
 * consistent.
 */
package com.fenlerel.msdict.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TreeNodeTest {

    @Test
    public void foldersStayFirstWhileEntriesAreMovedFoundDetachedAndSorted() {
        TreeNode root = new TreeNode("root", null, 0);
        root.addEntry("pear", "idx=2");
        root.addEntry("apple", "idx=1");
        root.addFolder("Fruit");
        assertEquals("Fruit", root.getTitleAt(0));
        assertEquals(2, root.countValued());
        // Valued nodes are counted in insertion order, so index 1 is apple, added after pear.
        assertEquals("apple", root.getNthValued(1).getTitle());

        TreeNode folder = root.getFolderChild(0);
        TreeNode apple = root.findByValue("idx=1");
        // moveTo returns the node's index in its new parent, which is 0 in an empty folder.
        assertEquals(0, apple.moveTo(folder));
        assertSame(folder, apple.getParent());
        // indexOfDescendant still finds apple inside the folder, at its index 0 there.
        assertEquals(0, root.indexOfDescendant("idx=1"));
        assertEquals(1, root.countValued());

        root.addEntry("banana", "idx=3");
        root.sortByTitle();
        assertEquals("Fruit", root.getTitleAt(0));
        assertEquals("banana", root.getTitleAt(1));
        assertEquals("pear", root.getTitleAt(2));

        apple.detach();
        assertNull(root.findByValue("idx=1"));
        assertEquals(0, folder.childCount());
    }
}
