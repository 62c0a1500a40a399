/*
 * Holds each widget's state in a map keyed by app widget id. The map is filled from the cache file
 * once, when the singleton is first built, and the whole map is written back after each change.
 * Getters read through getWidgetData, which returns a blank record for an unknown id without
 * storing it. Setters go through stored, which creates and keeps the record so the change is
 * saved. Serialize and Deserialize must use the same field order.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The state of each home screen widget, by widget id: the category it shows, its provider class,
 * the current item position and count, and its play mode. Kept in a private file and written on
 * every change, since the widget code runs in short-lived broadcasts and services.
 */
public class WidgetDataCache implements ISerializable
{
	private static final String FILENAME = "widgetdatacache.dat";

	private static WidgetDataCache _SingleInstance = null;

	private final HashMap<Integer, WidgetData> mWidgets = new HashMap<Integer, WidgetData>();

	public static class WidgetData
	{
		public String catId = "";
		public String className = "";
		public int position = 0;
		public int count = 0;
		public boolean isConfigured = false;
		public boolean isPlayMode = false;
		public boolean serverUpdating = false;
	}

	public static synchronized WidgetDataCache getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new WidgetDataCache();
			// Loading inside the static lock means no caller gets the instance before the saved
			// widgets are read in.
			new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false).Load(_SingleInstance);
		}
		return _SingleInstance;
	}

	/**
	 * The stored data, or new unconfigured data (not stored until setWidgetData).
	 */
	public synchronized WidgetData getWidgetData(int appWidgetId)
	{
		// An unknown id reads as an empty category and class name, 0 for position and count, and
		// false for each flag.
		WidgetData data = mWidgets.get(appWidgetId);
		return (data != null) ? data : new WidgetData();
	}

	public synchronized void setWidgetData(int appWidgetId, WidgetData data)
	{
		mWidgets.put(appWidgetId, data);
		save();
	}

	public synchronized void removeConfig(int appWidgetId)
	{
		mWidgets.remove(appWidgetId);
		save();
	}

	/**
	 * Drops every widget of one provider class.
	 */
	public synchronized void removeAllWidgets(String className)
	{
		Iterator<WidgetData> it = mWidgets.values().iterator();
		while (it.hasNext())
		{
			// Removing through the iterator avoids a ConcurrentModificationException while the
			// map's values are walked; the file is saved even when nothing matched.
			if (it.next().className.equals(className)) it.remove();
		}
		save();
	}

	public synchronized boolean isConfigured(int appWidgetId)
	{
		return getWidgetData(appWidgetId).isConfigured;
	}

	public synchronized String getCategoryId(int appWidgetId)
	{
		return getWidgetData(appWidgetId).catId;
	}

	public synchronized String getClassName(int appWidgetId)
	{
		return getWidgetData(appWidgetId).className;
	}

	public synchronized int getPosition(int appWidgetId)
	{
		return getWidgetData(appWidgetId).position;
	}

	public synchronized void setPosition(int appWidgetId, int position)
	{
		// This uses stored rather than getWidgetData: for an unknown id, getWidgetData returns a
		// record that is not in the map, so the new position would never be saved.
		stored(appWidgetId).position = position;
		save();
	}

	public synchronized int getCount(int appWidgetId)
	{
		return getWidgetData(appWidgetId).count;
	}

	public synchronized void setCount(int appWidgetId, int count)
	{
		stored(appWidgetId).count = count;
		save();
	}

	public synchronized boolean isPlayMode(int appWidgetId)
	{
		return getWidgetData(appWidgetId).isPlayMode;
	}

	public synchronized void setIsPlayMode(int appWidgetId, boolean playMode)
	{
		stored(appWidgetId).isPlayMode = playMode;
		save();
	}

	public synchronized boolean getServerUpdating(int appWidgetId)
	{
		return getWidgetData(appWidgetId).serverUpdating;
	}

	public synchronized void setServerUpdating(int appWidgetId, boolean updating)
	{
		stored(appWidgetId).serverUpdating = updating;
		save();
	}

	private WidgetData stored(int appWidgetId)
	{
		// This creates and keeps a blank record for a new id, so a single setter such as setCount
		// also registers the widget.
		WidgetData data = mWidgets.get(appWidgetId);
		if (data == null)
		{
			data = new WidgetData();
			mWidgets.put(appWidgetId, data);
		}
		return data;
	}

	private void save()
	{
		// Each save writes the whole map again with a new CacheFileTool.
		new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false).Save(this);
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		// The layout is a record count, then for each record its id followed by the fields in
		// Serialize's order. Records are added to the existing map, and a repeated id replaces the
		// earlier record.
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			int id = reader.readInt();
			WidgetData data = new WidgetData();
			data.catId = reader.readUTF();
			data.className = reader.readUTF();
			data.position = reader.readInt();
			data.count = reader.readInt();
			data.isConfigured = reader.readBoolean();
			data.isPlayMode = reader.readBoolean();
			data.serverUpdating = reader.readBoolean();
			mWidgets.put(id, data);
		}
		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeInt(mWidgets.size());
		// HashMap order is unspecified, so records are written in no fixed order; reading keys
		// them by id again. writeUTF throws on a null string, so catId and className must not be
		// null.
		for (Integer id : mWidgets.keySet())
		{
			WidgetData data = mWidgets.get(id);
			writer.writeInt(id);
			writer.writeUTF(data.catId);
			writer.writeUTF(data.className);
			writer.writeInt(data.position);
			writer.writeInt(data.count);
			writer.writeBoolean(data.isConfigured);
			writer.writeBoolean(data.isPlayMode);
			writer.writeBoolean(data.serverUpdating);
		}
		return true;
	}
}
