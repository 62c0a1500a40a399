package com.handmark.mpp.data;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

/**
 * Hands custom-data bookmarks (weather, movies and theaters, location, stocks and other custom
 * feeds) to the plug-in handlers that serve them: their data updates and staleness, their list
 * and detail views, context menus, and the dialogs and activity results above
 * BaseActivity.DIALOG_CUSTOM_FIRST. Plug-ins are optional and loaded by class name; a call no
 * handler takes gets the "not handled" answer, so the caller falls back to its own behaviour.
 */
public class CustomDataManager
{
	private static final String TAG = "mpp:CustomDataManager";

	// optional plug-ins, loaded by class name if present
	private static final String[] PLUGINS = {
		"com.handmark.express.location.CustomDataHandler",
		"com.handmark.express.movies.CustomDataHandler",
		"com.handmark.express.stocks.CustomDataHandler",
		"com.handmark.express.weather.CustomDataHandler",
	};

	private static CustomDataManager _SingleInstance = null;

	private ArrayList<Handler> mHandlers = null;

	/**
	 * What a plug-in implements. Each call returns its "not handled" answer for attributes,
	 * items or ids that are not its own.
	 */
	public interface Handler
	{
		public void initialize();
		public void reset();
		public void resetSession();
		public boolean isContentStale(String attrs);
		public boolean requestDataUpdate(String attrs, ISupportProgress progress);
		public View getView(String attrs, Context ctx, BaseItem item, int position, View convertView, ViewGroup parent);
		public View getDetailView(String attrs, Context ctx, BaseItem item, View convertView);
		public boolean onCreateContextMenu(String bookmarkId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item);
		public Dialog onCreateDialog(BaseActivity activity, int id);
		public boolean onPrepareDialog(int id, Dialog dialog);
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public static synchronized CustomDataManager getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new CustomDataManager();
		}
		return _SingleInstance;
	}

	/**
	 * Loads the plug-ins present; runs once per process.
	 */
	public synchronized void initialize()
	{
		if (mHandlers == null)
		{
			mHandlers = new ArrayList<Handler>();
			for (String classname : PLUGINS)
			{
				try
				{
					Object o = Class.forName(classname).newInstance();
					if (o instanceof Handler) mHandlers.add((Handler) o);
				}
				catch (ClassNotFoundException e)
				{
					Diagnostics.w(TAG, "ClassNotFoundException: " + e.getMessage());
				}
				catch (Exception e)
				{
					Diagnostics.e(TAG, e);
				}
			}
		}
	}

	/**
	 * Lets every handler bind to the current account data (bookmarks).
	 */
	public void initializeHandlers()
	{
		for (Handler h : handlers()) h.initialize();
	}

	/**
	 * Clears the handlers' state before the account data is replaced.
	 */
	public void resetHandlers()
	{
		for (Handler h : handlers()) h.reset();
	}

	public void resetSession()
	{
		for (Handler h : handlers()) h.resetSession();
	}

	public boolean isContentStale(String attrs)
	{
		for (Handler h : handlers())
		{
			if (h.isContentStale(attrs)) return true;
		}
		return false;
	}

	/**
	 * True when a handler started the update; the caller then does not fetch the bookmark itself.
	 */
	public boolean requestDataUpdate(String attrs, ISupportProgress progress)
	{
		for (Handler h : handlers())
		{
			if (h.requestDataUpdate(attrs, progress)) return true;
		}
		return false;
	}

	public View getView(String attrs, Context ctx, BaseItem item, int position, View convertView, ViewGroup parent)
	{
		for (Handler h : handlers())
		{
			View v = h.getView(attrs, ctx, item, position, convertView, parent);
			if (v != null) return v;
		}
		return null;
	}

	public View getDetailView(String attrs, Context ctx, BaseItem item, View convertView)
	{
		for (Handler h : handlers())
		{
			View v = h.getDetailView(attrs, ctx, item, convertView);
			if (v != null) return v;
		}
		return null;
	}

	public boolean onCreateContextMenu(String bookmarkId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	{
		for (Handler h : handlers())
		{
			if (h.onCreateContextMenu(bookmarkId, menu, v, menuInfo, item)) return true;
		}
		return false;
	}

	public Dialog onCreateDialog(BaseActivity activity, int id)
	{
		for (Handler h : handlers())
		{
			Dialog d = h.onCreateDialog(activity, id);
			if (d != null) return d;
		}
		return null;
	}

	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		for (Handler h : handlers())
		{
			if (h.onPrepareDialog(id, dialog)) return true;
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (Handler h : handlers()) h.onActivityResult(requestCode, resultCode, data);
	}

	private synchronized ArrayList<Handler> handlers()
	{
		initialize();
		return mHandlers;
	}
}
