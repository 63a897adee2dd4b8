package com.fenlerel.text;

import com.fenlerel.markup.Node;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A run of nodes, from the first node up to (not including) the end node, broken into lines.
 */
public class TextBlock {
	public static class Line {
		public int length;
		public int height;
		public int width;
		public int indent;
	}

	public Vector lines = new Vector();
	public Node first, end;
	public int charCount;
	public int left, top, width;
	public int indentWidth;
	public Hashtable inlineObjects = new Hashtable();

	/**
	 * The node after node in document order, or null on reaching end.
	 */
	public static Node nextNode(Node node, Node end) {
		Node next = node.getNext();
		return next == end ? null : next;
	}

	public Node getFirstNode() {
		return first;
	}

	public Node getEndNode() {
		return end;
	}

	public int getCharCount() {
		return charCount;
	}

	public InlineObject getInlineObject(Node node) {
		return (InlineObject) inlineObjects.get(node);
	}

	public int getLineCount() {
		return lines.size();
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getIndentWidth(int level) {
		return level * indentWidth;
	}
}
