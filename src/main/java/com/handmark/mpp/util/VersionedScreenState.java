package com.handmark.mpp.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Whether the screen is on, asked the way the running platform version supports.
 */
public class VersionedScreenState
{
	public static boolean isScreenOn(Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			return pm.isInteractive();
		return pm.isScreenOn();
	}
}
