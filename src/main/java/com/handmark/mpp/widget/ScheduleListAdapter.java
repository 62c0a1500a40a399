/*
 * Builds a schedule list split into upcoming and past events, each with a single group header.
 * updateAvailableItems preserves ads when refreshing and walks the cache items in reverse. It
 * sends each item to a list by Utils.isDayPast, places upcoming before past, and falls back to
 * onEmptyBookmarkItem and then to a no-data row. getItemsOrder reports the resulting order as a
 * comma-joined id string.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ScheduleListAdapter extends BaseItemsAdapter {
	
	public ScheduleListAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId == 0 ? R.string.no_schedules : noItemsStringId);
	}
		
	@Override
	public String getItemsOrder() {
		// Joins the item ids in display order, for example "12,15" for items 12 and 15.
		StringBuilder sbOrder = new StringBuilder();

		Iterator<Object> itNdx = mItems.iterator();
		while(itNdx.hasNext()) {
			Object item = itNdx.next();
			if (sbOrder.length() > 0) {
				sbOrder.append(",");
			}
			if (item instanceof BaseItem) {
				sbOrder.append(((BaseItem)item).getId());
			}
		}
		
		return sbOrder.toString();
	}
	
	@Override
	public boolean usesCustomSort() {
		return true;
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		mAds.clear();
		// Existing advertising items are carried over only when bRefreshData is set.
		if (bRefreshData) {
			Iterator<Object> itNdx = mItems.iterator();
			while(itNdx.hasNext()) {
				Object item = itNdx.next();
				if (item instanceof AdvertisingCache.AdvertisingItem) {
					mAds.add((AdvertisingCache.AdvertisingItem) item);
				}
			}
		}
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mItems.clear();
		Diagnostics.d("mpp:BaseItemsAdapter", "update Available items:" + mBookmarkId);
		if (mItemsCache != null) {
			ArrayList<Object> upcoming = new ArrayList<Object>();
			ArrayList<Object> inthepast = new ArrayList<Object>();

			boolean bAddedRecentEvents = false;
			boolean bAddedUpcomingEvents = false;

			ArrayList<BaseItem> items = mItemsCache.getItems();
			// The cache is read from its last item to its first, so each group lists items in the
			// reverse of the cache order.
			for(int i=items.size()-1; i >= 0; i--) {

				Object item = items.get(i);

				if (item instanceof BaseItem) {
					BaseItem sItem = (BaseItem)item;
					Date eventDate = new Date(sItem.getTimestampLong());

					if (Utils.isDayPast(eventDate)) {
						// The first past item adds the "recent events" header. After that the flag
						// stops any further headers, so each group has at most one.
						if (!bAddedRecentEvents) {
							String label = mContext.getString(R.string.recent_events);
							inthepast.add(new GroupSeparator(label));
							bAddedRecentEvents = true;
						} 
						inthepast.add(item);
					} else {
						if (!bAddedUpcomingEvents) {
							String label = mContext.getString(R.string.upcoming_events);
							upcoming.add(new GroupSeparator(label));
							bAddedUpcomingEvents = true;
						} 
						upcoming.add(item);
					}
				}
			}
			
			// Upcoming events come before past ones whatever their cache order.
			mItems.addAll(upcoming);
			mItems.addAll(inthepast);		
		}		
		// This count includes the group header rows.
		mContentItemCount = mItems.size();
		Diagnostics.d("mpp:BaseItemsAdapter", "update Available items:" + mItems.size());
		if (mItems.size() == 0) {
			// onEmptyBookmarkItem may fill mItems, which is why the size is checked again before
			// adding the no-data row.
			onEmptyBookmarkItem();
			
			// still nothing to show, add a "no data" entry
			if (mItems.size() == 0) {
				String label = mContext.getResources().getString(mNoItemsStringId);
				ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", label, -1);
				mItems.add(actionNoData);
			}
		}
		
		if ((mAds.size() > 0) || bInsertAds) {
			insertAds();
		}
	}
}
