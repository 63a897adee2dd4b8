package com.fenlerel.text;

/**
 * A set of style properties; a property counts only when its bit is set in flags:
 * 0x1 direction, 0x2 margins, 0x4 alignment, 0x10 fontFace, 0x20 position, 0x40 fontStyle,
 * 0x80 textTransform, 0x200 color, 0x800 baseline, 0x1000 fontSize, 0x2000 decoration,
 * 0x10000 fontAttributes, 0x20000 indentLevel.
 */
public class TextStyle {
	public int flags;
	public int direction;
	public int marginLeft, marginTop, marginRight, marginBottom;
	public int alignment;
	public int fontFace;
	public int position;
	public int fontStyle;
	public int textTransform;
	public long color;
	public int baseline;
	public int fontSize;
	public int decoration;
	public int fontAttributes;
	public int indentLevel;

	public void reset() {
		flags = 0;
	}

	/**
	 * Copies from parent the properties selected by mask that this style does not set yet.
	 */
	public void inherit(TextStyle parent, int mask) {
		int m = mask & parent.flags & ~flags;
		if ((m & 0x1) != 0) direction = parent.direction;
		if ((m & 0x2) != 0) {
			marginLeft = parent.marginLeft;
			marginTop = parent.marginTop;
			marginRight = parent.marginRight;
			marginBottom = parent.marginBottom;
		}
		if ((m & 0x4) != 0) alignment = parent.alignment;
		if ((m & 0x10) != 0) fontFace = parent.fontFace;
		if ((m & 0x20) != 0) position = parent.position;
		if ((m & 0x40) != 0) fontStyle = parent.fontStyle;
		if ((m & 0x80) != 0) textTransform = parent.textTransform;
		if ((m & 0x200) != 0) color = parent.color;
		if ((m & 0x800) != 0) baseline = parent.baseline;
		if ((m & 0x1000) != 0) fontSize = parent.fontSize;
		if ((m & 0x2000) != 0) decoration = parent.decoration;
		if ((m & 0x10000) != 0) fontAttributes = parent.fontAttributes;
		if ((m & 0x20000) != 0) indentLevel = parent.indentLevel;
		flags |= m;
	}
}
