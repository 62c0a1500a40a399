/*
 * Supplies the tab or sub-tab labels of a Gallery navigator for one bookmark. updateAvailableItems
 * collects either the bookmark's child feeds or its child bookmarks that have content or are
 * custom, and records the bookmark's navigator layout style. The constructor then picks colors,
 * padding, text size and width from that style, which getView applies to a plain TextView per
 * label. Lookup helpers convert between group ids and positions, using 0 or -1 as not-found
 * markers.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NavigatorAdapter extends BaseAdapter {
    
	private static final String TAG = "mpp:NavigatorAdapter";
	
	/**
	 * Holds Bookmark and Feed objects only; getView and the lookups branch on the two types.
	 */
	protected final List<Object> mItems = new ArrayList<Object>();
	protected Context mContext = null;
	protected String mBookmarkId = "";
	protected int defaultColor = 0;
	protected float textSize = 12.0f;
	protected int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int mHeight = ViewGroup.LayoutParams.FILL_PARENT;
	protected int mTopPadding = 0;
	protected int mBotPadding = 0;
	protected int mHorPadding = 0;
	protected int mBackground = 0;
	/**
	 * Style 4 applies when no bookmark is found, since updateAvailableItems only overwrites it
	 * from a bookmark.
	 */
	protected int mNavigatorLayout = 4;

    public NavigatorAdapter(Context context, String bookmarkId) {
        mContext = context;
        // Must run before the switch because it loads mNavigatorLayout from the bookmark.
        updateAvailableItems(bookmarkId);
        
        // styling depends on the navigator layout of the bookmark
        switch(mNavigatorLayout){
        case 1:
        	defaultColor = context.getResources().getColor(R.color.color_subtab_text_not_focus);
        	// Padding values are in units converted to pixels by Utils.getPixels for this context.
        	mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
        	mHorPadding = Utils.getPixels(mContext, 10);
        	textSize = 12;
        	break;
        case 2:
        	defaultColor = context.getResources().getColor(R.color.color_subtab_text_not_focus);
        	mTopPadding = mBotPadding = Utils.getPixels(mContext, 10);
        	mHorPadding = Utils.getPixels(mContext, 10);
        	textSize = 14;
        	break;
        case 4:
        	defaultColor = context.getResources().getColor(R.color.color_tab_text_not_focus);
        	mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
        	mHorPadding = Utils.getPixels(mContext, 10);
        	textSize = 12;
        	break;
        case 5:
        	defaultColor = context.getResources().getColor(R.color.color_tab_text_not_focus);
        	mTopPadding = mBotPadding = Utils.getPixels(mContext, 8);
        	mHorPadding = Utils.getPixels(mContext, 10);
        	textSize = 12;
        	break;
        case 6:
        	defaultColor = context.getResources().getColor(R.color.color_subtab_text_not_focus);
        	mTopPadding = Utils.getPixels(mContext, 10);
        	mBotPadding = Utils.getPixels(mContext, 20);
        	mHorPadding = Utils.getPixels(mContext, 0);
        	textSize = 12.0f;
        	// Style 6 gives each tab a fixed width and a background drawable instead of wrapping
        	// its text; styles other than 1, 2, 4, 5 and 6 keep the field defaults.
        	mWidth = Utils.getPixels(mContext, 107);
        	mBackground = R.drawable.subtab6_background;
        	break;
        }
    }

	public void updateAvailableItems() {
        updateAvailableItems(mBookmarkId);
	}

	/**
	 * Replaces the items for the given bookmark; an unknown bookmark leaves the list empty and the
	 * style unchanged.
	 */
	public void updateAvailableItems(String bookmarkId) {
		Diagnostics.i(TAG, "updateAvailableItems " + bookmarkId);
        mBookmarkId = bookmarkId;
        mItems.clear();

        Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
        if (bookmark != null){
        	mNavigatorLayout = bookmark.navigator_layout();

    		// The "GMORE" bookmark gets no navigator entries.
    		if(!bookmarkId.equals("GMORE")) {
                if(bookmark.isFlatten()) {
                    ArrayList<Feed> feeds = bookmark.getChildFeeds();
                    for(final Feed feed : feeds) {
                    	Diagnostics.i(TAG, feed.toString());
                        mItems.add(feed);
                    }
                }
                else {
                    ArrayList<Bookmark> bookmarks = bookmark.getChildBookmarks();
                    for(Bookmark bItem : bookmarks) {
                        // Child bookmarks without content are listed only when they are custom;
                        // the rest are dropped.
                        if(bItem.getContent().length() > 0) {
                        	Diagnostics.i(TAG, bItem.toString());
                            mItems.add(bItem);
                        }
                        else if(bItem.isCustom()) {
                        	Diagnostics.i(TAG, bItem.toString());
                            mItems.add(bItem);
                        }
                    }
                }
    		}
        }
	}

	public void removedSavedItems () {
		// getGroupIndex reports not-found as 0, so index 0 is treated as absent and never removed,
		// even when "GSAVED" is the first entry.
		int position = getGroupIndex("GSAVED");
		if (position != 0)
			mItems.remove(position);
	}

	public String getBookmarkId() {
	    return mBookmarkId;
	}

	/**
	 * Only bookmarks can be the default; returns -1 when none is marked, unlike getGroupIndex.
	 */
	public int getDefaultItemIndex() {
	    int count = mItems.size();
	    for (int i=0; i<count; i++) {
	        Object obj = mItems.get(i);
            if(obj instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)obj;
                if(bookmark.isDefault()) {
                    return i;
                }
            }
	    }
	    return -1;
	}

	/**
	 * The first entry wins, matching a bookmark by exact id or by its content string containing
	 * groupId anywhere, and a feed by exact id only; no match returns 0.
	 */
	public int getGroupIndex(String groupId) {
        int count = mItems.size();
        for (int i=0; i<count; i++) {
            Object obj = mItems.get(i);
            if(obj instanceof Bookmark) {
            	Bookmark bookmark = (Bookmark)obj;
            	if(bookmark.Id.equals(groupId)) {
            		return i;
            	}
            	else {
            		if(bookmark.getContent().contains(groupId)) {
            			return i;
            		}
            	}
            }
            else if(obj instanceof Feed) {
            	Feed feed = (Feed)obj;
            	if(feed.Id.equals(groupId)) {
            			return i;
            	}
            }
        }
        return 0;
	}

	/**
	 * Out-of-range positions and unknown item types give an empty id.
	 */
	public String getGroupId(int position) {
		String groupId = "";
	    if(position >= 0 && position < mItems.size()) {
            Object obj = mItems.get(position);
            if(obj instanceof Bookmark) {
            	groupId = ((Bookmark)obj).Id;
            }
            else if(obj instanceof Feed) {
            	groupId = ((Feed)obj).Id;
            }
	    }
	    return groupId;
	}

    /**
     * Returns the number of items in the list.
     *
     * @see android.widget.SpinnerAdapter#getCount()
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Returns the item at the specified position.
     *
     * @see android.widget.SpinnerAdapter#getItem(int)
     */
    public Object getItem(int position) {
    	return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * Returns the ID of the item at the specified position.
     *
     * @see android.widget.SpinnerAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is rebuilt.
        return position;
    }

    /**
     * Returns a View that represents the item at the given position.
     *
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	Object item = getItem(position);
    	String label = "";
        if(item instanceof Bookmark) {
            Bookmark bookmark = (Bookmark)item;
            label = bookmark.Label;
        }
        else if(item instanceof Feed) {
            Feed feed = (Feed)item;
            label = feed.Label;
        }
    	
    	TextView itemView;
    	if(convertView != null && convertView instanceof TextView) {
    		itemView = (TextView)convertView;
    	}
    	else {
    		itemView = new TextView(mContext);
    		// Background and layout params are set only on a new view; a recycled TextView already
    		// has them from this adapter.
    		if(mBackground != 0) itemView.setBackgroundResource(mBackground);
    		Gallery.LayoutParams params = new Gallery.LayoutParams(mWidth, mHeight);
    		itemView.setLayoutParams(params);
    	}
		// Padding, color, size and text are applied on every bind because recycled views carry
		// another position's values.
		itemView.setPadding(mHorPadding, mTopPadding, mHorPadding, mBotPadding);
		itemView.setTextColor(defaultColor);
		itemView.setTextSize(textSize);
		itemView.setText(label);
		itemView.setGravity(Gravity.CENTER);
		// Labels stay on one centered line so the tab height stays fixed.
		itemView.setMaxLines(1);
		
        return itemView;
    }
}
