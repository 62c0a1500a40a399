/*
 * Scores variant of SportsAdapter that turns off list item dividers and reports one fixed view
 * type; the constructor only forwards its arguments, with a zero message id becoming
 * R.string.no_scores.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.goal.R;

public class SportsScoresAdapter extends SportsAdapter {
	
	public SportsScoresAdapter(Context ctx, String bookmarkId,
	        BaseAdapter parentAdapter, int no_items_stringId, int nBucketType) {
	            super(ctx, bookmarkId, parentAdapter, no_items_stringId != 0 ? no_items_stringId : R.string.no_scores, nBucketType);
	    }
	
    @Override
    public boolean usesListItemDivider() {
        return false;
    }
    
    @Override
    public int getItemViewType(int arg0) {
        // Every position reports type 21, whatever item it holds.
        return 21;
    }    
    
    static class ScoresViewHolder {
        ImageView away_logo;
        TextView away_team;
        TextView group;
        TextView date;
        TextView time;
        TextView match_info;
        ImageView home_logo;
        TextView home_team;
    }
}
