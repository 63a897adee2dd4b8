/*
 * Tests EntryParser, the TagParser handler that turns a tagged entry stream into a styled Node
 * tree. The first test builds an entry with DictionaryWriter.Tags and checks node types, styles,
 * attributes and the tree's markup text. The second feeds UTF-8 bytes through two data calls that
 * split one character.
 */
package com.fenlerel.msdict.parser;

import static org.junit.Assert.*;

import com.fenlerel.markup.Node;
import com.fenlerel.markup.StyleBitsSource;
import com.fenlerel.msdict.index.DictionaryWriter.Tags;
import com.fenlerel.msdict.viewer.dictionary.NodeText;
import com.fenlerel.parser.TagParser;
import com.fenlerel.text.TextStyle;

import org.junit.Test;

import java.nio.charset.Charset;

public class EntryParserTest {
	@Test
	public void tagStreamBecomesNodeTree() {
		StyleBitsSource sheet = new StyleBitsSource();
		TextStyle italic = new TextStyle(), link = new TextStyle();
		italic.flags = 0x40;
		italic.fontStyle = 2;
		sheet.setStyles(".pos", italic);
		sheet.setStyles("a", link);
		EntryParser p = new DefaultParserFactory().create(sheet, new TextDecoder("UTF-8"));
		// root, title, paragraph with a classed span, a symbol and a link
		byte[] entry = new Tags().open(1).open(14).value(19, "apple").close()
				.open(13).open(3).value(0, "pos").value(19, "noun").close().value(19, " \u02c8\u00e6pl, see ")
				.open(4).value(11, "?txt=pear").value(19, "pear").close().close().close().bytes();
		TagParser tp = new TagParser();
		tp.setHandler(p);
		// parse returns false for this entry; the stream with tag 20 below makes it return true.
		assertFalse(tp.parse(entry));

		Node root = p.getRoot();
		assertEquals(0, root.getType());
		assertEquals("apple", NodeText.getText(root.getFirstChild()));
		Node span = root.getLastChild().getFirstChild();
		assertSame(italic, span.getStyle());
		TextStyle symbols = new TextStyle();
		// The IPA symbols are split into their own span after the space text, and fillStyle with
		// 0x80 gives that span text transform 1.
		span.getNextSibling().getNextSibling().fillStyle(symbols, 0x80);
		assertEquals(1, symbols.textTransform);
		Node a = root.getLastChild().getLastChild();
		assertEquals("?txt=pear", a.getAttribute(1));
		assertSame(link, a.getStyle());
		assertTrue(root.toString().contains("<p><span>noun</span> <span>\u02c8\u00e6</span>pl, see <a>pear</a></p>"));
		// Here a plain EntryParser is used instead of the factory's.
		tp.setHandler(new EntryParser(sheet, new TextDecoder("UTF-8")));
		assertTrue(tp.parse(new Tags().open(1).open(20).close().close().bytes()));
	}

	@Test
	public void characterSplitAcrossCallsDecodesOnce() {
		EntryParser p = new EntryParser(new StyleBitsSource(), new TextDecoder("UTF-8"));
		p.startTag(0);
		byte[] first = "12345abc\u00e9".getBytes(Charset.forName("UTF-8"));
		// Offset 5 skips 12345, and the length of 4 stops after the first of é's two UTF-8 bytes,
		// so the parser must hold that byte.
		p.data(first, 5, first.length - 6);
		// The next call starts with the held byte, so é is decoded once and x follows.
		p.data(new byte[] { first[first.length - 1], 'x' }, 0, 2);
		assertEquals("abc\u00e9x", NodeText.getText(p.getRoot()));
	}
}
