/*
 * Headline style 3: only the row at adapter.mFirstContentItemIndex gets the larger news_items_3
 * layout with a story summary. Every other position is built by NewsItems1Adapter.getView. List
 * refresh, the no-data row, separators and ads come from NewsItems1Adapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsItems3Adapter extends NewsItems1Adapter {
	
    public NewsItems3Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

    
	public static View getView(BaseItem item, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {

		// Rows other than the first content item take the plain style-1 layout, so one list mixes
		// the two row types.
		if (position != adapter.mFirstContentItemIndex)
			return NewsItems1Adapter.getView(item, adapter, position, convertView, parent);
		
    	BaseItem nItem = item;
    	View newView;
    	// Only a view from this layout is reused. Style-1 rows that scroll into the first slot are
    	// inflated again.
    	if (convertView != null && convertView.getId() == R.id.news_items_3_layout) {
    		newView = convertView;
    	} else {
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_3, null);
    	}

    	TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
    	titleView.setText(nItem.getTitle());

    	TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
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

    	TextView storyView = (TextView) newView.findViewById(R.id.story_summary);
		// Only the title changes weight with read state; the summary keeps the layout's typeface.
		if(nItem.isStoryRead())
		{
			titleView.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			//Bold all of the unread stories.
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}
    	String storyTxt = nItem.getAbstractText();
    	if (storyTxt != null && storyTxt.length() > 0) {
    		// Each literal <br/> becomes a newline, then every remaining <...> tag is removed,
    		// matching as little as possible. For example, "A<br/>B <b>C</b>" becomes "A", a
    		// newline, then "B C".
    		storyTxt = storyTxt.replaceAll("\\<br/>", "\n");
    		storyTxt = storyTxt.replaceAll("\\<.*?>","");    		
    		storyView.setText(storyTxt);
    	} else {
    		storyView.setText("");
    	}

    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);

    	Enclosure thumb = null;
    	// No thumbnail is shown when image downloads are turned off in settings, even if the item
    	// has one.
    	if (AppSettings.getInstance().getDownloadImages())
    		thumb = nItem.getThumbnail();

    	if (thumb != null) {
    		// Restores the width saved when the image view was collapsed for a row without a thumbnail.
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iView.getLayoutParams();
    		// The original width is kept in the view's tag under the key R.id.headline_image.
    		Object savedWidth = iView.getTag(R.id.headline_image);
    		if (params != null && savedWidth instanceof Integer) {
    			params.width = (Integer) savedWidth;
    			iView.setLayoutParams(params);
    		}
	    	iView.setThumbnail(adapter, nItem, 0);
    	} else {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iView.getLayoutParams();
    		if (params != null) {
    			// The width is saved only once, so collapsing again does not overwrite it with 0.
    			// For example, width 80 is saved, then set to 0; the next row with a thumbnail
    			// restores 80.
    			if (iView.getTag(R.id.headline_image) == null)
    				iView.setTag(R.id.headline_image, params.width);
    			params.width=0;
    			iView.setLayoutParams(params);
    		}
    	}

    	// Indicators are set both ways so recycled views do not keep the previous item's state.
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
