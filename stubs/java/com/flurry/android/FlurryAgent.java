// Stand-in for com.flurry.android.FlurryAgent, the Flurry analytics SDK, which no registry here
// serves. Sessions and events are kept in memory; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private static String sApiKey = null;
	/** Open sessions: one per onStartSession not yet ended. */
	private static int sSessions = 0;
	private static final List<Map.Entry<String, Map<String, String>>> sEvents = new ArrayList<Map.Entry<String, Map<String, String>>>();

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		sApiKey = apiKey;
		sSessions++;
		Log.i(TAG, "session started (" + sSessions + " open) for " + sApiKey);
	}

	public static synchronized void onEndSession(Context context)
	{
		if (sSessions > 0)
			sSessions--;
		Log.i(TAG, "session ended (" + sSessions + " open)");
	}

	public static synchronized void onEvent(String eventId, Map<String, String> parameters)
	{
		sEvents.add(new AbstractMap.SimpleEntry<String, Map<String, String>>(eventId, new HashMap<String, String>(parameters)));
		Log.i(TAG, "event " + eventId + " " + parameters);
	}
}
