/*
 * Builds the rows of a sports standings list on top of the items SportsAdapter loads. When the
 * parent leaves mItems empty, a single no-data action row holding the configured message is added.
 * Otherwise each run of items from one feed gets a column-header action row in front of it. A
 * feed-label separator goes before that header unless the bookmark is found and has exactly one
 * feed. Ads are inserted only after these rows, every position reports the same view type, and
 * only ad rows with a click URL are enabled.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;

public class SportsStandingsAdapter extends SportsAdapter
{	
	protected static final String ACTION_COL_HDR = "ActionGroupColumnHeader";
	protected static final String ACTION_PLAYOFF_STATUS = "ActionPlayoffStatus";
	protected static final String TAG = "mpp:SportsStandingsAdapter";

	public SportsStandingsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{		
		// A zero noItemsStringId falls back to the standings default message, and the bucket type
		// passed on is 0.
		super(ctx, bookmarkId, parent, noItemsStringId == 0 ? R.string.no_standings : noItemsStringId, 0);
	}
	
	public SportsStandingsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId, int nBucketType)
	{		
		super(ctx, bookmarkId, parent, noItemsStringId == 0 ? R.string.no_standings : noItemsStringId, nBucketType);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// Every position reports type 23, whatever kind of row it holds.
		return 23;
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		// The parent is told not to insert ads, so they go in only after the separator and header
		// rows below.
		super.updateAvailableItems(bRefreshData, false);
		if (mItems.size() == 0)
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", mContext.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);
		}		
		else
		{
			boolean bDisplayHeaders = true;
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
			if ((bookmark != null) && (bookmark.getFeedCount() == 1))
				bDisplayHeaders = false;
			String fID = "";
			// Insertions shift later items to the right, and the bound re-reads the size each
			// pass. For example, with headers on and items [a(f1), b(f1)], at i=0 a separator goes
			// to 0 and i becomes 1, a header goes to 1, and a moves to 2. The loop then reaches a
			// again, but its feed now equals fID, so nothing more is inserted for f1.
			for (int i = 0; i < mItems.size(); ++i)
			{
				Object o = mItems.get(i);
				if (o instanceof BaseItem)
				{
					BaseItem   sItem = (BaseItem) o;
					if (!sItem.getFeedId().equals(fID))
					{
						Feed feed = GroupDataCache.getInstance().getFeedById(sItem.getFeedId());
						// A feed missing from the cache adds no rows, but fID still advances so
						// the rest of that run is not retried.
						if (feed != null)
						{
							if (bDisplayHeaders)
								mItems.add(i++, new GroupSeparator(feed.Label));
							mItems.add(i, new ListActionItem(mBookmarkId, ACTION_COL_HDR, "", -1));
						}
						fID = sItem.getFeedId();
					}
				}
			}
		}
		// Ads that are already loaded are inserted even when bInsertAds is false.
		if ((mAds.size() > 0) || bInsertAds)
			insertAds();
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		boolean res = false;
		Object o = getItem(position);
		if (o instanceof AdvertisingCache.AdvertisingItem)
		{
			AdvertisingCache.AdvertisingItem item = (AdvertisingCache.AdvertisingItem)o;
			// Only ads with a non-empty click URL are enabled; every other row returns false.
			res = item.AdImageClickUrl.length() > 0;
		}
		return res;
	}

}
