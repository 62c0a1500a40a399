package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/**
 * Removes a bookmark from the user's tree (call 324). The answer is a feed response carrying the
 * updated tree, which MppRSS installs in place of the current one.
 */
public class MppRSSBookmarkDelete extends MppRSS
{
	private static final String TAG = "mpp:MppRSSBookmarkDelete";
	private static final String BOOKMARKDELETE = "bookmarkdelete";

	private String mDeleteId = "";

	public MppRSSBookmarkDelete(ISupportProgress progress, String bookmarkId)
	{
		super(progress, false);
		mDeleteId = bookmarkId;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	public int getCallId()
	{
		return 324;
	}

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder(super.ConstructPOST());
		addParam(strBuilder, BOOKMARKDELETE, mDeleteId.replace(G, ""));
		return strBuilder.toString();
	}
}
