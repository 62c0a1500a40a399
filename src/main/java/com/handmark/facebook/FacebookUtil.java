package com.handmark.facebook;

public class FacebookUtil
{
	/** Read and post to the stream, with a session that does not expire. */
	public static final String[] PERMISSIONS_STREAM = { "publish_stream", "read_stream", "offline_access" };

	/**
	 * Counts under 1000 as they are, larger ones to one decimal with K or M, the decimal dropped
	 * when it is 0: 999 is "999", 1000 "1K", 1549 "1.5K", 2000000 "2M".
	 */
	public static String getCountAbbrev(int count)
	{
		if (count < 1000)
			return Integer.toString(count);
		int unit = (count < 1000000) ? 1000 : 1000000;
		int tenths = count / (unit / 10);
		String abbrev = Integer.toString(tenths / 10);
		if (tenths % 10 != 0)
			abbrev += "." + (tenths % 10);
		return abbrev + ((unit == 1000) ? "K" : "M");
	}
}
