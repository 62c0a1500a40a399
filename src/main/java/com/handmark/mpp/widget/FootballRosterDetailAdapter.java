/*
 * Rebuilds the player list for the detail viewer in the exact order given by a comma-separated id
 * string, such as the one the roster adapter passes on a tap. Each id is looked up on the cached
 * story's FootballTeam. Without an order string or cache, the list comes from the superclass
 * update instead. getView wraps each player in a FootballRosterView along with the story, the row
 * position and the total count.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

public class FootballRosterDetailAdapter extends BaseItemsAdapter
{
	private static final String TAG = "mpp:FootballRosterDetailAdapter";
	
	/**
	 * Kept between calls and replaced only when the cache holds exactly one item; every row view
	 * receives it.
	 */
	private BaseItem mStory;
	
	public FootballRosterDetailAdapter(Context ctx, String bookMarkId, String itemsOrder)
	{		
		super(ctx,bookMarkId,null,0);
		// The list is built during construction, without ads.
		updateAvailableItems(itemsOrder, false);
	}
	
	public int getItemPosition(BaseItem item) 
	{
		// Returns the item's index, or 0 when it is absent, so a missing item maps to the first
		// position.
		int position = 0;
		if(mItems.contains(item)) 
		{
			position = mItems.indexOf(item);
		}
		return position;
	}
	
	public void updateAvailableItems(String itemsOrder, boolean insertAds)
	{
		mAds.clear();
		mItems.clear();
		if (itemsOrder != null && itemsOrder.length() > 0 && mItemsCache != null)
		{
			ArrayList<BaseItem> items = mItemsCache.getItems();
			if(items.size() == 1)
			{
				mStory = items.get(0);
			}
			if(mStory != null)
			{
				if(mStory.getParsedContent() instanceof FootballTeam)
				{
					FootballTeam team = (FootballTeam)(mStory.getParsedContent());
					// For "7,12" the player with id 7 comes first, then 12; unknown ids and
					// players with empty names are skipped, so the list can be shorter than the id
					// string.
					String[] itemids = itemsOrder.split(",");
					for(String id: itemids)
					{
						FootballPlayer player = (FootballPlayer)team.getPlayerById(id);
						if (player != null && (player.getFullName().length() > 0)) 
						{
							mItems.add(player);
						}
					}
				}
			}
			Diagnostics.d( TAG, "update Available items:" +mItems.size());
			if(mItems.size() == 0)
			{
				onEmptyBookmarkItem();
			}
		}
		else
		{
			// With no order string or no cache, the superclass update runs with refreshData false.
			super.updateAvailableItems(false, insertAds);
		}
	}
	
	@Override
	public int getItemViewType(int pos)
	{
		// All rows use view type 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{				
		Object item = getItem(position);
        if(item == null)
        {
        	Diagnostics.e(TAG,"Item is null at position:" + position);
        }
        ItemView newView = null;
		if(item instanceof FootballPlayer)
		{
			// Only a recycled FootballRosterView is reused; any other view is replaced by a new
			// one.
			if(convertView != null && convertView instanceof FootballRosterView)
			{
				newView = (ItemView)convertView;
			}
			else
			{
				newView = new FootballRosterView(mContext);
			}
			newView.setNewsItem(mStory);
			((FootballRosterView)newView).setItem(item);
			// Gives the row its position and the total count of listed items.
			newView.initialize(mBookmarkId, "", position, mItems.size());
		}
		return newView;
	}
}
