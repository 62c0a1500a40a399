/*
 * Supplies the detail pages for one bookmark's items, keeping them in mItems in either a
 * caller-given id order or the superclass's default order. getView resolves duplicate items, then
 * picks a view class by the item's kind, reusing convertView when it is already that class. If no
 * kind matches, it falls back to StoryView1 or StoryView2 according to the detail-viewer setting.
 * Every ItemView it returns has been given its item and initialized with the bookmark id, position
 * and item count.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;

public class StoryAdapter extends BaseItemsAdapter {
	private static final String TAG = "mpp:StoryAdapter";

	/**
	 * Read from AppSettings in the constructor: 2 selects StoryView2 for ordinary stories, and any
	 * other value selects StoryView1.
	 */
	private int ItemDetailViewer = 1;

	public StoryAdapter(Context ctx, String bookmarkId, String itemsOrder) {
		super(ctx, bookmarkId, null, 0);
		ItemDetailViewer = AppSettings.getInstance().detailviewer_layout();

		updateAvailableItems(itemsOrder, false);
	}

	/**
	 * An item that is not in the list also yields 0, the same as the first position.
	 */
	public int getItemPosition(BaseItem item) {
		int position = 0;
		if (mItems.contains(item)) {
			position = mItems.indexOf(item);
		}
		return position;
	}

	/**
	 * For example, the order "a,b,c" yields the bookmark's items a, b and c in that sequence, and
	 * ids the bookmark does not hold are skipped. If none match, onEmptyBookmarkItem is called. A
	 * null or empty order falls back to the superclass, which is the only path where bInsertAds is
	 * passed on.
	 */
	public void updateAvailableItems(String itemsOrder, boolean bInsertAds) {
		if (itemsOrder != null && itemsOrder.length() > 0) {
			mAds.clear();
			mItems.clear();
			Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
			BookmarkItem bookmarkItem = ItemsDataCache.getInstance()
					.getBookmarkItemById(mBookmarkId);

			if (bookmarkItem != null) {
				String[] itemids = itemsOrder.split(",");
				for (String id : itemids) {
					BaseItem item = bookmarkItem.getItem(id);
					if (item != null)
						mItems.add(item);
				}
			}
			Diagnostics.d(TAG, "update Available items:" + mItems.size());
			if (mItems.size() == 0)
				onEmptyBookmarkItem();
		} else
			super.updateAvailableItems(false, bInsertAds);
	}

	@Override
	public int getItemViewType(int position) {
		BaseItem story = (BaseItem) getItem(position);
		// Market and stock items report view type 1 and all others report 0, so list recycling
		// keeps the two groups apart.
		boolean bStockStory = story.isMarket() || story.isStock();
		return bStockStory ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Object item = getItem(position);

		// A null item is only logged; it is not a BaseItem, so null is returned.
		if (item == null)
			Diagnostics.e(TAG, "Item is null at position:" + position);

		View newView = null;
		if (item instanceof BaseItem) {
			BaseItem story = (BaseItem) item;
			// The view is chosen from the resolved item, not from the duplicate placeholder.
			if (story.isDupItem())
				story = story.resolveDupItem();
			// Custom items get their view from CustomDataManager first; a null result falls
			// through to the built-in kinds.
			if (story.isCustom()) {
				newView = CustomDataManager
						.getInstance()
						.getDetailView(story.getAttributes(), mContext, story,
								convertView);

			}
			if (newView == null) {
				// The first matching kind wins, so an item that is both a store item and a photo
				// gets a StoreView.
				if (story.isStore()) {
					if (convertView != null && convertView instanceof StoreView)
						newView = convertView;
					else
						newView = new StoreView(mContext);
				} else if (story.isSoccerContent()) {
					if (convertView != null
							&& convertView instanceof SoccerMatchView)
						newView = convertView;
					else
						newView = new SoccerMatchView(mContext);
				} else if (story.isFootballContent()) {
					if (convertView != null
							&& convertView instanceof FootballGameView)
						newView = convertView;
					else
						newView = new FootballGameView(mContext);
				} else if (story.isTwitter()) {
					if (convertView != null && convertView instanceof StoryView1)
						newView = convertView;
					else
						newView = new StoryView1(mContext);
				} else if ((story.isMarket() || story.isStock())
						&& !story.isCommodity() && !story.isCurrency()) {
					if (convertView != null && convertView instanceof StockView)
						newView = convertView;
					else
						newView = new StockView(mContext);
				}

				else if (story.isPhoto()) {
					if (convertView != null && convertView instanceof PhotoView)
						newView = convertView;
					else
						newView = new PhotoView(mContext);
				}
			}
			// The default applies to any item that matched no kind above, including custom items
			// whose manager returned no view.
			if (newView == null) {
				switch (ItemDetailViewer) {
				case 2:
					if (convertView != null
							&& convertView instanceof StoryView2)
						newView = convertView;
					else
						newView = new StoryView2(mContext);
					break;
				case 1:
				default:
					if (convertView != null
							&& convertView instanceof StoryView1)
						newView = convertView;
					else
						newView = new StoryView1(mContext);
					break;
				}
			}
			// Views that are not ItemViews, such as some custom views, are returned without the
			// item being set or initialized.
			if(newView instanceof ItemView)
			{
				((ItemView)newView).setNewsItem(story);
				((ItemView)newView).initialize(mBookmarkId, "", position, mItems.size());
			}
		}

		return newView;
	}
}
