package com.fenlerel.parser;

/**
 * Receives the items of a tagged stream from TagParser.
 */
public interface TagHandler {
	/** The descriptor of a raw tag number, or null when the tag is unknown. */
	TagParser.TagInfo getTagInfo(int tag);

	void startTag(int tag);

	void endTag(int tag);

	void value(int tag, byte[] value, int start, int count);

	void data(byte[] buffer, int start, int length);
}
