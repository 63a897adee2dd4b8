package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

/**
 * Carries a DictionaryException out of a parser callback.
 */
public class WrappedException extends RuntimeException {
	public DictionaryException cause;

	public WrappedException(DictionaryException cause) {
		super(cause);
		this.cause = cause;
	}

	public void rethrow() throws DictionaryException {
		throw cause;
	}
}
