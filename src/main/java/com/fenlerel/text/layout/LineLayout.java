/*
 * Draws the lines of a TextBlock as runs handed to a RunRenderer, splitting each line into
 * left-to-right and right-to-left stretches. The constructor places a shared RunCursor at the
 * block's first node and computes the paragraph style once. layoutLines walks the line records and
 * calls layoutSegment for each drawn line. layoutSegment sets the starting x from indent and
 * alignment and the height from the baseline setting, then alternates findRunBoundary,
 * measureChars and the two draw methods. Measuring works on private cursor copies, while drawing
 * moves the shared cursor, so lines must be processed in order.
 */
package com.fenlerel.text.layout;

import com.fenlerel.text.Bounds;
import com.fenlerel.text.InlineObject;
import com.fenlerel.text.TextBlock;
import com.fenlerel.text.TextMetrics;
import com.fenlerel.markup.Node;
import com.fenlerel.text.TextStyle;
import com.fenlerel.util.debug.Assertions;

public class LineLayout
{
	TextBlock			source;
	TextMetrics	metrics;
	RunRenderer		sink;
	boolean			skipBidi;

	/**
	 * Within this class, only layoutLines and the two draw methods move it, so each character is
	 * passed exactly once per layout.
	 */
	RunCursor		cursor;
	
	// caches
	TextStyle	style;
	/**
	 * Reused for every run, so a style handed to drawRun is overwritten by the next run.
	 */
	TextStyle	scratch = null;
	/**
	 * Reused by obtainBounds in drawRuns; drawRunsReversed creates a new Bounds for each run
	 * instead.
	 */
	Bounds	bounds = null;

	public LineLayout(TextBlock source, TextMetrics metrics, RunRenderer sink, boolean skipBidi)
	{
		this.source = source;
		this.metrics = metrics;
		this.sink = sink;
		this.skipBidi = skipBidi;

		cursor = new RunCursor();
		// The reset call sits in the argument, which Java evaluates even when assertions are
		// disabled, so the cursor is positioned either way. The assertion requires a non-empty
		// node unless the block has no characters.
		Assertions.assertTrue(
			cursor.reset(source.getFirstNode(), source.getEndNode()) || (source.getCharCount() == 0));

		style = new TextStyle();
		InlineObject.computeStyle(
			source.getFirstNode(), style, 133125, metrics);
	}

	/**
	 * Climbs from the node through its parents and sums a shift for each style with flag 0x20 set:
	 * position 1 adds half of ascent minus descent, rounded up, and position 2 subtracts it. For
	 * example, ascent 12 and descent 3 give (9 + 1) / 2 = 5. Each step changes the font set on the
	 * shared metrics.
	 */
	public static int measureIndent(Node anchor, TextMetrics metrics)
	{
		int shift = 0; // accumulated vertical offset
		
		for (; (anchor != null); anchor = anchor.getParent())
		{
			TextStyle nodeStyle = anchor.getStyle();
			if ((nodeStyle != null) && ((nodeStyle.flags & 0x20) != 0))
			{
				TextStyle temp = new TextStyle(); 
				switch(nodeStyle.position) {
				case 0:
					break;
					
				case 1:
					// raise by half the font height
					temp.reset();
					anchor.fillStyle(temp, 69840);
					metrics.setFont(temp.fontFace, temp.fontSize, temp.fontStyle, temp.fontAttributes);
					shift += (((metrics.getAscent()-metrics.getDescent()) + 1) / 2);
					break;
					
				case 2:
					// lower by half the font height
					temp.reset();
					anchor.fillStyle(temp, 69840);
					metrics.setFont(temp.fontFace, temp.fontSize, temp.fontStyle, temp.fontAttributes);
					shift -= (((metrics.getAscent()-metrics.getDescent()) + 1) / 2);
					break;
					
				default:
					Assertions.assertTrue(false);
					break;
				} // switch 
			}
		}

		// return total offset
		return shift;
	}

	/**
	 * Everything below 'A' (digits, space, punctuation, control characters), plus '[' and ']',
	 * counts as direction-neutral.
	 */
	static boolean isWeakChar(char ch)
	{
		return (ch < 'A') || (ch == '[') || (ch == ']');
	}

	/**
	 * True when some strong character in buf[off, off + len) has the other direction; weak
	 * characters are ignored, and len 0 gives false.
	 */
	public static boolean hasMismatchedRun(
		boolean ltr, char[] buf, int off, int len)
	{
		for (int i = off; i < off + len; i++)
		{
			if (!isWeakChar(buf[i]) && (isLtrChar(buf[i]) != ltr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Anything outside these five blocks counts as left-to-right, weak characters included, so
	 * callers filter those with isWeakChar first.
	 */
	public static boolean isLtrChar(char ch)
	{
		if (
		    		  (ch >= 0x0600 && ch <= 0x06FF) // Arabic
		    		||(ch >= 0x0590 && ch <= 0x05FF) // Hebrew
		    		||(ch >= 0x07C0 && ch <= 0x07FF) // NKO
		    		||(ch >= 0x0700 && ch <= 0x074F) // Syriac
		    		||(ch >= 0x0780 && ch <= 0x07BF) // Thaana
				)
		{
			return false;
		}
		return true;
	}

	/**
	 * Measures the next length characters without moving the shared cursor, by walking a copy of
	 * it. Text nodes (type 1) use their own style over the base style. Other nodes add their
	 * inline object's width, or nothing when they have none.
	 */
	int measureChars(int length)
	{
		RunCursor rc2 = new RunCursor();
		rc2.reset(cursor.getCurrent(), null);
		rc2.advance(cursor.getOffset());
		int sum = 0;
		while (length > 0) {
			Node current = rc2.getCurrent();
			int offset = rc2.getOffset();
			int round = Math.min(
				current.getLength() - offset, length);

			if (current.getType() == 1) {
				TextStyle runStyle = new TextStyle();
				current.fillStyle(runStyle, 1048575);
				runStyle.inherit(metrics.getBaseStyle(), 69840);
				metrics.setFont(
					runStyle.fontFace, runStyle.fontSize, runStyle.fontStyle, runStyle.fontAttributes);
				sum += metrics.measureText(current.getChars(), offset, round);
			} else {
				InlineObject specialRenderer = source.getInlineObject(current);
				if (specialRenderer != null) {
					sum += specialRenderer.getWidth();
				}
			}

			rc2.advance(round);
			length -= round;
		}

		return sum;
	}

	/**
	 * Returns how many of the next length characters stay in direction ltr; weak characters and
	 * non-text nodes extend the run. At the first strong character of the other direction, a run
	 * in the paragraph's direction stops there, while a run against it stops after its last strong
	 * character. For example, in a left-to-right paragraph, right-to-left text followed by ", abc"
	 * leaves ", " to the next run. The result can be 0, and with skipBidi it is the whole length.
	 */
	int findRunBoundary(boolean ltr, int length)
	{
		if (skipBidi) {
			return length;
		}
		
		RunCursor rc2 = new RunCursor();
		rc2.reset(cursor.getCurrent(), null);
		rc2.advance(cursor.getOffset());
		
		boolean defaultLtr = (style.direction == 0);
		// Index just past the last strong character of direction ltr seen so far.
		int noParen = 0;
		int i = 0;
		while (i < length) {
			Node current = rc2.getCurrent();
			Assertions.assertTrue(current != null);
			if (current.getType() == 1) {
				char ch = current.getChars()[rc2.getOffset()];
				if (!isWeakChar(ch)) {
					boolean charLtr = isLtrChar(ch);
					if (charLtr != ltr) {
						if (ltr == defaultLtr) {
							return i;
						} else {
							return noParen;
						}
					} else {
						noParen = i + 1;
					}
				}
			}
			i++;
			rc2.advance(1);
		}
		return i;
	}

	public RunCursor getCursor()
	{
		return cursor;
	}

	public interface RunRenderer
	{
		void drawRun(
			TextStyle style,
			Bounds bounds,
			int indent,
			char[] text,
			int offset,
			int length,
			boolean ltr);
	}
	
	/**
	 * Returns the one cached Bounds after moving and resizing it, so callers must not keep it past
	 * the next call.
	 */
	Bounds obtainBounds(
		int left, int top, int width, int height)
	{
		if (bounds == null) {
			bounds = new Bounds(left, top, width, height);
		} else {
			bounds.setPosition(left, top);
			bounds.setSize(width, height);
		}
		return bounds;
	}

	public void layoutLines(int first, int count)
	{
		Assertions.assertTrue(first < source.getLineCount());
		Assertions.assertTrue(first + count <= source.getLineCount());

		int indent = source.getLeft();
		int yPos = source.getTop();
		for (int i = 0; i < first + count; i++) {
			TextBlock.Line segment =
				(TextBlock.Line) source.lines.elementAt(i);
			if (i >= first) {
				layoutSegment(indent, yPos, segment, i == 0);
			} else {
				cursor.advance(segment.length);
			}
			yPos += segment.height;
		}
	}

	/**
	 * Draws length characters from the shared cursor, one drawRun per node piece. A text piece
	 * adds its measureIndent shift to the indent argument and moves x right by its measured width.
	 * An inline object is drawn with null text and zero-width bounds but still moves x by its
	 * width.
	 */
	void drawRuns(
		int length, int indent,
		int left, int top, int height)
	{
		while (length > 0) {
			Node current = cursor.getCurrent();
			int offset = cursor.getOffset();
			int round = Math.min(
				current.getLength() - offset, length);
			int xSkip = 0;
			
			TextStyle runStyle = obtainScratch();
			current.fillStyle(runStyle, 1048575);
			runStyle.inherit(metrics.getBaseStyle(), 1048575);
			
			if (current.getType() == 1) {
				int curIndent = indent;
curIndent += measureIndent(current, metrics);

				metrics.setFont(
					runStyle.fontFace, runStyle.fontSize, runStyle.fontStyle, runStyle.fontAttributes);
				xSkip = metrics.measureText(current.getChars(), offset, round);
				Bounds bounds = obtainBounds(left, top, xSkip, height);
				sink.drawRun(runStyle , bounds, curIndent, current.getChars(), offset, round, true);
			} else
			if (current.getLength() > 0) {
				InlineObject	specialRenderer = null;
				if ((specialRenderer = source.getInlineObject(current)) != null) {
					xSkip = specialRenderer.getWidth();
				}
				Bounds bounds = obtainBounds(left, top, 0, height);
				sink.drawRun(runStyle, bounds, indent, null, 0, 0, true);
			}

			left += xSkip;
			cursor.advance(round);
			length -= round;
		}
	}

	/**
	 * On the first line, the indent width for the style's level is taken off the width, and x
	 * shifts right by it unless the paragraph is right-to-left.
	 */
	void layoutSegment(
			int indent,
			int top,
			TextBlock.Line segment, boolean first)
	{
		int height = segment.height;
		
		// handle line indent
		int width = segment.width;
		if (first) {
			int lineIndent = source.getIndentWidth(style.indentLevel);
			width -= lineIndent;
			if (style.direction != 1) {
				indent += lineIndent;
			}
		}
		// Example: block width 300 and line width 200 move x by 100 for alignment 1 and by 50 for
		// alignment 2.
		switch (style.alignment) {
		
		default:
			// right-to-left text is aligned at the far edge
			if (style.direction == 1) {
				indent += (source.getWidth() - width);
			}
			break;
			
		case 0:
			break;
			
		case 1:
			indent += (source.getWidth() - width);
			break;
			
		case 2:
			indent += ((source.getWidth() - width) / 2);
			break;
		}
		
		// determine baseline
		if ((style.flags & 0x800) != 0) {
			switch (style.baseline) {
			case 0:
				break;

			case 1:
				height = (height * 2) / 3;
				break;

			case 2:
				height >>= 1;
				break;

			default:
				break;
			}
		} else {
			Assertions.assertTrue(false);
			height = (height * 2) / 3;
		}

		int length = segment.length;
		
		// curWidth is measured before drawRuns moves the shared cursor, and the second
		// measureChars after it, so each call measures its own run. x then becomes the right edge
		// of the reversed run, which drawRunsReversed fills leftward, and the next forward run
		// starts there.
		if (style.direction == 0) {
			while (length > 0) {
				int toTheRight = findRunBoundary(true, length);
				int curWidth = 0;
				if (toTheRight < length) {
					curWidth = measureChars(toTheRight);
				}
				drawRuns(
					toTheRight, segment.indent, indent, top, height);
				
				length -= toTheRight;
				toTheRight = findRunBoundary(false, length);
				indent += (curWidth + measureChars(toTheRight));
				drawRunsReversed(
					toTheRight, segment.indent, indent, top, height);
				length -= toTheRight;
			}
		} else {
			Assertions.assertTrue(style.direction == 1);
			// Mirror of the loop above: reversed runs draw leftward from x, then x moves left by
			// both widths so the forward run starts at its left end.
			while (length > 0) {
				int toTheRight = findRunBoundary(false, length);
				int curWidth = 0;
				if (toTheRight < length) {
					curWidth = measureChars(toTheRight);
				}
				drawRunsReversed(
					toTheRight, segment.indent, indent, top, height);
				
				length -= toTheRight;
				toTheRight = findRunBoundary(true, length);
				indent -= (curWidth + measureChars(toTheRight));
				drawRuns(
					toTheRight, segment.indent, indent, top, height);
				length -= toTheRight;
			}
		}
	}

	/**
	 * Returns the one cached style after reset, so each run starts from an empty style.
	 */
	TextStyle obtainScratch()
	{
		if (scratch == null) {
			scratch = new TextStyle();
		}
		scratch.reset();
		return scratch;
	}

	/**
	 * Like drawRuns, but left marks a right edge: each piece first moves left by its width and is
	 * then drawn, so pieces are placed right to left. Inline objects still get the unshifted
	 * indent.
	 */
	void drawRunsReversed(
			int length,
			int indent,
			int left,
			int top,
			int height)
	{
		while (length > 0) {
			Node current = cursor.getCurrent();
			int offset = cursor.getOffset();
			int round = Math.min(
				current.getLength() - offset, length);
			int xSkip = 0;
			
			TextStyle runStyle = obtainScratch();
			current.fillStyle(runStyle, 1048575);
			runStyle.inherit(metrics.getBaseStyle(), 1048575);
			
			if (current.getType() == 1) {
				int curIndent = indent;
curIndent += measureIndent(current, metrics);

				metrics.setFont(
					runStyle.fontFace, runStyle.fontSize, runStyle.fontStyle, runStyle.fontAttributes);
				int xSkip2 = metrics.measureText(current.getChars(), offset, round);
				left -= xSkip2;
				Bounds bounds = new Bounds(left, top, xSkip2, height);
				sink.drawRun(runStyle , bounds, curIndent, current.getChars(), offset, round, false);
			} else
			if (current.getLength() > 0) {
				InlineObject	specialRenderer = null;
				if ((specialRenderer = source.getInlineObject(current)) != null) {
					xSkip = specialRenderer.getWidth();
				}
				left -= xSkip;
				Bounds bounds = new Bounds(left, top, 0, height);
				sink.drawRun(runStyle, bounds, indent, null, 0, 0, false);
			}
			
			cursor.advance(round);
			length -= round;
		}
	}
}
