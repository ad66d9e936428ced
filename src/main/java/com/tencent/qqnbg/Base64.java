package com.tencent.qqnbg;

/**
 * Standard Base64 on one line, for the password and key lines of qqnbg.cfg.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		// NO_WRAP keeps long data free of inserted line breaks.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data)
	{
		// android.util.Base64 throws IllegalArgumentException on input it cannot decode.
		return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
	}
}
