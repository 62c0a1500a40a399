/*
 * Builds the football standings list for one bookmark and renders its rows. updateAvailableItems
 * reads the bookmark's cached items and groups the parsed FootballTeam content into buckets. It
 * then sorts each bucket, inserts separator and header rows, and fills mItems with a selector row
 * plus the items of the selected bucket, followed by ad insertion. A bookmark with exactly one
 * feed gets two buckets, conference and overall, built from each team's outcome totals; otherwise
 * there is one bucket per conference, split by division. getView turns each entry (team, outcome
 * total, header or legend) into a row and falls back to the inherited getView for anything else.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.sports.SportsContentCode;
import com.handmark.mpp.data.sports.SportsOutcomeTotal;
import com.handmark.mpp.data.sports.SportsRank;
import com.handmark.mpp.data.sports.football.FootballContentParser;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FootballStandingsAdapter extends SportsStandingsAdapter 
{
	private static final String TAG = "mpp:FootballStandingsAdapter";

	/**
	 * Registers a new FootballContentParser under "sports-football-teams" on every construction.
	 */
	public FootballStandingsAdapter(Context ctx, String bookMarkId, BaseAdapter parent, int noItemsStringId)
	{
        super(ctx, bookMarkId, parent, noItemsStringId);
        
        ContentParserFactory.getInstance().registerParser("sports-football-teams", new FootballContentParser());
        
	}
	
    /**
     * Rebuilds mBuckets and mItems from scratch. With bRefreshData, ads already in the list are
     * kept for reinsertion, and the selected bucket index is restored if that bucket still exists;
     * without it, selection returns to the first bucket.
     */
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
    {
        int saveDatePosition = -1; 
    	    	
        mAds.clear();
        // gather available ads
        if (bRefreshData)
        {
        	// Ads are collected from mItems here, before mItems is cleared below; reversing that
        	// order would lose them.
        	saveDatePosition = mDatePosition;
        	// Get currently displayed ads
            for (Object item : mItems)
            {
                if (item instanceof AdvertisingCache.AdvertisingItem)
                {
                    mAds.add((AdvertisingCache.AdvertisingItem) item);
                }
            }
            
        }
        
        if (mBuckets != null)
            mBuckets.clear();
        // date buckets
        mBucketType = 0;
        mBuckets = new ArrayList<DateBucket>();
        
        // mDatePosition -1 means no bucket is chosen yet, and the item counters restart at zero.
        mDatePosition = -1;
        mFirstContentItemIndex = 0;
        mContentItemCount = 0;

        mItems.clear();
        Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
        Context context = Configuration.getApplicationContext();
        
		if (bookmark != null)
		{
			// Bucket type 4 selects the conference/overall layout. Any other feed count, or a
			// missing bookmark, keeps type 0 and the per-conference layout.
			if (bookmark.getFeedCount() == 1)
			{
				mBucketType = 4;
			}
		}
        
        Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
        ArrayList<BaseItem> tempItems = new ArrayList<BaseItem>();
        if (mItemsCache != null)
        {
        	ArrayList<? extends BaseItem> items = mItemsCache.getItems();
            for (BaseItem s : items)
            {
            	// Null cache entries are dropped.
            	if (s != null)
            	{
                    tempItems.add(s);
            	}
            }
        }
    	if (mBucketType == 4)
    	{
    		
            mBuckets.add(new DateBucket(context.getResources().getString(R.string.sports_conference), "league"));
            mBuckets.add(new DateBucket(context.getResources().getString(R.string.sports_overall), "events-all"));
    	       		
  
    		// Each team adds its "league" total to bucket 0 and its "events-all" total to bucket
    		// 1. The team's full name and logo enclosure are first copied onto each total so the
    		// row can be drawn without the team. A team missing either total is simply absent from
    		// that bucket.
    		for (Object item : tempItems){
            	Object parsed = ((BaseItem) item).getParsedContent();
            	if (parsed instanceof FootballTeam){ 
            	SportsOutcomeTotal leaguestanding;
            	SportsOutcomeTotal overallstanding;
            	FootballTeam t = (FootballTeam)parsed; 
            	leaguestanding= t.getOutcomeTotal("league");
            	if (leaguestanding != null){
            		leaguestanding.setFullName(t.getFullName());
        			leaguestanding.setLogoEnclosure(t.getParticipantLogoEnclosure());
        			mBuckets.get(0).Items.add(leaguestanding);
            	}
            	overallstanding=t.getOutcomeTotal("events-all");
				if (overallstanding != null){
					overallstanding.setFullName(t.getFullName());
					overallstanding.setLogoEnclosure(t.getParticipantLogoEnclosure());
					mBuckets.get(1).Items.add(overallstanding);
				}
      
            	}			
    		}
    		
			for (DateBucket bucket : mBuckets){

				Collections.sort(bucket.Items, new OutcomeComparator());
	    		
	    		// After sorting, every item is a SportsOutcomeTotal, so the column header lands at
	    		// index 0 of any non-empty bucket; an empty bucket gets no header.
	    		for (int i = 0; i < bucket.Items.size(); ++i)
	    		{
	    			Object item = bucket.Items.get(i);
	    			if (item instanceof SportsOutcomeTotal)
	    			{
	    				bucket.Items.add(i, new ListActionItem(mBookmarkId, "ActionGroupColumnHeader", "", -1));
	    				break;
	    			}
	    		}
			}
    	}
    	else 
    	{
    		SportsContentCode conf ;
            // mItems serves as scratch space for the teams here and is cleared once they have been
            // moved into buckets.
            for (Object item : tempItems)
            {
            	if ( item instanceof BaseItem && 
            		( (BaseItem)item ).getParsedContent() instanceof FootballTeam ) 
            		mItems.add( ( (BaseItem)item ).getParsedContent() );
            		
            }
            if (mItems.size() > 0)
            {
            	String conference = "";
            	int curBucket = -1;
            	// A new bucket starts whenever a team's conference code differs from the previous
            	// one, so teams are grouped by runs in cache order: AFC, AFC, NFC gives two
            	// buckets, while AFC, NFC, AFC gives three. Teams before the first conference code
            	// (curBucket -1) are dropped, and a later team without a code joins the current
            	// bucket.
            	for (int i = 0; i < mItems.size(); ++i)
            	{
            		FootballTeam t = (FootballTeam) mItems.get(i);
            		conf = t.getContentCode("conference");
            		if (conf != null)
            		{
            			if (!conf.getValue().equals(conference))
            			{
            				conference = conf.getValue();
                			String label = "";
                			int iconres = 0;
                			// AFC and NFC buckets get an icon and an empty label. Any other
                			// conference gets its name as the label and icon 0.
                			if (conference.equals("AFC"))
                				iconres = R.drawable.afc;
                			else if (conference.equals("NFC"))
                				iconres = R.drawable.nfc;
                			else
                				label = conference;
            	    		mBuckets.add(new DateBucket(label, "conference", iconres));
            	    		
            	    		curBucket++;
            			}
            		} 
            		
            		if (curBucket >= 0)
            			mBuckets.get(curBucket).Items.add(t);
            	}
            	
        		for (DateBucket bucket : mBuckets){
	            	// sort by division and rank
	            	Collections.sort(bucket.Items, new StandingsComparator());
	   
	            	String division = "";
	            	boolean bPlayoffLegend = false;
	            	
	            	// Each division change inserts a separator and a column header before the
	            	// team. Trace with [A, B] and A in "East": at i=0 the separator goes to 0 and
	            	// i becomes 1, the header goes to 1 and i becomes 2, then the loop step makes
	            	// i 3, which is B's new index, so inserted rows are never read as teams.
	            	for (int i = 0; i < bucket.Items.size(); ++i)
		    		{
	            		FootballTeam t = (FootballTeam) bucket.Items.get(i);
		    			SportsContentCode div = t.getContentCode("division");
		    			if (t.getPlayoffStatus().length() > 0){
	            			bPlayoffLegend = true;
	                	}
		    			if (div != null)
		    			{
		    				if (!div.getValue().equals(division))
		    				{
		    					division = div.getValue();
		    					
		    					// insert division separator and column header
		    					bucket.Items.add(i++, new GroupSeparator(division));
		    					bucket.Items.add(i++, new ListActionItem(mBookmarkId, "ActionGroupColumnHeader", "", -1));
		    				}
		    			}
		    			
		    		}
	            	// One playoff legend row is appended to the end of a bucket when any team in
	            	// it has a non-empty playoff status.
	            	if (bPlayoffLegend){
            			bucket.Items.add(new ListActionItem(mBookmarkId, "ActionPlayoffStatus", "", -1));
            		}
        		}
            	
            	mItems.clear();
            }
    		
    	}
        
        if (mBuckets.size() > 0)
        {
        	// mDateSelector is 1 for a single bucket and 0 for several.
        	if (mBuckets.size() == 1)
        		mDateSelector = 1;
        	else
        		mDateSelector = 0;
        	
        	if (saveDatePosition != -1 && saveDatePosition < mBuckets.size())
        		mDatePosition = saveDatePosition;
        		
        	if (mDatePosition == -1)
        		mDatePosition = 0;
        		
       		// The list becomes the selector row followed by the chosen bucket's items.
       		mItems.add(new ListActionItem(mBookmarkId, "ActionDateSelector", "", -1));
       		mItems.addAll(mBuckets.get(mDatePosition).Items);
        }
        
        Diagnostics.d(TAG, "update Available items:" + mItems.size());
        mContentItemCount = mItems.size();
        // With no rows at all, onEmptyBookmarkItem is called first.
        if (mItems.size() == 0)
        {
        	onEmptyBookmarkItem();
        }

        // Checked again after onEmptyBookmarkItem has run; if still empty, a no-data row using
        // mNoItemsStringId is shown.
        if (mItems.size() == 0)
        {
    		ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", 
    				mContext.getResources().getString(mNoItemsStringId), -1);
    		mItems.add(actionNoData);        	
        }
        
        // insert ads if any were gathered or requested
       if (mAds.size() > 0 || bInsertAds)
        	insertAds();
    }
    
    /**
     * A null item is only logged and then handled by the inherited getView.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View newView = null;
        Object item = getItem(position);
        if (item == null)
        {
        	Diagnostics.e(TAG, "item at position [" + position + " ] is NULL");
        }
        if (item instanceof FootballTeam)
        {
            FootballTeam team = (FootballTeam) item;
            if (team != null)
            {
                newView = getView(convertView);

                StandingsViewHolder holder = (StandingsViewHolder) newView.getTag();
    	    	
    			setTeamLogo(team.getParticipantLogoEnclosure(), holder, team.getID());
    	    	
    	    	String displayname;
    	    	String playoffstatus = team.getPlayoffStatus();
    	    	// A non-empty playoff status is placed before the team name, separated by a space.
    	    	if (playoffstatus.length() > 0)
    	    		displayname = playoffstatus + " " + team.getFullName();
    	    	else
    	    		displayname =  team.getFullName();
    	    	holder.team_name.setText(displayname);
    	    	// The overall "events-all" totals are preferred, and the team's own record fields
    	    	// are the fallback.
    	    	SportsOutcomeTotal nItem = team.getOutcomeTotal("events-all");
				if (nItem != null)
				{
					holder.team_w.setText(nItem.getWins());
					holder.team_t.setText(nItem.getTies());
				    holder.team_l.setText(nItem.getLosses());
					holder.team_percent.setText(nItem.getWinningPercentage());					
				} else{
					holder.team_w.setText(team.getWins());
					holder.team_t.setText(team.getTies());
				    holder.team_l.setText(team.getLosses());
					holder.team_percent.setText(team.getWinningPercentage());						
				}
            }
        }
        else if (item instanceof SportsOutcomeTotal)
        {
            newView = getView(convertView);
            StandingsViewHolder holder = (StandingsViewHolder) newView.getTag();
            SportsOutcomeTotal nItem = (SportsOutcomeTotal) item;

            setTeamLogo(nItem.getLogoEnclosure(), holder, nItem.getID());
            
	    	holder.team_name.setText(nItem.getFullName());
			holder.team_w.setText(nItem.getWins());
			holder.team_t.setText(nItem.getTies());
		    holder.team_l.setText(nItem.getLosses());
			holder.team_percent.setText(nItem.getWinningPercentage());
			
			
        }
        else if (item instanceof ListActionItem)
        {
        	ListActionItem lItem = (ListActionItem) item;
        	if (lItem.Id.equals("ActionGroupColumnHeader"))
        	{
	            // Header and legend layouts are reused only when the recycled view has the
	            // matching id, since team rows carry a StandingsViewHolder instead.
	            if (convertView != null && convertView.getId() == R.id.football_standings_header)
	            	newView = convertView;
	            else
	            	newView = mLayoutInflater.inflate(R.layout.football_standings_header, null);
 	    		// Alpha 80 of 255 dims the row background to about 31%.
 	    		Drawable bkDrawable = newView.getBackground();
	    		if (bkDrawable != null)
	    			bkDrawable.setAlpha(80);
				
        	}
        	else if (lItem.Id.equals("ActionPlayoffStatus"))
        	{
	            if (convertView != null && convertView.getId() == R.id.football_standings_playoffstatus)
	            	newView = convertView;
	            else
	            	newView = mLayoutInflater.inflate(R.layout.football_standings_playoffstatus, null);
 	    		Drawable bkDrawable = newView.getBackground();
	    		if (bkDrawable != null)
	    			bkDrawable.setAlpha(80);
        	}
			
        }
        
        if (newView == null)
        {
        	newView = super.getView(position, convertView, parent);
        }
        
        return newView;
    }
    
    /**
     * Reuses convertView only when it already holds a StandingsViewHolder. Otherwise it inflates a
     * team row and stores its child views in a new holder set as the row's tag.
     */
    private View getView(View convertView)
    {
    	View rslt;
        if (convertView != null && 
        		convertView.getTag() instanceof StandingsViewHolder)
        	rslt = convertView;
        else
        {
        	rslt = mLayoutInflater.inflate(R.layout.football_standings_item, null);
			StandingsViewHolder holder = new StandingsViewHolder();
			holder.team_logo = (ImageView) rslt.findViewById(R.id.team_logo);
			holder.team_name = (TextView) rslt.findViewById(R.id.team_name);
			holder.team_w = (TextView) rslt.findViewById(R.id.football_w);
			holder.team_l = (TextView) rslt.findViewById(R.id.football_l);
			holder.team_t = (TextView) rslt.findViewById(R.id.football_t);
			holder.team_percent = (TextView) rslt.findViewById(R.id.football_percent);
			rslt.setTag(holder);
        }
        return rslt;
    }
	
    /**
     * Every branch resets the row's ImageView, so a recycled row never keeps showing a previous
     * team's logo.
     */
    private void setTeamLogo(Enclosure imageEnclosure,StandingsViewHolder holder, String teamId) {
		if (imageEnclosure != null)
		{
			int pixels = Utils.getPixels(mContext, 50);
			imageEnclosure.setImageSize(pixels, pixels);
	    	Bitmap bitmap = imageEnclosure.getBitmap();
	    	if (bitmap != null)
	    	{
				holder.team_logo.setImageBitmap(bitmap);
				holder.team_logo.setVisibility(ImageView.VISIBLE);
	    	}
	    	else
	    	{
	    		initHandler();
				imageEnclosure.setImageReadyListener(this, holder.team_logo);
				// setItemId runs before getItemId, so the view's tag equals teamId while the image
				// loads.
				imageEnclosure.setItemId(teamId);
				holder.team_logo.setTag(imageEnclosure.getItemId());
				// The onebyone placeholder replaces any earlier bitmap, and the view stays
				// invisible until a loaded image is applied.
				holder.team_logo.setImageResource(R.drawable.onebyone);	
				holder.team_logo.setVisibility(ImageView.INVISIBLE);
	    	}
		} 
		else
		{
			// An empty tag clears a team id left over from a recycled row.
			holder.team_logo.setTag("");
			holder.team_logo.setImageResource(R.drawable.onebyone);	
			holder.team_logo.setVisibility(ImageView.INVISIBLE);
		}
    }

    /**
     * Holds the child views of one team row so getView can skip repeated findViewById lookups.
     */
    static class StandingsViewHolder
    {
        TextView team_l;
        ImageView team_logo;
        TextView team_name;
        TextView team_percent;
        TextView team_t;
        TextView team_w;
    }
    
	/**
	 * Orders outcome totals by winning percentage descending, then by wins descending. For example
	 * .750 sorts before .500, and of two .600 teams with 9 and 6 wins the 9-win team comes first.
	 * A tie on both returns 0, and Collections.sort is stable, so such pairs keep their order.
	 */
	class OutcomeComparator implements Comparator<Object>
    {
	    public int compare(Object obj1, Object obj2)
	    {
	    	SportsOutcomeTotal item1 = (SportsOutcomeTotal) obj1;
	    	SportsOutcomeTotal item2 = (SportsOutcomeTotal) obj2;
    		float wp1 = Utils.ParseFloat(item1.getWinningPercentage());
    		float wp2 = Utils.ParseFloat(item2.getWinningPercentage());
    		
    		
    		int rslt;
    		if (wp1 > wp2)
    			rslt = -1;
    		else if (wp1 < wp2)
    			rslt = 1;
    		else
    		{
    			int wins1 = Utils.ParseInteger(item1.getWins());
    			int wins2 = Utils.ParseInteger(item2.getWins());
    			if (wins1 > wins2)
    				rslt = -1;
    			else if (wins1 < wins2)
    				rslt = 1;
    			else
    				rslt = 0;
    		}
    			
    		
    		return rslt;
	    }
    }
    /**
     * Orders teams by division name as a string, then by division rank ascending, so rank 1 comes
     * first. When either team lacks a division code or a rank, 0 is returned and that pair keeps
     * its order.
     */
    class StandingsComparator implements Comparator<Object>
    {
	    public int compare(Object obj1, Object obj2)
	    {
	    	FootballTeam t1 = (FootballTeam) obj1;
	    	FootballTeam t2 = (FootballTeam) obj2;
	    	int rslt = 0;
	    	SportsContentCode code1 = t1.getContentCode("division");
	    	SportsContentCode code2 = t2.getContentCode("division");
	    	if (code1 != null && code2 != null)
	    	{
	    		rslt = code1.getValue().compareTo(code2.getValue());
	    		if(rslt == 0)
	    		{
			    	SportsRank rank1 = t1.getRank("division");
			    	SportsRank rank2 = t2.getRank("division");
			    	if (rank1 != null && rank2 != null)
			    	{
			    		int r1, r2;
			    		r1 = rank1.getValue();
			    		r2 = rank2.getValue();
			    		if (r1 < r2)
			    			rslt = -1;
			    		else if (r1 > r2)
			    			rslt = 1;
			    		else
			    			rslt = 0;
			    	}
	    			
	    		}
	    	}
	    	return rslt;
	    }
    }	
}
