/*
 * Adapter for headline style 1, a plain list. After the base refresh it adds a "no data" row when
 * the list is empty, inserts date separators, and then inserts ads. The static getView binds one
 * BaseItem into a news_items_1 row. NewsItems3Adapter also uses it for every row except the first
 * content item.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsItems1Adapter extends BaseItemsAdapter {
	
    public NewsItems1Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
    	// The base is always called with ads off. Ads are added at the end of this method, after
    	// the no-data row and the date separators are in mItems.
    	super.updateAvailableItems(bRefreshData, false);

		// With zero items, one ListActionItem labelled with mNoItemsStringId is added, so the list
		// shows a message instead of nothing.
		if (mItems.size() == 0) {
			// insert a "no data" action item into the mItems array
			String label = mContext.getResources().getString(mNoItemsStringId);
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", label, -1);
			mItems.add(actionNoData);
		}

  	  	insertDateSeparators();

  	  	// Ads go in if any are already held or if the caller asked for them.
  	  	if (mAds.size() > 0 || bInsertAds)
  	  		insertAds();

    }
    
	public static View getView(BaseItem nItem, BaseItemsAdapter adapter, int i, View convertView, ViewGroup parent) {
		View newView;
    	// A recycled view is reused only if it came from this layout. Rows built for other styles
    	// are inflated fresh with no parent.
    	if (convertView != null && convertView.getId() == R.id.news_items_1_layout) {
    		newView = convertView;
    	} else {
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_1, null);
    	}

    	TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		if(nItem.isStoryRead())
		{
			titleView.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			//Bold all of the unread stories.
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}
    	titleView.setText(nItem.getTitle());

    	TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
    	// Schedule items show a formatted date. Other items show the time elapsed since
    	// adapter.mNow. Setting the text to empty otherwise clears stale text in a recycled row.
    	if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
    		String formattedTime;
    		if (nItem.isSchedule())
    			formattedTime = Utils.formatDateSeparator(adapter.mContext, new Date(nItem.getTimestampLong()));
    		else
    			formattedTime = Utils.formatTimeSince(adapter.mContext, adapter.mNow, nItem.getTimestampLong());
    		timestampView.setText(formattedTime);
    	} else {
    		timestampView.setText("");
    	}

    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(adapter, nItem, 0);

    	// Each indicator is set both ways so a recycled row does not keep the previous item's
    	// state.
    	if (nItem.isVideo()) {
    		newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
    	} else {
    		newView.findViewById(R.id.video_image).setVisibility(View.GONE);
    	}
		
    	if (nItem.isPaid()) {
    		newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
    	} else {
    		newView.findViewById(R.id.key).setVisibility(View.GONE);
    	}
    	
    	// handle story saved indicator
    	View savedImage = newView.findViewById(R.id.story_saved);
    	// The saved-story view may be missing from the layout, in which case this step is skipped.
    	if (savedImage != null) {
	    	if (nItem.isSaved()) {
	    		savedImage.setVisibility(View.VISIBLE);
	    	} else {
	    		savedImage.setVisibility(View.GONE);
	    	}
    	}
		
		return newView;
	}
	
}
