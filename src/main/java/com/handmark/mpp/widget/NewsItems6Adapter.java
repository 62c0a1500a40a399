/*
 * Renders news items as fixed-size square tiles in a grid. The static getView casts the parent to
 * ContentGridLayout and sets its column width. It then reuses or inflates a tile, sizes it and
 * fills its title and thumbnail. Date separators and ads are turned off by empty overrides, and no
 * list divider is used.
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

public class NewsItems6Adapter extends BaseItemsAdapter {
	/**
	 * Computed once, when the class loads, from the application context: 100 dp converted to
	 * pixels.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 100);
	
	public NewsItems6Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	@Override
	public boolean usesListItemDivider() {
		return false;
	}
	
	@Override
	public void insertDateSeparators() {
	}
	
	@Override
	public void insertAds() {
	}
	
	public static View getView(BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
		ContentGridLayout grid = (ContentGridLayout)parent;
		
		// Every call resets the grid's column width, so the grid always matches the 100 dp tile
		// size set below.
		grid.setColumnWidth(mColumnWidth);
		
		View newView = null;
		// A recycled view is reused only if its root id is this layout's id; any other row type
		// gets a fresh inflation.
		if (convertView != null && convertView.getId() == R.id.news_items_6_layout)
			newView = convertView;
		else
			newView = adapter.mLayoutInflater.inflate(R.layout.news_items_6, null);

		int pixels = Utils.getPixels(adapter.mContext, 100);
		newView.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));
		
		TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		titleView.setText(nItem.getTitle());
		
		ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);
		// The title is a fallback: it is hidden when setThumbnail reports success and shown when
		// it does not.
		if (iView.setThumbnail(adapter, nItem, 0)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
	
		return newView;
	}
}
