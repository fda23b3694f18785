/*
 * Thin wrappers that log every message under one fixed tag, at error level or at debug level.
 */
package com.alnovik.checkme.util;

import android.util.Log;

public class LogUtil
{
	private static long lastLogTime   = 0;
	private static long lastErrorTime = 0;

	public static void logError(String msg)
	{
		Log.e("MamaApp", msg);
	}
	
	public static void logDebug(String msg)
	{
		Log.d("MamaApp", msg);
	}

	public static void logInfo(String msg)
	{
		Log.d("MamaApp", msg);
	}
}
