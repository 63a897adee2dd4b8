package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

/**
 * An index page is not in the cache yet.
 */
public class IndexException extends DictionaryException {
}
