/*
 * Builds a one-row navigator for the current top-level bookmark: a title view with that bookmark's
 * label sits above a horizontally scrolling Gallery of its groups, which NavigatorAdapter
 * supplies. onCreate must run first, because it sets the current bookmark id, the adapter and the
 * gallery that every later call uses. A user selection restyles the visible items and reports the
 * chosen group through notifyOnGroupChanged. setTopGroup lets callers move the highlight to a
 * bookmark id from outside.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

public class NavigatorLayout5 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "mpp:NavigatorLayout5";
	/**
	 * Replaced by each addGalleryView call, so it always refers to the gallery that is currently
	 * attached.
	 */
	private Gallery mGroupsGallery = null;
	protected View	mSubNavigator = null;
	private View mTitleLayout = null;

	public NavigatorLayout5(Context context) {
		this(context, null);
	}

	public NavigatorLayout5(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		// A null id keeps whatever current top bookmark id the navigator already had.
		if (bookmarkId != null)
			mCurTopBookmarkId = bookmarkId;

		if (isSubNavigator) {
			if (mSubNavigator != null) {
				removeView(mSubNavigator);
			}
		} else {
			mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");
			// With no current id, the first child bookmark becomes current; for children [A, B]
			// and id "", A is shown.
			if ( (mCurTopBookmarkId.length() == 0) && (mTopBookmarks.size() > 0) ) {
				mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			}

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View navLayout = inflater.inflate(R.layout.navigator_layout_5, null);
			navLayout.setOnClickListener(mOnClickTopBookmark);

			// Add the title of the current section
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mCurTopBookmarkId);
			TextView tvBookmark = (TextView)navLayout.findViewById(R.id.bookmark_title);
			if (bookmark != null)
				tvBookmark.setText(bookmark.Label);

			// A rebuild replaces the previous title instead of stacking a second one.
			if (mTitleLayout != null) {
				removeView(mTitleLayout);
			}
			mTitleLayout = navLayout;
			addView(navLayout);
		}

		// The adapter is built only after the current id is settled, so the gallery lists that
		// bookmark's groups.
		mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
		addGalleryView();
		// Until this point onItemSelected ignores events, so selections fired while the gallery is
		// being built send no notifications.
		mInitialized = true;
	}

	protected void addGalleryView() {
		// Removes the old gallery so that a rebuild leaves exactly one gallery in the layout.
		if (mGroupsGallery != null) {
			removeView(mGroupsGallery);
		}
		mGroupsGallery = new Gallery(getContext());
		// A full alpha keeps unselected items opaque, so only typeface and text colour mark the
		// selection; with fling callbacks off, selection events wait until a fling stops.
		mGroupsGallery.setUnselectedAlpha(255);
		mGroupsGallery.setCallbackDuringFling(false);

		mGroupsGallery.setAdapter(mAdapter);
		mGroupsGallery.setOnItemSelectedListener(this);
		mGroupsGallery.setGravity(Gravity.CENTER_VERTICAL);
		mGroupsGallery.setSpacing(0);

		addView(mGroupsGallery);
	}

	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG,"updateSelectedView position=" + position);
		// Resets every visible child to the plain style first, so exactly one item ends up bold
		// with the focus colour.
		final int count = mGroupsGallery.getChildCount();
		int color = getResources().getColor(R.color.color_subtab_text_not_focus);
		for (int i = 0; i < count; i++) {
			TextView tView = (TextView)(mGroupsGallery.getChildAt(i));
			tView.setTypeface(Typeface.DEFAULT);
			tView.setTextColor(color);
		}
		// With no view given, it falls back to the child at index position among the attached
		// children.
		v = (v==null) ? mGroupsGallery.getChildAt(position) : v;
		if (v!=null) {
			color = getResources().getColor(R.color.color_subtab_text_focus);
			((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView)v).setTextColor(color);
		}
	}

	@Override public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG,"setTopGroup bookmarkId=" + bookmarkId);

		/* take care of not having selected the top tab */
		if (bookmarkId.length() == 0) {
			addGalleryView();
		}

		// For an empty id the gallery has just been rebuilt and its own reported position is kept,
		// so only restyling happens.
		int currentPos = mGroupsGallery.getSelectedItemPosition();
		int idx = (bookmarkId.length() == 0) ? currentPos : mAdapter.getGroupIndex(bookmarkId);
		if (idx == currentPos) {
			View v = mGroupsGallery.getSelectedView();
			if (v!=null) {
				updateSelectedView(v, idx);
			}
		} else {
			// Changing the selection leaves the restyling and the group notification to
			// onItemSelected.
			mGroupsGallery.setSelection(idx);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (!mInitialized) {
			return;
		}
		Diagnostics.d(TAG,"onItemSelected position=" + position);
		updateSelectedView(v, position);

		if (mAdapter != null) {
			notifyOnGroupChanged(mAdapter.getGroupId(position));
		}
		// A selection made by the user clears mIgnoreDefaults.
		mIgnoreDefaults = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	private OnClickListener mOnClickTopBookmark = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
}
