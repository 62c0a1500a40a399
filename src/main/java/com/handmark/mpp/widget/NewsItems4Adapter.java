/*
 * Grid adapter for headline style 4. It works like style 2: the parent grid's column width is set,
 * each tile is forced square, and the title and a thumbnail are shown. Unlike style 2, the title
 * weight does not change with read state.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NewsItems4Adapter extends NewsItems6Adapter {
	
    /**
     * Computed once, when the class loads, from the application context.
     */
    private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);

    public NewsItems4Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}



	public static View getView(BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
        // Child views must be square to the width assigned me
        ContentGridLayout grid = (ContentGridLayout) parent;
        // The parent must be a ContentGridLayout. The width is set again on every call.
        grid.setColumnWidth(mColumnWidth);

		View newView;
    	if (convertView != null && convertView.getId() == R.id.news_items_4_layout) {
    		newView = convertView;
    	} else {
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_4, null);
    	}

        // Uses the same 150 input as the column width so tiles match the column size.
        int pixels = Utils.getPixels(adapter.mContext, 150);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(pixels, pixels);
        newView.setLayoutParams(layoutParams);

    	TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
    	// The title keeps the layout's typeface whether or not the story was read.
    	titleView.setText(nItem.getTitle());

    	ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
    	iView.setThumbnail(adapter, nItem, 0);

		return newView;
	}
	
}
