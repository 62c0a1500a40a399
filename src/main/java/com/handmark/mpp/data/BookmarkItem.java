/*
 * Holds one folder's content items in memory and persists them to a cache file named from the
 * folder id plus ".dat", through CacheFileTool, which calls back into Serialize and Deserialize.
 * Items live in an ordered list and an id map that must stay in step, and every change to them is
 * made under the list's lock. Accessors such as getItems, getItemsCount and RemoveItem load from
 * disk first. Each load reports to CacheMonitor, which may save and clear other folders. Items are
 * registered as data set observers, so a change in any item marks the folder dirty, and
 * SaveBookmarkItem writes only when the folder is both loaded and dirty.
 */
package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.graphics.Bitmap;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class BookmarkItem extends DataSetObserver implements ISerializable
{		
	/**
	 * max_items is static and starts at -1, so the configured per-folder maximum is read only when
	 * the first folder is constructed.
	 */
	public BookmarkItem(String ID)
	{
		if (max_items==-1)
		{
			max_items = Configuration.max_items_per_folder();
		}
		this.Id = ID;
	}
	
	/**
	 * Items keeps display order and itemsMap gives lookup by item id. Every method below changes
	 * both together under the Items lock, so they hold the same items.
	 */
	protected HashMap<String, BaseItem> itemsMap = new HashMap<String, BaseItem>();
	protected ArrayList<BaseItem> Items = new ArrayList<BaseItem>();
	/**
	 * Filled by setAttribute; the content-type checks such as isSportsContent and isCustom read
	 * only this list.
	 */
	protected final ArrayList<Group.Attributes> attributes = new ArrayList<Group.Attributes>();
	
	public String Id="";

	public String Label="";

	/**
	 * Default expiration in milliseconds (3600000 ms is one hour), used by isStale when no TTL
	 * applies.
	 */
	public long StaleLimit = 3600000;

	protected Bitmap Image=null;

	protected boolean _Dirty=false;

	protected boolean _loaded=false;

	/**
	 * Set while a refresh is in flight; while it is set, isStale always reports false.
	 */
	protected boolean _updatePending=false;

	protected int _unread=0;

	protected int _total=0;

	protected static final String F = "F";

	protected boolean _Sorted = false;

	/**
	 * When true, Sort leaves the order alone and Serialize writes every item; purgeInvalidArticles
	 * sets it.
	 */
	protected boolean _Exact = false;

	protected boolean _SortByPosition=false;

	protected String attrs = "";
	
	private String topParentId = "";

	private long _lastUpdated = 0;

	/**
	 * TTL in seconds, since isStale multiplies it by 1000; 0 means none has been set.
	 */
	private int _ttl = 0;
	
	private static int max_items = -1;
	
	private static final String RSSITEM_CLASSNAME = "com.handmark.mpp.data.RssItem";
	
	protected static final String TAG = "mpp:BookmarkItem";
	
	/**
	 * Expects a bracketed comma list: "[a, b]" loses its spaces to become "[a,b]", its first and
	 * last characters are dropped, and the keys "a" and "b" are looked up. Unknown keys are
	 * skipped. The list is appended to without being cleared, and attrs keeps the spaceless form
	 * that getAttributes returns and Serialize writes.
	 */
	public void setAttribute(String attr)
	{
		attrs = attr;
		if (attrs.length() > 0)
		{
			attrs = attrs.replace(" ", "");
			String[] arr = attrs.substring(1,  attrs.length()-1).split(",");
			for (String ele : arr)
			{			
				Group.Attributes a = Group.attributeFromKey(ele);
				if (a != null)
				{
					attributes.add(a);
				}
			}
		}
	}
	
	public String getAttributes()
	{
		return attrs;
	}
	
	public int sizeof()
	{		
		int size_in_bytes = 0;
		
		synchronized (Items)
		{
			for (BaseItem item : Items)
			{
				size_in_bytes += item.sizeof();
			}
		
			return size_in_bytes;
		}
	}	

	public String toString() 
	{		
		return "BookmarkItem:" + Label;
	}

	public boolean IsLoaded()
	{
		return _loaded;
	}

	public boolean IsDirty()
	{
		return _Dirty;
	}
	
	public boolean isSportsContent()
	{
		return (isSoccerContent() || isFootballContent());
	}
	
	public boolean isSoccerContent()
	{
		return (attributes.contains(Group.Attributes.SoccerTeams) || 
				attributes.contains(Group.Attributes.SoccerMatchesTeam) || 
				attributes.contains(Group.Attributes.SoccerMatchesStage) ||
				attributes.contains(Group.Attributes.SoccerMatchesWeek));
	}
	
	public boolean isFootballContent()
	{
		return (attributes.contains(Group.Attributes.FootballTeams) ||
				attributes.contains(Group.Attributes.FootballSchedule) ||
				attributes.contains(Group.Attributes.FootballGame) ||
				attributes.contains(Group.Attributes.FootballRoster) ||
				attributes.contains(Group.Attributes.FootballDepth) ||
				attributes.contains(Group.Attributes.FootballStatsTeam) ||
				attributes.contains(Group.Attributes.FootballStatsPlayer));
	}

	public boolean isSoccerTeams() 
	{
		return attributes.contains(Group.Attributes.SoccerTeams);
	}
	
	public boolean isFootballTeams()
	{
		return attributes.contains(Group.Attributes.FootballTeams);
	}

	public boolean isUpgrade()
	{
		return attributes.contains(Group.Attributes.Upgrade);
	}

	public boolean isCustom()
	{
		return attributes.contains(Group.Attributes.Custom);
	}
	
	public boolean isPhoto()
	{
		return attributes.contains(Group.Attributes.Photo);
	}

	public boolean isExact()
	{
		return _Exact;
	}

	public void setExact(boolean exact)
	{
		this._Exact = exact;
	}

	public void SetDirty()
	{
		_Dirty = true;
	}	

	/**
	 * Saves before clearing because SaveBookmarkItem writes only while _loaded is true. Resetting
	 * _loaded makes the next accessor reload from disk.
	 */
	public void SaveAndClear()
	{
		SaveBookmarkItem();
		synchronized(Items)
		{
			itemsMap.clear();
			Items.clear();
			_loaded = false;
		}
	}

	public int getTTL()
	{
		return _ttl;
	}
	
	/**
	 * For example, with 300 already set, a new 600 is ignored but a new 120 replaces it.
	 */
	public void setTTL(int ttl)
	{
		// we want to honor the shortest ttl to keep from
		// having one too long affecting them all. So, only
		// set the ttl if no ttl is set or if this one is
		// shorter
		if (_ttl == 0 || _ttl > 0 && ttl < _ttl)
		{
			_ttl = ttl;
		}
	}
	
	public long getLastUpdated()
	{
		return _lastUpdated;
	}
	
	/**
	 * Marks the folder dirty so that the new timestamp reaches the cache file on the next save.
	 */
	public void setLastUpdatedNow()
	{
		_lastUpdated = System.currentTimeMillis();
		_updatePending = false;
		SetDirty();
	}

	public boolean isStillPending()
	{
		return _updatePending;
	}
	
	public void setLastUpdatedPending()
	{
		_updatePending = true;
	}
	
	public void resetLastUpdated()
	{
		_lastUpdated = 0;
		_updatePending = false;
		SetDirty();
	}
	
	
	public void setSortByPosition()
	{
		_SortByPosition = true;
	}
	
	public boolean hasImages()
	{
		synchronized (Items)
		{
			for (BaseItem item : Items)
			{
				if (item.hasImages())
				{
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * An in-flight refresh wins over every other rule. Otherwise, after an update with a TTL of
	 * 300, expiration is 300000 ms; with 299500 ms elapsed, remain is 500, which is under 1000, so
	 * it is rounded to 0 and the folder is stale if the network is up. A last-update time in the
	 * future is reset to 0, which makes remain negative and so stale. Custom groups skip the time
	 * rule and ask CustomDataManager instead.
	 */
	public boolean isStale()
	{
		long expiration = StaleLimit;
		
		if (_updatePending)
		{
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG,  Label + " staleness check -- _updatePending=true");
			return false;
		}
		else if (_lastUpdated > 0 && _ttl != 0)
		{
			expiration = _ttl*1000L;
		}
		else if (Id.equals("GSAVED"))
		{
			synchronized (Items)
			{
				for (BaseItem item : Items)
				{
					if (item.isSportsContent())
					{
						Object so = item.getParsedContent();
						if (so instanceof SportsEvent)
						{
							SportsEvent event = (SportsEvent)so;
							if (event.isLive() || event.getEventStatus() == 1)
							{
								expiration = 60 * 1000;
							}
						}
					}
				}
			}
		}

		long now = System.currentTimeMillis();

		if (_lastUpdated > now)
		{
			Diagnostics.e(TAG, "isStale found item with last update in future, reset");
			_lastUpdated = 0;
		}
		
		if (isCustom())
		{
			// If the group is a custom group, check if there is network
			return Utils.isNetworkConnected(Configuration.getApplicationContext()) && CustomDataManager.getInstance().isContentStale(attrs);
		}

		long remain = expiration - (now - _lastUpdated);
		if (remain<1000)
		{
			remain = 0;
		}
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG,  Label + " staleness check -- remain=" + remain);

		return (remain == 0) ? Utils.isNetworkConnected(Configuration.getApplicationContext()) : false;
	}

	/**
	 * An item replacing one with the same id takes over its old list position. The old item stops
	 * being observed, and if it was saved, the new copy is saved again unless this folder is the
	 * saved folder itself. Clearing _Sorted lets the next Sort reorder.
	 */
	public void AddItem(BaseItem story)
	{
		boolean bSaved=false;
		int idx = -1;

		synchronized (Items)
		{
			if (itemsMap.containsKey(story.getId()))
			{
				BaseItem item = itemsMap.get(story.getId());
				item.unregisterDataSetObserver(this);
				idx = Items.indexOf(item);
				itemsMap.remove(story.getId());
				Items.remove(item);

				// if the item was marked for saving, re add it after
				bSaved = item.isSaved();
			}

			if (idx==-1)
			{
				Items.add(story);
			}
			else
			{
				Items.add(idx, story);
			}
			story.registerDataSetObserver(this);
			itemsMap.put(story.getId(), story);
			_Sorted = false;
		}

		if (bSaved && !this.Id.equals("GSAVED"))
		{
			ContentUtils.SaveStory(null, story, this.Id);
		}

		this.SetDirty();
	}
	
	/**
	 * Keeps only items whose feed id is in the comma-separated list. Removals are collected first
	 * so the list is not changed while it is being walked. String.split drops trailing empty
	 * strings, so only a string of nothing but commas reaches the clear branch.
	 */
	public void purgeInvalidFeeds(String content)
	{
		String[] feeds = content.split(",");
		synchronized (Items)
		{
			if (feeds.length==0)
			{
				itemsMap.clear();
				Items.clear();
				setLastUpdatedNow();
			}
			else
			{
				ArrayList<String> fItems = new ArrayList<String>();
		
				for (String id : feeds)
				{
					fItems.add(id);
				}
				
				ArrayList<BaseItem> removeItems = new ArrayList<BaseItem>();
				int count = Items.size();
				for (int i=0;i<count;i++)
				{
					BaseItem item = Items.get(i);
					if (item != null && !fItems.contains(item.getFeedId()))
					{
						removeItems.add(item);
					}
				}
			
				for (BaseItem item : removeItems)
				{
					if (Diagnostics.getInstance().isEnabled(4))
						Diagnostics.d(TAG, "removing id:" + item.getId());
					item.unregisterDataSetObserver(this);
					itemsMap.remove(item.getId());
					Items.remove(item);					
					
					_Dirty = true;
				}
			}
		}
	}
	
	/**
	 * Marks the folder exact so that the server's order is kept from now on. For example, ids
	 * "c,a" against items a, b and c rebuild the list as [c, a]. Ids that are not held are
	 * ignored.
	 */
	public void purgeInvalidArticles(String feedId, String articleIds)
	{
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "purgeInvalidArticles:" + articleIds);
		String[] ids = articleIds.split(",");
		_Exact=true;

		if (!isSportsContent())
		{
			synchronized (Items)
			{
				ArrayList<BaseItem> fItems = new ArrayList<BaseItem>();
		
				for (String id : ids)
				{
					BaseItem item = getItem(id);
					if (item != null)
					{
						fItems.add(item);
					}
				}
				
				itemsMap.clear();
				Items.clear();
				Items.addAll(fItems);
				
				for (BaseItem item : Items)
				{
					itemsMap.put(item.getId(), item);
				}
				_Sorted = true;
				_Dirty = true;
			}
		}
		else
		{
			HashMap<String, Object> validIds = new HashMap<String, Object>();
			for (int i=0; i<ids.length; i++)
			{
				validIds.put(ids[i],null);
			}

			synchronized (Items)
			{
				ArrayList<BaseItem> fItems = new ArrayList<BaseItem>();

				int count = Items.size();
				for (int i=0;i<Items.size();i++)
				{
					BaseItem item = Items.get(i);
					if (item.getFeedId().equals(feedId))
					{
						fItems.add(item);
					}
				}
				
				count = fItems.size();
				for (int i=0;i<count;i++)
				{
					BaseItem item = fItems.get(i);
					if (!validIds.containsKey(item.getId()))
					{
						if (Diagnostics.getInstance().isEnabled(4))
							Diagnostics.d(TAG, "removing id:" + item.getId());
						item.unregisterDataSetObserver(this);
						itemsMap.remove(item.getId());
						Items.remove(item);					
						
						_Dirty = true;
					}
					else
					{
						validIds.remove(item.getId());
					}
				}
			}
		}
	}
		
	public void RemoveItem(BaseItem story)
	{
		if (story != null)
		{
			RemoveItem(story.getId());
		}
	}

	/**
	 * Loads first so that the removal applies to the cached contents and gets saved with them.
	 */
	public void RemoveItem(String itemId)
	{
		LoadBookmarkItem(false);

		synchronized (Items)
		{
			if (itemsMap.containsKey(itemId))
			{
				BaseItem item = itemsMap.remove(itemId);
				Items.remove(item);
				item.unregisterDataSetObserver(this);

				this.SetDirty();
			}
		}
	}

	public void clear()
	{
		synchronized(Items)
		{
			itemsMap.clear();
			Items.clear();

			this.SetDirty();
		}
	}

	public void MarkAllRead()
	{
		synchronized(Items)
		{
			int count = Items.size();
			for (int i=0;i<count;i++)
			{
				BaseItem story = Items.get(i);
				story.setStoryRead(true);
			}
		}
	}

	/**
	 * Always discards the in-memory items before reading the file. A failed read starts a
	 * background MppRSS refresh, except for custom groups, and still sets _loaded, so later calls
	 * do not retry the read. Every call, even when already loaded, counts as an access in
	 * CacheMonitor, which may evict a different folder.
	 */
	public boolean LoadBookmarkItem(boolean bForce)
	{
		if (bForce)
		{
			_loaded = false;
		}

		if (!_loaded)
		{
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG,"BookmarkItem.LoadBookmarkItem:" + Id);
			String cachefile = Id + ".dat";
			CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);

			boolean bSuccess;
			synchronized(Items)
			{
				itemsMap.clear();
				Items.clear();
				bSuccess = tool.Load(this);						
				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "Items in cache:" + Items.size() );
			}
			if (!bSuccess && !isCustom())
			{
				// failed to load items from disk. Refresh the cache.
				Diagnostics.w(TAG, "corrupt cache:" + Id);
				MppRSS ps = new MppRSS(null, Id, false);
				Thread thread = new Thread(ps);
				thread.start();
			}
			_loaded = true;
		}

		CacheMonitor.getInstance().EnforceLimits(this);

		return _loaded;
	}

	/**
	 * _Dirty stays true when the save fails, so a later call tries again. Exceptions are logged
	 * and give false.
	 */
	public boolean SaveBookmarkItem()
	{
		boolean bRet = false;
		synchronized(Items)
		{
			try
			{
				if (_loaded && _Dirty)
				{
					if (Diagnostics.getInstance().isEnabled(4))
						Diagnostics.d(TAG,"BookmarkItem.SaveBookmarkItem:" + Id);
					String cachefile = Id + ".dat";
					CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
					bRet = tool.Save(this);			
					_Dirty = !bRet;
				}
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG,"BookmarkItem.SaveCategory failed");
				Diagnostics.e(TAG,e);
			}
			return bRet;
		}
	}

	/**
	 * Exact and sports folders keep their order. _Sorted is set either way, so the check is
	 * skipped until AddItem clears it.
	 */
	public void Sort()
	{				
		if (!_Sorted && !_Exact && !isSportsContent())
		{			
			InternalSort();		
		}
		_Sorted=true;
	}

	public int getItemsCount()
	{
		LoadBookmarkItem(false);
		synchronized(Items)
		{
			return Items.size();
		}
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public ArrayList<BaseItem> getItems()
	{
		LoadBookmarkItem(false);
		synchronized(Items)
		{
			ArrayList<BaseItem> rItems = new ArrayList<BaseItem>();
			rItems.addAll(Items);
			return rItems;
		}
	}

	/**
	 * Does not load from disk; an out-of-range position gives null.
	 */
	public BaseItem getItem(int position)
	{
		synchronized (Items)
		{
			return (position>=0 && position < Items.size()?Items.get(position):null);
		}
	}
	
	public BaseItem getItem(String id)
	{		
		synchronized (Items)
		{
			return (itemsMap.containsKey(id) ? itemsMap.get(id) : null);
		}
	}
	
	/**
	 * A missing item gives 0, the same as the first position.
	 */
	public int getItemPosition(Object item)
	{
		synchronized (Items)
		{
			int index = Items.indexOf(item);
			return (index==-1?0:index);
		}
	}

	/**
	 * Position mode sorts ascending; otherwise the newest timestamp comes first.
	 */
	class XComparator implements Comparator<SortKey>
    {
		public int compare(SortKey object1, SortKey object2)
		{
			if (_SortByPosition)
			{
				return (object1.timestamp < object2.timestamp ? -1 : object1.timestamp > object2.timestamp ? 1 : 0);
			}
			else
			{
				// sort by most recently updated first
				return (object1.timestamp > object2.timestamp ? -1 : object1.timestamp < object2.timestamp ? 1 : 0);
			}
		}
    }

	class SortKey
	{
		String id;
		long timestamp;

		public SortKey(String id, long timestamp)
		{
			this.id = id;
			this.timestamp = timestamp;
		}
	}

	/**
	 * In position mode, each feed gets an offset of 10000 times its first-seen order: position 3
	 * in the first feed gives key 3, and position 3 in the second feed gives 10003. Feeds
	 * therefore stay grouped in that order while positions stay below 10000. The list is then
	 * rebuilt from itemsMap by id.
	 */
	private void InternalSort()
	{
		synchronized (Items)
		{			
			if (Items.size()>1)
			{
				if (Diagnostics.getInstance().isEnabled(3))
				{
					Diagnostics.i(TAG, "Sorting:" + Id + ":" + Label );
					Diagnostics.i(TAG, "Original # of items:" + Items.size());
				}
				
				ArrayList<SortKey> xItems = new ArrayList<SortKey>(Items.size());
				HashMap <String, Integer> feedOffsets = new HashMap<String, Integer>();
				for (BaseItem s : Items)
				{
					if (_SortByPosition)
					{
						int feedAdd;
						
						if (feedOffsets.containsKey(s.getFeedId()))
						{
							feedAdd = feedOffsets.get(s.getFeedId());
						}
						else
						{
							feedAdd = feedOffsets.size() * 10000;
							feedOffsets.put(s.getFeedId(), feedAdd);
						}
						xItems.add(new SortKey(s.getId(), s.getPosition() + feedAdd));
					}
					else
					{
						xItems.add(new SortKey(s.getId(), s.getTimestampLong()));
					}
				}
				Collections.sort(xItems, new XComparator());
				
				Items.clear();
				
				for (SortKey x : xItems)
				{	
					BaseItem s = itemsMap.get(x.id);
					Items.add(s);
				}
				xItems.clear();
				
				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG,"Collections.sort(Items, mComparator) COMPLETED");
			}
			
			//remove duplicates
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG,"Removing duplicates:" + Id + ":" + Label);
			HashMap<String,String> storiesHash = new HashMap<String,String>();
			
			ArrayList<BaseItem> removeItems = new ArrayList<BaseItem>();
			
			Iterator<BaseItem> i=Items.iterator();
			while (i.hasNext())
			{
				BaseItem story = i.next();
				if (!storiesHash.containsKey(story.getTitleId()))
				{
					storiesHash.put(story.getTitleId(), story.getId());
					itemsMap.put(story.getId(), story);
				}
				else
				{										
					removeItems.add(story);
				}
			}
			
			i = removeItems.iterator();
			while (i.hasNext())
			{
				BaseItem dup = i.next();
				Items.remove(dup);
				itemsMap.remove(dup.getId());
				dup.unregisterDataSetObserver(this);
			}
			
			
			// Trims from the end of the sorted list, which drops the oldest or last-positioned
			// items.
			if (max_items > 0)
			{
				int max = max_items;
				while (Items.size() > max)
				{
					BaseItem last = Items.remove(Items.size()-1);
					itemsMap.remove(last.getId());
					last.unregisterDataSetObserver(this);
				}
			}

			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "New # of items:" + Items.size());

			SetDirty();
		}
	}

	/**
	 * Deletes only the file; items in memory and the loaded flag are left as they are.
	 */
	public void clearDeviceCache()
	{
		String cachefile = Id + ".dat";
		CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
		tool.DeleteCacheFile();
	}
	
	/**
	 * Called when any registered item reports a change, so that the folder gets saved.
	 */
	@Override
	public void onChanged()
	{
		this.SetDirty();
	}

	@Override
	public void onInvalidated()
	{
		// do nothing
	}

	/**
	 * Files below version 201 hold only RSS items with no class name. Newer files prefix each item
	 * with the class name that Serialize writes. The RssItem name is matched directly to avoid
	 * reflection. Any other failure leaves null, which Deserialize turns into an IOException.
	 */
	protected BaseItem onCreateItem(DataInputStream reader, int version) throws IOException
	{
		BaseItem item = null;
		if (version<201)	// rss items
		{
			item = new RssItem();
		}
		else
		{
			String classname = reader.readUTF();
			if (classname.length() == RSSITEM_CLASSNAME.length() && classname.equals(RSSITEM_CLASSNAME))
			{
				item = new RssItem();
			}
			else
			{
				Class<?> theclass;
				try
				{
					theclass = Class.forName(classname);

					if (theclass != null)
					{
						item = (BaseItem)theclass.newInstance();
					}
				}
				catch (ClassNotFoundException e)
				{
					Diagnostics.w("mpp:BookmarkItem", "ClassNotFoundException: " + e.getMessage());
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
			}
		}
		return item;
	}


	/**
	 * The read order must match Serialize. Files below version 70 lack the update time and TTL,
	 * and files below 95 lack the attributes. The update time is capped at now. Items are appended
	 * without clearing, and LoadBookmarkItem clears them first. The stored order counts as sorted.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		Id = reader.readUTF();
		topParentId = reader.readUTF();
		Label = reader.readUTF();
		_total = reader.readInt();
		_unread = reader.readInt();
		_Exact = reader.readBoolean();
		if (version>=70)
		{
			_lastUpdated = Math.min(reader.readLong(), System.currentTimeMillis());
			_ttl = reader.readInt();
		}
		if (version>=95)
		{
			String attr = reader.readUTF();
			setAttribute(attr);
		}
		int i,count = reader.readInt();	
		for (i=0;i<count;i++)
		{
			BaseItem item = onCreateItem(reader, version);

			if (item==null)
			{
				throw new IOException("Unable to deserialize bookmarkItem");
			}
			item.Deserialize(reader, version);
			item.registerDataSetObserver(this);
			itemsMap.put(item.getId(), item);
			Items.add(item);
		}
		_Sorted = true;
		return true;
	}

	/**
	 * Always writes the newest layout. For non-exact, non-sports folders, the count is capped at
	 * the stories-per-feed setting times the feed count, so 20 stories and 3 feeds write at most
	 * 60 items from the front of the list. Custom folders without feeds are capped at the setting
	 * alone. Each item written is unregistered as an observer.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeUTF(Id);
		writer.writeUTF(topParentId);
		writer.writeUTF(Label);
		writer.writeInt(_total);
		writer.writeInt(_unread);
		writer.writeBoolean(_Exact);
		writer.writeLong(_lastUpdated);
		writer.writeInt(_ttl);
		writer.writeUTF(attrs);
		int i,count;
		count = Items.size();
		if (!_Exact && !isSportsContent())
		{
			int feedsCount = GroupDataCache.getInstance().getFeedsCount(this.Id);
			int numOfStories = AppSettings.getInstance().getNumStories();
			if (feedsCount > 0)
			{
				numOfStories *= feedsCount;
				if (count > numOfStories)
				{
					count = numOfStories;
				}
			}
			else if (isCustom())
			{
				if (count > numOfStories)
				{
					count = numOfStories;
				}
			}
		}
		writer.writeInt(count);
		for (i=0;i<count;i++)
		{
			BaseItem item = Items.get(i);
			writer.writeUTF(item.getClassName());
			item.Serialize(writer);
			item.unregisterDataSetObserver(this);
		}
		return true;
	}

}
