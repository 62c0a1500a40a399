// Stand-in for com.nexage.android.NexageAdManager of the Nexage ad SDK (on no registry): keeps the
// settings that NexageAdView's requests carry.
package com.nexage.android;

import java.util.HashMap;
import java.util.Map;

public class NexageAdManager
{
	static String sApplicationName = "";
	static boolean sLogging = false;
	static String sDCN = "";
	static final Map<String, String> sAttributes = new HashMap<String, String>();

	public static void setApplicationName(String name)
	{
		sApplicationName = name;
	}

	public static void setLogging(boolean logging)
	{
		sLogging = logging;
	}

	public static void setDCN(String dcn)
	{
		sDCN = dcn;
	}

	public static synchronized void addCustomAttribute(String key, String value)
	{
		sAttributes.put(key, value);
	}
}
