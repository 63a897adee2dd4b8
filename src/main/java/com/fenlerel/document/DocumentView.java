package com.fenlerel.document;

import android.graphics.Canvas;

import com.fenlerel.WordInfo;
import com.fenlerel.layout.Dimensioned;
import com.fenlerel.markup.Node;
import com.fenlerel.msdict.viewer.views.TextRenderer;
import com.fenlerel.text.Bounds;
import com.fenlerel.text.InlineObject;
import com.fenlerel.text.TextBlock;
import com.fenlerel.text.TextStyle;
import com.fenlerel.text.layout.LineLayout;
import com.fenlerel.text.layout.RunCursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lays a node tree out in lines as wide as the page and draws the part in view. A block node, a
 * break or the end of a nested block starts a new run of text; each run is broken into lines here
 * and placed and drawn by LineLayout. Positions are character offsets into the text of all runs,
 * an image counting as one character; coordinates are in unzoomed pixels.
 */
public class DocumentView {
	/** A range of the text and, for a link, its target. */
	public static class TextSpan {
		public int start, length;
		public String link;
	}

	public static class Element extends TextSpan {
	}

	/** A run: its characters with their widths, left edges and nodes. */
	static class Block extends TextBlock {
		int start;
		char[] text;
		int[] widths, xs;
		Node[] nodes;
	}

	/** A line of a block with its place in the document. */
	static class Row extends TextBlock.Line {
		Block block;
		int start, top;
	}

	private final TextRenderer renderer;
	private final LayoutOptions options;
	private final ArrayList<Block> blocks = new ArrayList<Block>();
	private final ArrayList<Row> rows = new ArrayList<Row>();
	private final HashMap<Node, Dimensioned> images = new HashMap<Node, Dimensioned>();
	private final HashMap<Node, Integer> nodeOffsets = new HashMap<Node, Integer>();
	private ImageLoader imageLoader;
	private Node document;
	private int layoutWidth, viewWidth, viewHeight, documentWidth, documentHeight, length;
	private int offsetX, offsetY, originX, originY, caret, anchor, startOffset = -1;

	/** The last argument is not used. */
	public DocumentView(TextRenderer renderer, LayoutOptions options, Object unused) {
		this.renderer = renderer;
		this.options = options;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setDocument(Node document) {
		layoutDocument(document, false);
	}

	/** Lays the document out; unless keepPosition it is shown from the top with no selection. */
	public void layoutDocument(Node document, boolean keepPosition) {
		this.document = document;
		if (!keepPosition) {
			offsetX = offsetY = caret = anchor = 0;
			startOffset = -1;
		}
		layout();
	}

	public void clear() {
		layoutDocument(null, false);
	}

	/** Lays the document out again, keeping the line of the start offset at the top. */
	public void reset() {
		int pos = startOffset >= 0 ? startOffset : getStartOffset();
		layout();
		goToPosition(pos);
	}

	/**
	 * Sets the visible size in document pixels; with layoutSize the page is also made that wide
	 * (unless the options fix its width) and laid out again.
	 */
	public void setViewSize(int width, int height, boolean layoutSize) {
		viewWidth = width;
		viewHeight = height;
		if (layoutSize && width != layoutWidth) {
			layoutWidth = width;
			reset();
		}
	}

	public int getDocumentWidth() {
		return documentWidth;
	}

	public int getDocumentHeight() {
		return documentHeight;
	}

	public int getLength() {
		return length;
	}

	// ---- layout

	private void layout() {
		blocks.clear();
		rows.clear();
		images.clear();
		nodeOffsets.clear();
		length = documentHeight = 0;
		int width = options.pageWidth > 0 ? options.pageWidth : layoutWidth;
		documentWidth = width;
		if (document == null || width <= 0)
			return;
		int y = margin(document, false);
		Node first = document, block = document;
		for (Node n = document.getNext(); ; n = n.getNext()) {
			Node nextBlock = n == null ? null : blockOf(n);
			if (n != null && !n.isBlock() && n.getType() != 11 && nextBlock == block)
				continue;
			y = addBlock(first, n, block, y, width);
			// close the blocks the next run is not in, then open the block it starts
			for (Node b = block; b != null && !contains(b, n); b = blockOf(b.getParent()))
				y += margin(b, true);
			if (n == null)
				break;
			if (n.isBlock())
				y += margin(n, false);
			first = n;
			block = nextBlock;
		}
		documentHeight = y;
		caret = Math.min(caret, length);
		anchor = Math.min(anchor, length);
	}

	private static Node blockOf(Node n) {
		while (n != null && !n.isBlock())
			n = n.getParent();
		return n;
	}

	private static boolean contains(Node ancestor, Node n) {
		for (; n != null; n = n.getParent())
			if (n == ancestor)
				return true;
		return false;
	}

	private int margin(Node block, boolean bottom) {
		TextStyle s = block.getStyle();
		return s == null || (s.flags & 2) == 0 ? 0 : renderer.toPixels(bottom ? s.marginBottom : s.marginTop);
	}

	/** Breaks the run from first up to end into lines from y down; returns the y below them. */
	private int addBlock(Node first, Node end, Node block, int y, int width) {
		Block b = new Block();
		b.first = first;
		b.end = end;
		b.start = length;
		b.top = y;
		int right = 0;
		for (Node n = block; n != null; n = blockOf(n.getParent())) {
			TextStyle s = n.getStyle();
			if (s != null && (s.flags & 2) != 0) {
				b.left += renderer.toPixels(s.marginLeft);
				right += renderer.toPixels(s.marginRight);
			}
		}
		b.width = Math.max(1, width - b.left - right);

		RunCursor rc = new RunCursor();
		rc.reset(first, end);
		int count = rc.advance(Integer.MAX_VALUE);
		b.charCount = count;
		b.text = new char[count];
		b.widths = new int[count];
		b.xs = new int[count];
		b.nodes = new Node[count];
		int[] ascents = new int[count], descents = new int[count];
		TextStyle style = new TextStyle();
		rc.reset(first, end);
		for (int k = 0; rc.getCurrent() != null; ) {
			Node node = rc.getCurrent();
			int n = node.getLength() - rc.getOffset();
			if (!nodeOffsets.containsKey(node))
				nodeOffsets.put(node, length + k);
			if (node.getType() == 1) {
				int shift = LineLayout.measureIndent(node, renderer);
				setFont(node, style);
				char[] chars = node.getChars();
				for (int i = 0; i < n; i++, k++) {
					b.text[k] = chars[rc.getOffset() + i];
					b.widths[k] = renderer.measureText(chars, rc.getOffset() + i, 1);
					ascents[k] = renderer.getAscent() + shift;
					descents[k] = -renderer.getDescent() - shift;
					b.nodes[k] = node;
				}
			} else {
				Dimensioned image = imageLoader == null ? null : imageLoader.getImage(node.getAttribute(1));
				InlineObject object = new InlineObject();
				if (image != null) {
					images.put(node, image);
					object.width = image.getWidth();
					ascents[k] = image.getHeight();
				}
				b.inlineObjects.put(node, object);
				b.text[k] = '\uFFFC';
				b.widths[k] = object.width;
				b.nodes[k++] = node;
			}
			rc.advance(n);
		}

		// greedy breaking after spaces, or anywhere in a word wider than the line
		int start = 0, lineWidth = 0, breakAt = -1, breakWidth = 0;
		for (int i = 0; i < count; i++) {
			if (lineWidth + b.widths[i] > b.width && i > start && b.text[i] != ' ') {
				boolean atSpace = breakAt > start;
				int stop = atSpace ? breakAt : i;
				y = addRow(b, start, stop, atSpace ? breakWidth : lineWidth, ascents, descents, y);
				lineWidth = 0;
				for (int j = stop; j < i; j++)
					lineWidth += b.widths[j];
				start = stop;
				breakAt = -1;
			}
			lineWidth += b.widths[i];
			if (b.text[i] == ' ') {
				breakAt = i + 1;
				breakWidth = lineWidth - b.widths[i];
			}
		}
		if (count > 0 || first.getType() == 10) {
			if (count == 0) {
				// an empty line is as high as its font
				setFont(first, style);
				ascents = new int[] { renderer.getAscent() };
				descents = new int[] { -renderer.getDescent() };
			}
			y = addRow(b, start, count, lineWidth, ascents, descents, y);
		}
		blocks.add(b);
		length += count;
		if (count > 0) {
			new Sink(b, false).layout.layoutLines(0, b.getLineCount());
		}
		return y;
	}

	private void setFont(Node node, TextStyle style) {
		style.reset();
		InlineObject.computeStyle(node, style, 69840, renderer);
		renderer.setFont(style.fontFace, style.fontSize, style.fontStyle, style.fontAttributes);
	}

	private int addRow(Block b, int start, int stop, int width, int[] ascents, int[] descents, int y) {
		Row row = new Row();
		int ascent = 0;
		for (int i = start; i < Math.max(stop, start + 1) && i < ascents.length; i++) {
			ascent = Math.max(ascent, ascents[i]);
			row.indent = Math.max(row.indent, descents[i]);
		}
		row.block = b;
		row.start = b.start + start;
		row.length = stop - start;
		row.width = width;
		row.height = ascent + row.indent;
		row.top = y;
		b.lines.addElement(row);
		rows.add(row);
		documentWidth = Math.max(documentWidth, b.left + width);
		return y + row.height;
	}

	/**
	 * Receives the runs LineLayout places: it notes where each character went or draws the run.
	 * A run's text lies on the baseline, the line's descent (the indent LineLayout passes, with the
	 * raise of a superscript) above the bottom of its line.
	 */
	private class Sink implements LineLayout.RunRenderer {
		final Block block;
		final boolean draw;
		final LineLayout layout;

		Sink(Block block, boolean draw) {
			this.block = block;
			this.draw = draw;
			layout = new LineLayout(block, renderer, this, false);
		}

		@Override
		public void drawRun(TextStyle style, Bounds bounds, int indent, char[] text, int offset, int length,
				boolean ltr) {
			int baseline = bounds.top + bounds.height - indent;
			int i = layout.getCursor().getConsumed();
			if (text == null) {
				Dimensioned image = images.get(layout.getCursor().getCurrent());
				block.xs[i] = bounds.left;
				if (draw && image != null)
					renderer.drawImage(image, bounds.left, baseline - image.getHeight());
			} else if (draw) {
				renderer.drawText(style, text, offset, length, bounds.left, baseline);
			} else {
				// right-to-left runs are placed from their right edge
				int x = ltr ? bounds.left : bounds.left + bounds.width;
				for (int end = i + length; i < end; i++) {
					if (!ltr)
						x -= block.widths[i];
					block.xs[i] = x;
					if (ltr)
						x += block.widths[i];
				}
			}
		}
	}

	// ---- drawing

	/** Paints the selection and the lines in view on the renderer's canvas, zoomed. */
	public void draw() {
		Canvas canvas = renderer.getCanvas();
		if (canvas == null)
			return;
		canvas.save();
		// the origin is the view's padding plus the offset, which is scrolled away here
		canvas.translate(originX - offsetX, originY - offsetY);
		canvas.scale(renderer.getZoom(), renderer.getZoom());
		int top = offsetY, bottom = offsetY + viewHeight;
		int from = getSelectionStart(), to = from + getSelectionLength();
		for (Row row : rows) {
			if (row.top + row.height <= top || row.top >= bottom)
				continue;
			Block b = row.block;
			for (int i = Math.max(from, row.start); i < Math.min(to, row.start + row.length); i++) {
				int x = b.xs[i - b.start];
				renderer.drawSelection(x, row.top, x + b.widths[i - b.start], row.top + row.height);
			}
		}
		for (Block b : blocks) {
			int first = -1, count = 0;
			for (int i = 0; i < b.getLineCount(); i++) {
				Row row = (Row) b.lines.elementAt(i);
				if (row.top + row.height > top && row.top < bottom && b.charCount > 0) {
					if (first < 0)
						first = i;
					count++;
				}
			}
			if (count > 0)
				new Sink(b, true).layout.layoutLines(first, count);
		}
		canvas.restore();
	}

	// ---- positions

	private Block blockAt(int offset) {
		for (Block b : blocks)
			if (offset >= b.start && offset < b.start + b.charCount)
				return b;
		return null;
	}

	/** The last row starting at or before offset. */
	private Row rowOf(int offset) {
		Row found = null;
		for (Row row : rows)
			if (row.start <= offset)
				found = row;
		return found;
	}

	/** The last row starting at or above y. */
	private Row rowAt(int y) {
		Row found = null;
		for (Row row : rows)
			if (row.top <= y)
				found = row;
		return found;
	}

	/** The character at x, y; with exact, -1 unless the point is on one, else the nearest. */
	public int getOffsetAt(int x, int y, boolean exact) {
		Row row = rowAt(y);
		if (row == null || y >= row.top + row.height)
			return exact ? -1 : length;
		Block b = row.block;
		for (int i = row.start - b.start, end = i + row.length; i < end; i++)
			if (exact ? x >= b.xs[i] && x < b.xs[i] + b.widths[i] : x < b.xs[i] + b.widths[i] / 2)
				return b.start + i;
		return exact ? -1 : row.start + row.length;
	}

	/** The text of a range, a new line between runs; images are left out. */
	public String getText(int start, int length, boolean unused) {
		StringBuilder sb = new StringBuilder();
		for (Block b : blocks) {
			int from = Math.max(start, b.start), to = Math.min(start + length, b.start + b.charCount);
			if (from >= to)
				continue;
			if (sb.length() > 0)
				sb.append('\n');
			for (int i = from; i < to; i++)
				if (b.text[i - b.start] != '\uFFFC')
					sb.append(b.text[i - b.start]);
		}
		return sb.toString();
	}

	private static Node linkOf(Node n) {
		while (n != null && n.getType() != 7)
			n = n.getParent();
		return n;
	}

	/** The link around the character at offset, or null. */
	public Element getLinkAt(int offset) {
		Block b = blockAt(offset);
		Node link = b == null ? null : linkOf(b.nodes[offset - b.start]);
		if (link == null)
			return null;
		int s = offset - b.start, e = s + 1;
		while (s > 0 && linkOf(b.nodes[s - 1]) == link)
			s--;
		while (e < b.charCount && linkOf(b.nodes[e]) == link)
			e++;
		Element element = new Element();
		element.start = b.start + s;
		element.length = e - s;
		element.link = link.getAttribute(1);
		return element;
	}

	/** The word around the character at offset, or null when it is not a letter or digit. */
	public Element getWordAt(int offset) {
		Block b = blockAt(offset);
		if (b == null || !Character.isLetterOrDigit(b.text[offset - b.start]))
			return null;
		int s = offset - b.start, e = s + 1;
		while (s > 0 && Character.isLetterOrDigit(b.text[s - 1]))
			s--;
		while (e < b.charCount && Character.isLetterOrDigit(b.text[e]))
			e++;
		Element element = new Element();
		element.start = b.start + s;
		element.length = e - s;
		return element;
	}

	public Element getElementAt(int offset) {
		return getWordAt(offset);
	}

	/** The attribute in force at the character at offset, such as its language (3). */
	public String getLanguage(int offset, int attribute) {
		Block b = blockAt(offset);
		return b == null ? null : b.nodes[offset - b.start].getInheritedAttribute(attribute);
	}

	public WordInfo getWordInfo(int offset, WordInfo info) {
		for (int i = 0; i < info.fields.length; i++)
			info.fields[i] = getLanguage(offset, i);
		return info;
	}

	/** The first character at or after the node named (attribute 2) name, or -1. */
	public int findAnchorOffset(String name) {
		for (Node n = document; n != null; n = n.getNext()) {
			if (name.equals(n.getAttribute(2))) {
				for (; n != null; n = n.getNext())
					if (nodeOffsets.containsKey(n))
						return nodeOffsets.get(n);
				return -1;
			}
		}
		return -1;
	}

	public int getFirstPosition() {
		return 0;
	}

	public int getLastPosition() {
		return length;
	}

	// ---- selection and caret

	public void setSelection(int caret, int anchor, boolean unused) {
		this.caret = Math.max(0, Math.min(caret, length));
		this.anchor = Math.max(0, Math.min(anchor, length));
	}

	public int getSelectionStart() {
		return Math.min(caret, anchor);
	}

	public int getSelectionLength() {
		return Math.abs(caret - anchor);
	}

	public int getCaretOffset() {
		return caret;
	}

	public int getCaretPosition() {
		return caret;
	}

	/** Moves the caret; with extend the selection then runs from the anchor to it. */
	public void setCaret(int position, boolean extend) {
		caret = Math.max(0, Math.min(position, length));
		if (!extend)
			anchor = caret;
	}

	public boolean moveForward(int count, boolean extend) {
		if (caret >= length)
			return false;
		setCaret(caret + count, extend);
		return true;
	}

	public boolean moveBackward(int count, boolean extend) {
		if (caret <= 0)
			return false;
		setCaret(caret - count, extend);
		return true;
	}

	public boolean moveLineUp(int count, boolean extend) {
		return moveLines(-count, extend);
	}

	public boolean moveLineDown(int count, boolean extend) {
		return moveLines(count, extend);
	}

	/** Moves the caret lines rows, keeping its x; false past the first or last row. */
	private boolean moveLines(int lines, boolean extend) {
		int index = rows.indexOf(rowOf(caret)) + lines;
		if (rows.isEmpty() || index < 0 || index >= rows.size())
			return false;
		Block b = blockAt(caret);
		int x = b == null ? 0 : b.xs[caret - b.start];
		Row row = rows.get(index);
		setCaret(getOffsetAt(x, row.top, false), extend);
		return true;
	}

	// ---- scrolling

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		startOffset = -1;
	}

	/** Where the view shows the offset point, in its own pixels. */
	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/** Scrolls the line holding pos to the top, as far as the document allows. */
	public void goToPosition(int pos) {
		Row row = rowOf(pos);
		setOffsetY(Math.max(0, Math.min(row == null ? 0 : row.top, documentHeight - viewHeight)));
	}

	/** The first character of the top line in view. */
	public int getStartOffset() {
		Row row = rowAt(offsetY);
		return row == null ? 0 : row.start;
	}

	public int getTopOffset() {
		return getStartOffset();
	}

	/** Keeps pos at the top over the next layout; with scroll it is also scrolled there now. */
	public void setStartOffset(int pos, boolean scroll) {
		startOffset = pos;
		if (scroll)
			goToPosition(pos);
	}

	/** Scrolls a line up; false at the top. */
	public boolean scrollUp(boolean byLine, boolean extend) {
		Row row = rowAt(offsetY);
		if (offsetY <= 0 || row == null)
			return false;
		int index = rows.indexOf(row);
		setOffsetY(row.top < offsetY || index == 0 ? row.top : rows.get(index - 1).top);
		return true;
	}

	/** Scrolls a line down; false at the bottom. */
	public boolean scrollDown(boolean byLine, boolean extend) {
		Row row = rowAt(offsetY);
		if (offsetY + viewHeight >= documentHeight || row == null)
			return false;
		setOffsetY(Math.min(row.top + row.height, documentHeight - viewHeight));
		return true;
	}

	/** Scrolls dx pixels towards the left edge (right for a negative dx); returns the move. */
	public int scrollHorizontally(int dx) {
		int x = Math.max(0, Math.min(offsetX - dx, documentWidth - viewWidth));
		int moved = offsetX - x;
		offsetX = x;
		return moved;
	}
}
