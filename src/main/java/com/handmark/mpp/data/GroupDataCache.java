package com.handmark.mpp.data;

import android.content.Context;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's bookmark tree: bookmarks under the root "G000" and the feeds they hold, as sent by
 * the feed servlet. The live instance is kept in a cache file; temp instances hold a tree while a
 * response is parsed, or the catalog from the browser servlet.
 */
public class GroupDataCache implements ISerializable
{
	private static final String TAG = "mpp:GroupDataCache";
	private static final String FILENAME = "groupdatacache.dat";

	private static GroupDataCache _SingleInstance = null;

	private final ArrayList<Bookmark> Bookmarks = new ArrayList<Bookmark>();
	private final HashMap<String, Bookmark> BookmarksMap = new HashMap<String, Bookmark>();
	private final ArrayList<Feed> Feeds = new ArrayList<Feed>();
	private final HashMap<String, Feed> FeedsMap = new HashMap<String, Feed>();

	private boolean mDirty = false;
	/**
	 * Tokens as last written; channels set new tokens on the feeds directly, and a difference
	 * makes the next save write the file.
	 */
	private String mSavedTokens = "";
	private boolean mStructureModified = false;
	private boolean mIgnoreDefaults = false;

	/**
	 * The first call builds the instance and fills it from the cache file.
	 */
	public static synchronized GroupDataCache getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new GroupDataCache();
			_SingleInstance.LoadFromCache();
		}
		return _SingleInstance;
	}

	/**
	 * A new, empty cache that is not the live one.
	 */
	public static GroupDataCache getTempInstance()
	{
		return new GroupDataCache();
	}

	/**
	 * Makes cache the live instance, e.g. a tree that arrived with a feed response.
	 */
	public static synchronized void replaceInstance(GroupDataCache cache)
	{
		_SingleInstance = cache;
		cache.SetDirty();
	}

	public static boolean SaveToCache()
	{
		GroupDataCache cache = _SingleInstance;
		return (cache != null) ? cache.InternalSaveToCache() : false;
	}

	protected boolean LoadFromCache()
	{
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		boolean bRet = tool.Load(this);
		if (!bRet)
		{
			// a broken file leaves no half-read tree behind
			Diagnostics.w(TAG, "corrupt cache: " + FILENAME);
			clearBookmarks();
		}
		mDirty = false;
		mSavedTokens = getTokens();
		return bRet;
	}

	protected synchronized boolean InternalSaveToCache()
	{
		boolean bRet = false;
		String tokens = getTokens();
		if (mDirty || !tokens.equals(mSavedTokens))
		{
			Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
			bRet = tool.Save(this);
			if (bRet)
			{
				mDirty = false;
				mSavedTokens = tokens;
			}
		}
		return bRet;
	}

	public void SetDirty()
	{
		mDirty = true;
	}

	/**
	 * True once the root holds at least one child, i.e. a tree has been received.
	 */
	public boolean isAvailable()
	{
		Bookmark root = getBookmarkById(Group.rootGroupID);
		return (root != null && root.getContent().length() > 0);
	}

	/**
	 * A bookmark with an id already held replaces the old one in place.
	 */
	public void addBookmark(Bookmark bookmark)
	{
		synchronized (Bookmarks)
		{
			Bookmark old = BookmarksMap.put(bookmark.Id, bookmark);
			int idx = (old != null) ? Bookmarks.indexOf(old) : -1;
			if (idx != -1)
			{
				Bookmarks.set(idx, bookmark);
			}
			else
			{
				Bookmarks.add(bookmark);
			}
			bookmark.mCache = this;

			// The container is the top tab the bookmark sits in, or the root for a top tab.
			Bookmark parent = BookmarksMap.get(bookmark.getParentId());
			if (parent == null || parent.Id.equals(Group.rootGroupID))
			{
				bookmark.containerId = bookmark.getParentId();
			}
			else
			{
				bookmark.containerId = parent.containerId.equals(Group.rootGroupID) ? parent.Id : parent.containerId;
			}
			mDirty = true;
		}
	}

	public void addFeed(Feed feed)
	{
		synchronized (Bookmarks)
		{
			Feed old = FeedsMap.put(feed.Id, feed);
			if (old != null)
			{
				Feeds.remove(old);
			}
			Feeds.add(feed);
			mDirty = true;
		}
	}

	public void clearBookmarks()
	{
		synchronized (Bookmarks)
		{
			Bookmarks.clear();
			BookmarksMap.clear();
			Feeds.clear();
			FeedsMap.clear();
			mDirty = true;
		}
	}

	/**
	 * Merges the bookmarks and feeds of cache into this one. A bookmark that arrives without a
	 * parent (a catalog category fetched on its own) keeps the parent it had here.
	 */
	public void copyTo(GroupDataCache cache)
	{
		ArrayList<Bookmark> bookmarks;
		ArrayList<Feed> feeds;
		synchronized (cache.Bookmarks)
		{
			bookmarks = new ArrayList<Bookmark>(cache.Bookmarks);
			feeds = new ArrayList<Feed>(cache.Feeds);
		}
		for (Bookmark bookmark : bookmarks)
		{
			Bookmark old = getBookmarkById(bookmark.Id);
			if (old != null && bookmark.getParentId().length() == 0)
			{
				bookmark.setParentId(old.getParentId());
			}
			addBookmark(bookmark);
		}
		for (Feed feed : feeds)
		{
			addFeed(feed);
		}
	}

	public Bookmark getBookmarkById(String id)
	{
		synchronized (Bookmarks)
		{
			return BookmarksMap.get(id);
		}
	}

	public int getBookmarkCount()
	{
		synchronized (Bookmarks)
		{
			return Bookmarks.size();
		}
	}

	public Bookmark getBookmarkItem(int index)
	{
		synchronized (Bookmarks)
		{
			return (index >= 0 && index < Bookmarks.size()) ? Bookmarks.get(index) : null;
		}
	}

	/**
	 * With an empty parentId every bookmark is searched, otherwise only the children of parentId.
	 */
	public Bookmark getBookmarkWithLabel(String parentId, String label)
	{
		ArrayList<Bookmark> bookmarks;
		if (parentId.length() > 0)
		{
			bookmarks = getChildBookmarks(parentId);
		}
		else
		{
			synchronized (Bookmarks)
			{
				bookmarks = new ArrayList<Bookmark>(Bookmarks);
			}
		}
		for (Bookmark bookmark : bookmarks)
		{
			if (bookmark.Label.equals(label))
			{
				return bookmark;
			}
		}
		return null;
	}

	public ArrayList<Bookmark> getChildBookmarks(String id)
	{
		Bookmark bookmark = getBookmarkById(id);
		return (bookmark != null) ? bookmark.getChildBookmarks() : new ArrayList<Bookmark>();
	}

	public Feed getFeedById(String id)
	{
		synchronized (Bookmarks)
		{
			return FeedsMap.get(id);
		}
	}

	/**
	 * The feed ids of a bookmark, e.g. "F10,F11"; "" for an unknown bookmark.
	 */
	public String getFeedIds(String id)
	{
		Bookmark bookmark = getBookmarkById(id);
		return (bookmark != null) ? bookmark.getFeedIds() : "";
	}

	public int getFeedsCount(String id)
	{
		Bookmark bookmark = getBookmarkById(id);
		return (bookmark != null) ? bookmark.getFeedCount() : 0;
	}

	private Bookmark findBookmark(Group.Attributes attribute)
	{
		synchronized (Bookmarks)
		{
			for (Bookmark bookmark : Bookmarks)
			{
				if (bookmark.attributes.contains(attribute))
				{
					return bookmark;
				}
			}
		}
		return null;
	}

	/**
	 * The bookmark that takes the user's own feeds.
	 */
	public Bookmark getMyFeedsBookmark()
	{
		return findBookmark(Group.Attributes.Feed);
	}

	public Bookmark getAlertsBookmark()
	{
		return findBookmark(Group.Attributes.Alert);
	}

	public Bookmark getUpgradeBookmark()
	{
		return findBookmark(Group.Attributes.Upgrade);
	}

	/**
	 * The search bookmark is made on first use, with the search feed whose channel carries the
	 * results.
	 */
	public Bookmark getSearchBookmark()
	{
		Bookmark bookmark = getBookmarkById(Group.searchBookmarkId);
		if (bookmark == null)
		{
			Context ctx = Configuration.getApplicationContext();
			bookmark = new Bookmark(Group.searchBookmarkId, ctx.getString(R.string.search), Group.searchFeedId);
			bookmark.setAttribute("[" + Group.search + "]");
			addBookmark(bookmark);
			addFolderFeed(bookmark, Group.searchFeedId);
		}
		return bookmark;
	}

	public void createSavedFolder()
	{
		if (getBookmarkById(Group.savedBookmarkId) == null)
		{
			Context ctx = Configuration.getApplicationContext();
			Bookmark bookmark = new Bookmark(Group.savedBookmarkId, ctx.getString(R.string.saved), Group.savedFeedId);
			bookmark.setAttribute("[" + Group.saved + "]");
			addToRoot(bookmark);
			addFolderFeed(bookmark, Group.savedFeedId);
		}
	}

	/**
	 * The navigators fill this folder with the top bookmarks that have no tab of their own.
	 */
	public void createMoreFolder()
	{
		if (getBookmarkById(Group.moreBookmarkId) == null)
		{
			Context ctx = Configuration.getApplicationContext();
			addToRoot(new Bookmark(Group.moreBookmarkId, ctx.getString(R.string.more), ""));
		}
	}

	private void addToRoot(Bookmark bookmark)
	{
		Bookmark root = getBookmarkById(Group.rootGroupID);
		if (root != null)
		{
			bookmark.setParentId(root.Id);
			root.addElement(bookmark.Id);
		}
		addBookmark(bookmark);
	}

	private void addFolderFeed(Bookmark bookmark, String feedId)
	{
		Feed feed = new Feed(feedId, bookmark.Label);
		feed.setBookmarkId(bookmark.Id);
		feed.setAttribute(bookmark.getAttribute());
		addFeed(feed);
	}

	/**
	 * "<root token>;" followed by "<feed id>@<token>;" for every feed holding a channel token,
	 * e.g. "r1;F10@t10-5;F20@t20-1;".
	 */
	public String getTokens()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(AppSettings.getInstance().getRootToken()).append(";");
		synchronized (Bookmarks)
		{
			for (Feed feed : Feeds)
			{
				if (feed.getToken().length() > 0)
				{
					sb.append(feed.Id).append("@").append(feed.getToken()).append(";");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Gives back tokens from a getTokens list to the feeds still without one; tokens that just
	 * arrived with a channel are kept. The root token part is skipped.
	 */
	public void applyTokenList(String tokens)
	{
		String[] entries = tokens.split(";");
		for (int i = 1; i < entries.length; i++)
		{
			int at = entries[i].indexOf('@');
			if (at > 0)
			{
				Feed feed = getFeedById(entries[i].substring(0, at));
				if (feed != null && feed.getToken().length() == 0)
				{
					feed.setToken(entries[i].substring(at + 1));
				}
			}
		}
		mDirty = true;
	}

	public void clearTokens()
	{
		synchronized (Bookmarks)
		{
			for (Feed feed : Feeds)
			{
				feed.setToken("");
			}
			mDirty = true;
		}
	}

	/**
	 * Marks the tree as changed in a way that needs the navigators rebuilt.
	 */
	public void setParentAccountModifiedFlag()
	{
		mStructureModified = true;
	}

	public boolean isStructureModified()
	{
		return mStructureModified;
	}

	public void setIgnoreDefaultsFlag()
	{
		mIgnoreDefaults = true;
	}

	public boolean isIgnoreDefaltsSet()
	{
		return mIgnoreDefaults;
	}

	/**
	 * Called once the listeners were told; the flags apply to one notification only.
	 */
	public void resetNotifications()
	{
		mStructureModified = false;
		mIgnoreDefaults = false;
	}

	/**
	 * Reads the layout Serialize writes: the bookmarks in the order they were added, so a parent
	 * comes before its children, then the feeds.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			Bookmark bookmark = new Bookmark();
			bookmark.Deserialize(reader, version);
			addBookmark(bookmark);
		}
		count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			Feed feed = new Feed();
			feed.Deserialize(reader, version);
			addFeed(feed);
		}
		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		synchronized (Bookmarks)
		{
			writer.writeInt(Bookmarks.size());
			for (Bookmark bookmark : Bookmarks)
			{
				bookmark.Serialize(writer);
			}
			writer.writeInt(Feeds.size());
			for (Feed feed : Feeds)
			{
				feed.Serialize(writer);
			}
			return true;
		}
	}
}
