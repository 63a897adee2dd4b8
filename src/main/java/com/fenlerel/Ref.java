package com.fenlerel;

/**
 * A long value passed by reference, for methods that hand back more than one result.
 */
public class Ref {
	public long value;
}
