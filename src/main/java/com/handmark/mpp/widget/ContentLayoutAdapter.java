/*
 * Presents one list that merges the group rows in mItems with the rows of a nested
 * BaseItemsAdapter, spliced in directly below the expanded group. initAdapter fills mItems from a
 * group's child bookmarks, or, for a feed id, hands every row to the nested adapter.
 * ToggleGroupItem then expands or collapses a group and swaps the nested adapter through
 * setItemAdapter. The position mapping in getItem, getView, isEnabled and getItemViewType rests on
 * mCurrentItem and mItemOffset, so both must be recomputed whenever the nested adapter or the
 * expanded row changes. The loading toast and thumbnail updates go through a Handler created
 * lazily on the thread that first needs it.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.BrowseActivity;
import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the ListView adapter and the callback target for enclosure image loads and media
 * playback completion, so views are refreshed when either finishes.
 */
public class ContentLayoutAdapter extends BaseAdapter implements Enclosure.ImageReadyListener, MediaPlayer.OnCompletionListener {
	
	private static final String TAG = "mpp:ContentLayoutAdapter";
	/**
	 * View type reported for group, ad and action rows; when a group is expanded the nested
	 * adapter's types share this numbering, and getViewTypeCount adds one for it.
	 */
	public static final int TYPE_GROUP = 0;
	/**
	 * Ids starting with this prefix are treated as feed ids in initAdapter and go straight to a
	 * nested adapter instead of listing child bookmarks.
	 */
	private static final String tagF = "F";

	// various members that hold where the divider will be when doing a group expansion
	private boolean				mInitialAd = false;
	/**
	 * Index in mItems of the expanded group, or -1 when none is expanded; list rows 0 to
	 * mCurrentItem are group rows.
	 */
	private int 				mCurrentItem= -1;
	/**
	 * Last list position taken by nested rows: mCurrentItem plus the nested count, or just the
	 * count when nothing is expanded. Example: group 2 expanded with 5 nested items gives 7, so
	 * positions 3 to 7 are nested rows and position 8 maps back to mItems index 3.
	 */
	private int					mItemOffset = 0;
	private Context				mContext = null;
	/**
	 * Id last passed to initAdapter; reused by the no-argument initAdapter and as the key for
	 * folder ad lookups.
	 */
	private String				mContentId = "";
	/**
	 * Bookmark backing the nested adapter; setItemAdapter passes it to the factory, so it must be
	 * set before any call that creates a new adapter.
	 */
	private Bookmark			mCurrentBookmark = null;

	// managed list of items configured in this adapter
	private final List<Object> mItems = new ArrayList<Object>();

	private LayoutInflater		mLayoutInflater = null;

	// managed list of articles configured in this adapter
	private BaseItemsAdapter	mItemsAdapter = null;
	/**
	 * Set by initAdapter when a folder-level ad should be prepended; insertAds consumes it once
	 * and clears it.
	 */
	private boolean				mNeedFolderAd = false;

	// determine if we need a handler for the views
	protected	Handler 	mHandler = null;

	
	/**
	 * Posted through mHandler by onCheckStaleData so the toast runs on the handler's thread when
	 * content has never been loaded.
	 */
	private Runnable onLoadingContent = new Runnable() {
		public void run () {
	        Toast.makeText(mContext, mContext.getResources().getText(R.string.select_edition_progress), Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Builds the rows at once through initAdapter, so GroupDataCache must already hold the group's
	 * bookmarks.
	 */
	public ContentLayoutAdapter(Context ctx, String groupId, boolean bInitialAd) {
		
		super();
		
		mContext = ctx;
		mCurrentItem = -1;
		mLayoutInflater = LayoutInflater.from(mContext);
		mInitialAd = bInitialAd;

		initAdapter(groupId);
	}
	
	/**
	 * Save and restore only forward to the nested adapter; mCurrentItem is not stored in the
	 * bundle here.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (mItemsAdapter != null) { mItemsAdapter.onSaveInstanceState(outState); }
	}
	public void onRestoreInstanceState(Bundle outState) {
		if (mItemsAdapter != null) { mItemsAdapter.onRestoreInstanceState(outState); }
	}
	
	public boolean		isCustomAdapter() { return (mItemsAdapter != null ? mItemsAdapter.isCustomAdapter() : false); }
    
    public boolean		providesContainerSettings() { return (mItemsAdapter != null ? mItemsAdapter.providesContainerSettings() : false); }
    
    public void 	    configureContainer(ViewGroup parent) { if (mItemsAdapter != null) mItemsAdapter.configureContainer(parent); }

	/**
	 * With a nested adapter the click is handled entirely by it; only without one does the
	 * "ActionEditFavs" row open BrowseActivity, and the result stays false in that case.
	 */
	public boolean		onItemClicked(Object item)
	{
		boolean result = false;
		
		if (mItemsAdapter != null)
			result = mItemsAdapter.onItemClicked(item);
    	// otherwise check for this not being an 'action' item
    	else if (item instanceof ListActionItem)
    	{
    		ListActionItem aItem = (ListActionItem) item;
    		if (aItem.Id.equals("ActionEditFavs")) {
    	    	Intent intent = new Intent(mContext, BrowseActivity.class);
    	    	mContext.startActivity(intent);
			}
    	}
		
		return (result);
	}

	public boolean		onMenuItemSelected(MenuItem item, Object argItem) {
		
		return (mItemsAdapter != null ? mItemsAdapter.onMenuItemSelected(item, argItem) : false);
	}
	
	/**
	 * Defaults to true when there is no nested adapter, unlike the neighbouring flags, which
	 * default to false.
	 */
	public boolean		usesListItemDivider() { return (mItemsAdapter != null ? mItemsAdapter.usesListItemDivider() : true); }
	
	public boolean		usesCustomSort() { return (mItemsAdapter != null ? mItemsAdapter.usesCustomSort() : false); }
	
	
	public BaseItemsAdapter getItemsAdapter() { return mItemsAdapter; }
	
	public String       getItemsOrder() { return (mItemsAdapter != null ? mItemsAdapter.getItemsOrder() : ""); }
	
	public int			getCurrentItemPos() { return mCurrentItem; }
	
	public String		getContentId() { return mContentId; }
	
	public int			getItemsCount() { return (mItemsAdapter != null ? mItemsAdapter.getCount() : 0); }
	
	/**
	 * Picks the id to refresh: the expanded group's id first, then the current bookmark's, then
	 * the content id given to initAdapter.
	 */
	public String 		getItemsBookmark()
	{
	    if (mItems.size() > 0 && mCurrentItem != -1)
	    {
	        Object item = mItems.get(mCurrentItem);
	        if (item instanceof GroupListItem)
	        {
	            GroupListItem gItem = (GroupListItem) item;
	            return (gItem.getId());
	        }
	    }

	    return (mCurrentBookmark != null ? mCurrentBookmark.Id : mContentId);
	}
	
	/**
	 * Converts a list position into a nested-adapter position. With nothing expanded they are
	 * equal; with group 2 expanded, list position 3 becomes 0.
	 */
	public int			getItemPosition(int listPosition)
	{
		if (mCurrentItem < 0) return (listPosition);
		return (listPosition - mCurrentItem - 1);
	}
	
	public int			getItemAdapterPosition(Object item) { return (mItemsAdapter != null ? mItemsAdapter.getItemAdapterPosition(item) : 0); }


	/**
	 * Starts a refresh when the nested adapter's bookmark item is stale. The context must
	 * implement ISupportProgress, because both refresh routes cast it to that type.
	 */
	public void onCheckStaleData() 
	{
	    if (mItemsAdapter != null)
	    {
    		String id = mItemsAdapter.getBookmarkId(); 
    		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(id);
            if (bItem != null && bItem.isStale()) 
            {
                // Last-updated and TTL both zero mean the content has never been loaded.
                if (bItem.getLastUpdated() == 0 && bItem.getTTL() == 0)
                {
                    // content has never been loaded, so let the user know it's on its way
                    if (mHandler == null) mHandler = new Handler();
                    mHandler.post(onLoadingContent);
                }

                // check custom data manager if they should be handled through there
                boolean bHandled = false;
                bItem.setLastUpdatedPending();
                if (bItem.isCustom()) 
                {
                    Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bItem.Id);
                    if (bmark != null)
                    {
                        CustomDataManager custMgr = CustomDataManager.getInstance();
                        // Custom bookmarks are first offered to CustomDataManager; if it returns
                        // false or the bookmark is missing, the RSS fetch below runs instead.
                        bHandled = custMgr.requestDataUpdate(bmark.getAttribute(), (ISupportProgress) mContext);
                    }
                }
                
                if (!bHandled)
                {
                    // The RSS fetch runs on a new thread so the caller is not blocked.
                    MppRSS ps = new MppRSS((ISupportProgress) mContext, bItem.Id, true);
                    Thread thread = new Thread(ps);
                    thread.start();
                }
            }
	    }
	}

	public void initAdapter()
	{
		initAdapter(mContentId);
	}

	/**
	 * Rebuilds mItems for a group id. Feed ids skip group rows entirely; otherwise each child
	 * bookmark becomes a group row, and a group with no children gets either a nested adapter or a
	 * single action row.
	 */
	public void initAdapter(String groupId) 
	{
        mItems.clear();
        
        mContentId = groupId;
        // Reset on every rebuild so an earlier folder ad request does not carry over.
        mNeedFolderAd = false;
        if (groupId.startsWith(tagF)) 
        {
            Feed feed = GroupDataCache.getInstance().getFeedById(groupId);
            if (feed != null)
            {
    			mCurrentBookmark = GroupDataCache.getInstance().getBookmarkById(feed.BookmarkId);
                setItemAdapter(groupId, 0, mInitialAd);
            }
        } 
        else 
        {
            ArrayList<Bookmark> bItems = GroupDataCache.getInstance().getChildBookmarks(groupId);
            
            // A folder ad is requested only when initial ads were asked for, the group has
            // children and the settings allow article ads.
            if (mInitialAd && bItems != null && bItems.size() > 0 && AppSettings.getInstance().ads_articles_show())
                mNeedFolderAd = true;

            // set expanded on the current group in case this is a refresh; i.e. there's no point in
            // setting the adapter again as it will have kept track on its initiallization point for
            // last updated
            
            for (Bookmark bItem : bItems) 
            {
                GroupListItem item = new GroupListItem(bItem.Id, bItem.Label);
                item.setImageEnclosure(bItem.getDefaultIcon());
                // mItems.size() is the index the new row is about to get, so this matches the row
                // that was expanded before the rebuild; that row stays expanded and its nested
                // rows are refreshed instead of recreated.
                if (mCurrentItem != -1 && mCurrentItem == mItems.size()) {
                	 if (mItemsAdapter != null)
                		 mItemsAdapter.updateAvailableItems(true, true);
                	 // this is to set showing that its expanded
                	 item.Expanded = true;
                }
                mItems.add(item);
            }
            
            if (mItems.size() == 0) 
            {
                // if its a bookmark content id passed in and no feeds exist, then
                // go and add the item
                Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(groupId);
                if (bookmark != null) 
                {
        			mCurrentBookmark = bookmark;
                	// however we only allow the add bookmark option if there are no subfeeds and 
                	// not a custom feed type (which this card does not act on)
                	if (bookmark.feedsExist() || bookmark.isCustom())
                	{
                		// Bookmarks with feeds or of a custom type show their content directly
                		// through a nested adapter, with no group rows and no ads.
                		setItemAdapter(groupId, 0, false);
                	}
                	else
                	{
	                	// A childless plain bookmark gets one action row: feed bookmarks offer
	                	// adding a feed, others get the "ActionEditFavs" row that onItemClicked
	                	// opens BrowseActivity for.
	                	if (bookmark.isFeed()) 
	                	{
	                        mItems.add(new ListActionItem(groupId, "ActionAddFeed", mContext.getResources().getString(R.string.feed_add_header), R.drawable.add_action_item));
	                	} 
	                	else 
	                	{
	                        mItems.add(new ListActionItem(groupId, "ActionEditFavs", mContext.getResources().getString(R.string.more_categories), R.drawable.add_action_item));
	                	}
                	}
                } 
                else 
                {
                    Diagnostics.e(TAG, "Something is WRONG. initAdapter() passed a bookmark that cannot be found!");
                }
            }
        }
	}
	
	/**
	 * True only for navigator layout values 3 and 4; only then do group rows without an icon show
	 * expanded or collapsed indicators.
	 */
	private boolean 	supportsFolderExpansion()
	{
		int nNavigator = AppSettings.getInstance().navigator_layout();

		switch (nNavigator)
		{
		case 3:
		case 4:
			return true;
		}
		
		return false;
	}

	/**
	 * Builds the view for a group, ad or action row. Returns null when the position is out of
	 * range or the item is of another type.
	 */
	private View		getItemView(int position, View convertView, ViewGroup parent)
	{
		View newView = null;
		
		// Positions after the nested block are shifted back by the nested count to reach the
		// mItems index; with offset 7 and 5 nested items, position 8 reads mItems index 3.
		if (mItemOffset > 0 && position > mItemOffset) 
		{
			position -= getItemsCount();
		}

		Object item = null;

		if (position >= 0 && position < mItems.size())
		{
			item = mItems.get(position);
		}
		// TODO: Handle error if index is invalid.
		if (item instanceof GroupListItem) 
		{
            GroupListItem gItem = (GroupListItem) item;
            // convertView is reused only when its id shows it came from the same layout, because
            // the list may hand back a nested-adapter or ad view.
            if (convertView != null && convertView.getId() == R.id.browse_group)
            {
            	newView = convertView;
            }
            else
            {
    			newView = mLayoutInflater.inflate(R.layout.group_list_item, null);
            }
            
            // make sure that full transparency is not hit on list item
	    	Drawable bkDrawable = newView.getBackground();
	    	// Alpha 220 out of 255 keeps the row background partly opaque.
	    	if (bkDrawable != null) bkDrawable.setAlpha(220);

			
			TextView label = (TextView) newView.findViewById(R.id.group_title);
			label.setText(gItem.getLabel());
			ImageView imageView = (ImageView) newView.findViewById(R.id.group_image);
			imageView.setTag(gItem.getId());

			Enclosure imageEnclosure = gItem.getImageEnclosure();
            View imageLayout = newView.findViewById(R.id.group_image_layout);
			if (imageEnclosure != null) 
			{
				// Requests a square thumbnail of Utils.getPixels(mContext, 30) pixels before
				// reading the bitmap.
				int pixels = Utils.getPixels(mContext, 30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if (bitmap != null) 
				{
                    imageLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);
				} 
				else 
				{
                    // The handler must exist before the listener is registered, because
                    // onImageReady posts to it; it is created on the thread building the views.
                    // The image layout stays hidden until setThumbnail shows it.
                    if (mHandler == null) mHandler = new Handler();
					// The tag carries the group id, so setThumbnail can tell whether this
					// ImageView still belongs to the same row after recycling.
					imageView.setTag(gItem.getId());
					imageEnclosure.setImageReadyListener(this, imageView);
                    imageLayout.setVisibility(View.GONE);
				}
			}
			else if (gItem.getIconResourceId() != 0) 
			{
				imageView.setImageResource(gItem.getIconResourceId());
                imageLayout.setVisibility(View.VISIBLE);
			}
			else 
			{
				if (supportsFolderExpansion())
				{
					imageView.setImageResource(gItem.Expanded ? R.drawable.group_expanded : R.drawable.group_collapsed);
                    imageLayout.setVisibility(View.VISIBLE);
				}
				else
				{
                    imageLayout.setVisibility(View.GONE);
				}
			}
        } 
		else if (item instanceof AdvertisingCache.AdvertisingItem) 
		{
			AdView adView;
			// Any recycled AdView is reused; the ad content is rebuilt for the current item on
			// every call.
			if (convertView != null && convertView instanceof AdView) 
			{
				adView = (AdView) convertView;
			} 
			else 
			{
				adView = new AdView(mContext);
			}
			adView.setAdPlacement(1);
			adView.createAdView((AdvertisingCache.AdvertisingItem) item, "");
			newView = adView;
        } 
		else if (item instanceof ListActionItem) 
		{
            ListActionItem aItem = (ListActionItem) item;
            if (convertView != null && convertView.getId() == R.id.action_item)
            {
            	newView = convertView;
            }
            else
            {
	            LayoutInflater layout = LayoutInflater.from(mContext);
	            newView = layout.inflate(R.layout.action_item, null);
            }
            ImageView iView = (ImageView) newView.findViewById(R.id.icon);
            iView.setImageResource(aItem.IconId);
            TextView tView = (TextView) newView.findViewById(R.id.label);
            tView.setText(aItem.Label);
        }
		
		return newView;
	}
	
	
	/**
	 * Expands or collapses the group at a list position and returns its mItems index, or -1 when
	 * the bookmark was opened in ContentSubActivity instead. Tapping the expanded group again
	 * collapses it; tapping another group collapses the old one first.
	 */
	public int		ToggleGroupItem(int position)
	{
		// Must run before mItemsAdapter is cleared, because getItemsCount reads the nested
		// adapter's count.
		if (mItemOffset > 0 && position > mItemOffset) {
			position -= getItemsCount();
		}

		// Every toggle drops the nested adapter; the branches below build a new one when a group
		// expands.
		mItemsAdapter = null;
		mItemOffset = 0;
		mCurrentBookmark = null;
		
		Object item = null;
		if (mCurrentItem != position)
		{
			if (mCurrentItem != -1) 
			{
				item = mItems.get(mCurrentItem);
				if (item instanceof GroupListItem) 
				{
					GroupListItem gItem = (GroupListItem) item;
					gItem.Expanded = false;
				}
			}
			if (position < mItems.size())
				item = mItems.get(position);
			else
				Diagnostics.e(TAG, "position < mItems.size() FAILED");

			if (item instanceof GroupListItem) 
			{
				GroupListItem gItem = (GroupListItem) item;
				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(gItem.getId());
				if (bookmark != null) 
				{
					if (bookmark.feedsExist()) 
					{
						mCurrentBookmark = bookmark;
						mCurrentItem = position;
						gItem.Expanded = true;
						setItemAdapter(gItem.getId(), 0, true);
						notifyDataSetChanged();
					} 
					else
					{
						// Bookmarks without feeds but with content open in their own activity
						// instead of expanding; returning -1 tells the caller that no row was
						// expanded.
						if (bookmark.getContent().length() > 0) {
							Intent intent =new Intent(mContext, ContentSubActivity.class);
							intent.putExtra("BOOKMARKID", bookmark.Id);
							intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
							mContext.startActivity(intent);
							mCurrentItem = -1;
							position = -1;
						} else {
							mCurrentBookmark = bookmark;
							mCurrentItem = position;
							gItem.Expanded = true;
							// Bookmarks with neither feeds nor content still expand, into a nested
							// adapter that shows a type-specific empty message, with stories as
							// the default.
							int noItemsId = R.string.no_stories_available;
							if (bookmark.isPhoto())
							{
								noItemsId = R.string.no_photos_available;
							}
							else if (bookmark.isSchedule())
							{
								noItemsId = R.string.no_schedules_available;
							}
							else if (bookmark.isSoccerTeams())
							{
								noItemsId = R.string.no_standings_available;
							}
							else if (bookmark.isSoccerScore())
							{
								noItemsId = R.string.no_scores_available;
							}
							setItemAdapter(gItem.getId(), noItemsId, true);
							notifyDataSetChanged();
						}
					}
				}
			}
		} 
		else 
		{
			if (mCurrentItem != -1)
			{
				item = mItems.get(mCurrentItem);
				if (item instanceof GroupListItem) 
				{
					GroupListItem gItem = (GroupListItem) item;
					gItem.Expanded = false;
				}
			}
			mCurrentItem = -1;
			
			notifyDataSetChanged();	
		}
		
		return (position);
	}
	
	/**
	 * A pending folder ad is inserted once at the top of mItems; otherwise ad insertion is left to
	 * the nested rows.
	 */
	public void		insertAds() 
	{
	    Diagnostics.i(TAG, "insertAds");
	    if (mNeedFolderAd) {
            if (mHandler == null) mHandler = new Handler();
	        AdvertisingCache.AdvertisingItem ad = AdvertisingCache.getInstance().getNextAd(mContentId, 1);
	        ad.setAdPosition("body");
	        mItems.add(0, ad);
            notifyDataSetChanged();
	        mNeedFolderAd = false;
	    } else if (mItemsAdapter != null) {
	        mItemsAdapter.insertAds();
	        notifyDataSetChanged();
	    }
    }

	/**
	 * Re-applies the adapter for the current bookmark id; when that id matches the existing nested
	 * adapter, its items are refreshed instead of recreated.
	 */
	public boolean	 refreshItemAdapter() { return (setItemAdapter(getItemsBookmark(), 0, false)); }
	
	/**
	 * Reuses the nested adapter when it already serves this bookmark id and only refreshes it;
	 * otherwise it creates one from mCurrentBookmark. Then it recomputes mItemOffset and checks
	 * staleness only for a newly created adapter. Returns true in every path.
	 */
	private boolean	 setItemAdapter(String id, int noItemsStringId, boolean bInsertAds)
	{
		boolean bContent = true;
		boolean bRefreshData = false;
		
	    // see if its already been configured
		if (mItemsAdapter == null || !mItemsAdapter.getBookmarkId().equals(id)) 
	    {   
			// and if we need to completely recreate it
			mItemsAdapter = null;
			mItemsAdapter = BaseItemsAdapter.createItemsAdapter(mContext, this, mCurrentBookmark);
		}
		else
		{
			bRefreshData = true;
		}
		
		// check to see if we have an items adapter class set to handle the adapters views
		if (mItemsAdapter != null)
		{
			mItemsAdapter.updateAvailableItems(bRefreshData, bInsertAds);
		}

		// Comes after updateAvailableItems because the count it reads can change there.
		mItemOffset = (mCurrentItem == -1) ? getItemsCount() : (mCurrentItem + getItemsCount());

		// check on the stale status of any items being displayed there
		if (!bRefreshData) onCheckStaleData();

	    return (bContent);
	}
	
	/**
	 * Call after the nested item count changes outside setItemAdapter, so list positions keep
	 * mapping correctly.
	 */
	public void		refreshAdapterOffsets()
	{
		mItemOffset = (mCurrentItem == -1) ? getItemsCount() : (mCurrentItem + getItemsCount());
	}

	@Override
	public boolean 	isEmpty() 
	{
		// can have no list item sets (displaying empty set) and have views that need to display
	    return (getCount() == 0);
	}

	@Override
	public int		getCount() 
	{
		// Total rows: every group row plus every nested row.
		return mItems.size() + getItemsCount();
	}

	@Override
	public long		getItemId(int position) 
	{
		return (position);
	}
	
	/**
	 * Group rows up to the expanded one are always enabled, and nested rows defer to the nested
	 * adapter. Without a nested adapter, an MPP ad row is enabled only when it has a click URL.
	 */
	@Override
	public boolean isEnabled(int position) 
	{
		if (mItemsAdapter != null) 
		{
			// didn't expand, so extract right from adapter
			if (mCurrentItem == -1) return (mItemsAdapter.isEnabled(position));
			
			// otherwise we need to determine what were looking at
			if (position <= mCurrentItem) return (true);
			if ((position <= mItemOffset)) return (mItemsAdapter.isEnabled(position - mCurrentItem - 1));
		}
		else
		{
			Object item = getItem(position);
			if (item instanceof AdvertisingCache.AdvertisingItem)
			{
				AdvertisingCache.AdvertisingItem adItem = (AdvertisingCache.AdvertisingItem) item;
				return (adItem.isMppAd() ? adItem.AdImageClickUrl.length() > 0 : true);
			}
		}
		
		return(true);
	}

	@Override
	public boolean 	hasStableIds() { return (true); }
	
	@Override
	public int		getViewTypeCount() 
	{
		// When a group is expanded, one extra type is counted for group rows alongside the nested
		// adapter's types.
		return(mItemsAdapter != null ? (mCurrentItem == -1 ? mItemsAdapter.getViewTypeCount() : 
			mItemsAdapter.getViewTypeCount() + 1) : 1);
	}

	@Override 
	public int 		getItemViewType(int position) 
	{
		if (mItemsAdapter != null) 
		{
			// didn't expand, so extract right from adapter
			if (mCurrentItem == -1) return (mItemsAdapter.getItemViewType(position));
			
			// otherwise we need to determine what were looking at
			if ((position > mItemOffset) || (position <= mCurrentItem)) return (TYPE_GROUP);
			
			return (mItemsAdapter.getItemViewType(position - mCurrentItem - 1));
		}
		
		return (TYPE_GROUP);
	}

	@Override
	public Object	getItem(int position) 
	{
		if (mItemsAdapter != null) 
		{
			// didn't expand, so extract right from adapter
			if (mCurrentItem == -1) return (mItemsAdapter.getItem(position));
			
			// otherwise we need to determine what were looking at
			if (position <= mCurrentItem) return mItems.get(position);
			if ((position <= mItemOffset)) return (mItemsAdapter.getItem(position - mCurrentItem - 1));
			// With offset 7 and 5 nested items, position 8 becomes mItems index 3.
			if (mItemOffset > 0 && position > mItemOffset) position -= getItemsCount();
		}
		
		return mItems.get(position);
	}

	@Override
	public View		getView(int position, View convertView, ViewGroup parent) 
	{
		if (mItemsAdapter != null)
		{
			// didn't expand, so extract right from adapter
			if (mCurrentItem == -1) return (mItemsAdapter.getView(position, convertView, parent));
			
			// otherwise we need to determine what were looking at
			if (position <= mCurrentItem) return (getItemView(position, convertView, parent));
			if ((position <= mItemOffset)) return (mItemsAdapter.getView(position - mCurrentItem - 1, convertView, parent));
		}
		
		return (getItemView(position, convertView, parent));
	}
	
	
	/**
	 * Runs on mHandler's thread to apply a loaded thumbnail to a group row.
	 */
	class setThumbnail implements Runnable
	{
		Enclosure	mEnclosure;
		
		setThumbnail(Enclosure item) { mEnclosure = item; }
		
		public void run()
		{
			if (mEnclosure != null)
			{
				ImageView imageView = (ImageView) mEnclosure.imageView;
				// The listener is detached first, so the enclosure does not call back again for
				// this view.
				mEnclosure.setImageReadyListener(null, null);
				// The tag check skips views that were recycled for another row while the image
				// loaded.
				if (imageView != null && ((String) imageView.getTag()).equals(mEnclosure.getItemId())) 
				{
					Bitmap bitmap = mEnclosure.getBitmap();
					if (bitmap != null) 
					{
						((View) imageView.getParent()).setVisibility(View.VISIBLE);
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

    /**
     * The view update is posted to mHandler, which getItemView creates before registering this
     * listener, so it runs on that handler's thread.
     */
    @Override
    public void onImageReady(Enclosure item) 
    {
        // post this to the thread handler
        mHandler.post(new setThumbnail(item));
    }

    @Override
    public void onImageError(Enclosure item, int errorcode) { }

    /**
     * Invalidates the whole data set when media playback finishes, so the list rebuilds its views.
     */
    @Override
    public void onCompletion(MediaPlayer mp) 
    {
        notifyDataSetInvalidated();
    }

}
