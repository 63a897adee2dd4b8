/*
 * Extends EntryParser so that text not already under a symbol transform is split: runs found by
 * SymbolScanner are wrapped in a tag 3 node styled for the current vertical position, and the rest
 * is added as plain text. The three symbol styles are fetched from the style source by fixed
 * names, and each is created and registered only when absent, so parsers sharing a source reuse
 * them.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.text.TextStyle;
import com.fenlerel.markup.StyleBitsSource;
import com.fenlerel.msdict.viewer.text.SymbolScanner;
import com.fenlerel.msdict.viewer.text.SymbolTables;

/** 
 * A parser of the entry parser hierarchy that decodes special characters formatting in the content.
 */
public class SymbolStyleParser extends EntryParser {
	private TextStyle tempStyle;
	private TextStyle symbolStyle;
	private TextStyle supSymbolStyle;
	private TextStyle subSymbolStyle;

	public SymbolStyleParser(StyleBitsSource dataSource, TextDecoder decoder) {
		super(dataSource, decoder);

		tempStyle = new TextStyle();

		symbolStyle = dataSource.getStyles("_prvSymbolStyle_432958");
		if (symbolStyle == null) {
			symbolStyle = new TextStyle();
			symbolStyle.textTransform = 1;
			symbolStyle.flags |= 0x80;
			dataSource.setStyles("_prvSymbolStyle_432958", symbolStyle);
			// Reads the style back after storing it, so the field holds whatever instance the
			// source returns.
			symbolStyle = dataSource.getStyles("_prvSymbolStyle_432958");
		}

		supSymbolStyle = dataSource.getStyles("_prvSupSymbolStyle_239488");
		if (supSymbolStyle == null) {
			supSymbolStyle = new TextStyle();
			supSymbolStyle.textTransform = 1;
			supSymbolStyle.position = 2;
			supSymbolStyle.flags |= 0x80;
			supSymbolStyle.flags |= 0x20;
			dataSource.setStyles("_prvSupSymbolStyle_239488", supSymbolStyle);
			supSymbolStyle = dataSource.getStyles("_prvSupSymbolStyle_239488");
		}

		subSymbolStyle = dataSource.getStyles("_prvSubSymbolStyle_937453");
		if (subSymbolStyle == null) {
			subSymbolStyle = new TextStyle();
			subSymbolStyle.textTransform = 1;
			subSymbolStyle.position = 1;
			subSymbolStyle.flags |= 0x80;
			subSymbolStyle.flags |= 0x20;
			dataSource.setStyles("_prvSubSymbolStyle_937453", subSymbolStyle);
			subSymbolStyle = dataSource.getStyles("_prvSubSymbolStyle_937453");
		}
	}

	@Override
	public void addText(String buf) {
		// check if the symbol styles are already set
		tempStyle.flags = 0;
		tempStyle.textTransform = 0;
		tempStyle.position = 0;
		// Resolves the current node's effective style into tempStyle; the fields are zeroed first
		// so unset values read as 0.
		currentTag.fillStyle(tempStyle, 160);
		int vAlign = tempStyle.position;
		boolean styleAlreadySet = false;
		int transform = tempStyle.textTransform;
		// Any transform of 1, 2 or 3, including the 1 the symbol styles set, passes the text
		// through without splitting.
		if (transform == 2
				|| transform == 1
				|| transform == 3)
			styleAlreadySet = true;

		if (styleAlreadySet) {
			// already formatted correctly
			super.addText(buf);
		} else {
			int offset = 0;
			int nextSymbol;
			do {

				// Returns -1 when no symbol is left after offset.
				nextSymbol = SymbolScanner.findSymbol(buf, offset, buf.length() - offset, SymbolTables.symbolChars, SymbolTables.symbolCodes);
				if (nextSymbol > offset)
					super.addText(buf.substring(offset, nextSymbol));

				if (nextSymbol != -1) {

					// isTextTag does not include tag 3, so opening it adds no break node.
					startTag(3);
					// Position 0 gets the plain symbol style, 2 the superscript style and 1 the
					// subscript style; any other value leaves the style set by startTag.
					if (vAlign == 0)
						currentTag.setStyle(symbolStyle);
					else if (vAlign == 2)
						currentTag.setStyle(supSymbolStyle);
					else if (vAlign == 1)
						currentTag.setStyle(subSymbolStyle);

					// length of the run of symbols
					int runLength = SymbolScanner.symbolLength(buf, nextSymbol);

					String symbolStr = buf.substring(nextSymbol, runLength + nextSymbol);
					super.addText(symbolStr);

					endTag(3);

					offset = runLength + nextSymbol;
				}

			} while (offset < buf.length() && nextSymbol >= 0);
			if (offset < buf.length()) {
				super.addText(buf.substring(offset));
			}
		}
	}
}
