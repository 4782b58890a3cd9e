/*
 * Prints exceptions and messages to standard error, but only after enableDebug has turned on the
 * shared static flag.
 */
package com.fenvonor.license;

public final class DebugLog 
{
	private static boolean debugEnabled = false;

	public static void enableDebug() 
	{
		debugEnabled = true;
	}

	public static void logException(Exception e) 
	{
		if (debugEnabled)
			e.printStackTrace();
	}

	public static void log(String message) 
	{
		if (debugEnabled)
			System.err.println(message);
	}
}
