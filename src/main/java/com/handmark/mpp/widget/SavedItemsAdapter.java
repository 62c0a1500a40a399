/*
 * Builds the list of saved items, grouped by attribute and ordered newest first within each group.
 * updateAvailableItems keeps any advertising items already in the list when data is refreshed,
 * then rebuilds mItems from the cache. It adds a no-data row when nothing is left and re-inserts
 * ads when some were kept or insertion was requested.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SavedItemsAdapter extends BaseItemsAdapter {

	public SavedItemsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
	@Override
	public boolean usesCustomSort() {
		return true;
	}
	
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		// Ads are collected from the old list before it is cleared. Without bRefreshData they are
		// discarded.
		mAds.clear();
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
			ArrayList<BaseItem> items = mItemsCache.getItems();
						
			// Sorting by attribute, ignoring case, puts items with the same attribute next to each
			// other.
			Collections.sort(items, new TypeComparator());
			// Each time the attribute changes, the finished group is sorted by date and appended.
			// An empty curList is never flushed, so the starting value "," matters only when the
			// first item's attributes equal it.
			String curAttr = ",";
			ArrayList<BaseItem> curList = new ArrayList<BaseItem>();
			for (BaseItem s : items) {
				if (s != null) {
					if (!curAttr.equals(s.getAttributes())) {
						curAttr = s.getAttributes();
						if (curList.size() > 0) {
							Collections.sort(curList, new DateComparator());
							mItems.addAll(curList);
							curList.clear();
						}
					}
					curList.add(s);
				}
			}
			// Flushes the last group, which the loop never closes.
			if (curList.size() > 0) {
				Collections.sort(curList, new DateComparator());
				mItems.addAll(curList);
				curList.clear();
			}
		}
	
		// Set before the no-data row is added, so an empty cache gives a count of 0.
		mContentItemCount = mItems.size();
		if (mItems.size() == 0) {
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", mContext.getResources().getString(mNoItemsStringId), -1);
			mItems.add(actionNoData);
		}
		
		if ((mAds.size() > 0) || bInsertAds) {
			insertAds();
		}
	}
	
	class TypeComparator implements Comparator<BaseItem> {
		@Override
		public int compare(BaseItem object1, BaseItem object2) {
			return object1.getAttributes().compareToIgnoreCase(object2.getAttributes());
		}
	}
	
	class DateComparator implements Comparator<BaseItem> {
		@Override
		public int compare(BaseItem object1, BaseItem object2) {
	        // Orders by descending timestamp. Comparing 100 with 200 returns 1, so the item
	        // stamped 200 comes first.
	        return (object1.getTimestampLong() < object2.getTimestampLong() ? 1 : (object1.getTimestampLong() > object2.getTimestampLong() ? -1 : 0)); 
		}
	}
}
