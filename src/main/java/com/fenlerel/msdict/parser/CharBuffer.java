package com.fenlerel.msdict.parser;

/**
 * A fixed array of chars filled from index 0 up to the position.
 */
public class CharBuffer {
	private final char[] chars;
	private int position;

	private CharBuffer(int capacity) {
		chars = new char[capacity];
	}

	public static CharBuffer allocate(int capacity) {
		return new CharBuffer(capacity);
	}

	public char[] chars() {
		return chars;
	}

	public int position() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int start() {
		return 0;
	}

	@Override
	public String toString() {
		return new String(chars, 0, position);
	}
}
