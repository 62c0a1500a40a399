/*
 * Packs feed items into photo rows (type 8, photo_item) of up to three items each, and skips any
 * entry that is not a BaseItem. A row is added once it holds three items, and a shorter last row
 * is added only if it is non-empty; with no rows the result is null.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.goal.R;

import java.util.ArrayList;

public class GatewayItemViewer3 extends GatewayItemViewer1 {
   
    public GatewayItemViewer3(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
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
				curLayout.layoutType = 8;
				curLayout.layoutId = R.layout.photo_item;
			}

			if (item instanceof BaseItem) {
				curLayout.mItems.add(item);
			}
			
			// Example: seven BaseItems give rows of 3, 3 and 1.
			if (curLayout.mItems.size() >= 3 ) {
				tempItems.add(curLayout);
				curLayout = null;
			}
		}
		
		if ((curLayout != null) && (curLayout.mItems.size() > 0)) {
			tempItems.add(curLayout);
		}
		
		
		if (tempItems.size() > 0) {
			return tempItems;
		} else {
			return null;
		}
	}
}
