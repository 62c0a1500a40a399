/*
 * Shows the children of a top bookmark as a vertical list. Each row carries a label and a
 * horizontally paged strip of that child's items. onCreate settles the bookmark id, falling back
 * to "G000" for a top-level navigator with no id, and binds a Navigator9Adapter to the activity's
 * channel list. The adapter's updateAvailableItems builds one GatewayItemViewer3 per child
 * bookmark and keeps only those with items, and getView gives each of them to the row's
 * ContentViewGroup.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.gateway.widget.GatewayItemViewer3;
import com.handmark.gateway.widget.GatewayNavigator;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

import java.util.ArrayList;

public class NavigatorLayout9 extends NavigatorLayoutBase {
	
	private final static String TAG = "mpp:NavigatorLayout9";

	public NavigatorLayout9(Context context) {
		this(context, null);
	}
	
	public NavigatorLayout9(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {

		Diagnostics.d(TAG, "onCreate");
		
		// A null id keeps the current mCurTopBookmarkId.
		if ( bookmarkId != null ) {
			mCurTopBookmarkId = bookmarkId;
		}
		Context context = getContext();
		// Only a top-level navigator falls back to "G000"; a sub-navigator keeps an empty id.
		if ( !isSubNavigator && mCurTopBookmarkId.length() == 0 ) {
			mCurTopBookmarkId = "G000";
		}

		mAdapter = new Navigator9Adapter( context, mCurTopBookmarkId );
        
        ListView lv = (ListView) getActivity().findViewById(R.id.channel_list);
        // Color 0 is fully transparent, so the list shows what lies behind it, and the divider is
        // removed as well.
        lv.setBackgroundColor(0);
        lv.setAdapter(mAdapter);
        lv.setDivider(null);
        mInitialized = true;

	}

	@Override
	public void onHandleCheckStaleData() {
		
	}
	
	public class Navigator9Adapter extends NavigatorAdapter {
		
		private final static String TAG = "mpp:GatewayNavigatorAdapter";
		
		public Navigator9Adapter(Context context, String bookmarkId) {
			
			super(context, bookmarkId);
		}
		
		// Intentionally empty.
		@Override
		public void updateAvailableItems() {
			
		}
		
		@Override
		public void updateAvailableItems(String bookmarkId) {
			
			Diagnostics.i(TAG, "updateAvailableItems " + bookmarkId);
			
			mBookmarkId = bookmarkId;
			// The item list is rebuilt from scratch on every call.
			mItems.clear();
			
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			if (bookmark != null) {

				ArrayList<Bookmark> bookmarks = bookmark.getChildBookmarks();
				for ( Bookmark b: bookmarks ) {
					GatewayItemViewer3 adapter = new GatewayItemViewer3(mContext, b.Id, null, 0);
					// A child whose viewer holds no items after this update gets no row.
					adapter.updateAvailableItems(false, false);
					if (adapter.getCount() > 0) {
						mItems.add(adapter);
					}
				}
			}
			
		}
		
		@Override
		public boolean isEnabled(int position) {
			
			// Every row reports as disabled, so the ListView does not select or click rows.
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Object item = getItem(position);
			View newView = null;

			if (item instanceof GatewayItemViewer3) {
				GatewayItemViewer3 adapter = (GatewayItemViewer3)item;

				// A recycled row is reused only if its id is a_action6; otherwise the
				// store_buttons layout is inflated.
				if ((convertView != null) && (convertView.getId() == R.id.a_action6)) {
					newView = convertView;
				} else {
					newView = LayoutInflater.from(mContext).inflate(R.layout.store_buttons, null);
				}
				
				TextView tv = (TextView)newView.findViewById(R.id.channel_name);
				tv.setTypeface(GatewayNavigator.getFont());
				tv.setText(adapter.getLabel());
				
				ContentViewGroup group = (ContentViewGroup) newView.findViewById(R.id.a_position);
				group.setAdapter(adapter);
				// Each bind resets the strip to its first screen, recycled rows included.
				group.setCurrentScreen(0);
			}
			return newView;
		}
	
	}
}
