/*
 * Bounds how many folders keep their items loaded. Each BookmarkItem load calls EnforceLimits,
 * which records the folder's access time and count. When more ids are tracked than the limit, it
 * saves and clears one other folder, picked by least recent or least frequent use. The instance is
 * a lazily created singleton whose limit and rule come from the "cachelimit" and "cacherule"
 * properties, read once.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.util.Utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CacheMonitor
{
	public static final int LeastRecentlyUsed = 0;
	public static final int LeastFrequentlyUsed = 1;

	public int CacheAlgorithm = LeastRecentlyUsed;

	private static CacheMonitor _SingleInstance = null;

	private HashMap <String, CacheItem>Cache = new HashMap<String, CacheItem>();
	/**
	 * A limit of 0, whether from the default or from parsing the property, falls back to 5.
	 */
	private int CacheLimit = Configuration.cache_monitor_limit();

	public static CacheMonitor getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new CacheMonitor();
		}
		return _SingleInstance;
	}

	private CacheMonitor()
	{
		String value = Configuration.getProperty("cachelimit");
		if (value.length() > 0)
		{
			// allow our default cache limit to be modified from configuration
			CacheLimit = Utils.ParseInteger(value);
		}

		value = Configuration.getProperty("cacherule");
		if (value.length() > 0)
		{
			if (value.equals("lru"))
			{
				CacheAlgorithm = LeastRecentlyUsed;
			}
			else if (value.equals("lfu"))
			{
				CacheAlgorithm = LeastFrequentlyUsed;
			}
		}

		if (CacheLimit == 0)
		{
			CacheLimit = 5;
		}
	}

	public void EnforceLimits(BookmarkItem bItem)
	{
		synchronized (Cache)
		{
			CacheItem item = null;
			String id = bItem.Id;

			if (Cache.containsKey(id))
			{
				item = Cache.get(id);
			}

			if (item == null)
			{
				item = new CacheItem(id);
				Cache.put(id, item);
			}

			item.accessed = System.currentTimeMillis();
			item.count += 1;

			FreeUpCacheSpace(id);
		}
	}

	/**
	 * Runs under the Cache lock held by EnforceLimits. The id just accessed is never chosen, and
	 * at most one folder is evicted per call. Because of "<=", a tie goes to the entry iterated
	 * last.
	 */
	protected void FreeUpCacheSpace(String id)
	{
		if (Cache.size() > CacheLimit)
		{
			long leastUsedTimeStamp = Utils.MaximumDate.getTime();
			int leastUsedAccessCount = Integer.MAX_VALUE;
			CacheItem purgeCandidate = null;

			Set<String> set = Cache.keySet();
			Iterator<String> itr = set.iterator();

			while (itr.hasNext())
			{
				String key = itr.next();
				CacheItem item = Cache.get(key);

				if (item != null && !item.Id.equals(id))
				{
					switch (CacheAlgorithm)
					{
						case LeastRecentlyUsed:
						{
							if (item.accessed <= leastUsedTimeStamp)
							{
								leastUsedTimeStamp = item.accessed;
								purgeCandidate = item;
							}
						}
						break;
						case LeastFrequentlyUsed:
						{
							if (item.count <= leastUsedAccessCount)
							{
								leastUsedAccessCount = item.count;
								purgeCandidate = item;
							}
						}
						break;
					}
				}
			}

			if (purgeCandidate != null)
			{
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(purgeCandidate.Id);
				if (bItem != null)
				{
					bItem.SaveAndClear();
				}
				Cache.remove(purgeCandidate.Id);
			}
		}
	}

	/**
	 * Orders entries by ascending access time, oldest first.
	 */
	class SortChron implements Comparator<CacheItem>
	{
		public int compare(CacheItem object1, CacheItem object2)
		{
			return (object1.accessed > object2.accessed ? 1 : (object1.accessed < object2.accessed ? -1 : 0));
		}
	}

	/**
	 * Per-folder usage record: the last access time in milliseconds and the number of accesses.
	 */
	private class CacheItem
	{
		public String Id="";
		public long accessed=0;
		public int count=0;
		public int size = 0;
		
		public CacheItem(String id)
		{
			this.Id = id;
		}
		public String toString()
		{
			return Id + "-" + size;
		}
		
	}
}
