/*
 * Stores per-widget settings in the private "widgets" SharedPreferences file, with each key built
 * from the widget id plus a suffix, so widget 7's category lives under "7_widget_catid". Each
 * setter writes one key and commits at once. Each getter returns a fixed default when the key is
 * missing.
 */
package com.handmark.mpp.goal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class WidgetPreferences 
{
	public static final String PREFS_NAME = "widgets";

	/**
	 * Clears the configured flag, category and position. The "_lastupdated" key is not removed.
	 */
	public static void removeConfig(Context context, int widget_id)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.remove(String.valueOf(widget_id) + "_widget_configured");
	    editor.remove(String.valueOf(widget_id) + "_widget_catid");
	    editor.remove(String.valueOf(widget_id) + "_widget_position");
	    // commit writes synchronously, and its boolean result is ignored.
	    editor.commit();
	}
	
	
	/**
	 * putLong unboxes value, so passing null throws NullPointerException.
	 */
	public static void setLastUpdated(Context context, int widget_id, Long value)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		String namekey = String.valueOf(widget_id)+"_lastupdated";
		editor.putLong(namekey, value); 
		editor.commit();
	}
	
	/**
	 * With no stored value the current time is returned, so a widget that was never recorded reads
	 * as just updated.
	 */
	public static Long getLastUpdated(Context context, int widget_id)
	{
	    Long now = new Date().getTime();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String namekey = String.valueOf(widget_id)+"_lastupdated";
		return settings.getLong(namekey, now);
	}

	public static void SetCategoryId(Context context, int widget_id, String catID)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    String namekey = String.valueOf(widget_id) + "_widget_catid";
	    editor.putString(namekey, catID);
	    editor.commit();
	}

	public static String GetCategoryId(Context context, int widget_id) 
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		String namekey = String.valueOf(widget_id) + "_widget_catid";
	    // An empty string means no category has been chosen.
	    return mPrefs.getString(namekey, "");
	}

	/**
	 * Only ever writes true; removeConfig is the way to clear it.
	 */
	public static void SetConfigured(Context context, int widget_id)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    String namekey = String.valueOf(widget_id) + "_widget_configured";
	    editor.putBoolean(namekey, true);
	    editor.commit();
	}

	public static boolean isConfigured(Context context, int widget_id) 
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		String namekey = String.valueOf(widget_id) + "_widget_configured";
	    return mPrefs.getBoolean(namekey, false);
	}
	
	public static void SetPosition(Context context, int widget_id, int position)
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = mPrefs.edit();
	    String namekey = String.valueOf(widget_id) + "_widget_position";
	    editor.putInt(namekey, position);
	    editor.commit();
	}

	public static int GetPosition(Context context, int widget_id) 
	{
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		String namekey = String.valueOf(widget_id) + "_widget_position";
	    // Defaults to 0, the same start position that configuration sets.
	    return mPrefs.getInt(namekey, 0);
	}

}
