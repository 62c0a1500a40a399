package com.handmark.mpp.data;

import java.util.ArrayList;

/**
 * Share targets contributed by plug-ins, listed in the Share screen after the built-in ones.
 */
public class ShareManager
{
	private static ShareManager _SingleInstance = null;

	private final ArrayList<ShareItem> mItems = new ArrayList<ShareItem>();

	public static synchronized ShareManager getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new ShareManager();
		}
		return _SingleInstance;
	}

	public int getShareItemsCount()
	{
		synchronized (mItems)
		{
			return mItems.size();
		}
	}

	public ShareItem getShareItemByIndex(int idx)
	{
		synchronized (mItems)
		{
			return (idx >= 0 && idx < mItems.size()) ? mItems.get(idx) : null;
		}
	}
}
