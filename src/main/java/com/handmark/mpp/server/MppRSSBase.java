package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/**
 * Base of the requests answered by the feed servlet: the user's bookmark tree with its channels
 * of items. Subclasses add their own POST parameters; a different servlet (search) sets SERVLET
 * again after this constructor.
 */
public abstract class MppRSSBase extends MppServerBase implements Runnable
{
	public MppRSSBase(ISupportProgress progress)
	{
		super(progress);
		SERVLET = "rss?";
	}
}
