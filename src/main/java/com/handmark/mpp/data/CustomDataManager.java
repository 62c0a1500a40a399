package com.handmark.mpp.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Serves the custom-data bookmarks of the account (attribute "custom", or exactly "[fwix]"): their
 * data is local to the device, so each update is fetched from the content server with the device's
 * location, once the user has allowed its use (dialog DIALOG_USELOCATION_PERMISSION). A bookmark's
 * content counts as stale until it has been requested in the current session. Rows, detail views,
 * context menus and activity results have no custom form here, so their callers use their own.
 */
public class CustomDataManager
{
	private static final String TAG = "mpp:CustomDataManager";
	private static final String PREF_USELOCATION = "custom_uselocation";

	private static CustomDataManager _SingleInstance = null;

	/** attribute string -> ids of the account's custom bookmarks that carry it */
	private final HashMap<String, ArrayList<String>> mBookmarks = new HashMap<String, ArrayList<String>>();
	/** attribute strings requested in this session */
	private final HashSet<String> mRequested = new HashSet<String>();
	/** the user's answer to the location question; null until asked */
	private Boolean mUseLocation = null;
	/** the update waiting for that answer */
	private String mPendingAttrs = null;
	private ISupportProgress mPendingProgress = null;

	public static synchronized CustomDataManager getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new CustomDataManager();
		}
		return _SingleInstance;
	}

	/**
	 * Reads the stored answer to the location question; runs at the app's start.
	 */
	public synchronized void initialize()
	{
		SharedPreferences prefs = Configuration.getApplicationContext().getSharedPreferences(TAG, 0);
		mUseLocation = prefs.contains(PREF_USELOCATION) ? Boolean.valueOf(prefs.getBoolean(PREF_USELOCATION, false)) : null;
	}

	/**
	 * Binds to the custom bookmarks of the current account data.
	 */
	public synchronized void initializeHandlers()
	{
		mBookmarks.clear();
		GroupDataCache cache = GroupDataCache.getInstance();
		for (int i = 0; i < cache.getBookmarkCount(); i++)
		{
			Bookmark b = cache.getBookmarkItem(i);
			if (b != null && b.isCustom())
			{
				ArrayList<String> ids = mBookmarks.get(b.getAttribute());
				if (ids == null)
				{
					ids = new ArrayList<String>();
					mBookmarks.put(b.getAttribute(), ids);
				}
				ids.add(b.Id);
			}
		}
	}

	/**
	 * Drops the bindings and requests of the account data that is being replaced.
	 */
	public synchronized void resetHandlers()
	{
		mBookmarks.clear();
		mRequested.clear();
	}

	/**
	 * A new session: every custom bookmark is updated again when shown.
	 */
	public synchronized void resetSession()
	{
		mRequested.clear();
	}

	public synchronized boolean isContentStale(String attrs)
	{
		return !mRequested.contains(attrs);
	}

	/**
	 * Fetches the bookmarks that carry the attribute string. True when they are custom bookmarks
	 * of the account, so the caller does not fetch them itself. Before the first fetch the user
	 * is asked whether the location may be used, when the progress is a screen to ask on.
	 */
	public boolean requestDataUpdate(String attrs, ISupportProgress progress)
	{
		ArrayList<String> ids;
		synchronized (this)
		{
			if (mUseLocation == null)
			{
				initialize();
			}
			ids = mBookmarks.get(attrs);
			if (ids == null)
			{
				return false;
			}
			if (mUseLocation == null && progress instanceof BaseActivity)
			{
				mPendingAttrs = attrs;
				mPendingProgress = progress;
				((BaseActivity) progress).showDialog(BaseActivity.DIALOG_USELOCATION_PERMISSION);
				return true;
			}
			mRequested.add(attrs);
		}
		GeoLocation geo = null;
		if (mUseLocation != null && mUseLocation.booleanValue())
		{
			geo = LocationUtils.getGeoLocation(Configuration.getApplicationContext());
		}
		for (String id : ids)
		{
			new Thread(new LocalUpdate(progress, id, geo)).start();
		}
		return true;
	}

	/**
	 * Custom items have no row of their own here: null lets the list use its headline row.
	 */
	public View getView(String attrs, Context ctx, BaseItem item, int position, View convertView, ViewGroup parent)
	{
		return null;
	}

	/**
	 * Null lets the item viewer use its built-in views.
	 */
	public View getDetailView(String attrs, Context ctx, BaseItem item, View convertView)
	{
		return null;
	}

	/**
	 * False lets the list build its own context menu.
	 */
	public boolean onCreateContextMenu(String bookmarkId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	{
		return false;
	}

	public Dialog onCreateDialog(final BaseActivity activity, int id)
	{
		if (id != BaseActivity.DIALOG_USELOCATION_PERMISSION)
		{
			return null;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				setUseLocation(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.uselocation_title)
			.setMessage(R.string.uselocation_msg)
			.setPositiveButton(R.string.ok, answer)
			.setNegativeButton(R.string.no_thanks, answer)
			.setCancelable(false)
			.create();
	}

	/**
	 * Nothing to refresh on the dialog this manager creates.
	 */
	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return id == BaseActivity.DIALOG_USELOCATION_PERMISSION;
	}

	/**
	 * This manager starts no activity for a result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Stores the answer and runs the update that waited for it.
	 */
	private void setUseLocation(boolean use)
	{
		String attrs;
		ISupportProgress progress;
		synchronized (this)
		{
			mUseLocation = Boolean.valueOf(use);
			Configuration.getApplicationContext().getSharedPreferences(TAG, 0).edit().putBoolean(PREF_USELOCATION, use).commit();
			attrs = mPendingAttrs;
			progress = mPendingProgress;
			mPendingAttrs = null;
			mPendingProgress = null;
		}
		Diagnostics.i(TAG, "use location: " + use);
		if (attrs != null)
		{
			requestDataUpdate(attrs, progress);
		}
	}

	/**
	 * The bookmark's feeds, fetched with the device's location ("latitude,longitude") when known.
	 */
	private static class LocalUpdate extends MppRSS
	{
		private final GeoLocation mLocation;

		LocalUpdate(ISupportProgress progress, String bookmarkId, GeoLocation location)
		{
			super(progress, bookmarkId, true);
			mLocation = location;
		}

		@Override
		protected String ConstructPOST()
		{
			StringBuilder sb = new StringBuilder(super.ConstructPOST());
			if (mLocation != null)
			{
				addParam(sb, "loc", mLocation.toString());
			}
			return sb.toString();
		}
	}
}
