package com.fenlerel.msdict.engine;

/**
 * Dictionary data that cannot be decompressed or parsed.
 */
public class InflateException extends DictionaryException {
	public InflateException() {
	}

	public InflateException(Throwable cause) {
		super(cause);
	}
}
