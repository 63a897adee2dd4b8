package com.fenlerel.msdict.index.core;

import com.fenlerel.msdict.index.DictionaryIndex;

/**
 * The collation of an open dictionary, which orders and matches its keys.
 */
public class ProductInfo extends DictionaryIndex {
	public ProductInfo(byte[] data) {
		super(data);
	}
}
