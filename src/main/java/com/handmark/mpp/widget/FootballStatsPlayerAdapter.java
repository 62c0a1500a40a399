/*
 * Builds a three-page list of player statistics for one football team. updateAvailableItems sorts
 * each player's stat groups into offense, defense and special-teams buckets, sorts each bucket
 * with StatsComparator, and inserts a title row and a column-header row before each run of groups
 * that share a key. Only the bucket at mDatePosition is copied into mItems, after a date-selector
 * row. getView draws stat-group rows and column-header rows itself and passes every other row to
 * SportsAdapter. The key-to-section mapping appears in three switches and in the comparator, and
 * these must stay in step.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.football.FootballPlayer;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStatsPlayerAdapter extends SportsAdapter {
	private static final String				TAG = "mpp:FootballStatsPlayerAdapter";
	
	/**
	 * The ACTION_*_HDR strings are ListActionItem ids. updateAvailableItems inserts them as
	 * column-header rows, and getView matches them with equals to choose a header layout, so each
	 * string only has to agree between those two places.
	 */
	private static final String ACTION_PASSING_HDR = "ActionPassingHeader";
	private static final String ACTION_RUSHING_HDR = "ActionRushingHeader";
	private static final String ACTION_RECEIVING_HDR = "ActionfReceivingHeader";
	private static final String ACTION_TACKLES_HDR = "ActionTacklesHeader";
	private static final String ACTION_FIELDGOALS_HDR = "ActionFieldgoalsHeader";
	private static final String ACTION_PUNTING_HDR = "ActionPuntingHeader";
	private static final String ACTION_PUNTRETURNS_HDR = "ActionPuntReturnsHeader";
	private static final String ACTION_KICKOFFRETURNS_HDR = "ActionKickoffReturnsHeader";
	private static final String ACTION_INTERCEPTIONS_HDR = "ActionInterceptionsHeader";
	
	/**
	 * Each construction registers a new FootballContentParser with the shared factory under the
	 * key "sports-football-stats-player".
	 */
	public FootballStatsPlayerAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) { 
		super(ctx, bookmarkId, parent, noItemsStringId, 0);
		
		ContentParserFactory.getInstance().registerParser("sports-football-stats-player", new FootballContentParser());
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
	    final Context context = Configuration.getApplicationContext();
	    final Resources resources = context.getResources();
	    int position = -1;
	    
	    // With bRefreshData, the current page index and the ad items already in mItems are saved
	    // before mItems is cleared, so the same page and the same ads survive a reload. Without
	    // it, the page falls back to the first bucket.
	    mAds.clear();
	    if (bRefreshData) {
	        position = mDatePosition;
	        for (Object item : mItems) {
	            if (item instanceof AdvertisingCache.AdvertisingItem)
	                mAds.add(((AdvertisingCache.AdvertisingItem) item));
	        }
	    }
	    // The buckets are rebuilt from scratch on every call, always in the order offense,
	    // defense, special teams, and mDatePosition indexes that order.
	    if (mBuckets != null) mBuckets.clear();
	    mBuckets = new ArrayList<DateBucket>();
	    mDatePosition = -1;
	    mFirstContentItemIndex = 0;
	    mContentItemCount = 0;
	    mDateSelector = 0;
	    mItems.clear();
	    
	    mBuckets.add(new DateBucket(resources.getString(R.string.sports_offense), "offense"));
	    mBuckets.add(new DateBucket(resources.getString(R.string.sports_defense), "defense"));
	    mBuckets.add(new DateBucket(resources.getString(R.string.sports_special_teams), "special-teams"));

	    Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
	    if (mItemsCache != null) {
	    	ArrayList<BaseItem> items = mItemsCache.getItems();
	    	BaseItem mStory = null;
	    	// Data is used only when the cache holds exactly one item and that item's parsed
	    	// content is a FootballTeam; with zero or several items, every bucket stays empty.
	    	if (items.size() == 1) {
	    		mStory = items.get(0);
	    	}
	    	
	    	if ((mStory != null) && (mStory.getParsedContent() instanceof FootballTeam)) {
	    		FootballTeam team = (FootballTeam)mStory.getParsedContent();
	    		
            	// Get statgroups by player
		        int count = team.getPlayersCount();
		        for (int i = 0; i < count; i++) {
		        	// The cast assumes every player of the team is a FootballPlayer; null entries
		        	// are skipped.
		        	FootballPlayer player = (FootballPlayer)team.getPlayerByPosition(i);
		        	if(player != null) {
		        		int groupcount = player.getStatGroupCount();
		        		for (int s = 0; s < groupcount; s++) {
		        			Player.StatGroup g = player.getStatGroup(s);
		        			// Keys 1, 2 and 3 go to offense, 5 and 10 to defense, and 6 to 9 to
		        			// special teams. Any other key, such as 4, is dropped, so the later
		        			// switches only ever see keys that have a case.
		        			switch (g.key) {
		        			case 1:
		        			case 2:
		        			case 3:
		        				mBuckets.get(0).Items.add(g);
		        				break;
		        			case 5:
		        			case 10:
		        				mBuckets.get(1).Items.add(g);
		        				break;
		        			case 6:
		        			case 7:
		        			case 8:
		        			case 9:
		        				mBuckets.get(2).Items.add(g);
		        				break;
		        			}
		        		}
		        	}
		        }
		    }
	    }
	    
	    // Add all group header objects to items within the bucket
	    for (DateBucket bucket : mBuckets) {
	        // Sort this bucket's stat groups
	        int curStatGroup = -1;
        	// Sorting runs before any header rows are inserted, because StatsComparator casts
        	// every element to Player.StatGroup.
        	Collections.sort(bucket.Items, new StatsComparator());
	        int i = 0;
	        // The size is checked on each pass because inserting header rows grows the list while
	        // it is being walked.
	        while (i < bucket.Items.size()) {
	            Object item = bucket.Items.get(i);
	            if (item instanceof Player.StatGroup) {
	            	Player.StatGroup statgroup = (Player.StatGroup) item;
	            	// A header pair goes in only where the key changes, that is, before the first
	            	// group of each key. Trace for [P1(1), P2(1), R1(2)]: at i=0 two rows are
	            	// inserted at 0 and 1, i reaches 2 (P1), and the closing i++ moves to P2,
	            	// which shares key 1. R1, now at 4, gets its own pair. The result is [title,
	            	// passing header, P1, P2, title, rushing header, R1].
	            	if (statgroup.key != curStatGroup) {
	            		// Get stat group header based on key
	    	            String strHeader = "";
	    	            String strGroupHeader = "";
	            		switch (statgroup.key) {
	            		case 1: // passing
	    	            	strHeader = ACTION_PASSING_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_passing);
	    	            	break;
	            		case 2: // rushing
	    	            	strHeader = ACTION_RUSHING_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_rushing);
	    	            	break;
	            		case 3: // receiving
	    	            	strHeader = ACTION_RECEIVING_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_receiving);
	    	            	break;
	            		case 5: // defense (tackles)
	    	            	strHeader = ACTION_TACKLES_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_defense);
	    	            	break;
	            		case 10: // interceptions
	    	            	strHeader = ACTION_INTERCEPTIONS_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_interceptions);
	    	            	break;
	            		case 6: // field goals
	    	            	strHeader = ACTION_FIELDGOALS_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_field_goals);
	    	            	break;
	            		case 7: // punting
	    	            	strHeader = ACTION_PUNTING_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_punting);
	    	            	break;
	            		case 8: // punt returns
	    	            	strHeader = ACTION_PUNTRETURNS_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_punt_returns);
	    	            	break;
	            		case 9: // kick off returns
	    	            	strHeader = ACTION_KICKOFFRETURNS_HDR;
	    	            	strGroupHeader = mContext.getString(R.string.sports_kickoff_returns);
	    	            	break;
	            		}
	    	            // The title row uses the ActionGroupHeader id with the localized section
	    	            // name as its text and goes above the column-header row. Each insert
	    	            // advances i, so i still points at the same stat group afterwards.
	    	            if (strGroupHeader.length() > 0) {
	    	            	bucket.Items.add(i++, new ListActionItem("", "ActionGroupHeader", strGroupHeader, -1));
	    	            }
	    	            if (strHeader.length() > 0) {
	    	            	bucket.Items.add(i++, new ListActionItem("", strHeader, "", -1));
	    	            }
	            		curStatGroup = statgroup.key;
	            	}
	            }
	            i++;
	        }
	    }
	    
	    // The saved page is restored only if it came from a refresh and is still a valid bucket
	    // index, 0 to 2; otherwise the first bucket, offense, is shown.
	    if ((position != -1) && (position < mBuckets.size())) {
	        mDatePosition = position;
	    }
	    
	    if (mDatePosition == -1) {
	        mDatePosition = 0;
	    }
	    
	    // The selector row, carrying the bookmark id, always comes first, followed by the chosen
	    // bucket's rows, so mContentItemCount counts the selector as well.
	    mItems.add(new ListActionItem(mBookmarkId, "ActionDateSelector", "", -1));
	    mItems.addAll(mBuckets.get(mDatePosition).Items);
	    Diagnostics.d(TAG, "update Available items:" + mItems.size());
	    mContentItemCount = mItems.size();
	    
	    if (mItems.size() == 0) {
	        onEmptyBookmarkItem();
	    }
	    
	    if (mItems.size() == 0) {
	        ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", mContext.getResources().getString(mNoItemsStringId), -1);
	        mItems.add(actionNoData);
	    }
	    
	    // Ads are inserted when some were saved from the previous list or when the caller asks for
	    // them.
	    if ((mAds.size() > 0) || (bInsertAds)) {
	        insertAds();
	    }
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View newView = null;
		Object item = getItem(position);
		// A null item is only logged; it then falls through to super.getView.
		if (item == null) {
			Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");
		}
		if (item instanceof Player.StatGroup) {
			Player.StatGroup statgroup = (Player.StatGroup) item;
			// getStatGroupLayoutView chooses the row layout by key. The player name and up to five
			// stat values, in the order of statgroup.stats, then fill columns stat_col2 to
			// stat_col6.
			newView = getStatGroupLayoutView(convertView, statgroup);
				
			// Fill in fields
			TextView tView = (TextView)newView.findViewById(R.id.player_name);
			String playername = statgroup.getPlayerName();
			tView.setText(playername);
			
			// Set the individual stats
			for (int i = 0; i < 5; i++) {
				String value = "";
				// If a group has fewer than five stats, the remaining columns are set to empty
				// text so a recycled row keeps no old values; stats beyond the fifth are not
				// shown.
				if (i < statgroup.stats.size()) value = statgroup.stats.get(i).value;
				int id = 0;
				switch (i) {
				case 0:
					id = R.id.stat_col2;
					break;
				case 1:
					id = R.id.stat_col3;
					break;
				case 2:
					id = R.id.stat_col4;
					break;
				case 3:
					id = R.id.stat_col5;
					break;
				case 4:
					id = R.id.stat_col6;
					break;
				}
				TextView valueView = (TextView)newView.findViewById(id);
				valueView.setText(value);
			}
		} else if (item instanceof ListActionItem) {
			ListActionItem aItem = (ListActionItem) item;
			boolean bNewView = false;
			// Each column-header id has its own layout. A recycled view is reused only when its id
			// equals that layout's root id; otherwise a new one is inflated. Ids not listed here,
			// such as ActionGroupHeader, leave newView null.
			if (aItem.Id.equals(ACTION_TACKLES_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.tackles_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_def_tackles_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_INTERCEPTIONS_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.interceptions_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_def_interceptions_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_PASSING_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.passing_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_off_passing_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_RECEIVING_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.receiving_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_off_receiving_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_RUSHING_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.rushing_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_off_rushing_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_PUNTING_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.punting_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_spec_punting_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_FIELDGOALS_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.fieldgoals_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_spec_field_goals_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_KICKOFFRETURNS_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.kickoff_returns_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_spec_kickoff_returns_header, null);
                    bNewView = true;
                }
			} else if (aItem.Id.equals(ACTION_PUNTRETURNS_HDR)) {
                if ((convertView != null) && (convertView.getId() == R.id.punt_returns_stats_layout)) {
                    newView = convertView;
                } else {
                    newView = mLayoutInflater.inflate(R.layout.football_ps_spec_punt_returns_header, null);
                    bNewView = true;
                }
			}
			// Only freshly inflated headers get the tinted background, the section colour at alpha
			// 80 of 255. A reused header already carries it.
			if (bNewView) {
	            ColorDrawable bkDrawable = new ColorDrawable(mContext.getResources().getColor(R.color.color_football_section_background));
	            bkDrawable.setAlpha(80);
	    		newView.setBackgroundDrawable(bkDrawable);
			}
		}
		// Title rows, the selector, ads and any other row not drawn above are rendered by
		// SportsAdapter.
		if (newView == null) newView = super.getView(position, convertView, parent);
		return newView;
	}
	
	/**
	 * Maps a stat-group key to its row layout and to the id of that layout's root view, and
	 * returns convertView when the ids match. For a key with no case, layoutid stays 0 and nothing
	 * is inflated.
	 */
	View getStatGroupLayoutView(View convertView, Player.StatGroup statgroup) {
		View newView = null;
		int layoutid = 0;
		int viewid = 0;
		
		// Get layout and view ids based on group key
		switch (statgroup.key) {
		case 1: // passing
        	layoutid = R.layout.football_ps_off_passing_item;
			viewid = R.id.player_stats_layout_passing;
			break;
		case 2: // rushing
        	layoutid = R.layout.football_ps_off_rushing_item;
			viewid = R.id.player_stats_layout_rushing;
			break;
		case 3: // receiving
        	layoutid = R.layout.football_ps_off_receiving_item;
			viewid = R.id.player_stats_layout_receiving;
			break;
		case 5: // defense
        	layoutid = R.layout.football_ps_def_tackles_item;
			viewid = R.id.player_stats_layout_tackles;
			break;
		case 10: // interceptions
	    	layoutid = R.layout.football_ps_def_interceptions_item;
			viewid = R.id.player_stats_layout_interceptions;
			break;
		case 6: // field goals
	    	layoutid = R.layout.football_ps_spec_field_goals_item;
			viewid = R.id.player_stats_layout_field_goals;
			break;
		case 7: // punting
	    	layoutid = R.layout.football_ps_spec_punting_item;
			viewid = R.id.player_stats_layout_punting;
			break;
		case 8: // punt returns
	    	layoutid = R.layout.football_ps_spec_punt_returns_item;
			viewid = R.id.player_stats_layout_punt_returns;
			break;
		case 9: // kick off returns
	    	layoutid = R.layout.football_ps_spec_kickoff_returns_item;
			viewid = R.id.player_stats_layout_kickoff_returns;
			break;
		}

		if ((convertView != null) && (convertView.getId() == viewid)) {
			newView = convertView;
		} else if (layoutid != 0) {
			newView = mLayoutInflater.inflate(layoutid, null);
		}
		return newView;
	}
	
	/**
	 * Orders stat groups by key ascending, then by parsed total descending, then by getAlphaSort
	 * ascending. The total is stats[0] for keys 2, 3, 5, 7, 8 and 9, and stats[1] for key 10, so
	 * those groups must hold one or two stats respectively. Example: rushing totals "120" and "85"
	 * parse to 120 > 85, compare returns -1, and the 120 group comes first. Keys 1 and 6 read no
	 * column, so both totals come from identical input and getAlphaSort decides.
	 */
	class StatsComparator implements Comparator<Object> {
		@Override
	    public int compare(Object obj1, Object obj2) {
			Player.StatGroup stat1 = (Player.StatGroup)obj1;
			Player.StatGroup stat2 = (Player.StatGroup)obj2;
			if (stat1.key < stat2.key) return -1;
			if (stat1.key > stat2.key) return 1;

			// Same group: higher total first, then alphabetical
			String strtot1 = "";
			String strtot2 = "";
			if (stat1.key == 2 || stat1.key == 3 || stat1.key == 5
					|| stat1.key == 7 || stat1.key == 8 || stat1.key == 9) {
				strtot1 = stat1.stats.get(0).value;
				strtot2 = stat2.stats.get(0).value;
			} else if (stat1.key == 10) {
				strtot1 = stat1.stats.get(1).value;
				strtot2 = stat2.stats.get(1).value;
			}
			int tot1 = Utils.ParseInteger(strtot1);
			int tot2 = Utils.ParseInteger(strtot2);
			return ((tot1 < tot2) ? 1 :
	    			(tot1 > tot2) ? -1 : 
	    				(stat1.getAlphaSort().compareTo(stat2.getAlphaSort())));
		}
	}
}
