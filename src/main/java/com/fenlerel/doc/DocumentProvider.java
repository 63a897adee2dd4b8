package com.fenlerel.doc;

import com.fenlerel.document.ImageLoader;

/**
 * The owner of an article view's document, which also loads its images.
 */
public interface DocumentProvider extends ImageLoader {
}
