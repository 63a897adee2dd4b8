package com.fenlerel.text;

/**
 * A rectangle given by its left, top, width and height.
 */
public class Bounds {
	public int left, top, width, height;

	public Bounds(int left, int top, int width, int height) {
		setPosition(left, top);
		setSize(width, height);
	}

	public void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
