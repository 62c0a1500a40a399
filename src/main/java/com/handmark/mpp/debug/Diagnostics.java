package com.handmark.mpp.debug;

import android.content.Context;
import android.util.Log;

import com.handmark.mpp.data.Configuration;

/**
 * The application's log. Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose, 6 traffic
 * details. Errors and warnings are always written; the higher levels only while diagnostics are
 * switched on (long press on the About screen). The switch is kept in preferences and read once an
 * activity context is known.
 */
public class Diagnostics
{
	private static final String PREFS_NAME = "diagnostics";
	private static final String ENABLED = "enabled";
	private static final int LEVEL_OFF = 2;
	private static final int LEVEL_ON = 6;

	private static Diagnostics _SingleInstance = null;

	private boolean mEnabled = false;
	private boolean mLoaded = false;

	public static synchronized Diagnostics getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new Diagnostics();
		}
		return _SingleInstance;
	}

	public boolean isEnabled()
	{
		if (!mLoaded)
		{
			Context ctx = Configuration.getActivityContext();
			if (ctx != null)
			{
				mEnabled = ctx.getSharedPreferences(PREFS_NAME, 0).getBoolean(ENABLED, mEnabled);
				mLoaded = true;
			}
		}
		return mEnabled;
	}

	public boolean isEnabled(int level)
	{
		return level <= (isEnabled() ? LEVEL_ON : LEVEL_OFF);
	}

	/**
	 * With persist the choice is stored and survives a restart; otherwise it lasts for this process.
	 */
	public void setEnabled(boolean enabled, boolean persist)
	{
		mEnabled = enabled;
		mLoaded = true;
		Context ctx = Configuration.getActivityContext();
		if (persist && ctx != null)
		{
			ctx.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(ENABLED, enabled).commit();
		}
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable tr)
	{
		Log.e(tag, String.valueOf(tr.getMessage()), tr);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, Throwable tr)
	{
		Log.w(tag, tr);
	}

	public static void i(String tag, String msg)
	{
		if (getInstance().isEnabled(3)) Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		if (getInstance().isEnabled(4)) Log.d(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg)
	{
		if (getInstance().isEnabled(5)) Log.v(tag, String.valueOf(msg));
	}
}
