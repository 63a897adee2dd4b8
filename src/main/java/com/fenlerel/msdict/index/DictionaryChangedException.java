package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

/**
 * The dictionary files do not match each other, so loading them again cannot succeed.
 */
public class DictionaryChangedException extends DictionaryException {
}
