/*
 * Wraps each BaseItem from the feed in its own single-item LayoutContainer of type 5
 * (news_items_5), and returns null when the feed holds no BaseItem.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.goal.R;

import java.util.ArrayList;

public class GatewayItemViewer4 extends GatewayItemViewer1 {

    public GatewayItemViewer4(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
    	super(ctx, bookmarkId, parent, noItemsStringId);
    	initHandler();
    }

	@Override
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mRssList) {
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;
		
		for (Object item:mRssList) {
			if (curLayout == null) {
				curLayout = new LayoutContainer();
				curLayout.layoutType = 5;
				curLayout.layoutId = R.layout.news_items_5;
			}

			// A non-BaseItem leaves the open container unused, so that container is reused for the
			// next BaseItem instead of becoming an empty row.
			if (item instanceof BaseItem) {
				curLayout.mItems.add(item);
				tempItems.add(curLayout);
				curLayout = null;
			}
		}
		
		if (tempItems.size() > 0) {
			return tempItems;
		} else {
			return null;
		}
	}
}
