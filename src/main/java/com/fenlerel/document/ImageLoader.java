package com.fenlerel.document;

import com.fenlerel.layout.Dimensioned;

/**
 * Gives DocumentView the size of each image a document shows. The image may still be loading: the
 * owner lays the document out again once it has arrived.
 */
public interface ImageLoader {
	Dimensioned getImage(String url);
}
