package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/**
 * Adds a catalog bookmark to the user's tree (call 317). The answer is a feed response carrying
 * the updated tree, which MppRSS installs in place of the current one. With no id (the add-feed
 * screen opened from the menu) the id is sent empty and the server adds the user's feeds bookmark.
 */
public class MppRSSBookmarkAdd extends MppRSS
{
	private static final String TAG = "mpp:MppRSSBookmarkAdd";
	private static final String BOOKMARKADD = "bookmarkadd";

	private String mAddId = "";
	/**
	 * Put in front of the id to form the bookmark id; callers that already hold a "G" id set it to
	 * "".
	 */
	private String mPrefix = G;

	public MppRSSBookmarkAdd(ISupportProgress progress, String bookmarkId)
	{
		super(progress, false);
		mAddId = (bookmarkId != null) ? bookmarkId : "";
	}

	public void setPrefix(String prefix)
	{
		mPrefix = prefix;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	public int getCallId()
	{
		return 317;
	}

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder(super.ConstructPOST());
		// ids travel without their "G" prefix
		addParam(strBuilder, BOOKMARKADD, (mPrefix + mAddId).replace(G, ""));
		return strBuilder.toString();
	}
}
