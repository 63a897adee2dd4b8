package com.fenlerel.layout;

/**
 * Anything with a size in pixels, such as an image shown in an article.
 */
public interface Dimensioned {
	int getWidth();

	int getHeight();
}
