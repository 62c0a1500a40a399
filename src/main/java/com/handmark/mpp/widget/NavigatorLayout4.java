/*
 * Builds a navigator around a Gallery of groups for mCurTopBookmarkId. In sub-navigator mode a
 * header with that bookmark's label and icon sits above the gallery; in top mode a position
 * indicator row does. onCreate sets the current id, creates the NavigatorAdapter and then calls
 * addGalleryView, which adds the gallery only when there is more than one group and otherwise
 * collapses this view to zero height. Gallery selections and setTopGroup both go through
 * updateSelectedView, which enlarges the focused label and moves the indicator. onItemSelected
 * reports the chosen group once mInitialized is set.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NavigatorLayout4 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {

	private final static String TAG = "mpp:NavigatorLayout4";

	private LinearLayout mPositionContainer = null;
	private Gallery mGroupsGallery = null;
	private View mSubNavigator = null;

	public NavigatorLayout4(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NavigatorLayout4(Context context)
	{
		this(context, null);
	}

	/**
	 * Call this method as part of your Activity's onCreate method
	 * @param savedInstanceState
	 *  This parsed from activity's onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId)
	{
		// A null id keeps the current tab; any other id, even an empty one, replaces it.
		if (bookmarkId != null)
			mCurTopBookmarkId = bookmarkId;
		Context context = getContext();

		boolean bAddPositionContainer = false;
		if (isSubNavigator)
		{
			if (mSubNavigator != null) {
				removeView(mSubNavigator);
			}
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mCurTopBookmarkId);
			mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_4, null);
			if (bookmark != null) {
				TextView tvLabel = (TextView) mSubNavigator.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);
				Enclosure imageEnclosure = bookmark.getDefaultIcon();
				// The bitmap is used as fetched. If it is missing, the view is tagged with the
				// bookmark id and registered for the enclosure's ready callback, with a lazily
				// created Handler.
				if (imageEnclosure != null) {
					ImageView ivIcon = (ImageView) mSubNavigator.findViewById(R.id.image);
					Bitmap bitmap = imageEnclosure.getBitmap();
					if (bitmap != null)
						ivIcon.setImageBitmap(bitmap);
					else {
						if (mHandler == null) {
							mHandler = new Handler();
						}
						ivIcon.setTag(bookmark.Id);
						imageEnclosure.setImageReadyListener(this, ivIcon);
					}
				}
			}
			addView(mSubNavigator);
		}
		else
		{
			// Top mode defaults an empty tab to the root "G000" and asks for the position
			// indicator.
			if (mCurTopBookmarkId.length() == 0) {
				mCurTopBookmarkId = "G000";
			}
			bAddPositionContainer = true;
		}
		mAdapter = new NavigatorAdapter(context, mCurTopBookmarkId);
		addGalleryView(bAddPositionContainer);
		mInitialized = true;
	}

	/**
	 * add groups gallery
	 */
	protected void addGalleryView(boolean bAddPositionContainer)
	{
		// The old indicator and gallery are removed before rebuilding, so repeated onCreate calls
		// do not stack them.
		if (mPositionContainer != null)
			removeView(mPositionContainer);
		Context context = getContext();
		if (mAdapter != null) {
			// The indicator is added only in top mode with at least two groups, and before the
			// gallery, so it comes first in child order.
			if (bAddPositionContainer && mAdapter.getCount() > 1) {
				// horizontal container for the position indicator
				int toppadding = Utils.getPixels(context, 10);
				int bottompadding = Utils.getPixels(context, 5);
				mPositionContainer = new LinearLayout(context);
				mPositionContainer.setGravity(Gravity.CENTER);
				mPositionContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mPositionContainer.setPadding(0, toppadding, 0, bottompadding);
				mPositionContainer.removeAllViews();
				addView(mPositionContainer);
			}
			if (mGroupsGallery != null)
				removeView(mGroupsGallery);
			if (mAdapter.getCount() > 1) {
				// create gallery
				mGroupsGallery = new Gallery(context);
				mGroupsGallery.setUnselectedAlpha(255);
				mGroupsGallery.setCallbackDuringFling(false);
				mGroupsGallery.setSpacing(0);
				mGroupsGallery.setAdapter(mAdapter);
				mGroupsGallery.setOnItemSelectedListener(this);
				mGroupsGallery.setGravity(Gravity.BOTTOM);

				addView(mGroupsGallery);
			} else {
				// With zero or one group this view's own height is set to 0. The cast requires
				// this view to already sit in a RelativeLayout; otherwise the cast or the height
				// assignment fails.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
				params.height = 0;
				setLayoutParams(params);
			}
		}
	}

	protected void updateSelectedView(View v, int position) {
		if (mGroupsGallery != null)
		{
			// Every visible label is reset to size 12 in the unfocused color and the selected one
			// gets size 20 in the focused color. The indicator receives the position and the
			// adapter's item count. Without a gallery nothing changes.
			int count = mGroupsGallery.getChildCount();
			int defaultColor = getResources().getColor(R.color.color_tab_text_not_focus);
			for (int i = 0; i < count; i++)
			{
				TextView tView = (TextView) mGroupsGallery.getChildAt(i);
				tView.setTextSize(12);
				tView.setTextColor(defaultColor);
			}
			// update position indicator
			if (mPositionContainer != null) {
				Utils.setProgressBar(mPositionContainer, position, mAdapter.getCount(), getContext());
			}

			if (v != null)
			{
				int color = getResources().getColor(R.color.color_tab_text_focus);
				((TextView)v).setTextSize(20);
				((TextView)v).setTextColor(color);
			}
		}
	}

	@Override
	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
		if (mGroupsGallery != null)
		{
			int currentPos = mGroupsGallery.getSelectedItemPosition();
			// An empty id keeps the current position. An unchanged index restyles the selected
			// view directly; otherwise setSelection leads to onItemSelected.
			int idx = (bookmarkId.length() == 0) ? currentPos : mAdapter.getGroupIndex(bookmarkId);
			if (idx == currentPos) {
				View v = mGroupsGallery.getSelectedView();
				if (v != null)
					updateSelectedView(v, idx);
			} else {
				mGroupsGallery.setSelection(idx);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Each selection after onCreate restyles the labels and reports the adapter's group id for
		// that position. It also clears mIgnoreDefaults.
		if (mInitialized) {
			updateSelectedView(v, position);
			if (mAdapter != null) {
				notifyOnGroupChanged(mAdapter.getGroupId(position));
			}
			mIgnoreDefaults = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
