/*
 * Builds a tabbed navigator in one of two modes. In the first it is a sub-navigator header showing
 * one bookmark's label and icon. In the second it is a top bar whose radio buttons hold up to four
 * child bookmarks of the chosen root, plus a fifth "more" slot. In both modes a Gallery below
 * lists the groups of mCurTopBookmarkId through a NavigatorAdapter; checking a radio button swaps
 * the adapter's items and reports the tab change, while selecting a gallery item restyles the
 * visible labels and reports the group. onCreate must run first, since it creates the adapter,
 * gallery and radio group that the listeners and refreshButtons use, and sets mInitialized, which
 * gates onItemSelected.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.drawable.VersionedBitmapDrawable;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NavigatorLayout2 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {

	private final static String TAG = "mpp:NavigatorLayout2";

	protected Gallery mGroupsGallery = null;
	protected RadioGroup mRadioGroup = null;
	protected View mSubNavigator = null;

	public NavigatorLayout2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NavigatorLayout2(Context context)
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
		// Sub-navigator mode: an empty id means the tab last stored in settings, while a null id
		// is kept as is and finds no bookmark, leaving the inflated layout without label or icon.
		if (isSubNavigator) {
			// this bookmarkId is for the first sub-navigator, and it should be loaded from settings.
			if (bookmarkId != null && bookmarkId.length() == 0)
			{
				bookmarkId = AppSettings.getInstance().getTopTab();
			}
			mCurTopBookmarkId = bookmarkId;
			// A header from an earlier onCreate call is removed first, so repeated calls do not
			// stack views.
			if (mSubNavigator != null) {
				removeView(mSubNavigator);
			}
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_2, null);
			if (bookmark != null) {
				TextView tvLabel = (TextView) mSubNavigator.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);
				Enclosure imageEnclosure = bookmark.getDefaultIcon();
				if (imageEnclosure != null) {
					ImageView ivIcon = (ImageView) mSubNavigator.findViewById(R.id.image);
					// The icon is requested at 30 density-independent pixels square before its
					// bitmap is fetched.
					int pixels = Utils.getPixels(getContext(), 30);
					imageEnclosure.setImageSize(pixels, pixels);
					Bitmap bitmap = imageEnclosure.getBitmap();
					// When the bitmap is not ready yet, the image view is tagged with the bookmark
					// id and registered as the target of the enclosure's ready callback; a Handler
					// bound to the calling thread is created lazily for that.
					if (bitmap != null)
						ivIcon.setImageBitmap(bitmap);
					else {
						if (mHandler == null) {
							mHandler = new Handler();
						}
						ivIcon.setTag(bookmark.Id);
						imageEnclosure.setImageReadyListener(this, ivIcon);
					}
				} else if (bookmark.isFeed()) {
					((ImageView)mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.my_feeds);
				} else if (bookmark.isSaved()) {
					((ImageView)mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.save_active);
				} else {
					((ImageView)mSubNavigator.findViewById(R.id.image)).setVisibility(View.GONE);
				}
			}
			addView(mSubNavigator);
		} else {
			// Top mode: an empty id falls back to the root "G000", and the children of that
			// bookmark become the tab list.
			bookmarkId = ((bookmarkId != null) && bookmarkId.length() == 0) ? "G000" : bookmarkId;
			mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(bookmarkId);
			// With no current tab yet, the first child wins. Otherwise the current tab is looked
			// up, and if it sits at index 4 or later while more than five children exist it maps
			// to "GMORE", because only indexes 0 to 3 get their own buttons; for example, seven
			// children with the current at index 5 give "GMORE".
			if (mCurTopBookmarkId.length() == 0 && mTopBookmarks.size() > 0) {
				mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			} else {
				int position = 0;
				for (Bookmark bmark : mTopBookmarks) {
					if (bmark.Id.equals(mCurTopBookmarkId)) {
						if (position >= 4 && mTopBookmarks.size() > 5) {
							mCurTopBookmarkId = "GMORE";
						}
						break;
					} else {
						position ++;
					}
				}
				// A position equal to the list size means the loop found no match, so an unknown
				// id falls back to the first child; with no children the id stays unchanged.
				if (position == mTopBookmarks.size() && mTopBookmarks.size() > 0)
					mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			}

			String bookmarkid = AppSettings.getInstance().getTopTab();

			// A tab is persisted only when settings hold none yet, so a saved choice is not
			// overwritten here.
			if (bookmarkid.length() == 0)
				AppSettings.getInstance().setTopTab(mCurTopBookmarkId);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (mRadioGroup != null) {
				removeView(mRadioGroup);
			}
			// The listener is attached before refreshButtons checks a button, so that initial
			// check also reaches onCheckedChanged.
			mRadioGroup = (RadioGroup) inflater.inflate(R.layout.navigator_layout_2, null);
			mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
			addView(mRadioGroup);
		}

		// The adapter is built for the current tab before the gallery that uses it; buttons are
		// refreshed only in top mode, which is the mode that inflates the radio group.
		mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
		addGalleryView();
		if (!isSubNavigator)
			refreshButtons();

		// onItemSelected ignores selections until this flag is set.
		mInitialized = true;
	}

	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the checked button to a child bookmark id; a tab beyond the list size yields an
			// empty id, which the check below ignores.
			String bookmarkId = "";
			switch (checkedId) {
			case R.id.tab0:
				bookmarkId = (mTopBookmarks.size() > 0) ? mTopBookmarks.get(0).Id : "";
				break;
			case R.id.tab1:
				bookmarkId = (mTopBookmarks.size() > 1) ? mTopBookmarks.get(1).Id : "";
				break;
			case R.id.tab2:
				bookmarkId = (mTopBookmarks.size() > 2) ? mTopBookmarks.get(2).Id : "";
				break;
			case R.id.tab3:
				bookmarkId = (mTopBookmarks.size() > 3) ? mTopBookmarks.get(3).Id : "";
				break;
			case R.id.more_tab:
				// With exactly six children the fifth child is shown directly; otherwise the
				// "GMORE" bookmark is rebuilt from the overflow children and selected.
				if (mTopBookmarks.size() == 6) {
					bookmarkId = (mTopBookmarks.size() > 4) ? mTopBookmarks.get(4).Id : "";
				} else {
					bookmarkId = "GMORE";
					updateMoreBookmark();
				}
				break;
			}
			if (mAdapter != null) {
				// Only a real tab change rebinds the gallery and reports the tab. If the new
				// adapter is empty, the tab id itself is also reported as the group.
				if (bookmarkId.length() > 0 && !mCurTopBookmarkId.equals(bookmarkId)) {
					mCurTopBookmarkId = bookmarkId;
					mAdapter.updateAvailableItems(bookmarkId);
					mGroupsGallery.setAdapter(mAdapter);
					notifyOnTabChanged(bookmarkId);
					if (mAdapter.isEmpty()) {
						notifyOnGroupChanged(bookmarkId);
					}
				}
				// The default item is reselected even when the tab did not change; -1 means the
				// adapter has no default.
				int defaultIndex = mAdapter.getDefaultItemIndex();
				if (defaultIndex != -1)
					mGroupsGallery.setSelection(defaultIndex);
			}
		}
	};

	/**
	 * add groups gallery
	 */
	protected void addGalleryView()
	{
		// The previous gallery is replaced; this layout acts as its selection listener.
		if (mGroupsGallery != null) {
			removeView(mGroupsGallery);
		}
		// create gallery
		mGroupsGallery = new Gallery(getContext());
		// Full alpha keeps unselected items opaque, leaving emphasis to updateSelectedView; with
		// fling callbacks off, selection is reported only once the gallery settles.
		mGroupsGallery.setUnselectedAlpha(255);
		mGroupsGallery.setCallbackDuringFling(false);
		mGroupsGallery.setAdapter(mAdapter);
		mGroupsGallery.setOnItemSelectedListener(this);
		mGroupsGallery.setGravity(Gravity.CENTER_VERTICAL);
		mGroupsGallery.setSpacing(0);
		mGroupsGallery.setBackgroundResource(R.drawable.nav2_bottom_background);
		addView(mGroupsGallery);
	}

	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG, "updateSelectedView position=" + position);
		// Every visible label is reset to the unfocused style first, so only one ends up bold. A
		// null view is looked up by child index, and the chosen view is rebound through the
		// adapter before it is styled.
		int count = mGroupsGallery.getChildCount();
		int defaultColor = getResources().getColor(R.color.color_subtab_text_not_focus);
		for (int i = 0; i < count; i++)
		{
			TextView tView = (TextView) mGroupsGallery.getChildAt(i);
			tView.setTypeface(Typeface.DEFAULT);
			tView.setTextColor(defaultColor);
		}
		if (v == null)
		{
			v = mGroupsGallery.getChildAt(position);
		}
		if (v != null)
		{
			v = mAdapter.getView(position, v, mGroupsGallery);
			int color = getResources().getColor(R.color.color_subtab_text_focus);
			((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView)v).setTextColor(color);
		}
	}

	protected void refreshButtons() {
		// Fills at most four buttons, children 0 to 3 of the radio group, from the tab list in
		// order.
		dropMoreBelowSix();
		int count = Math.min(4, mTopBookmarks.size());
		for (int i = 0; i < count; i++)
		{
			Bookmark bItem = mTopBookmarks.get(i);
			RadioButton button = (RadioButton)mRadioGroup.getChildAt(i);
			// A bookmark flagged as default becomes the current tab unless mIgnoreDefaults is set;
			// onItemSelected clears that flag.
			if (!mIgnoreDefaults && bItem.isDefault()) {
				mCurTopBookmarkId = bItem.Id;
			}
			if (bItem.Id.equals(mCurTopBookmarkId)) {
				button.setChecked(true);
			}
			// The icon comes from the bookmark's enclosure at 30 dp, or else from a built-in
			// drawable for feed or saved bookmarks.
			Enclosure imageEnclosure = bItem.getDefaultIcon();
			Bitmap bitmap = null;
			Drawable d = null;
			if (imageEnclosure != null) {
				int pixels = Utils.getPixels(getContext(), 30);
				imageEnclosure.setImageSize(pixels, pixels);
				bitmap = imageEnclosure.getBitmap();
				button.setTag(bItem.Id);
			} else if (bItem.isFeed()) {
				d = getContext().getResources().getDrawable(R.drawable.my_feeds);
				bitmap = ((BitmapDrawable)d).getBitmap();
			} else if (bItem.isSaved()) {
				d = getContext().getResources().getDrawable(R.drawable.save_active);
				bitmap = ((BitmapDrawable)d).getBitmap();
			}
			if (bitmap != null) {
				button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
			} else {
				if (mHandler == null) {
					mHandler = new Handler();
				}
				d = getContext().getResources().getDrawable(R.drawable.blank);
				bitmap = ((BitmapDrawable)d).getBitmap();
				button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
				if (imageEnclosure != null)
					imageEnclosure.setImageReadyListener(this, button);
			}
			button.setText(bItem.Label);
		}
		// "GMORE" as the current tab checks the fifth button.
		if (mCurTopBookmarkId.equals("GMORE")) {
			RadioButton button = (RadioButton)mRadioGroup.getChildAt(4);
			button.setChecked(true);
		}
		// With fewer than five children, the surplus buttons are hidden from the end; with three
		// children, count is 2 and buttons 4 and 3 are hidden.
		if (mTopBookmarks.size() < 5) {
			count = 5 - mTopBookmarks.size();
			for (int i = 0; i < count; i++) {
				mRadioGroup.getChildAt(4 - i).setVisibility(View.GONE);
			}
		} else {
			// Otherwise the fifth button is shown as the "more" tab with its icon and label; in
			// this branch count is min(4, size), which equals 4.
			RadioButton button = (RadioButton)mRadioGroup.getChildAt(4);
			button.setVisibility(View.VISIBLE);
			if (count == 4) {
				Drawable d = getContext().getResources().getDrawable(R.drawable.more_active);
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
				button.setText(R.string.more);
			}
		}
	}

	protected void updateMoreBookmark() {
		// Rebuilds the "GMORE" bookmark's elements from the children at index 4 onward, skipping
		// "GMORE" itself; seven children add indexes 4, 5 and 6. Nothing happens if the cache has
		// no "GMORE".
		Bookmark moreBookmark = GroupDataCache.getInstance().getBookmarkById("GMORE");
		if (moreBookmark != null) {
			moreBookmark.clearElements();
			int count = mTopBookmarks.size();
			for (int i = 4; i < count; i++) {
				Bookmark bItem = mTopBookmarks.get(i);
				if (!bItem.Id.equals("GMORE")) {
					moreBookmark.addElement(bItem.Id);
				}
			}
		}
	}

	@Override
	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
		if (mGroupsGallery != null)
		{
			int currentPos = mGroupsGallery.getSelectedItemPosition();
			// An empty id keeps the current position. When the index is unchanged, the selected
			// view is restyled directly; otherwise setSelection leads to onItemSelected.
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
		// that position. It also clears mIgnoreDefaults, so later refreshButtons calls skip
		// default bookmarks.
		if (mInitialized) {
			Diagnostics.d(TAG, "onItemSelected position=" + position);
			updateSelectedView(v, position);
			if (mAdapter != null) {
				notifyOnGroupChanged(mAdapter.getGroupId(position));
			}
			mIgnoreDefaults = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		Diagnostics.d(TAG, "onNothingSelected");
	}
}
