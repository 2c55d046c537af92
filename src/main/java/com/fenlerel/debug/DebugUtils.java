/*
 * Assertions throw AssertionError, and traces go to the Android log, only while
 * BuildConfiguration.DEBUG is true.
 */
package com.fenlerel.debug;

import android.util.Log;

import com.fenlerel.msdict.viewer.BuildConfiguration;

/**
 * Checks and traces that only a debug build acts on; a release build goes on past a false
 * assertion.
 */
public class DebugUtils
{
	public static void Assert(boolean condition)
	{
		if (BuildConfiguration.DEBUG && !condition)
			throw new AssertionError();
	}

	public static void debug(String tag, String msg)
	{
		if (BuildConfiguration.DEBUG)
			Log.d(tag, msg);
	}
}
