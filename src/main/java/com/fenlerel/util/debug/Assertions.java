package com.fenlerel.util.debug;

/**
 * <p>
 * Basic desktop-style assertion macros.
 */
public final class Assertions
{
	public static boolean enabled = true;
	private static boolean verbose = true;
	
	public static void checkState() 
	{
		if (enabled) {
		}
	}
	
	/**
	 * This method doesn't do anything per se. Instead, it can be a 
	 * handy place to put breakpoint when tracking down bugs. 
	 */
	public static void logMessage(String msg) {
		if (enabled) {
		}
	}
	
	public static void printDebug(String header, String msg) 
	{
		if (enabled && verbose) { 
			System.out.println(header + msg);
		}
	}

	/**
	 * Enables or disables the assertions.
	 */
	public static final void setEnabled(boolean b) 
	{
		enabled = b;
		checkState();
	}
	
	/**
	 * Asserts that the given condition is true. If not, throws
	 * an {@link AssertionError}.
	 */
	public static final void assertTrue(boolean b) 
	{
		if (enabled && (!b)) {
			logMessage("Assertion failed!");
			throw new AssertionError();
		} 		
	}
}
