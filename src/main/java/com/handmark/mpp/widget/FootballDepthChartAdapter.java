/*
 * Builds a depth-chart list from the single cached story's FootballTeam by collecting every
 * player's depth positions into three fixed buckets (offense, defense, special teams).
 * updateAvailableItems tags each position with its player's name and sorts each bucket by position
 * code, then depth. It then inserts a header row wherever the position changes and shows only the
 * selected bucket after a selector row. getView draws position rows with a depth label and name,
 * draws header rows in a styled action layout, and hands every other row to the superclass.
 * PostionComparator supplies the sort order.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.sports.SportsPosition;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballDepthChartAdapter extends SportsAdapter
{		
	/**
	 * Property key under which updateAvailableItems stores each position's display name and
	 * getView reads it back.
	 */
	private static final String PLAYERNAME = "player-name";
	private static final String TAG = "mpp:FootballDepthChartAdapter";
	/**
	 * Id of the header rows inserted before each new position; getView matches on it to choose the
	 * header layout.
	 */
	protected static final String ACTION_POSITION_HDR = "ActionPositionHeader";
	
	public FootballDepthChartAdapter(Context ctx, String bookMarkId, BaseAdapter parent, int noItemsStrId)
	{		
		// A zero string id falls back to the no-scores message shown when the list is empty.
		super(ctx,bookMarkId,parent,(noItemsStrId==0?R.string.no_scores:noItemsStrId), 0);
		// Each construction registers a FootballContentParser with the shared factory under the
		// depth content key.
		ContentParserFactory.getInstance().registerParser("sports-football-depth", new FootballContentParser());	
	}
	
	@Override
	public int getItemViewType(int pos)
	{
		// Every row reports the same fixed view type, so getView decides whether to reuse a view
		// by checking the recycled view's id.
		return 26;
	}
	
	@Override
	public boolean isEnabled(int position)
	{		
		// Only ad rows with a non-empty click URL are enabled; position rows, headers and the
		// selector row all return false.
		Object item = getItem(position);
		if(item instanceof AdvertisingCache.AdvertisingItem)
		{
			// don't enable this if the ad does not have a valid click url
			return ((AdvertisingCache.AdvertisingItem)item).AdImageClickUrl.length() > 0;
		}
		return false;
	}

	@Override
	public void updateAvailableItems(boolean refreshData, boolean insertAds)
	{
		// Holds the previously selected bucket only on refresh, so a refresh stays on the same
		// bucket while a fresh load starts at the first one.
		int new_datePosition = -1;

		// on refresh, keep the ads that are already in the item list
		mAds.clear();
		if(refreshData)
		{
			new_datePosition = mDatePosition;
			// Ads are taken from the old list before it is cleared, so insertAds at the end can
			// place them again.
			for(Object o: mItems)
			{
				if(o instanceof AdvertisingCache.AdvertisingItem)
				{
					mAds.add((AdvertisingCache.AdvertisingItem)o);
				}
			}
		}

		if( mBuckets != null )
		{
			mBuckets.clear();
		}
		mBuckets = new ArrayList<DateBucket>();

		mDatePosition = -1; // don't select a date bucket yet...
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mDateSelector = 0;
		mItems.clear();
		
		Context context = Configuration.getApplicationContext();
		Resources res = context.getResources();
		
		// Bucket indexes are fixed as 0 offense, 1 defense, 2 special teams; the source matching
		// below relies on this order.
		mBuckets.add(new DateBucket(res.getString(R.string.sports_offense), "offense"));
		mBuckets.add(new DateBucket(res.getString(R.string.sports_defense), "defense"));
		mBuckets.add(new DateBucket(res.getString(R.string.sports_special_teams), "special-teams"));
		
		Diagnostics.d( TAG, "update Available items:" +mBookmarkId);
		if(mItemsCache != null)
		{			
			ArrayList<BaseItem> items = mItemsCache.getItems();
			BaseItem story = null;
			// Team data is read only when the cache holds exactly one story; zero or several
			// stories leave all three buckets empty.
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
						if(player != null)
						{
							// Each depth position goes to the bucket whose source it names;
							// positions with any other source are left out.
							int ndepths = player.getDepthPositionCount();
							for( int didx = 0; didx < ndepths; ++didx )
							{
								SportsPosition dposition = player.getDepthPosition(didx);
								if(dposition != null)
								{
									// set player name for displaying in depthchart.
									dposition.setProperty(PLAYERNAME, player.getFirstName()+" "+player.getLastName());
									if( dposition.getSource().equals("offense"))
									{
										mBuckets.get(0).Items.add(dposition);
									}
									else if( dposition.getSource().equals("defense"))
									{
										mBuckets.get(1).Items.add(dposition);
									}
									else if( dposition.getSource().equals("special-teams"))
									{
										mBuckets.get(2).Items.add(dposition);
									}
								}
							}	
						}
					}	
				}
			}
		}
		
		// sort each bucket and insert a header before each new position
		for( DateBucket bkt : mBuckets )
		{	
			// Sorting must happen before headers are added, because the comparator casts every
			// element to SportsPosition.
			Collections.sort(bkt.Items, new PostionComparator());
			// Blank player used only to reach getPositionDesc for the header text.
			FootballPlayer tempplayer = new FootballPlayer();
			int curPlayerPosition = -1;
			for(int i = 0; i < bkt.Items.size(); ++i)
			{
				Object item = bkt.Items.get(i);
				if( item instanceof SportsPosition )
				{
					SportsPosition pos = (SportsPosition)item;
					int playerpos = FootballPlayer.getPlayerPosition(pos);
					if(playerpos != curPlayerPosition) {
						// Header goes in at i and i++ steps past it to the current position.
						// Example: [QB d1, QB d2, RB d1] becomes [H, QB d1, QB d2, H, RB d1],
						// because the loop re-reads the growing size.
						bkt.Items.add(i++,
								new ListActionItem("", ACTION_POSITION_HDR, tempplayer.getPositionDesc(mContext,playerpos),-1));
						curPlayerPosition = playerpos;
					}
				}
			}
		}

		// re-select the former date selection
		if( (new_datePosition != -1) && (new_datePosition < mBuckets.size()) )
		{
			mDatePosition = new_datePosition;
		}
		
		// no (or invalid) date selection? use the first bucket
		if( mDatePosition == -1 )
		{
			mDatePosition = 0;
		}
		
		// add the date selector
		mItems.add(new ListActionItem(mBookmarkId, "ActionDateSelector", "", -1));
		
		// add the bucket items to the item list
		mItems.addAll(mBuckets.get(mDatePosition).Items);
		
		Diagnostics.d( TAG, "update Available items:" +mItems.size());
		
		// The count includes the selector row and header rows, not just positions.
		mContentItemCount = mItems.size();	
		
		if(mItems.size() == 0)
		{
			onEmptyBookmarkItem();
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
			// Ads are placed when some were kept from the previous list or the caller asks for
			// them.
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
        
		if(item instanceof SportsPosition)
		{
			// A recycled view is reused only when its root id is the depth item layout; any other
			// view is replaced by a fresh inflation.
			if(convertView != null 
					&& convertView.getId() == R.id.depth_item_layout )
			{
				newView = convertView;
			}
			else
			{
				newView = mLayoutInflater.inflate(R.layout.football_depth_item, null);
			}
			
			// check for valid object 
			TextView tView = (TextView) newView.findViewById(R.id.depth);
			SportsPosition dPosition = (SportsPosition)item;
			if(dPosition != null)
			{
				int depth = dPosition.getDepth();
				// Depth 1 shows the starter text; other depths show the number plus a suffix, e.g.
				// 2 with the nd string, 3 with rd, and 4 or any other value with th.
				switch(depth)
				{
				case 1 : 	tView.setText(mContext.getString(R.string.sports_starter));
							break;
				case 2:
					tView.setText(depth+mContext.getString(R.string.nd));
					break;
				case 3:
					tView.setText(depth+mContext.getString(R.string.rd));
					break;
				default:
					tView.setText(depth+mContext.getString(R.string.th));
					break;
				}
			}

			TextView nameView = (TextView) newView.findViewById(R.id.name);
			nameView.setText(dPosition.getPropertyValue(PLAYERNAME));			
		}
		else if(item instanceof ListActionItem)
		{
			ListActionItem aItem = (ListActionItem)item;			
			// Only header rows are drawn here; the selector, no-data and other action rows leave
			// newView null and go to the superclass.
			if(aItem.Id.equals(ACTION_POSITION_HDR))
			{
				// A recycled view with the action_item id skips the styling block below and only
				// gets its label replaced.
				if(convertView != null 
						&& convertView.getId() == R.id.action_item )
				{
					newView = convertView;
				}
				else
				{
					newView = mLayoutInflater.inflate(R.layout.action_item, null);
					int pad = Utils.getPixels(mContext, 5);
					newView.setPadding(0, pad, 0, pad);
					
					TextView tView = (TextView) newView.findViewById(R.id.label);
					LinearLayout.LayoutParams LayoutParams = (LinearLayout.LayoutParams)tView.getLayoutParams();
					LayoutParams.leftMargin = pad;
					tView.setLayoutParams(LayoutParams);
					tView.setTextColor(mContext.getResources().getColor(R.color.color_window_text_byline));
					tView.setTextSize(14);
					ColorDrawable bkDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.color_football_section_background));
					// Alpha 80 of 255 makes the section background colour translucent.
					bkDrawable.setAlpha(80);
					newView.setBackgroundDrawable(bkDrawable);
				}
				
				TextView label = (TextView)newView.findViewById(R.id.label);		
				label.setText(aItem.Label);		
			}
		}
		
		if(newView == null)
		{
			// Ads, non-header action rows and unknown items are all drawn by the superclass.
			newView = super.getView(position, convertView, parent);
		}

		return newView;
	}
	
	/**
	 * Orders by position code ascending, then by depth ascending, e.g. two rows with the same
	 * position put depth 1 before depth 2; equal position and depth give 0.
	 */
	class PostionComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object obj1, Object obj2) {
			int r = -1;
			SportsPosition spos1 = (SportsPosition)(obj1);
			SportsPosition spos2 = (SportsPosition)(obj2);
			
			// get position
			int pos1 = FootballPlayer.getPlayerPosition(spos1);
			int pos2 = FootballPlayer.getPlayerPosition(spos2);
			
			if( pos1 < pos2)
			{
				r = -1;
			}
			else if( pos1 > pos2)
			{
				r = 1;
			}else {
				int d1 = spos1.getDepth();
				int d2 = spos2.getDepth();
				if(d1 < d2) {
					r = -1;					
				} else if ( d1 > d2){
					r = 1;
				} else {
					r = 0;
				}
			}

			return r;

		}
	}

}
