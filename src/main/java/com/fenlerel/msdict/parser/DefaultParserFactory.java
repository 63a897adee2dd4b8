/*
 * Supplies a SymbolStyleParser for every entry, so symbol runs in text are wrapped in styled
 * nodes.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.markup.StyleBitsSource;

/** 
 * Default implementation of the parser factory.
 */
public class DefaultParserFactory implements ParserFactory {

	@Override
	public EntryParser create(StyleBitsSource dataSource, TextDecoder decoder) {
		return new SymbolStyleParser(dataSource, decoder);
	}

}
