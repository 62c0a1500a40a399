/*
 * Sets up a minimal navigator. In sub-navigator mode it inflates a header with a bookmark's label
 * and, when one exists, its icon; in top mode it only loads the children of the root "G000" into
 * mTopBookmarks and adds no views. Either way it builds a NavigatorAdapter without attaching it to
 * any gallery, and setTopGroup does nothing.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NavigatorLayout3 extends NavigatorLayoutBase {

	protected View mSubNavigator = null;

	public NavigatorLayout3(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NavigatorLayout3(Context context)
	{
		this(context, null);
	}

	/**
	 * Call this method as part of your Activity's onCreate method
	 * @param savedInstanceState
	 *  This parsed from activity's onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		// A null id skips the cache lookup, so the header keeps its layout defaults; a bookmark
		// without an enclosure gets no icon.
		if (isSubNavigator) {
			if (mSubNavigator != null) {
				removeView(mSubNavigator);
			}
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Bookmark bookmark = null;
			if (bookmarkId != null)
				bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_3, null);
			if (bookmark != null) {
				TextView tvLabel = (TextView) mSubNavigator.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);
				Enclosure imageEnclosure = bookmark.getDefaultIcon();
				if (imageEnclosure != null) {
					ImageView ivIcon = (ImageView) mSubNavigator.findViewById(R.id.image);
					int pixels = Utils.getPixels(getContext(), 30);
					imageEnclosure.setImageSize(pixels, pixels);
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
		} else {
			mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");
		}
		// A null id falls back to the root "G000"; an empty id is passed on unchanged.
		mAdapter = new NavigatorAdapter(getContext(), bookmarkId != null ? bookmarkId : "G000");
		mInitialized = true;
	}

	@Override
	public void setTopGroup(String bookmarkId) {
		// no need in this layout
	}
}
