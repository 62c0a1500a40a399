/*
 * Builds the gateway's navigator list: after the base refresh it orders the bookmarks by display
 * index, puts the cached search bookmark first and appends a reading-list bookmark last. That
 * bookmark is created and cached the first time it is missing. The no-argument refresh does
 * nothing, so the list changes only when an attribute is passed.
 */
package com.handmark.gateway.widget;

import android.content.Context;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.NavigatorAdapter;

import java.util.Collections;
import java.util.Comparator;

public class GatewayNavigatorAdapter extends NavigatorAdapter 
{
	public static final String GMORECHANNELS = "GMORECHANNELS";
	public static final String GREADINGLIST = "GREADINGLIST";
	
	public GatewayNavigatorAdapter(Context ctx, String attr) 
	{
		super(ctx, attr);
	}
	
	@Override
	public void updateAvailableItems()
	{
	}
	
	@Override
	public void updateAvailableItems(String attr) 
	{
		super.updateAvailableItems(attr);
		
		// resort by display index
		Collections.sort(mItems, new SortPosition());
		
		// insert the search bookmark at the beginning
		mItems.add(0, GroupDataCache.getInstance().getSearchBookmark());
		
		// append the reading list bookmark at the end
		Bookmark readinglist = GroupDataCache.getInstance().getBookmarkById(GREADINGLIST);
		
		// Later calls find this bookmark in the cache by id, so it is built only once; SetDirty
		// marks the cache as changed after the addition.
		if (readinglist == null)
		{
			readinglist = new Bookmark(GREADINGLIST, this.mContext.getString(R.string.more_categories), "FNONE");
	    	readinglist.setAttribute("[readinglist,itemsv8]");
	    	readinglist.setDisplayIndex(9999);
	    	GroupDataCache.getInstance().addBookmark(readinglist);
	    	
	    	GroupDataCache.getInstance().SetDirty();
		}
		
		// The colour is applied on every refresh, whether the bookmark was just created or came
		// from the cache.
		readinglist.parseColor("cf3428");
		
		mItems.add(readinglist);
	}
		
	/**
	 * Orders ascending by display index; equal indexes return 0, and Collections.sort is stable,
	 * so ties keep their earlier order, e.g. indexes 3, 1, 3 become 1, 3, 3.
	 */
	class SortPosition implements Comparator<Object> 
	{
		@Override
		public int compare(Object object1, Object object2) 
		{
			Bookmark item1 = (Bookmark)object1;
			Bookmark item2 = (Bookmark)object2;

			if(item1.getDisplayIndex() > item2.getDisplayIndex())
			{
				return 1;
			}
			else if (item1.getDisplayIndex() < item2.getDisplayIndex())
			{
				return -1;
			}
				
			return 0;
		}
	}
}
