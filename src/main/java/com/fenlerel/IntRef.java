package com.fenlerel;

/**
 * An int value passed by reference.
 */
public class IntRef {
	public int value;
}
