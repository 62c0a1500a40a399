package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/**
 * Adds a feed, given by its URL and title, to one of the user's bookmarks (call 313). The answer
 * is a feed response with the updated tree, or an error whose text is shown to the user.
 */
public class MppRSSFeedAdd extends MppRSS
{
	private static final String TAG = "mpp:MppRSSFeedAdd";
	private static final String FEEDADD = "feedadd";
	private static final String FEEDTITLE = "feedtitle";
	private static final String BOOKMARK = "bookmark";

	private String mFeedUrl = "";
	private String mFeedTitle = "";

	public MppRSSFeedAdd(ISupportProgress progress, String feedUrl, String feedTitle, String bookmarkId)
	{
		super(progress, false);
		mFeedUrl = feedUrl;
		mFeedTitle = feedTitle;
		mBookmarkId = bookmarkId;
	}

	public String getBookmarkId()
	{
		return mBookmarkId;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	public int getCallId()
	{
		return 313;
	}

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder(super.ConstructPOST());
		addParam(strBuilder, FEEDADD, mFeedUrl);
		addParam(strBuilder, FEEDTITLE, mFeedTitle);
		addParam(strBuilder, BOOKMARK, mBookmarkId.replace(G, ""));
		return strBuilder.toString();
	}
}
