/*
 * Each log call checks the level before writing, so a filtered line costs only a comparison.
 * logException ignores the levels and always writes at error priority. showExitDialog is a small
 * Android dialog helper kept here.
 */
package com.pelmera.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;

/**
 * Writes the game's log lines to android.util.Log. A line shows when its level is at or below the
 * set level: 0 are errors, 1 information, 2 and above details. A tag can be given a lower level of
 * its own, which its lines must meet too.
 */
public class Logger {
	private final String tag;
	/**
	 * Defaults to 1: errors and information show, details do not.
	 */
	private int level = 1;
	private final HashMap<String, Integer> tagLevels = new HashMap<String, Integer>();

	public Logger(String tag) {
		this.tag = tag;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isLogging(int level) {
		return level <= this.level;
	}

	public void log(int level, String message) {
		// Level 0 goes out as Log.ERROR, and every other level as Log.INFO.
		if (isLogging(level)) Log.println(level == 0 ? Log.ERROR : Log.INFO, tag, message);
	}

	/** Sets the level of a tag. */
	public void setTagLevel(String tag, int level) {
		tagLevels.put(tag, level);
	}

	public void log(String tag, int level, String message) {
		Integer tagLevel = tagLevels.get(tag);
		// Both limits apply: with a global level of 2 and a tag level of 0, only that tag's errors
		// show.
		if (isLogging(level) && (tagLevel == null || level <= tagLevel))
			Log.println(level == 0 ? Log.ERROR : Log.INFO, this.tag, tag + ": " + message);
	}

	/** A tagged line at level 1. */
	public void log(String tag, String message) {
		log(tag, 1, message);
	}

	public void logException(String tag, String message, Throwable e) {
		Log.e(this.tag, tag + ": " + message, e);
	}

	/** Asks whether to leave the game; yes finishes the activity. */
	public void showExitDialog(final Activity activity) {
		// No has no listener, so choosing it only closes the dialog and the game goes on.
		new AlertDialog.Builder(activity)
			.setMessage("Do you really want to exit?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { activity.finish(); }
			})
			.setNegativeButton("No", null)
			.show();
	}
}
