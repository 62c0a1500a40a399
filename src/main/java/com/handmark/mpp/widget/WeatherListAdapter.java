/*
 * Items adapter built only from the BaseItemsAdapter constructor; its static getView always
 * returns null, creating no row view.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

public class WeatherListAdapter extends BaseItemsAdapter {


	public WeatherListAdapter(Context ctx, String bookmarkId,
			BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}
	
	public static View getView(Object obj, BaseItemsAdapter adapter, View convertView,
			int position) {
		return null;
	}

}
