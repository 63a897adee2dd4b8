package com.fenlerel.msdict.parser;

/**
 * A range of a byte array being read: from start to end, with the read position in between.
 */
public class ByteRange {
	byte[] data;
	int start;
	int position;
	int end;

	public void set(byte[] data, int offset, int count) {
		this.data = data;
		start = position = offset;
		end = offset + count;
	}

	/** The index in the array of the next unread byte. */
	public int position() {
		return position;
	}

	public int start() {
		return start;
	}
}
