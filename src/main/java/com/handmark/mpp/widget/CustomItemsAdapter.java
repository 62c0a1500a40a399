package com.handmark.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Items of a custom bookmark. Their rows come from CustomDataManager, through BaseItemsAdapter's
 * getView, and a headline row is used only when it supplies none.
 */
public class CustomItemsAdapter extends BaseItemsAdapter {

	public CustomItemsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	@Override
	public boolean isCustomAdapter() {
		return true;
	}
}
