package com.fenlerel.msdict.engine;

/**
 * Base of the errors the dictionary engine raises.
 */
public class DictionaryException extends RuntimeException {
	public DictionaryException() {
	}

	public DictionaryException(Throwable cause) {
		super(cause);
	}
}
