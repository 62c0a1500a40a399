package com.handmark.mpp.data;

/**
 * An item read from an RSS feed of the content server, also the default item class of a bookmark.
 */
public class RssItem extends BaseItem
{
	public RssItem()
	{
	}

	public RssItem(RssItem item)
	{
		super(item);
	}

	@Override
	public RssItem clone()
	{
		return new RssItem(this);
	}

	public void setItemId(String id)
	{
		Id = id;
	}

	public void setBookmarkId(String id)
	{
		Bookmark = id;
	}

	public void setFeedId(String id)
	{
		Feed = id;
	}

	public void setTitleRaw(String title)
	{
		TitleHtml = title;
	}

	public void setItemLink(String link)
	{
		Link = link;
	}

	public int getEnclosureCount()
	{
		int count = 0;
		while (getEnclouserAt(count) != null) count++;
		return count;
	}
}
