/*
 * Groups feed items into LayoutContainer rows for a list adapter: the first row uses layout type 6
 * (news_items_6) and every later row uses type 7 (news_items_7). Rows are appended as soon as they
 * are opened, so a partly filled last row is kept, and an empty input gives an empty list rather
 * than null.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.goal.R;

import java.util.ArrayList;

public class GatewayItemViewer2 extends GatewayItemViewer1 {

    public GatewayItemViewer2(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
    	super(ctx, bookmarkId, parent, noItemsStringId);
    }

	@Override
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mRssList) {
		ArrayList<Object> tempItems = new ArrayList<Object>();
		// Only the first container gets type 6, because nextLayout switches to 7 as soon as that
		// container is opened.
		int nextLayout = 6;
		LayoutContainer curLayout = null;
		
		for (Object item:mRssList) {
			if (curLayout == null) {
				curLayout = new LayoutContainer();
				curLayout.layoutType = nextLayout;
				nextLayout = 7;
				
				switch (curLayout.layoutType) {
				case 6:
					curLayout.layoutId = R.layout.news_items_6;
					break;
				case 7:
					curLayout.layoutId = R.layout.news_items_7;
					break;
				}
				tempItems.add(curLayout);
			}
			curLayout.mItems.add(item);
			// Nulling curLayout closes the row so the next item opens a new one. Example in
			// portrait with five items: [a] as type 6, then [b,c,d] and [e] as type 7.
			if (curLayout.layoutType == 6) {
				if (mIsPortrait) {
					curLayout = null;
				} else {
					if (mIsLargeDevice) {
						if (curLayout.mItems.size() >= 4 ) {
							curLayout = null;
						}
					} else {
						// small devices - 3 items
						if (curLayout.mItems.size() >= 3 ) {
							curLayout = null;
						}
					}
				}
			} else {
				if (curLayout.mItems.size() >= 3 ) {
					curLayout = null;
				}
			}
		}
		return tempItems;
	}
}
