/*
 * Headline style 5: one story pane, a strip of up to five thumbnails from the current group of
 * five items, left and right buttons to page between groups, and a progress bar. getView records
 * the parent ContentLinearLayout and curGroupPos, which the click listeners then read. getView
 * must therefore run with such a parent before any click. Paging and thumbnail clicks ask that
 * parent to show another position. Story clicks go to the navigator first.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsItems5Adapter extends BaseItemsAdapter {
	
	protected static final String TAG = "mpp:NewsItems5Adapter";
	/**
	 * The thumbnail loop reads thumbnailIds[j] for j below GROUP_SIZE. The value must not exceed
	 * the five ids in that array.
	 */
	protected static int GROUP_SIZE = 5;
	/**
	 * Set only when getView receives a ContentLinearLayout. Every click listener dereferences it.
	 */
	private ContentLinearLayout parent;
	
	private int[] thumbnailIds = new int[] {
    		R.id.image_thumbnail_1,
    		R.id.image_thumbnail_2,
    		R.id.image_thumbnail_3,
    		R.id.image_thumbnail_4,
    		R.id.image_thumbnail_5,
    };
	
	/**
	 * The index of the group of five that holds the shown position. It is shared with the click
	 * listeners.
	 */
	private int curGroupPos = 0;

    public NewsItems5Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}



    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
    	// The base is called with ads off, and insertAds is overridden to do nothing, so this path
    	// adds no ads.
    	super.updateAvailableItems(bRefreshData, false);

  	  	if (mAds.size() > 0 || bInsertAds)
  	  		insertAds();
    }

    @Override
    public void insertAds()
    {
    	//No ad impl in headline type 5.
    }
    
	public static View getView(BaseItem item, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
		// Returns null for any adapter that is not a NewsItems5Adapter, because only this class
		// carries the group state.
		return (adapter instanceof NewsItems5Adapter) ? ((NewsItems5Adapter)adapter).getView(item, position, convertView, parent) : null;
	}
	
	
	public View getView(Object item, int position, View convertView, ViewGroup parent) {
    	BaseItem nItem = (BaseItem)item;
    	View newView;
    	if (convertView != null && convertView.getId() == R.id.news_items_5_layout) {
    		newView = convertView;
    	} else {
    		newView = mLayoutInflater.inflate(R.layout.news_items_5, null);
    	}

    	TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
    	titleView.setText(nItem.getTitle());
    	// The title, the summary and the main image all share mOnClickStory.
    	titleView.setOnClickListener(mOnClickStory);

    	TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
    	if (mShowHeadlineAge && !nItem.isUndated()) {
    		String formattedTime;
    		if (nItem.isSchedule())
    			formattedTime = Utils.formatDateSeparator(mContext, new Date(nItem.getTimestampLong()));
    		else
    			formattedTime = Utils.formatTimeSince(mContext, mNow, nItem.getTimestampLong());
    		timestampView.setText(formattedTime);
    	} else {
    		timestampView.setText("");
    	}

    	TextView storyView = (TextView) newView.findViewById(R.id.story_summary);
		// Unlike styles 1 and 3, the summary also turns bold for unread stories.
		if(nItem.isStoryRead())
		{
			titleView.setTypeface(Typeface.DEFAULT);
			storyView.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			storyView.setTypeface(Typeface.DEFAULT_BOLD);
		}
    	String storyTxt = nItem.getAbstractText();
    	if (storyTxt != null && storyTxt.length() > 0) {
    		// Same tag stripping as style 3: <br/> becomes a newline, then any other tag is
    		// removed.
    		storyTxt = storyTxt.replaceAll("\\<br/>", "\n");
    		storyTxt = storyTxt.replaceAll("\\<.*?>","");    		
    		storyView.setText(storyTxt);
    	} else {
    		storyView.setText("");
    	}
    	storyView.setOnClickListener(mOnClickStory);

    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(this, nItem, 0);

    	if (nItem.isVideo()) {
    		newView.findViewById(R.id.video_image).setVisibility(View.VISIBLE);
    	} else {
    		newView.findViewById(R.id.video_image).setVisibility(View.GONE);
    	}
		
		iView.setOnClickListener(mOnClickStory);
		
    	if (nItem.isPaid()) {
    		newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
    	} else {
    		newView.findViewById(R.id.key).setVisibility(View.GONE);
    	}
    	
    	// handle story saved indicator
    	View savedImage = newView.findViewById(R.id.story_saved);
    	if (savedImage != null) {
	    	if (nItem.isSaved()) {
	    		savedImage.setVisibility(View.VISIBLE);
	    	} else {
	    		savedImage.setVisibility(View.GONE);
	    	}
    	}
		
		if (parent instanceof ContentLinearLayout) {
			this.parent = (ContentLinearLayout)parent;
			// For example, position 7 with groups of 5 gives group 1.
			curGroupPos = position / GROUP_SIZE;
			Button btnL = (Button)newView.findViewById(R.id.btn_left);
			btnL.setOnClickListener(mOnClickLeft);
			Button btnR = (Button)newView.findViewById(R.id.btn_right);
			btnR.setOnClickListener(mOnClickRight);
			
			// With 12 items there are 3 groups. In group 0 only the right button is enabled; in
			// group 2 only the left one is.
			btnL.setEnabled(curGroupPos > 0);
			btnR.setEnabled(curGroupPos < getTotalGroups()-1);
			
			
			// The loop starts at the group's first item. For group 1 with 7 items, positions 5 and
			// 6 fill two slots and the other three slots are hidden.
			int i = curGroupPos*GROUP_SIZE;
			for (int j=0; j<GROUP_SIZE; j++) {
				ThumbnailImageView tniView = (ThumbnailImageView) newView.findViewById(thumbnailIds[j]);
				if (i < getCount()) {
					Object tnObj = getItem(i);
					// If the item at i is not a BaseItem, that slot's visibility and listener are
					// left as they were.
					if (tnObj instanceof BaseItem) {
						BaseItem tnItem = (BaseItem)tnObj;
						tniView.setThumbnail(this, tnItem, 0);
						tniView.setVisibility(View.VISIBLE);
						tniView.setOnClickListener(mOnClickThumbnail);
					}
				} else {
					tniView.setVisibility(View.GONE);
				}
				i++;
			}
		}

		LinearLayout listLayout = (LinearLayout)newView.findViewById(R.id.position_container);
		// When the parent is not a ContentLinearLayout, the progress bar uses the curGroupPos left
		// by an earlier call.
		Utils.setProgressBar(listLayout, curGroupPos, getTotalGroups(), mContext);

		return newView;
	}


	
	protected View.OnClickListener mOnClickThumbnail = new View.OnClickListener() {
		public void onClick(View btnView) {
			int pos = 0;
			// The slot index comes from matching the clicked view's id against thumbnailIds. An
			// unknown id falls back to slot 0.
			for (int i=0; i<thumbnailIds.length; i++) {
				if (thumbnailIds[i] == btnView.getId()) {
					pos = i;
					break;
				}
			}
			Diagnostics.d(TAG,"mOnClickThumbnail: "+pos);
			// For example, the third thumbnail (slot 2) in group 2 asks the parent for position
			// 12.
			parent.updateView((curGroupPos*GROUP_SIZE)+pos);
		}
	};


	protected View.OnClickListener mOnClickLeft = new View.OnClickListener() {
		public void onClick(View btnView) {
			Diagnostics.d(TAG,"mOnClickLeft: "+curGroupPos);
			// Moves to the first item of the previous group. The button is disabled in group 0, so
			// it cannot ask for -5.
			parent.updateView((curGroupPos-1)*GROUP_SIZE);
		}
	};


	protected View.OnClickListener mOnClickRight = new View.OnClickListener() {
		public void onClick(View btnView) {
			Diagnostics.d(TAG,"mOnClickRight: "+curGroupPos);
			// Moves to the first item of the next group. The button is disabled in the last group.
			parent.updateView((curGroupPos+1)*GROUP_SIZE);
		}
	};
	
	protected View.OnClickListener mOnClickStory = new View.OnClickListener() {
        public void onClick(View view) {
        	// The context must be a BaseItemListActivity.
        	BaseItemListActivity activity = (BaseItemListActivity)mContext;
            // The item comes from the parent's current position, not from the view that was
            // clicked.
            int position = parent.getItemPosition();
            Object item = getItem(position);
            // The navigator may consume the click. If it does not, the adapter opens the item and
            // the activity records the parent adapter's current position.
            if (!activity.getNavigator().onItemClicked(item)) {
            	onItemClicked(item);
            	activity.setGroupPosition(parent.getAdapter().getCurrentItemPos());
            }
        }
    };

	protected int getTotalGroups() {
		// Rounds up: 12 items give 2 + 1 = 3 groups, 10 give 2, and 0 give 0. With 0 groups the
		// right button stays disabled.
		return getCount()/GROUP_SIZE + ((getCount()%GROUP_SIZE) > 0 ? 1 : 0);
	}


}
