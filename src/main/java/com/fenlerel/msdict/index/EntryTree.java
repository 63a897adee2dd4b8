/*
 * Wraps a markup node tree whose entries are type 9 nodes held under a type 8 container, and
 * answers position-based and key-based queries over them. size, nodeAt and the methods built on
 * them look only at the direct children of the container that is root's last child. findByKey and
 * findRecord instead walk every node reachable from first through getNext and match the label
 * returned by readAltLabel. subtree passes on the same first node, so key lookups from a subtree
 * still start from the outer tree's starting point.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.Ref;
import com.fenlerel.util.debug.Assertions;
import com.fenlerel.markup.Node;
import com.fenlerel.msdict.viewer.dictionary.NodeText;

public class EntryTree {
	Node first; // node where the key lookups start walking
	Node root;

	public EntryTree() {
	}

	public EntryTree(Node root) {
		setRoot(root);
	}

	/**
	 * Used by subtree to narrow root to one entry while keeping the outer tree's first node.
	 */
	private EntryTree(Node first, Node root) {
		this.first = first;
		this.root = root;
	}

	// parses a link of the form "rec://<key><separator><offset>"
	protected static boolean parseRecordRef(Node node,
											Ref recKey, Ref recOfs) {
		Assertions.assertTrue(node != null);
		Assertions.assertTrue(node.getType() == 9);
		Node c = node.getFirstChild();
		Assertions.assertTrue(c != null);
		Assertions.assertTrue(c.getType() == 1
				|| c.getType() == 7);
		Assertions.assertTrue(c.getNextSibling() == null
				|| c.getNextSibling().getType() == 8);
		// Only a type 7 child with attribute 1 yields a reference; a bare type 1 child returns
		// false and leaves both Refs untouched.
		if (c.getType() == 7) {
			String content = c.getAttribute(1);
			if (content != null) {
				Assertions.assertTrue(content.startsWith("rec://"));
				int i = 6;
				recKey.value = 0;
				for (; content.charAt(i) >= '0'
						&& content.charAt(i) <= '9'; ++i) {
					recKey.value = recKey.value * 10;
					recKey.value += content.charAt(i) - '0';
				}
				++i;
				recOfs.value = 0;
				for (; i < content.length() && content.charAt(i) >= '0'
						&& content.charAt(i) <= '9'; ++i) {
					recOfs.value = recOfs.value * 10;
					recOfs.value += content.charAt(i) - '0';
				}
				return true;
			}
		}
		return false;
	}

	protected static String readLabel(Node nd) {
		Assertions.assertTrue(nd != null);
		Assertions.assertTrue(nd.getType() == 9);
		Node c = nd.getFirstChild();
		Assertions.assertTrue(c != null);
		Assertions.assertTrue(c.getNextSibling() == null
				|| c.getNextSibling().getType() == 8);
		if (c.getType() == 7) {
			c = c.getFirstChild();
			Assertions.assertTrue(c != null && c.getNextSibling() == null);
		}
		Assertions.assertTrue(c.getType() == 1);
		return NodeText.getText(c);
	}

	protected static String readAltLabel(Node nd) {
		Assertions.assertTrue(nd != null);
		Assertions.assertTrue(nd.getType() == 9);
		Node c = nd.getFirstChild();
		Assertions.assertTrue(c != null);
		Assertions.assertTrue(c.getNextSibling() == null
				|| c.getNextSibling().getType() == 8);
		// A type 7 child's attribute 2 takes priority; otherwise the text of its inner node is
		// used, just as readLabel would return.
		if (c.getType() == 7) {
			if (c.getAttribute(2) != null)
				return c.getAttribute(2);
			c = c.getFirstChild();
		}
		Assertions.assertTrue(c != null);
		Assertions.assertTrue(c.getType() == 1);
		return NodeText.getText(c);
	}

	public int size() {
		if (root == null)
			return 0;
		Assertions.assertTrue(root.getType() == 0
				|| root.getType() == 9);
		Node list = root.getLastChild();
		Assertions.assertTrue(list != null);
		// A root whose last child is not a type 8 container holds no entries.
		if (list.getType() != 8)
			return 0;
		int count = 0;
		Node nd = list.getFirstChild();
		while (nd != null) {
			Assertions.assertTrue(nd.getType() == 9);
			nd = nd.getNextSibling();
			++count;
		}
		return count;
	}

	public String labelAt(int index) {
		Node nd = nodeAt(index);
		return readLabel(nd);
	}

	public String findByKey(String key) {
		if (key == null)
			return null;
		Node nd = first;
		while (nd != null) {
			// Nodes other than entries are passed over; the first entry whose alternative label
			// equals key wins, so later entries with the same key are never reached.
			if (nd.getType() == 9) {
				String nk = readAltLabel(nd);
				if (nk != null && nk.compareTo(key) == 0)
					return readLabel(nd);
			}
			nd = nd.getNext();
		}
		return null;
	}

	public void setRoot(Node root) {
		// Both fields are cleared first so a null root leaves an empty tree, where size returns 0
		// and key lookups find nothing.
		first = null;
		this.root = null;
		if (root == null)
			return;
		Assertions.assertTrue(root.getType() == 0
				&& root.getLastChild() != null);
		Assertions.assertTrue(root.getLastChild() == root.getFirstChild());
		Assertions.assertTrue(root.getLastChild().getType() == 8);
		this.root = root;
		first = root;
	}

	public boolean findRecord(String key, Ref recKey, Ref recOfs) {
		if (key == null)
			return false;
		Node nd = first;
		while (nd != null) {
			if (nd.getType() == 9) {
				String nk = readAltLabel(nd);
				if (nk != null && nk.compareTo(key) == 0)
					return parseRecordRef(nd, recKey, recOfs);
			}
			nd = nd.getNext();
		}
		return false;
	}

	public String keyAt(int index) {
		Node nd = nodeAt(index);
		return readAltLabel(nd);
	}

	public EntryTree subtree(int index) {
		Assertions.assertTrue(hasChildren(index));
		Node nd = nodeAt(index);
		return new EntryTree(first, nd);
	}

	public boolean hasChildren(int index) {
		Node nd = nodeAt(index);
		// Same test size applies to a root: a trailing type 8 child means this entry holds nested
		// entries.
		return nd.getLastChild().getType() == 8;
	}

	protected Node nodeAt(int index) {
		// Walks index siblings from the container's first child, so each call costs time linear in
		// index.
		Assertions.assertTrue(index < size());
		Assertions.assertTrue(root.getType() == 0
				|| root.getType() == 9);
		Node nd = root.getLastChild().getFirstChild();
		while (index > 0) {
			nd = nd.getNextSibling();
			--index;
		}
		return nd;
	}
}
