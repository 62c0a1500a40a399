package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Movie list adapter that adds nothing to the base adapter; its static row renderer returns null
 * for every item.
 */
public class MovieListAdapter extends BaseItemsAdapter {

	public MovieListAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	public static View getView (Object item, final BaseItemsAdapter adapter, View convertView, int position){
		return null;
	}
}
