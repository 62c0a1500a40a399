package com.handmark.mpp.common;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
