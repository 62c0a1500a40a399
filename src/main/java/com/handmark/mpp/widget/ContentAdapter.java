package com.handmark.mpp.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

/**
 * Screens of the home content pager: one per group of the navigator, in the navigator's order. A
 * navigator without groups gets a single screen for its own bookmark. Each screen is a list, a
 * grid or a single-story layout, chosen by the items viewer of the category.
 */
public class ContentAdapter extends BaseAdapter {

	private static final String TAG = "mpp:ContentAdapter";

	private final ContentListActivity mActivity;
	private final NavigatorAdapter mNavigatorAdapter;
	private final ArrayList<String> mCategories = new ArrayList<String>();

	public ContentAdapter(ContentListActivity activity, NavigatorAdapter adapter) {
		mActivity = activity;
		mNavigatorAdapter = adapter;
		updateAvailableItems();
	}

	/**
	 * Reads the groups from the navigator adapter again; call after the navigator changed tabs.
	 */
	public void updateAvailableItems() {
		mCategories.clear();
		int count = mNavigatorAdapter.getCount();
		for (int i = 0; i < count; i++) {
			String groupId = mNavigatorAdapter.getGroupId(i);
			if (groupId.length() > 0) {
				mCategories.add(groupId);
			}
		}
		if (mCategories.size() == 0 && mNavigatorAdapter.getBookmarkId().length() > 0) {
			mCategories.add(mNavigatorAdapter.getBookmarkId());
		}
		Diagnostics.d(TAG, "updateAvailableItems " + mCategories.size());
	}

	public void notifyOnChanged() {
		notifyDataSetChanged();
	}

	/**
	 * Screen of a group. An id that is no screen is looked up as the navigator does it, and an
	 * unknown one gives the first screen.
	 */
	public int getCategoryIndex(String bookmarkId) {
		int index = mCategories.indexOf(bookmarkId);
		if (index == -1) {
			index = mNavigatorAdapter.getGroupIndex(bookmarkId);
		}
		return (index < mCategories.size()) ? index : 0;
	}

	public int getCount() {
		return mCategories.size();
	}

	public Object getItem(int position) {
		return (position >= 0 && position < mCategories.size()) ? mCategories.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every call builds a new screen with its own ContentLayoutAdapter for the category.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		String groupId = mCategories.get(position);
		switch (getItemsViewer(groupId)) {
			case 5: {
				ContentLinearLayout layout = new ContentLinearLayout(mActivity);
				layout.initialize(groupId, true);
				// This layout draws its story only when told to.
				layout.invalidateViews();
				return layout;
			}
			case 2:
			case 4:
			case 6: {
				ContentGridLayout layout = new ContentGridLayout(mActivity);
				layout.initialize(groupId, true);
				return layout;
			}
			default: {
				ContentListLayout layout = new ContentListLayout(mActivity);
				layout.initialize(groupId, true);
				return layout;
			}
		}
	}

	/**
	 * The headline style BaseItemsAdapter will use for the category: the bookmark's own, else the
	 * app's. A category with child bookmarks shows group rows, which need a list.
	 */
	private int getItemsViewer(String groupId) {
		GroupDataCache cache = GroupDataCache.getInstance();
		if (groupId.startsWith("F")) {
			Feed feed = cache.getFeedById(groupId);
			if (feed != null) {
				groupId = feed.BookmarkId;
			}
		} else {
			ArrayList<Bookmark> children = cache.getChildBookmarks(groupId);
			if (children != null && children.size() > 0) {
				return 1;
			}
		}
		Bookmark bookmark = cache.getBookmarkById(groupId);
		int viewer = (bookmark != null) ? bookmark.itemsviewer_layout() : 0;
		return (viewer != 0) ? viewer : AppSettings.getInstance().itemsviewer_layout();
	}
}
