package com.fenlerel.markup;

import com.fenlerel.text.TextStyle;

/**
 * A node of a markup tree: an article, a list of matches, a contents tree or a document built by
 * the viewer. Types: 0 root, 1 text, 2 section, 3 span, 4 bold, 5 italic, 6 image, 7 link, 8 list,
 * 9 item, 10 empty line, 11 break, 12 paragraph, 13 title. Attributes: 0 style class, 1 link or
 * image source, 2 alternate key, 3 language.
 */
public class Node {
	private static final String[] NAMES = { "body", null, "div", "span", "b", "i", "img", "a",
			"ul", "li", "br", "br", "p", "h1" };

	private final short type;
	private Node parent, firstChild, lastChild, nextSibling;
	private String[] attributes;
	private String text;
	private TextStyle style;

	protected Node(int type) {
		this.type = (short) type;
	}

	public static Node create(int type) {
		return new Node(type);
	}

	/**
	 * The element name a style sheet uses for a node type, or null for text and unknown types.
	 */
	public static String getStyleName(int type) {
		return type >= 0 && type < NAMES.length ? NAMES[type] : null;
	}

	public short getType() {
		return type;
	}

	public Node getParent() {
		return parent;
	}

	public Node getFirstChild() {
		return firstChild;
	}

	public Node getLastChild() {
		return lastChild;
	}

	public Node getNextSibling() {
		return nextSibling;
	}

	public Node getChild(int index) {
		Node c = firstChild;
		while (c != null && index-- > 0)
			c = c.nextSibling;
		return c;
	}

	/**
	 * The next node in document order: the first child, else the next sibling of this node or of
	 * its nearest ancestor that has one.
	 */
	public Node getNext() {
		if (firstChild != null)
			return firstChild;
		for (Node n = this; n != null; n = n.parent)
			if (n.nextSibling != null)
				return n.nextSibling;
		return null;
	}

	/** The first section child, which holds an article's text below its title. */
	public Node getBody() {
		for (Node c = firstChild; c != null; c = c.nextSibling)
			if (c.type == 2)
				return c;
		return null;
	}

	public Node addChild(int type) {
		return append(new Node(type));
	}

	/**
	 * Moves node, with its subtree, to the end of this node's children and returns it.
	 */
	public Node append(Node node) {
		if (node.parent != null) {
			Node prev = null;
			for (Node c = node.parent.firstChild; c != node; c = c.nextSibling)
				prev = c;
			if (prev == null)
				node.parent.firstChild = node.nextSibling;
			else
				prev.nextSibling = node.nextSibling;
			if (node.parent.lastChild == node)
				node.parent.lastChild = prev;
		}
		node.parent = this;
		node.nextSibling = null;
		if (lastChild == null)
			firstChild = node;
		else
			lastChild.nextSibling = node;
		lastChild = node;
		return node;
	}

	public boolean isBlock() {
		switch (type) {
		case 0: case 2: case 8: case 9: case 10: case 12: case 13:
			return true;
		default:
			return false;
		}
	}

	public void setStyle(TextStyle style) {
		this.style = style;
	}

	public TextStyle getStyle() {
		return style;
	}

	/**
	 * Fills out with the properties in mask set by this node's style or, failing that, by the
	 * nearest ancestor's.
	 */
	public void fillStyle(TextStyle out, int mask) {
		for (Node n = this; n != null; n = n.parent)
			if (n.style != null)
				out.inherit(n.style, mask);
	}

	/** The style sheet name of this node, used as the prefix of its class styles. */
	public String getInflection() {
		return getStyleName(type);
	}

	public void setAttribute(int id, String value) {
		if (attributes == null || attributes.length <= id) {
			String[] a = new String[Math.max(id + 1, 4)];
			if (attributes != null)
				System.arraycopy(attributes, 0, a, 0, attributes.length);
			attributes = a;
		}
		attributes[id] = value;
	}

	public String getAttribute(int id) {
		return attributes != null && id < attributes.length ? attributes[id] : null;
	}

	/** The attribute as set on this node or on its nearest ancestor that has it. */
	public String getInheritedAttribute(int id) {
		for (Node n = this; n != null; n = n.parent)
			if (n.getAttribute(id) != null)
				return n.getAttribute(id);
		return null;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Puts the text in a new child of the given type, e.g. 4 for bold. */
	public void setText(int type, String text) {
		addChild(type).addChild(1).setText(text);
	}

	public void appendText(String more) {
		text = text == null ? more : text + more;
	}

	/** The characters a node takes in a line: its text, 1 for an image, else none. */
	public int getLength() {
		return type == 1 ? (text == null ? 0 : text.length()) : type == 6 ? 1 : 0;
	}

	public char[] getChars() {
		return text == null ? new char[0] : text.toCharArray();
	}

	/** The subtree as HTML, one element per named node, without attributes. */
	@Override
	public String toString() {
		if (type == 1)
			return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		StringBuilder sb = new StringBuilder();
		String name = getStyleName(type);
		if (name != null)
			sb.append('<').append(name).append('>');
		for (Node c = firstChild; c != null; c = c.nextSibling)
			sb.append(c);
		if (name != null)
			sb.append("</").append(name).append('>');
		return sb.toString();
	}
}
