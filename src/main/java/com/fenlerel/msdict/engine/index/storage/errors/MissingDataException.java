package com.fenlerel.msdict.engine.index.storage.errors;

import com.fenlerel.msdict.engine.DictionaryException;

/**
 * A dictionary file needed for a request is missing or unreadable; the request may be retried.
 */
public class MissingDataException extends DictionaryException {
	public MissingDataException(Throwable cause) {
		super(cause);
	}
}
