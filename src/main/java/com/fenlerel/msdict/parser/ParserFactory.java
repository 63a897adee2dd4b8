package com.fenlerel.msdict.parser;

import com.fenlerel.markup.StyleBitsSource;

/**
 * Makes the parser that builds an entry's node tree.
 */
public interface ParserFactory {
	EntryParser create(StyleBitsSource dataSource, TextDecoder decoder);
}
