package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/**
 * Subscribes the user to all alert folders once push alerts are accepted. The answer is a feed
 * response carrying the updated tree with the alert bookmarks.
 */
public class MppAlerts extends MppRSS
{
	private static final String TAG = "mpp:MppAlerts";
	private static final String ALERTS = "alerts";

	private MppAlerts(ISupportProgress progress)
	{
		super(progress, false);
	}

	public static void addAll()
	{
		new Thread(new MppAlerts(null)).start();
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder(super.ConstructPOST());
		addParam(strBuilder, ALERTS, "all");
		return strBuilder.toString();
	}
}
