/*
 * Builds the list of image enclosures that a swipeable image viewer pages through, and hands each
 * one to a reused PhotoView. The constructor looks up the bookmark to decide between photo-feed
 * mode and single-story mode before the first fill. In photo-feed mode the images of every cached
 * item are pooled, or only those of one feed when a feed limit is set. Otherwise only the images
 * of the story with the stored id are used. A tap on any page asks the hosting ImageViewerActivity
 * to toggle captions.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;

import java.util.ArrayList;

/**
 * Adapter whose items are all Enclosure objects; getView and getItemPosition cast them directly.
 */
public class ImageViewerAdapter extends BaseItemsAdapter {

    private String mStoryId = "";
    private boolean mShowCaption = true;
    private boolean mPhotoFeed = false;

    public ImageViewerAdapter(final Context ctx, final String bookmarkId, final String storyID) {
        super(ctx, bookmarkId, null, 0);
        // mPhotoFeed and mStoryId must be set before the first updateAvailableItems call, because
        // it branches on both; a missing bookmark leaves single-story mode.
        Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
        if(bookmark != null)
            mPhotoFeed = bookmark.isPhoto();
        mStoryId = storyID;
        updateAvailableItems(false, false);
    }

    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
        // Rebuilds the list from scratch on every call; both flags are accepted but not read here.
        mItems.clear();

        if(mPhotoFeed) {
            if (mItemsCache != null) {
                // Photo-feed mode flattens the images of many items into one page sequence, e.g.
                // items with 3 and 2 images give 5 pages in cache order.
                mItemsCache.LoadBookmarkItem(false);
                // A non-empty feed limit keeps only items whose feed id matches it exactly; null
                // items are skipped in both loops.
                if(mLimitFeedId.length() > 0) {
                    final ArrayList<BaseItem> items = mItemsCache.getItems();
                    for(final BaseItem s : items) {
                        if(s != null && s.getFeedId().equals(mLimitFeedId)) {
                            final ArrayList<Enclosure> images = s.getImages();
                            mItems.addAll(images);
                        }
                    }
                }
                else {
                    final ArrayList<BaseItem> items = mItemsCache.getItems();
                    for(final BaseItem s : items) {
                        if(s != null) {
                            final ArrayList<Enclosure> images = s.getImages();
                            mItems.addAll(images);
                        }
                    }
                }
            }
        }
        else {
            mItemsCache.LoadBookmarkItem(false);
            // Single-story mode: an unknown story id or a story without images leaves the list
            // empty.
            BaseItem story = mItemsCache.getItem(mStoryId);
            if(story != null) {
                ArrayList<Enclosure> items = story.getImages();
                if(items != null && items.size() > 0) {
                    mItems.addAll(items);
                }
            }
        }
    }

    public void toggleCaption() {
        mShowCaption = !mShowCaption;
    }

    public boolean getCaption() {
        return mShowCaption;
    }

    /**
     * Maps an enclosure's item id to its page index; a non-string, an empty id or no match all
     * return 0, so the viewer then opens on the first page.
     */
    public int getItemPosition(final Object item) {
        if(item instanceof String) {
            final String itemId = (String)item;
            if(itemId != null && itemId.length() != 0) {
                final int count = mItems.size();
                for (int i=0; i<count; i++) {
                    final Enclosure enc = (Enclosure)mItems.get(i);
                    if(enc.getItemId().equals(itemId)) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns a View that represents the item at the given position.
     *
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        PhotoView newView;

        // Recycles the page only when it already is a PhotoView; the enclosure, position and total
        // are re-bound every time.
        if(convertView != null && convertView instanceof PhotoView) {
            newView = (PhotoView) convertView;
        }
        else {
            newView = new PhotoView(mContext);
        }
        newView.setEnclsoure((Enclosure)mItems.get(position));
        newView.initialize(mBookmarkId, "", position, mItems.size());
        newView.setClickable(true);
        newView.setOnClickListener(onClickToggleCaption);

        return newView;
    }

    /**
     * Shared by every page; it does nothing unless the adapter's context is an
     * ImageViewerActivity.
     */
    View.OnClickListener onClickToggleCaption = new View.OnClickListener() {
       public void onClick(View v) {
           Context ctx = mContext;
           if(ctx instanceof ImageViewerActivity) {
               ImageViewerActivity activity = (ImageViewerActivity)ctx;
               if(activity != null)
                   activity.onToggleCaption();
           }
       }
   };
}
