package com.fenlerel.document;

/**
 * How DocumentView lays a document out: the page size in pixels, 0 taking the view's size.
 */
public class LayoutOptions {
	int pageWidth, pageHeight;

	public void setPageSize(int width, int height) {
		pageWidth = width;
		pageHeight = height;
	}
}
