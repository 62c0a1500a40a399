package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A folder of the bookmark tree: a top tab, a group inside one, or a catalog category. Its content
 * is the comma-separated list of its child ids in order, "G" ids for child bookmarks and "F" ids
 * for feeds, e.g. "G2,F10,F11". Children are resolved through the GroupDataCache that holds the
 * bookmark.
 */
public class Bookmark extends Group implements ISerializable
{
	private static final String TAG = "mpp:Bookmark";

	// behavior attribute names, named like the properties they override
	private static final String behavior_attrs = "attrs";
	private static final String behavior_ads_details_provider = "ads_details_provider";
	private static final String behavior_ads_itemview_provider = "ads_itemview_provider";
	private static final String behavior_upgrade_flag = "upgrade_flag";

	public boolean Subscribed = false;
	/**
	 * "G000" for a top tab; otherwise the top tab the bookmark sits in. Set when the bookmark is
	 * added to a cache.
	 */
	public String containerId = "";

	private String mParentId = "";
	private String mContent = "";
	private int mDisplayIndex = 0;
	private String mAdsDetailsProvider = "";
	private String mAdsItemviewProvider = "";

	GroupDataCache mCache = null;

	public Bookmark()
	{
		super();
	}

	public Bookmark(String id, String label, String content)
	{
		super();
		Id = id;
		Label = label;
		mContent = content;
	}

	public String toString()
	{
		return "Bookmark:" + Id + ":" + Label;
	}

	public String getParentId()
	{
		return mParentId;
	}

	public void setParentId(String parentId)
	{
		mParentId = parentId;
	}

	public String getContent()
	{
		return mContent;
	}

	public void addElement(String id)
	{
		mContent = (mContent.length() == 0) ? id : mContent + "," + id;
	}

	public void clearElements()
	{
		mContent = "";
	}

	public int getDisplayIndex()
	{
		return mDisplayIndex;
	}

	public void setDisplayIndex(int index)
	{
		mDisplayIndex = index;
	}

	/**
	 * Behavior attributes: "attrs" is the bracketed attribute string (e.g. "[feed,clrF80]" or
	 * "[cat_leaf]"), the ads_* values name the ad provider for this bookmark's screens, and
	 * "upgrade_flag" (OPTIONAL or REQUIRED) on the upgrade bookmark announces a new version. A new
	 * tree clears that flag before its bookmarks are read.
	 */
	public void handleBehaviorAttributes(org.xml.sax.Attributes atts)
	{
		String value = atts.getValue(behavior_attrs);
		if (value != null)
		{
			setAttribute(value);
		}
		value = atts.getValue(behavior_ads_details_provider);
		if (value != null)
		{
			mAdsDetailsProvider = value;
		}
		value = atts.getValue(behavior_ads_itemview_provider);
		if (value != null)
		{
			mAdsItemviewProvider = value;
		}
		value = atts.getValue(behavior_upgrade_flag);
		if (value != null)
		{
			Configuration.setUpgradeFlag(value);
		}
		Diagnostics.d(TAG, "behavior " + Id + " attrs=" + attrs);
	}

	/**
	 * An empty value means the app-wide provider applies.
	 */
	public String ads_details_provider()
	{
		return (mAdsDetailsProvider.length() > 0) ? mAdsDetailsProvider : Configuration.ads_details_provider();
	}

	public String ads_itemview_provider()
	{
		return (mAdsItemviewProvider.length() > 0) ? mAdsItemviewProvider : Configuration.ads_itemview_provider();
	}

	/**
	 * The navN attribute, or the app-wide navigator when the bookmark names none.
	 */
	public int navigator_layout()
	{
		for (int i = 1; i <= 10; i++)
		{
			if (attributes.contains(Attributes.valueOf("Nav" + i)))
			{
				return i;
			}
		}
		return AppSettings.getInstance().navigator_layout();
	}

	/**
	 * The itemsvN attribute, or 0 when the bookmark names none.
	 */
	public int itemsviewer_layout()
	{
		for (int i = 1; i <= 11; i++)
		{
			if (attributes.contains(Attributes.valueOf("ItemsV" + i)))
			{
				return i;
			}
		}
		return 0;
	}

	private GroupDataCache cache()
	{
		return (mCache != null) ? mCache : GroupDataCache.getInstance();
	}

	private ArrayList<String> getElements(String prefix)
	{
		ArrayList<String> ids = new ArrayList<String>();
		if (mContent.length() > 0)
		{
			for (String id : mContent.split(","))
			{
				if (id.startsWith(prefix))
				{
					ids.add(id);
				}
			}
		}
		return ids;
	}

	public ArrayList<Bookmark> getChildBookmarks()
	{
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		GroupDataCache cache = cache();
		for (String id : getElements("G"))
		{
			Bookmark bookmark = cache.getBookmarkById(id);
			if (bookmark != null)
			{
				bookmarks.add(bookmark);
			}
		}
		return bookmarks;
	}

	public ArrayList<Feed> getChildFeeds()
	{
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		GroupDataCache cache = cache();
		for (String id : getElements("F"))
		{
			Feed feed = cache.getFeedById(id);
			if (feed != null)
			{
				feeds.add(feed);
			}
		}
		return feeds;
	}

	/**
	 * Feed ids of this bookmark in content order, comma-separated.
	 */
	String getFeedIds()
	{
		StringBuilder sb = new StringBuilder();
		for (String id : getElements("F"))
		{
			if (sb.length() > 0)
			{
				sb.append(",");
			}
			sb.append(id);
		}
		return sb.toString();
	}

	public int getFeedCount()
	{
		return getElements("F").size();
	}

	public boolean feedsExist()
	{
		return getFeedCount() > 0;
	}

	/**
	 * "" when the bookmark holds no feed.
	 */
	public String firstFeed()
	{
		ArrayList<String> feeds = getElements("F");
		return (feeds.size() > 0) ? feeds.get(0) : "";
	}

	/**
	 * Labels from the top tab down to this bookmark, e.g. "Sports/Soccer". The root is left out.
	 */
	public String getFullFolderPath()
	{
		String path = Label;
		Bookmark parent = cache().getBookmarkById(mParentId);
		while (parent != null && !parent.Id.equals(rootGroupID))
		{
			path = parent.Label + "/" + path;
			parent = cache().getBookmarkById(parent.getParentId());
		}
		return path;
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		Id = reader.readUTF();
		Label = reader.readUTF();
		mParentId = reader.readUTF();
		mContent = reader.readUTF();
		setAttribute(reader.readUTF());
		Subscribed = reader.readBoolean();
		mDisplayIndex = reader.readInt();
		mAdsDetailsProvider = reader.readUTF();
		mAdsItemviewProvider = reader.readUTF();
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			addImageEnclosure(reader.readUTF());
		}
		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeUTF(Id);
		writer.writeUTF(Label);
		writer.writeUTF(mParentId);
		writer.writeUTF(mContent);
		writer.writeUTF(attrs);
		writer.writeBoolean(Subscribed);
		writer.writeInt(mDisplayIndex);
		writer.writeUTF(mAdsDetailsProvider);
		writer.writeUTF(mAdsItemviewProvider);
		int count = (enclosures != null) ? enclosures.size() : 0;
		writer.writeInt(count);
		for (int i = 0; i < count; i++)
		{
			writer.writeUTF(enclosures.get(i).getUrl());
		}
		return true;
	}
}
