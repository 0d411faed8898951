package com.pelmera.tools;

import java.io.IOException;

/**
 * Base64 through android.util.Base64; flags are its flags.
 */
public class Base64
{
	public static byte[] decode(String text) throws IOException
	{
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Base64.decode: bad input", e);
		}
	}

	public static String encode(byte[] data, int offset, int length, int flags)
	{
		return new String(android.util.Base64.encode(data, offset, length, flags));
	}
}
