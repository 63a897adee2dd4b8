package com.fenlerel.msdict.parser;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Turns the bytes of a dictionary's text encoding into chars.
 */
public class TextDecoder {
	private final CharsetDecoder decoder;

	public TextDecoder(String charset) {
		decoder = Charset.forName(charset).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	/**
	 * Decodes the complete characters of in that fit into out, advancing both positions; the bytes
	 * of a character cut off at the end of in stay unread.
	 */
	public void decode(ByteRange in, CharBuffer out) {
		java.nio.ByteBuffer src = java.nio.ByteBuffer.wrap(in.data, in.position, in.end - in.position);
		java.nio.CharBuffer dst = java.nio.CharBuffer.wrap(out.chars(), out.position(),
				out.chars().length - out.position());
		decoder.decode(src, dst, false);
		in.position = src.position();
		out.setPosition(dst.position());
	}

	public void reset() {
		decoder.reset();
	}
}
