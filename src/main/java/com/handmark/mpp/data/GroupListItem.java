package com.handmark.mpp.data;

import com.handmark.mpp.goal.R;

/**
 * A group row of a content list: the bookmark id and label, its icon, and whether the row is
 * expanded to show the group's items.
 */
public class GroupListItem
{
	public boolean Expanded = false;

	private String mId = "";
	private String mLabel = "";
	private Enclosure mImageEnclosure = null;

	public GroupListItem(String id, String label)
	{
		mId = id;
		mLabel = label;
	}

	public String getId()
	{
		return mId;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public Enclosure getImageEnclosure()
	{
		return mImageEnclosure;
	}

	public void setImageEnclosure(Enclosure enclosure)
	{
		mImageEnclosure = enclosure;
	}

	/**
	 * The icon of the user's feeds and saved folders, which have no image of their own; 0 for
	 * other groups.
	 */
	public int getIconResourceId()
	{
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mId);
		if (bookmark != null)
		{
			if (bookmark.isFeed())
			{
				return R.drawable.my_feeds;
			}
			if (bookmark.isSaved())
			{
				return R.drawable.save_active;
			}
		}
		return 0;
	}
}
