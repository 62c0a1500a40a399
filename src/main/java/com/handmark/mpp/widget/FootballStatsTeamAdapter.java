/*
 * Builds a one-page table of team statistics. updateAvailableItems copies the non-null team stats
 * of a single cached FootballTeam into mItems, sorts them by key, and puts one column-header row
 * at the top. getView draws the header and each stat row with its description, team value and
 * opponent value, and leaves all other rows to SportsAdapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.sports.SportsTeamStat;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStatsTeamAdapter extends SportsAdapter {
	private static final String				TAG = "mpp:FootballStatsTeamAdapter";

	private static final String ACTION_STATS_HDR = "ActionStatsHeader";

	/**
	 * Each construction registers a new FootballContentParser with the shared factory under the
	 * key "sports-football-stats-team".
	 */
	public FootballStatsTeamAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) { 
		super(ctx, bookmarkId, parent, noItemsStringId, 0);
		
		ContentParserFactory.getInstance().registerParser("sports-football-stats-team", new FootballContentParser());
	}

	   @Override
	    public int getItemViewType(int position) {
	        return 24;
	    }
	   
	   @Override
	    public boolean isEnabled(int position) {
	        boolean ret = false;
	        Object item = this.getItem(position);
	        if (item instanceof AdvertisingCache.AdvertisingItem) {
	            ret = (((AdvertisingCache.AdvertisingItem) item).AdImageClickUrl.length() > 0);
	        }
	        return ret;
	    }
 	   
	 
	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
	    mAds.clear();
	    // With bRefreshData, the ad items in the current list are kept aside for insertAds before
	    // mItems is cleared.
	    if (bRefreshData) {
	        for (Object item : mItems) {
	            if (item instanceof AdvertisingCache.AdvertisingItem)
	                mAds.add(((AdvertisingCache.AdvertisingItem) item));
	        }
	    }
	    mFirstContentItemIndex = 0;
	    mContentItemCount = 0;
	    mDateSelector = 0;
	    mItems.clear();
	    
	    Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
	    if (mItemsCache != null) {
	    	ArrayList<BaseItem> items = mItemsCache.getItems();
	    	BaseItem mStory = null;
	    	// Stats are read only when the cache holds exactly one item whose parsed content is a
	    	// FootballTeam; otherwise the list stays empty.
	    	if (items.size() == 1) {
	    		mStory = items.get(0);
	    	}
	    	
	    	if ((mStory != null) && (mStory.getParsedContent() instanceof FootballTeam)) {
	    		FootballTeam team = (FootballTeam)mStory.getParsedContent();
	    		
            	// Get team stats
		        int count = team.getTeamStatsCount();
		        for (int i = 0; i < count; i++) {
		        	SportsTeamStat stat = team.getTeamStat(i);
		        	if(stat != null) {
		        		mItems.add(stat);
		        	}
		        }
		    }
	    }
	    Diagnostics.d(TAG, "update Available items:" + mItems.size());
	    // The count covers stat rows only, because it is taken before the no-data row and the
	    // header are added.
	    mContentItemCount = mItems.size();
	    
	    // Sorting happens only while mItems holds nothing but stats, since the comparator casts
	    // every element to SportsTeamStat. Collections.sort is stable, so stats that share a key
	    // keep the team's order.
	    if (mItems.size() == 0) {
	        onEmptyBookmarkItem();
	    } else {
	    	// Sort by key
	    	Collections.sort(mItems, new StatsComparator());
	    }
	    
	    // The header is then inserted at index 0, above either the sorted stats or the no-data
	    // row.
	    if (mItems.size() == 0) {
	        ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", mContext.getResources().getString(mNoItemsStringId), -1);
	        mItems.add(actionNoData);
	    }
	    
        // Add header
        mItems.add(0, new ListActionItem(mBookmarkId, ACTION_STATS_HDR, "", -1));

	    if ((mAds.size() > 0) || (bInsertAds)) {
	        insertAds();
	    }
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View newView = null;
		Object item = getItem(position);
		if (item == null) {
			Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");
		}
		if (item instanceof SportsTeamStat) {
            if ((convertView != null) && (convertView.getId() == R.id.team_stats_item)) {
                newView = convertView;
            } else {
                newView = mLayoutInflater.inflate(R.layout.football_ts_item, null);
            }
	            
			SportsTeamStat sItem = (SportsTeamStat) item;
			TextView tView = (TextView)newView.findViewById(R.id.stat_name);
			// The label comes from FootballTeam.getStatDesc for the stat key, not from the stat
			// item itself.
			tView.setText(FootballTeam.getStatDesc(sItem.key));
			TextView statView = (TextView)newView.findViewById(R.id.team_stat);
			statView.setText(sItem.value);
			TextView opponentView = (TextView)newView.findViewById(R.id.opponent_stat);
			opponentView.setText(sItem.opponentvalue);
		} else if (item instanceof ListActionItem) {
			ListActionItem aItem = (ListActionItem) item;
			if (aItem.Id.equals(ACTION_STATS_HDR)) {
                // A recycled view is reused only if its id matches the header layout's root. The
                // alpha-80 section tint is applied only to a newly inflated header.
                if ((convertView != null) && (convertView.getId() == R.id.team_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = LayoutInflater.from(mContext).inflate(R.layout.football_ts_header, null);
                    ColorDrawable bkDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.color_football_section_background));
                    bkDrawable.setAlpha(80);
                    newView.setBackgroundDrawable(bkDrawable);
                }
			}
		}
		if (newView == null) newView = super.getView(position, convertView, parent);
		return newView;
	}
	
	/**
	 * Orders team stats by key ascending; equal keys compare as 0, which leaves their relative
	 * order to the sort.
	 */
	class StatsComparator implements Comparator<Object> {
		@Override
	    public int compare(Object obj1, Object obj2) {
			SportsTeamStat stat1 = (SportsTeamStat)obj1;
			SportsTeamStat stat2 = (SportsTeamStat)obj2;
			return ((stat1.key < stat2.key) ? -1 :
	    			(stat1.key > stat2.key) ? 1 : 0
  					);
		}
	}
}
