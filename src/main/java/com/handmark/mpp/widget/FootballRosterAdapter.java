/*
 * Shows a team roster as a flat list of players taken from the single cached story's FootballTeam,
 * skipping those with an empty full name. The list is sorted by jersey number through
 * JerseyComparator. getView draws each player with an optional jersey prefix and a position
 * description. Tapping a row opens ItemViewerActivity, passing the detail adapter's class name,
 * the tapped row's offset and the comma-joined player id order from getItemsOrder.
 * FootballRosterDetailAdapter uses that order to rebuild the same list.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.sports.SportsProperty;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballRosterAdapter extends BaseItemsAdapter
{
	private static final String TAG = "mpp:FootballRosterAdapter";

	public FootballRosterAdapter(Context ctx, String bookMarkId, BaseAdapter parent, int noItemsStrId)
	{		
		super(ctx,bookMarkId,parent,noItemsStrId);
		ContentParserFactory.getInstance().registerParser("sports-football-roster", new FootballContentParser());	
	}
	
	@Override
	public int getItemViewType(int pos)
	{
		// Every row reports the same fixed view type; getView checks the recycled view's id before
		// reusing it.
		return 25;
	}
	
	@Override
	public boolean isEnabled(int position)
	{		
		// Every row is clickable, including the no-data row and ads.
		return true;
	}
	
	@Override
	public boolean isCustomAdapter()
	{
		return true;
	}

	@Override
	public boolean usesCustomSort()
	{
		return true;
	}
	
	@Override
	public String getItemsOrder()
	{
		// Joins the ids of players in current list order with commas and trims the trailing comma,
		// e.g. ids 7 and 12 give "7,12"; a list without players gives an empty string.
		StringBuilder customSortOrder = new StringBuilder();
		for(Object item: mItems)
		{
			if(item instanceof FootballPlayer) 
			{
				customSortOrder.append(((FootballPlayer)item).getID());
				customSortOrder.append(",");
			}
		}
		if(customSortOrder.length() > 0)
		{
			customSortOrder.setLength(customSortOrder.length()-1);
		}
		return customSortOrder.toString();
	}
	
	@Override
	public boolean onItemClicked( Object item )
	{
		Intent intent = new Intent(mContext, ItemViewerActivity.class);
		if (item instanceof FootballPlayer) 
		{
			intent.putExtra("BOOKMARKID", mBookmarkId);
			intent.putExtra("CUSTOMADAPTER", FootballRosterDetailAdapter.class.getName());
			// Subtracting the first content index turns the list index into an offset among
			// content rows.
			intent.putExtra("ITEMPOSITION", getItemPosition(item) - mFirstContentItemIndex);
			
			ArrayList<BaseItem> items = mItemsCache.getItems();
			BaseItem story = null;
			// The story id is added only when the cache holds exactly one item.
			if (items.size() == 1) 
			{
				story = items.get(0);
			}
			if (story != null) 
			{
				intent.putExtra("STORY_ID", story.getId());
			}
		}
		// The order string is attached for any tapped item, even a non-player, as long as at least
		// one player is listed.
		if(getItemsOrder().length() > 0)
		{
			intent.putExtra("ITEMS_ORDER", getItemsOrder());
		}
		mContext.startActivity(intent);
		return true;
	}
	
	@Override
	public void updateAvailableItems(boolean refreshData, boolean insertAds)
	{
		// Ads are not kept across refreshes here, and refreshData does not change the rebuild.
		mAds.clear();
		
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mItems.clear();
		
		Diagnostics.d( TAG, "update Available items:" +mBookmarkId);
		if(mItemsCache != null)
		{			
			ArrayList<BaseItem> items = mItemsCache.getItems();
			BaseItem story = null;
			if(items.size() == 1)
			{
				story = items.get(0);
			}
			if(story != null)
			{
				if(story.getParsedContent() instanceof FootballTeam)
				{
					FootballTeam team = (FootballTeam)(story.getParsedContent());
					// get players from the football roster
					int size = team.getPlayersCount();
					for(int i=0; i<size; ++i)
					{
						FootballPlayer player = (FootballPlayer)team.getPlayerByPosition(i);
						// Players with an empty full name are skipped, so they appear neither in
						// the list nor in the order string.
						if(player != null && (player.getFullName().length() > 0))
						{
							mItems.add(player);
						}
					}
				}
			}
		}
		
		Diagnostics.d( TAG, "update Available items:" +mItems.size());
		
		mContentItemCount = mItems.size();	
		
		if(mItems.size() == 0)
		{
			onEmptyBookmarkItem();
		}
		else //sort the list by Jersey Number.
		{
			// Sorting happens before the no-data row and ads are added, so the comparator sees
			// only players.
			Collections.sort(mItems, new JerseyComparator());
		}

		// no items?  Add one that indicates no data is available
		if(mItems.size() == 0)
		{
			ListActionItem actionNoData = new ListActionItem(mBookmarkId,"ActionNoData",mContext.getResources().getString(mNoItemsStringId),-1);
			mItems.add(actionNoData);
		}
		
		// add the ads, if there are any
		if( (mAds.size() > 0) || insertAds )
		{
			insertAds();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{				
		View newView = null;
		
        Object item = getItem(position);
        if(item == null)
        {
        	Diagnostics.e(TAG,"item at position [" + position + " ] is NULL");
        }
        
		if(item instanceof FootballPlayer)
		{
			// A recycled view is reused only when its root id is the roster item layout; otherwise
			// a fresh one is inflated.
			if(convertView != null 
					&& convertView.getId() == R.id.roster_item_layout )
			{
				newView = convertView;
			}
			else
			{
				newView = mLayoutInflater.inflate(R.layout.football_roster_item, null);
			}
			
			FootballPlayer player = (FootballPlayer)item;
			TextView tView = (TextView) newView.findViewById(R.id.name);
			// With a uniform number the label reads "#12 Name"; without the property only the full
			// name is shown.
			SportsProperty prop = player.getProperty("uniform-number");
			if (prop != null) 
			{
				tView.setText("#" + prop.mvalue + " " + player.getFullName());
			}
			else
			{
				tView.setText(player.getFullName());
			}
			
			TextView pView = (TextView) newView.findViewById(R.id.position);
			pView.setText(player.getPositionDesc(mContext, player.getPlayerPosition()));
		}
		
		if(newView == null)
		{
			newView = super.getView(position, convertView, parent);
		}
		
		return newView;
	}

	class JerseyComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			// A missing number counts as 9999 and sorts after numbered players, e.g. "12" against
			// "" compares 12 with 9999 and returns -1. Equal numbers return 0, and since
			// Collections.sort is stable, tied players keep their cache order.
			int num1 = 9999;
			int num2 = 9999;
			
			if (obj1 instanceof FootballPlayer)
			{
				String jerseynum = ((FootballPlayer)obj1).getPropertyValue("uniform-number");
				if (jerseynum.length() > 0)
				{
					num1 = Utils.ParseInteger(jerseynum);
				}
			}
			if (obj2 instanceof FootballPlayer)
			{
				String jerseynum = ((FootballPlayer)obj2).getPropertyValue("uniform-number");
				if (jerseynum.length() > 0)
				{
					num2 = Utils.ParseInteger(jerseynum);
				}
			}
			return (num1 < num2) ? -1: ((num1 > num2) ? 1:0);
		}
	}
}
