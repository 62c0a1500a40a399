/*
 * Sends named analytics events to FlurryAgent and writes a debug line when Diagnostics level 4 is
 * enabled. startSession reads the partner id from AppSettings, and while that id is empty no
 * FlurryAgent call is made. So events are sent only after startSession has stored a non-empty id.
 * Every event carries the user, the distribution, the branding property, platform "android" and
 * the device model, plus "tablet" = "true" on tablet layouts. The overloads add a channel id,
 * extra data or an ad placement.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;
import java.util.Map;

public class EventLog 
{
	private static final String android = "android";
	private static final String tablet = "tablet";
	private static final String user = "user";
	private static final String dist = "dist";
	private static final String brand = "brand";
	private static final String BRAND = "mpp-branding";
	private static final String channelid = "channelid";
	private static final String data = "data";
	private static final String G = "G";
	private static final String placement = "placement";
	private static final String device = "device";
	private static final String platform = "platform";
	private static final String TAG = "EventLog";  

	/**
	 * Empty until startSession runs; every method checks it before calling FlurryAgent.
	 */
	private static String flurryId = "";

	public static void startSession(Context context)
	{
		flurryId = AppSettings.getInstance().flurry_partnerid();
		if (flurryId.length() > 0)
		{
			FlurryAgent.onStartSession(context, flurryId);
		}
	}

	/**
	 * Ends a session only when startSession stored a non-empty id, matching the start call.
	 */
	public static void endSession(Context context)
	{
		if (flurryId.length() > 0)
		{
			FlurryAgent.onEndSession(context);
		}
	}
	public static void trackEvent(String category)
	{
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, category);
		}
		if (flurryId.length() > 0)
		{
			Map<String, String> localParameters = new HashMap<String, String>();
			localParameters.put(user, AppSettings.getInstance().getUser());
			localParameters.put(dist, AppSettings.getInstance().getDistribution());
			localParameters.put(brand, Configuration.getProperty(BRAND));
			localParameters.put(platform, android);
			localParameters.put(device, Build.MODEL);
			if (Configuration.isTabletLayout())
				localParameters.put(tablet, "true");
			FlurryAgent.onEvent(category, localParameters);
		}
	}
	/**
	 * The channel id is sent with every "G" removed, so "G123" becomes "123"; id must be non-null
	 * because replace is called on it.
	 */
	public static void trackEvent(String category, String id)
	{    	
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, category  + " " + id);
		}
		if (flurryId.length() > 0)
		{
			Map<String, String> localParameters = new HashMap<String, String>();
			localParameters.put(user, AppSettings.getInstance().getUser());
			localParameters.put(dist, AppSettings.getInstance().getDistribution());
			localParameters.put(brand, Configuration.getProperty(BRAND));
			localParameters.put(platform, android);
			localParameters.put(device, Build.MODEL);
			localParameters.put(channelid, id.replace(G, ""));
			if (Configuration.isTabletLayout())
				localParameters.put(tablet, "true");
			FlurryAgent.onEvent(category, localParameters);
		}
	}

	/**
	 * Same parameters as the channel overload, plus extra sent under the "data" key.
	 */
	public static void trackEvent(String category, String id, String extra)
	{    	
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, category  + " " + id + " " + extra);
		}

		if (flurryId.length() > 0)
		{
			Map<String, String> localParameters = new HashMap<String, String>();
			localParameters.put(user, AppSettings.getInstance().getUser());
			localParameters.put(dist, AppSettings.getInstance().getDistribution());
			localParameters.put(brand, Configuration.getProperty(BRAND));
			localParameters.put(platform, android);
			localParameters.put(device, Build.MODEL);
			localParameters.put(channelid, id.replace(G, ""));
			localParameters.put(data, extra);
			if (Configuration.isTabletLayout())
				localParameters.put(tablet, "true");
			FlurryAgent.onEvent(category, localParameters);
		}
	}
	/**
	 * The placement number is sent as a decimal string, so 3 becomes "3".
	 */
	public static void trackAdEvent(String category, String id, int pl)
	{    	
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, category  + " " + id + " " + pl);
		}

		if (flurryId.length() > 0)
		{
			Map<String, String> localParameters = new HashMap<String, String>();
			localParameters.put(user, AppSettings.getInstance().getUser());
			localParameters.put(dist, AppSettings.getInstance().getDistribution());
			localParameters.put(brand, Configuration.getProperty(BRAND));
			localParameters.put(platform, android);
			localParameters.put(device, Build.MODEL);
			localParameters.put(channelid, id.replace(G, ""));
			localParameters.put(placement, "" + pl);
			if (Configuration.isTabletLayout())
				localParameters.put(tablet, "true");
			FlurryAgent.onEvent(category, localParameters);
		}
	}
}
