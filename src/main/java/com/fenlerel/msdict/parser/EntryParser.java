/*
 * Handles tag callbacks and turns them into a Node tree. startTag and endTag move currentTag down
 * and up the tree, data decodes byte runs into text children, and value decodes attribute bytes
 * or, for id 0, picks a style by inflection name. Byte sequences split across data calls wait in
 * pendingBytes until the decoder can finish them; endTag discards any remainder and resets the
 * decoder. needsBreak records that text was added, and closeTextNode then inserts a type 11 node
 * before the next text-like tag.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.parser.TagHandler;
import com.fenlerel.text.TextStyle;
import com.fenlerel.markup.StyleBitsSource;
import com.fenlerel.markup.Node;
import com.fenlerel.parser.TagParser.TagInfo;

/**
 * Builds a node tree from parser callbacks; tag id 1 is a text node that startTag, addText and
 * endTag step into and out of.
 */
public class EntryParser implements TagHandler {


	/**
	 * Indexed by tag id through getTagInfo; ids outside the array get null.
	 */
	protected final static TagInfo[] TAG_INFOS = {
		new TagInfo(0, 1), 
		new TagInfo(0, 0),
		new TagInfo(2, 0),
		new TagInfo(3, 0),
		new TagInfo(7, 0),
		new TagInfo(4, 0),
		new TagInfo(5, 0),
		new TagInfo(6, 0), 
		new TagInfo(8, 0),
		new TagInfo(9, 0),
		new TagInfo(10, 0),
		new TagInfo(1, 1),
		new TagInfo(2, 1),
		new TagInfo(12, 0),
		new TagInfo(13, 0),
		new TagInfo(3, 1),
		new TagInfo(4, 1),
		new TagInfo(6, 1),
		new TagInfo(5, 1),
		new TagInfo(0, 2) };

	protected Node rootTag;
	protected Node currentTag;
	protected Node lastTag;
	protected byte[] pendingBytes = new byte[4];
	protected int pendingCount;
	protected StyleBitsSource dataSource;
	protected TextDecoder decoder;
	protected boolean needsBreak;

	public EntryParser(StyleBitsSource dataSource, TextDecoder decoder) {
		this.dataSource = dataSource;
		this.decoder = decoder;
		needsBreak = false;
	}

	public Node getRoot() {
		return rootTag;
	}

	@Override
	public void startTag(int tagId) {
		// Ids of 26 and above all become 26.
		tagId = clampTag(tagId);
		if (rootTag == null) {
			rootTag = Node.create(tagId);
			currentTag = rootTag;
		} else {
			// An open text node is left first, so the new tag becomes its sibling and not its
			// child.
			if (currentTag.getType() == 1)
				currentTag = currentTag.getParent();

			closeTextNode(tagId);

			currentTag = currentTag.addChild(tagId);
			if (currentTag.isBlock())
				lastTag = null;
		}
		String styleName = Node.getStyleName(tagId);
		if (styleName != null) {
			currentTag.setStyle(dataSource.getStyles(styleName));
		}

	}

	@Override
	public void value(int tagID, byte[] buf, int offset, int count) {

		// Attributes must go to an element, never to a text node.
		if (currentTag == null || currentTag.getType() == 1)
			throw new RuntimeException("Unexpected");

		if (tagID == 0)
		{
			CharBuffer infls = CharBuffer.allocate(count + 10);
			// prefix with the current inflection, separated by a dot
			String infl = currentTag.getInflection();
			if (infl != null) {
				infl.getChars(0, infl.length(), infls.chars(), 0);
				infls.setPosition(infl.length());
			}
			// start points at the dot. With inflection "noun" and bytes decoding to "pl", the
			// lookups are "noun.pl" and then ".pl"; with no inflection, both are ".pl".
			int start = infls.position();
			infls.chars()[infls.position()] = '.';
			infls.setPosition(infls.position() + 1);
			ByteRange byteRange = new ByteRange();
			byteRange.set(buf, offset, count);
			decoder.decode(byteRange, infls);
			TextStyle newStyle = dataSource.getStyles(infls.toString());
			if (newStyle == null)
				newStyle = dataSource.getStyles(new String(infls.chars(), start, infls.position() - start));
			if (newStyle != null)
				currentTag.setStyle(newStyle);
		}
		else
		{
			// A zero count stores an empty attribute without decoding.
			if (count > 0)
			{
				ByteRange byteRange = new ByteRange();
				byteRange.set(buf, offset, count);
				CharBuffer chars = CharBuffer.allocate(count);
				decoder.decode(byteRange, chars);
				currentTag.setAttribute(tagID, chars.toString());
			}
			else
				currentTag.setAttribute(tagID, "");
		}

	}

	public void addText(String string) {
		if (currentTag == null)
			throw new RuntimeException("misplaced data");
		if (string.length() == 0)
			return;
		// Consecutive text goes into the same text node.
		if (currentTag.getType() != 1)
			currentTag = currentTag.addChild(1);
		needsBreak = true;
		currentTag.appendText(string);
	}

	@Override
	public void data(byte[] buf, int offset, int count) {
		if (currentTag == null)
			throw new RuntimeException("misplaced data");
		if (count == 0)
			return;
		ByteRange byteRange = new ByteRange();
		do
		{
			// A split sequence is completed one byte at a time: each new byte is added and
			// decoding is tried again until characters come out, and the bytes left undecoded are
			// shifted to the front.
			if (pendingCount > 0)
			{
				pendingBytes[pendingCount++] = buf[offset++];
				count--;

				byteRange.set(pendingBytes, 0, pendingCount);
				CharBuffer decodedText = CharBuffer.allocate(pendingCount);
				decoder.decode(byteRange, decodedText);
				if (decodedText.position() > decodedText.start())
				{
					addText(decodedText.toString());
					int decoded = byteRange.position() - byteRange.start();
					for (int i = decoded; i < pendingCount; ++i)
						pendingBytes[i - decoded] = pendingBytes[i];
					pendingCount -= decoded;
				}
			}
			else
			{
				byteRange.set(buf, offset, count);
				CharBuffer decodedText = CharBuffer.allocate(count);
				decoder.decode(byteRange, decodedText);
				if (decodedText.position() > decodedText.start())
				{
					addText(decodedText.toString());
					// byteRange.position() is an absolute index into buf, so it becomes the new
					// offset.
					count -= byteRange.position() - byteRange.start();
					offset = byteRange.position();
				}
				else
				{
					// Undecodable tails longer than the 4-byte buffer are rejected; shorter ones
					// wait for the next data call.
					if (pendingBytes.length < count)
						throw new RuntimeException("bad encoding");
					else
					{
						for (int i = 0; i < count; ++i)
							pendingBytes[i] = buf[offset + i];
						pendingCount = count;
					}
					break;
				}
			}
		} while (count > 0);
	}

	@Override
	public void endTag(int tagID) {
		if (currentTag == null)
			throw new RuntimeException("Unexpected");

		pendingCount = 0;
		decoder.reset();

		if (currentTag != null && currentTag.getType() == 1)
			currentTag = currentTag.getParent();

		tagID = clampTag(tagID);
		// Tags must close in the order they opened; a mismatched id throws.
		if (currentTag == null || tagID != currentTag.getType())
			throw new RuntimeException("Misplaced tag");

		// Closing a type 10 node cancels the pending break.
		if (currentTag.getType() == 10)
			needsBreak = false;

		if (currentTag.isBlock())
			lastTag = null;


		// Uses the closing tag's id before moving up to the parent.
		closeTextNode(tagID);

		currentTag = currentTag.getParent();

	}

	@Override
	public TagInfo getTagInfo(int tagID) {
		return tagID >= 0 && tagID < TAG_INFOS.length ? TAG_INFOS[tagID] : null;
	}

	void closeTextNode(int tagID) {
		if (needsBreak && isTextTag(tagID)) {
			// descend along the last children to the innermost text node and add a break tag there
			Node node;
			// Follows the last children down until it reaches a text node or a node with no
			// children.
			for (node = currentTag; node.getLastChild() != null && node.getType() != 1; node = node.getLastChild())
				;

			node.addChild(11);
			needsBreak = false;
		}
	}

	int clampTag(int tagID) {
		return tagID >= 26 ? 26 : tagID;
	}

	/**
	 * Only these ids count as text-like tags for break insertion.
	 */
	boolean isTextTag(int tagID) {
		switch (tagID) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				return true;
			default:
				return false;		
		}
	}




}
