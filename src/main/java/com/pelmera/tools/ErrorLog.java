/*
 * Used by constructing an instance. The third constructor installs the static logger and tag that
 * later reports go to.
 */
package com.pelmera.tools;

import android.app.Activity;
import android.util.Log;

/**
 * Reports an error where it happens: constructing one writes it to the game's logger, or to
 * android.util.Log before the logger is set. The logger and tag are kept static.
 */
public class ErrorLog {
	private static Logger logger = null;
	private static String tag = "com.pelmera";

	public ErrorLog(String where, String what, Throwable e) {
		if (logger != null) logger.logException(where, what, e);
		else Log.e(tag, where + " " + what, e);
	}

	public ErrorLog(String where, String what) {
		// A message without an exception is logged at level 0, the error level.
		if (logger != null) logger.log(0, where + " " + what);
		else Log.e(tag, where + " " + what);
	}

	public ErrorLog(Activity activity, Logger logger, String tag) {
		ErrorLog.logger = logger;
		ErrorLog.tag = tag;
	}
}
