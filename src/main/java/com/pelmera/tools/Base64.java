/*
 * A thin wrapper so that callers get a checked IOException instead of Android's unchecked
 * exception on bad input, and pick the URL form with one flag.
 */
package com.pelmera.tools;

import java.io.IOException;

/**
 * Base64 through android.util.Base64. decode reads standard Base64 (the store's key and
 * signatures); encode with URL_SAFE gives one line in the URL-safe alphabet ('-' and '_' for '+'
 * and '/'), as a URL carries it, and otherwise standard Base64.
 */
public class Base64
{
	/** One line in the URL-safe alphabet, as the score URL takes it. */
	public static final int URL_SAFE = 16;

	public static byte[] decode(String text) throws IOException
	{
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Android reports malformed input with IllegalArgumentException; turning it into
			// IOException makes callers deal with it.
			throw new IOException("Base64.decode: bad input", e);
		}
	}

	public static String encode(byte[] data, int offset, int length, int flags)
	{
		// Any flags value with bit 16 set selects the URL form; every other bit is ignored.
		int androidFlags = (flags & URL_SAFE) != 0 ? android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP : android.util.Base64.DEFAULT;
		return new String(android.util.Base64.encode(data, offset, length, androidFlags));
	}
}
