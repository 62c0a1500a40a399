/*
 * Builds a two-level tab navigator: a top Gallery of top-level bookmarks drawn by TopAdapter as
 * icon-and-label tabs, a tab-bar image, and a sub Gallery of the current bookmark's groups from
 * NavigatorAdapter. In sub-navigator mode a header with one bookmark's label and icon is inflated
 * instead of the top gallery. Picking a top tab switches mCurTopBookmarkId, reloads the sub
 * adapter and reports a tab change. Picking a sub item restyles it and reports a group change.
 * Icons that have not loaded yet register this layout as an image-ready listener, and onImageReady
 * posts a setThumbnail task to mHandler to redraw the affected view.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.drawable.VersionedBitmapDrawable;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NavigatorLayout6 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "mpp:NavigatorLayout6";
	protected Gallery mTopGallery = null;
	protected Gallery mSubGallery = null;
	protected View	mSubNavigator = null;
	/**
	 * Only addTopGalleryView creates this adapter, so setThumbnail reads null as "no top gallery
	 * was built".
	 */
	protected TopAdapter mTopAdapter = null;
	private ImageView mTabBar = null;

	public NavigatorLayout6(Context context) {
		this(context, null);
	}

	public NavigatorLayout6(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		/* if it's the top tab, see if we have a saved bookmark id */
		if ( (bookmarkId != null) && (bookmarkId.length() == 0) ) {
			// An empty id stands for the top tab and is swapped for the tab saved in AppSettings;
			// a null id stays null.
			bookmarkId = AppSettings.getInstance().getTopTab();
		}
		mCurTopBookmarkId = bookmarkId;
		// Cleared during the rebuild, because setSelection in addTopGalleryView would otherwise
		// fire onItemSelected on a half-built navigator.
		mInitialized = false;

		if (isSubNavigator) {
			if (mSubNavigator != null) {
				removeView(mSubNavigator);
			}

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_6, null);

			if (bookmark != null) {
				// Add the label of the current section
				TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);

				// Add the image of the current section
				Enclosure imageEnclosure = bookmark.getDefaultIcon();
				if (imageEnclosure != null) {
					ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
					// The enclosure is sized to the Utils.getPixels value of 40 in both dimensions
					// before getBitmap is asked for a bitmap.
					int pixels = Utils.getPixels(getContext(), 40);
					imageEnclosure.setImageSize(pixels, pixels);
					Bitmap bitmap = imageEnclosure.getBitmap();
					if (bitmap != null) {
						ivIcon.setImageBitmap(bitmap);
					} else {
						/* need to set up the listener for images */
						if (mHandler == null) {
							mHandler = new Handler();
						}
						// The icon gets the bookmark id as its tag before the enclosure is given
						// the icon along with the listener.
						ivIcon.setTag(bookmark.Id);
						imageEnclosure.setImageReadyListener(this,ivIcon);
					}
				} else if (bookmark.isFeed()) {
					((ImageView)mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.my_feeds);
				} else if (bookmark.isSaved()) {
					((ImageView)mSubNavigator.findViewById(R.id.image)).setImageResource(R.drawable.saved_on);
				}
			}

			addView(mSubNavigator);
		} else {
			mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");
			// With no current id, the first top bookmark becomes current before the top gallery
			// picks its selection.
			if ( (mCurTopBookmarkId.length() == 0) && (mTopBookmarks.size() > 0) ) {
				mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			}

			addTopGalleryView();

			// Add a tab bar for a visual separation between the top gallery and the sub gallery
			ImageView tabBar = new ImageView(getContext());
			tabBar.setImageResource(R.drawable.tab_bar);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			tabBar.setLayoutParams(params);
			tabBar.setPadding(0, 0, 0, 0);
			// A rebuild replaces the previous tab bar instead of stacking a second one.
			if (mTabBar != null) {
				removeView(mTabBar);
			}
			mTabBar = tabBar;
			addView(tabBar);
		}
		// Built after the top gallery, because addTopGalleryView can replace mCurTopBookmarkId
		// with the default tab's id.
		mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
		addSubGalleryView();
		mInitialized = true;
	}

	protected void addTopGalleryView() {
		if (mTopGallery != null) {
			removeView(mTopGallery);
		}
		mTopAdapter = new TopAdapter();
		mTopGallery = new Gallery(getContext());
		mTopGallery.setUnselectedAlpha(255);
		mTopGallery.setCallbackDuringFling(false);
		mTopGallery.setAdapter(mTopAdapter);
		mTopGallery.setOnItemSelectedListener(this);
		mTopGallery.setGravity(Gravity.CENTER_VERTICAL);
		mTopGallery.setSpacing(0);
		mTopGallery.setBackgroundResource(R.drawable.tab_bg);
		mTopGallery.setPadding(0, 0, 0, 0);
		addView(mTopGallery);

		// A bookmark marked default wins over the current id. For tabs [A, B(default), C] with
		// current C, index 1 is selected and the current id becomes B. With no default, the tab
		// whose id matches is selected.
		int dfltIdx = mTopAdapter.getDefaultItemIndex();
		if (dfltIdx == -1) {
			for (int i=0; i<mTopAdapter.getCount(); i++) {
				Bookmark bItem = (Bookmark)mTopAdapter.getItem(i);
				if (bItem.Id.equals(mCurTopBookmarkId)) {
					mTopGallery.setSelection(i);
					break;
				}
			}
		} else {
			Bookmark bItem = (Bookmark)mTopAdapter.getItem(dfltIdx);
			mCurTopBookmarkId = bItem.Id;
			mTopGallery.setSelection(dfltIdx);
		}

		/* if user hasn't selected a top tab yet, save this one as the default */
		String bookmarkid = AppSettings.getInstance().getTopTab();
		// On first run, the chosen tab is saved so that later onCreate calls with an empty id
		// restore it.
		if (bookmarkid.length() == 0) {
			AppSettings.getInstance().setTopTab(mCurTopBookmarkId);
		}
	}

	protected void addSubGalleryView() {
		if (mSubGallery != null) {
			removeView(mSubGallery);
		}
		mSubGallery = new Gallery(getContext());
		mSubGallery.setUnselectedAlpha(255);
		mSubGallery.setCallbackDuringFling(false);
		mSubGallery.setAdapter(mAdapter);
		mSubGallery.setOnItemSelectedListener(this);
		mSubGallery.setGravity(Gravity.CENTER_VERTICAL);
		mSubGallery.setSpacing(0);
		mSubGallery.setBackgroundResource(R.drawable.nav6_bottom_background);
		mSubGallery.setPadding(0, 0, 0, 0);

		addView(mSubGallery);
	}

	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG,"updateSelectedView position=" + position);
		final int count = mSubGallery.getChildCount();
		int color = getResources().getColor(R.color.color_subtab_text_not_focus);
		for (int i = 0; i < count; i++) {
			TextView tView = (TextView)(mSubGallery.getChildAt(i));
			// Resets every visible sub tab to the inactive background and style before the chosen
			// one is highlighted.
			tView.setBackgroundResource(R.drawable.subtab6_background);
			tView.setTypeface(Typeface.DEFAULT);
			tView.setTextColor(color);
		}
		v = (v==null) ? mSubGallery.getChildAt(position) : v;
		if (v!=null) {
			// The view is first rebound through the adapter for this position and then given the
			// active background, bold typeface and focus colour.
			v = mAdapter.getView(position, v, mSubGallery);
			v.setBackgroundResource(R.drawable.sub_tab_active);
			color = getResources().getColor(R.color.color_subtab_text_focus);
			((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView)v).setTextColor(color);
		}
	}

	@Override public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG,"setTopGroup bookmarkId=" + bookmarkId);
		int currentPos = mSubGallery.getSelectedItemPosition();
		// An empty id keeps the current sub position, so only the restyle branch runs; any other
		// id is mapped to an index by the adapter.
		int idx = (bookmarkId.length() == 0) ? currentPos : mAdapter.getGroupIndex(bookmarkId);
		if (idx == currentPos) {
			View v = mSubGallery.getSelectedView();
			if (v!=null) {
				updateSelectedView(v, idx);
			}
		} else {
			// A new selection is restyled and reported through onItemSelected.
			mSubGallery.setSelection(idx);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (!mInitialized) {
			return;
		}
		Diagnostics.d(TAG,"onItemSelected position=" + position);
		// Both galleries share this listener, so the parent decides whether a top tab or a sub
		// item was picked.
		if (parent.equals(mTopGallery)) {
			// Make sure top item views are refreshed
			int first = mTopGallery.getFirstVisiblePosition();
			int last = mTopGallery.getLastVisiblePosition();
			for (int i = first; i <= last; i++) {
				View iv = mTopGallery.getChildAt(i - first);
				mTopAdapter.getView(i, iv, mTopGallery);
			}

			String bookmarkId = "";
			Bookmark bItem = (Bookmark)mTopAdapter.getItem(position);
			if (bItem != null) {
				bookmarkId = bItem.Id;
			}
			// Reselecting the current tab, or a position with no bookmark, leaves the sub gallery
			// untouched.
			if ( (bookmarkId.length() > 0) && (!mCurTopBookmarkId.equals(bookmarkId)) ) {
				mCurTopBookmarkId = bookmarkId;
				mAdapter.updateAvailableItems(bookmarkId);
				// The adapter is reassigned after updateAvailableItems so that the sub gallery
				// reloads the new bookmark's groups.
				mSubGallery.setAdapter(mAdapter);
				notifyOnTabChanged(bookmarkId);
				// With no sub items to pick, the top bookmark itself is reported as the group.
				if (mAdapter.isEmpty()) {
					notifyOnGroupChanged(bookmarkId);
				}
			}
			// Unless the defaults are being ignored, the adapter's default sub item is selected,
			// which in turn reports its group.
			if (!mIgnoreDefaults) {
				int defaultIndex = mAdapter.getDefaultItemIndex();
				if (defaultIndex != -1) {
					mSubGallery.setSelection(defaultIndex);
				}
			}
		} else {
			updateSelectedView(v, position);
			if (mAdapter != null) {
				notifyOnGroupChanged(mAdapter.getGroupId(position));
			}
			mIgnoreDefaults = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	@Override
	public void onImageReady(Enclosure item) {
		// The redraw is posted to the thread that created mHandler rather than run on the thread
		// that calls onImageReady.
		mHandler.post(new setThumbnail(item));
	}

	class setThumbnail implements Runnable {
		Enclosure	mEnclosure;

		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}

		@Override
		public void run() {
			if (mEnclosure == null) {
				return;
			}
			// Clearing the listener stops further callbacks for this enclosure.
			mEnclosure.setImageReadyListener(null, null);
			// Without a top adapter, only the sub-navigator header icon can be waiting, so the
			// bitmap goes there if it exists.
			if (mTopAdapter == null) {
				Bitmap bitmap = mEnclosure.getBitmap();
				if ( (mSubNavigator != null) && (bitmap != null) ) {
					((ImageView)mSubNavigator.findViewById(R.id.image)).setImageBitmap(bitmap);
				}
				return;
			}
			int position = mTopAdapter.getPositionFromId(mEnclosure.getItemId());
			int indexOfFirst = mTopGallery.getFirstVisiblePosition();
			// A position of -1 or a tab scrolled off screen yields a child index out of range;
			// getChildAt then returns null and nothing is redrawn.
			View view = mTopGallery.getChildAt(position - indexOfFirst);
			if (view != null) {
				mTopAdapter.getView(position, view, mTopGallery);
			}
		}
	}

	class TopAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getDefaultItemIndex() {
			// Ignoring defaults keeps a tab the user chose from being overridden by the bookmark
			// marked default.
			if (mIgnoreDefaults) {
				return -1;
			}
			final int count = mTopBookmarks.size();
			for (int i = 0; i < count; i++) {
				Bookmark bItem = (Bookmark)getItem(i);
				if (bItem != null && bItem.isDefault()) {
					return i;
				}
			}
			return -1;
		}

		public int getPositionFromId(String itemId) {
			final int count = mTopBookmarks.size();
			for (int i = 0; i < count; i++) {
				Bookmark bookmark = mTopBookmarks.get(i);
				if (bookmark.Id.equals(itemId)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return mTopBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position gives null instead of throwing.
			return ((position >= 0) && (position < mTopBookmarks.size())) ? mTopBookmarks.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bookmark bItem = (Bookmark)getItem(position);
			boolean isSelected = (mTopGallery.getSelectedItemPosition() == position) ? true : false;

			Context context = getContext();
			View v = convertView;
			// Only a RelativeLayout convertView is reused; any other view is replaced by a freshly
			// inflated tab set to 80 by 67 through Utils.getPixels.
			if ( (v == null) || !(v instanceof RelativeLayout) ) {
				v = mInflater.inflate(R.layout.nav6_top_button, null);
				Gallery.LayoutParams params = new Gallery.LayoutParams(Utils.getPixels(getContext(), 80), Utils.getPixels(getContext(), 67));
				v.setLayoutParams(params);
			}

			// set the default bitmap for the icon
			Bitmap bmpDefault = null;
			Enclosure imageEnclosure = bItem.getDefaultIcon();
			ImageView icon = (ImageView)v.findViewById(R.id.icon);
			if (imageEnclosure != null) {
				int pixels = Utils.getPixels(context, 40);
				imageEnclosure.setImageSize(pixels, pixels);
				bmpDefault = imageEnclosure.getBitmap();
				icon.setTag(bItem.Id);
			}
			// With no loaded icon, a blank bitmap is used while a download is pending; with no
			// enclosure at all, feed and saved bookmarks use built-in icons, and saved uses its
			// off variant.
			if (bmpDefault == null) {
				if (mHandler == null) {
					mHandler = new Handler();
				}
				Drawable d = context.getResources().getDrawable(R.drawable.blank);
				bmpDefault = ((BitmapDrawable)d).getBitmap();

				if (imageEnclosure != null) {
					imageEnclosure.setImageReadyListener(NavigatorLayout6.this,icon);
				} else if (bItem.isFeed()) {
					bmpDefault = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.my_feeds)).getBitmap();
				} else if (bItem.isSaved()) {
					bmpDefault = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.saved_off)).getBitmap();
				}
			}

			// set the focused bitmap for the icon
			Bitmap bmpFocus = null;
			imageEnclosure = bItem.getFocusIcon();
			if (imageEnclosure != null) {
				int pixels = Utils.getPixels(context, 40);
				imageEnclosure.setImageSize(pixels, pixels);
				bmpFocus = imageEnclosure.getBitmap();
				icon.setTag(bItem.Id);
			}
			// Focus icon fallbacks are like the defaults, except that saved uses its on variant. A
			// bookmark that is neither feed nor saved and has no focus enclosure keeps bmpFocus
			// null.
			if (bmpFocus == null) {
				if (mHandler == null) {
					mHandler = new Handler();
				}
				Drawable d = context.getResources().getDrawable(R.drawable.blank);

				if (imageEnclosure != null) {
					bmpFocus = ((BitmapDrawable)d).getBitmap();
					imageEnclosure.setImageReadyListener(NavigatorLayout6.this,icon);
				} else if (bItem.isFeed()) {
					bmpFocus = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.my_feeds)).getBitmap();
				} else if (bItem.isSaved()) {
					bmpFocus = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.saved_on)).getBitmap();
				}
			}

			/* set text field, will show no matter whether image icon downloaded or not */
			TextView label = (TextView)v.findViewById(R.id.label);
			label.setText(bItem.Label);

			// The selected tab shows its focus icon, or the default icon when there is none, with
			// the active background.
			if (isSelected) {
				if (bmpFocus != null) {
					icon.setImageBitmap(bmpFocus);
				} else {
					icon.setImageBitmap(bmpDefault);
				}
				label.setTextColor(getResources().getColor(R.color.color_tab_text_focus));
				v.setBackgroundResource(R.drawable.tab6_active);
			} else {
				// Unselected tabs switch to the focus bitmap while pressed; the pressed state is
				// added first so it wins over the enabled state.
				StateListDrawable iconDrawable = new StateListDrawable();
				if (bmpFocus != null) {
					iconDrawable.addState(new int[] {android.R.attr.state_pressed}, VersionedBitmapDrawable.newInstance(getContext(), bmpFocus));
				}
				iconDrawable.addState(new int[] {android.R.attr.state_enabled}, VersionedBitmapDrawable.newInstance(getContext(), bmpDefault));
				icon.setImageDrawable(iconDrawable);

				label.setTextColor(getResources().getColor(R.color.color_tab_text_not_focus));
				v.setBackgroundResource(R.drawable.tab6_background);
			}

			return v;
		}
	}
}
