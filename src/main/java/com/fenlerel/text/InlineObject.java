package com.fenlerel.text;

import com.fenlerel.markup.Node;

/**
 * A non-text node laid out inside a line, such as an image.
 */
public class InlineObject {
	public int width;

	public int getWidth() {
		return width;
	}

	/**
	 * Fills style with the properties in mask that apply at node, the metrics' base style filling
	 * what the node's ancestors leave unset.
	 */
	public static void computeStyle(Node node, TextStyle style, int mask, TextMetrics metrics) {
		if (node != null)
			node.fillStyle(style, mask);
		style.inherit(metrics.getBaseStyle(), mask);
	}
}
