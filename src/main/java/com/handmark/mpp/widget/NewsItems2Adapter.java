/*
 * Grid adapter for headline style 2. The static getView sets the parent grid's column width and
 * makes each tile a square, then shows the title (bold when unread) and a thumbnail.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NewsItems2Adapter extends NewsItems6Adapter {
	
    /**
     * Computed once, when the class loads, from the application context. That context must
     * therefore exist before the class is first used.
     */
    private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);

    public NewsItems2Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	
	
	public static View getView(BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
        // Child views must be square to the width assigned me
        ContentGridLayout grid = (ContentGridLayout) parent;
        // The parent must be a ContentGridLayout or the cast throws. The column width is reset on
        // every call.
        grid.setColumnWidth(mColumnWidth);

		View newView;
    	if (convertView != null && convertView.getId() == R.id.news_items_2_layout) {
    		newView = convertView;
    	} else {
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_2, null);
    	}

        // Uses the same 150 input as the column width, so the tile is square and as wide as a
        // column when both contexts give the same pixel value.
        int pixels = Utils.getPixels(adapter.mContext, 150);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(pixels, pixels);
        // These layout params replace any from the inflated layout, which was inflated with no
        // parent.
        newView.setLayoutParams(layoutParams);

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

    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(adapter, nItem, 0);

		return newView;
	}
	
}
