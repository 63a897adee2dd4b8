package com.fenlerel.document;

import static org.junit.Assert.*;

import com.fenlerel.layout.Dimensioned;
import com.fenlerel.markup.Node;
import com.fenlerel.msdict.viewer.views.TextRenderer;
import com.fenlerel.text.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The layout of a small document: wrapping, font scale, images, hit-testing and anchors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentViewTest {
	final TextRenderer renderer = new TextRenderer(RuntimeEnvironment.getApplication());
	final DocumentView view = new DocumentView(renderer, new LayoutOptions(), null);

	/** A title, then a paragraph with a link to pear and an image, then an anchored line. */
	Node document() {
		Node root = Node.create(0);
		TextStyle big = new TextStyle();
		big.flags = 0x1000;
		big.fontSize = 30;
		Node title = root.addChild(13);
		title.setStyle(big);
		title.addChild(1).setText("Apple");
		Node p = root.addChild(12);
		p.addChild(1).setText("A round fruit, see ");
		Node link = p.addChild(7);
		link.setAttribute(1, "?txt=pear");
		link.addChild(1).setText("pear");
		p.addChild(1).setText(" in the picture.");
		Node last = root.addChild(12);
		last.setAttribute(2, "end");
		last.addChild(1).setText("The end ");
		last.addChild(6).setAttribute(1, "apple.png");
		return root;
	}

	int offsetOf(String text) {
		return view.getText(0, view.getLength(), false).replace("\n", "").indexOf(text);
	}

	@Test
	public void wrapsToTheWidthAndGrowsWithTheFontAndImages() {
		view.setViewSize(2000, 500, true);
		view.setDocument(document());
		int oneLine = view.getDocumentHeight();
		assertEquals("Apple\nA round fruit, see pear in the picture.\nThe end ",
				view.getText(0, view.getLength(), false));

		view.setViewSize(150, 500, true);
		int narrow = view.getDocumentHeight();
		assertTrue(narrow > oneLine);
		assertTrue(view.getDocumentWidth() <= 150);

		renderer.setFontScale(2);
		view.reset();
		assertTrue(view.getDocumentHeight() > narrow);

		view.setImageLoader(new ImageLoader() {
			public Dimensioned getImage(String url) {
				return new Dimensioned() {
					public int getWidth() { return 100; }
					public int getHeight() { return 300; }
				};
			}
		});
		int before = view.getDocumentHeight();
		view.reset();
		assertTrue(view.getDocumentHeight() >= before + 300 - 60);
	}

	@Test
	public void findsLinksWordsAndAnchorsAtOffsetsAndPoints() {
		view.setViewSize(2000, 500, true);
		view.setDocument(document());
		int pear = offsetOf("pear");
		DocumentView.Element link = view.getLinkAt(pear + 2);
		assertEquals("?txt=pear", link.link);
		assertEquals(pear, link.start);
		assertEquals(4, link.length);
		assertNull(view.getLinkAt(offsetOf("round")));

		DocumentView.Element word = view.getWordAt(offsetOf("round") + 1);
		assertEquals("round", view.getText(word.start, word.length, false));
		assertNull(view.getWordAt(offsetOf(", see")));

		// the caret keeps its line order; nothing lies beyond the text's right end
		view.setCaret(offsetOf("round"), false);
		assertTrue(view.moveLineDown(1, false));
		assertTrue(view.getCaretOffset() >= offsetOf("The end"));
		assertTrue(view.moveLineUp(1, false));
		assertTrue(view.getCaretOffset() < pear);
		view.setCaret(0, false);
		assertFalse(view.moveLineUp(1, false));
		assertEquals(0, view.getOffsetAt(1, 1, true));
		assertEquals(-1, view.getOffsetAt(1900, 1, true));

		assertEquals(offsetOf("The end"), view.findAnchorOffset("end"));
		assertEquals(-1, view.findAnchorOffset("nowhere"));
		view.setSelection(pear + 4, pear, false);
		assertEquals("pear", view.getText(view.getSelectionStart(), view.getSelectionLength(), false));
	}
}
