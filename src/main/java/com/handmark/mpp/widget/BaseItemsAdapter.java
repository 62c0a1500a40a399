/*
 * Builds and displays the row list for one bookmark: content items from the bookmark's cached
 * items, mixed with ads, date separator rows and action rows, and picks a row view and a context
 * menu for each row by its item kind. The constructor resolves the bookmark, the viewer layout
 * number and the item cache. updateAvailableItems then rebuilds mItems from the cache and keeps
 * any ads already in the list in mAds. insertDateSeparators and insertAds insert extra rows into
 * that list, and insertAds reuses ads from mAds before asking AdvertisingCache for new ones. Image
 * and change callbacks are posted through mHandler, so initHandler must run on the UI thread first
 * or those callbacks are dropped.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.BrowseActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AdvertisingCache.AdvertisingItem;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BaseItemsAdapter extends BaseAdapter 
							  implements Enclosure.ImageReadyListener, 
							  			MediaPlayer.OnCompletionListener
{
	/**
	 * Ids compared against ListActionItem.Id by onItemClicked and getView to decide what an action
	 * row does and how it is drawn.
	 */
	public final static String ACTION_ADD_ITEM		= "ActionAddItem";
	public final static String ACTION_EDIT_FAVS		= "ActionEditFavs";
	public final static String ACTION_ADD_FEED		= "ActionAddFeed";
	public final static String ACTION_NO_DATA		= "ActionNoData";
	
	/**
	 * View type codes. getItemViewType in this class returns only PHOTO_VIEW, AUDIO_VIEW,
	 * STORE_VIEW, SPORT_SCORE_VIEW, a HEALINES code or 0.
	 */
	public final static int MARKET_VIEW = 11;
	public final static int PHOTO_VIEW 	= 12;
	public final static int AUDIO_VIEW 	= 13;
	public final static int STORE_VIEW 	= 14;
    public final static int SPORT_SCORE_VIEW 	= 21;
    public final static int SPORT_SCHEDULE_VIEW 	= 22;
    public final static int SPORT_STANDINGS_VIEW 	= 23;
    public final static int SPORT_STATS_VIEW 	= 24;
    public final static int SPORT_ROSTER_VIEW 	= 25;
    public final static int SPORT_DEPTHCHART_VIEW 	= 26;
    
    /**
     * One code per headline layout number 1 to 7, chosen from NewsItemViewer for ordinary content
     * rows.
     */
    public final static int HEALINES1_VIEW = 101;
    public final static int HEALINES2_VIEW = 102;
    public final static int HEALINES3_VIEW = 103;
    public final static int HEALINES4_VIEW = 104;
    public final static int HEALINES5_VIEW = 105;
    public final static int HEALINES6_VIEW = 106;
    public final static int HEALINES7_VIEW = 107;
    
	protected final static String NODATA	= "NODATA";
	protected final static String CONNECTIONERROR = "CONNECTIONERROR";
	protected static final String TAG = "mpp:BaseItemsAdapter";
	/**
	 * Prefix that marks a constructor id as a feed id rather than a bookmark id.
	 */
	protected static final String tagF = "F";
	protected final static String BR = "<br/>";
	
	/**
	 * Ads taken out of the previous list by updateAvailableItems, so insertAds can reuse them in
	 * order before fetching new ones.
	 */
	protected final List<AdvertisingItem> mAds = new ArrayList<AdvertisingItem>();
	/**
	 * Displayed rows in order. The list holds BaseItem, AdvertisingItem, ListActionItem and
	 * GroupSeparator objects, and every adapter position indexes straight into it.
	 */
	protected final ArrayList<Object> mItems = new ArrayList<Object>();
	
	protected Context mContext = null;
	/**
	 * Stays null until initHandler runs. onImageReady and onChange post work only when it is set.
	 */
	protected Handler mHandler = null;

	protected String mBookmarkId = "";
	/**
	 * Non-empty only when the adapter was built for one feed. updateAvailableItems then keeps only
	 * the items whose feed id equals this value.
	 */
	protected String mLimitFeedId = "";
	protected String mBookmarkLabel = "";
	
	/**
	 * Item cache for the resolved bookmark id. When it is null, updateAvailableItems yields an
	 * empty list.
	 */
	protected BookmarkItem mItemsCache = null;
	
	protected boolean mDisplayCatImg = false;
	protected boolean mShowHeadlineAge = true;
	/**
	 * Set by applyCustomSort, or by the constructor when a feed id resolves to its bookmark. Every
	 * rebuild in updateAvailableItems clears it.
	 */
	private boolean mCustomSortDefined = false;
	private boolean mBypassImageServer= false;
	
	
	protected int mInitialDisplayIndex = 0;
	/**
	 * Number of rows inserted ahead of the first content row by insertDateSeparators and
	 * insertAds. updateAvailableItems resets it to zero.
	 */
	protected int mFirstContentItemIndex = 0;
	/**
	 * Content rows counted right after a rebuild, before any separators, ads or placeholder rows
	 * are added.
	 */
	protected int mContentItemCount = 0;
	
	protected int mNoItemsStringId = 0;
	
	/**
	 * Construction time in milliseconds. It is taken once, so it does not advance while the
	 * adapter lives.
	 */
	protected long mNow= 0;
	protected LayoutInflater mLayoutInflater= null;
    BaseAdapter mParentAdapter = null;
    /**
     * Headline layout number. It comes from the bookmark and falls back to the app-wide
     * AppSettings value when that is 0.
     */
    private int NewsItemViewer = 0;

	/**
	 * When given a feed id, the constructor keeps that id as a filter and works with the feed's
	 * bookmark instead. If the feed is unknown, the feed id itself is used as the bookmark id. A
	 * noitems_stringid of 0 means a default message is chosen.
	 */
	public BaseItemsAdapter(Context ctx, String bookmarkid, BaseAdapter parent, int noitems_stringid)
	{
		// Example: an id starting with "F" whose feed is found becomes mLimitFeedId, and
		// bookmarkid switches to feed.BookmarkId for every lookup after this.
		if (bookmarkid != null && bookmarkid.startsWith(tagF))
		{
			mLimitFeedId = bookmarkid;
			Feed feed = GroupDataCache.getInstance().getFeedById(bookmarkid);
			if (feed != null)
			{
				bookmarkid = feed.BookmarkId;
				mCustomSortDefined = true;
			}
		}
		
		mContext = ctx;
		mBookmarkId = bookmarkid;
        mParentAdapter = parent;
    	
        mLayoutInflater = LayoutInflater.from(ctx);

        mDisplayCatImg = Configuration.categoryImagesEnabled();
        mShowHeadlineAge = Configuration.show_timestamp_headlines();
        
		mNoItemsStringId = noitems_stringid;
		mNow = new Date().getTime();
		
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bookmarkid);
		if (bmark != null)
		{
			if (bmark.isAlert())
			{
				
			}
			// A missing bookmark leaves NewsItemViewer at 0, and the fallback below then supplies
			// the app-wide layout.
			NewsItemViewer = bmark.itemsviewer_layout();
			mBypassImageServer = bmark.bypassimageserver();
			mBookmarkLabel = bmark.Label;
		}
		if (NewsItemViewer == 0)
		{
			NewsItemViewer = AppSettings.getInstance().itemsviewer_layout();
		}
		
		if (mNoItemsStringId == 0)
		{
			// The "GSAVED" bookmark gets its own empty-list message. Every other bookmark gets the
			// generic no-stories string.
			if (bookmarkid != null && bookmarkid.equals("GSAVED"))
            {
				mNoItemsStringId = R.string.no_saved_items;
            }
			else
			{
				mNoItemsStringId = R.string.no_stories;
			}
		}
		
		// The lookup uses the resolved bookmark id, so a feed-limited adapter shares its
		// bookmark's cache and filters the items later.
		mItemsCache = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkid);
	}

	public boolean getBypassImageServer() {return mBypassImageServer;}
	
	public BookmarkItem getItemsCache() {return mItemsCache;}
	
	public String getLabel() 
	{
		// The label comes from the item cache, not from the Bookmark read in the constructor, and
		// is empty when there is no cache.
		return (mItemsCache != null)?mItemsCache.Label:"";
	}
	
	/**
	 * By default there are no buckets. Subclasses that group items override these three methods
	 * together.
	 */
	public int getBucketCount() {return 0;}
	public int getBucketItemsCount(int bucketpos) {return 0;}
	public Object getBucketItem(int bucketpos, int index) {return null;}
	
	/**
	 * new Handler() binds to the current thread's Looper, so this must be called on the UI thread.
	 * Repeated calls keep the first handler.
	 */
	public void initHandler()
	{
		if (mHandler == null)
		{
			mHandler = new Handler();
		}
	}

	public void onSaveInstanceState(Bundle outState) {}
	public void onRestoreInstanceState(Bundle outState) {}
	
	/**
	 * CustomDataManager gets the first chance, and a true result from it means this method adds
	 * nothing. Otherwise a full menu is inflated for the item's kind, and entries that do not
	 * apply are removed. mContext must be an Activity, because its MenuInflater is used.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo, Object item) 
	{
		if (!CustomDataManager.getInstance().onCreateContextMenu(mBookmarkId, menu, v,menuInfo, item))
		{
			if (item instanceof  BaseItem)
			{
				BaseItem nItem = (BaseItem)item;
				Activity activity = (Activity)mContext;
				MenuInflater inflater = activity.getMenuInflater();
				// Duplicate items are resolved to their target before the kind checks.
				// Shareability below is still asked of the original item.
				if (nItem.isDupItem())
				{
					nItem = nItem.resolveDupItem();
				}
				
				// Market, stock, commodity and currency items must be RssItem instances for this
				// cast. The header uses the currency, commodity or company description.
				if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency())
		        {
		        	RssItem rssitem = (RssItem)nItem;
		        	if ( nItem.isCurrency()) 
	        		{
	        			inflater.inflate(R.menu.currency_context_menu, menu);
	        			menu.setHeaderTitle( rssitem.getCurrencyDesc());
	        		}
	        		else if ( nItem.isCommodity()) 
	        		{
	        			inflater.inflate(R.menu.commodity_context_menu, menu);
	        			menu.setHeaderTitle( rssitem.getCommodityDesc());
	        		}
	        		else if (nItem.isStock())
	        		{
	        			inflater.inflate(R.menu.stock_context_menu, menu);
	        			menu.setHeaderTitle( rssitem.getCompanyName());
	        		}
	        		else
	        		{
	        			inflater.inflate(R.menu.indicie_context_menu, menu);
	        			menu.setHeaderTitle( rssitem.getCompanyName());
	        		}
		        	if (!((BaseItem)item).isShareable())
		        	{
		        		menu.removeItem(R.id.share_stock);	
		        	}
	        	}
		        else if (nItem.isPhoto())
		        {
		        	inflater.inflate(R.menu.photos_context_menu, menu);
		        	menu.setHeaderTitle(nItem.getTitle());
		        	// Only one of save and remove stays, depending on whether the item is already
		        	// saved.
		        	if (nItem.isSaved())
		        	{
		        		menu.removeItem(R.id.save_story);
		        	}
		        	else
		        	{
		        		menu.removeItem(R.id.remove_story);
		        	}
		        	if (! ((BaseItem)item).isShareable())
		        	{
		        		menu.removeItem(R.id.share_story);	
		        	}
		        }
		        else if (nItem.isAudio())
		        {
		        	
		        	inflater.inflate(R.menu.audio_context_menu, menu);
		        	menu.setHeaderTitle(nItem.getTitle());
		        	// The play or pause entry is removed depending on whether this item's audio
		        	// URL is the one now playing.
		        	if (ContentUtils.isPlayingAudio(nItem.getAudioUrl()))
		        	{
		        		menu.removeItem(R.id.playaudio);
		        	}
		        	else
		        	{
		        		menu.removeItem(R.id.pauseaudio);
		        	}
		        	if (nItem.isSaved())
		        	{
		        		menu.removeItem(R.id.save_story);
		        	}
		        	else
		        	{
		        		menu.removeItem(R.id.remove_story);
		        	}
		        	if (! ((BaseItem)item).isShareable())
		        	{
		        		menu.removeItem(R.id.share_story);	
		        	}
		        }
		        else if (nItem.isStore())
		        {
		        	inflater.inflate(R.menu.store_context_menu, menu);
		        	menu.setHeaderTitle(nItem.getTitle());
		        	if (!((BaseItem)item).isShareable())
		        	{
		        		menu.removeItem(R.id.share_story);	
		        	}
		        	
		        }
		        else if (nItem.isSoccerContent() || nItem.isFootballContent())
		        {
		        	inflater.inflate(R.menu.match_context_menu, menu);
		        	menu.setHeaderTitle(nItem.getTitle());	
		        	if (nItem.isSaved())
		        	{
		        		menu.removeItem(R.id.save_story);
		        	}
		        	else
		        	{
		        		menu.removeItem(R.id.remove_story);
		        	}
		        	if (! ((BaseItem)item).isShareable())
		        	{
		        		menu.removeItem(R.id.share_story);	
		        	}
		        }
				else
				{
		        	// Default headline menu: report_error is always dropped, and playvideo stays
		        	// only for video items.
		        	inflater.inflate(R.menu.headlines_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					menu.removeItem(R.id.report_error);
					if (!nItem.isVideo())
					{
						menu.removeItem(R.id.playvideo);
					}
		        	
		        	// Only the read-state toggle that applies stays in the menu.
		        	if (nItem.isStoryRead())
		        	{
		        		menu.removeItem(R.id.mark_item_read);
		        	}
		        	else
		        	{
		        		menu.removeItem(R.id.mark_item_unread);
		        	}
		        	
		        	// Items that cannot be saved lose both the save and the remove entries.
		        	if (nItem.isSavable())
		        	{
			        	if (nItem.isSaved())
			        	{
			        		menu.removeItem(R.id.save_story);
			        	}
			        	else
			        	{
			        		menu.removeItem(R.id.remove_story);
			        	}
		        	}
		        	else
		        	{
		        		menu.removeItem(R.id.save_story);
		        		menu.removeItem(R.id.remove_story);
		        	}
		        	
		        	if (! ((BaseItem)item).isShareable())
		        	{
		        		menu.removeItem(R.id.share_story);	
		        	}
				}
			}
		}
	}
	
	/**
	 * Photos open the full-image viewer, other content items open the detail view, and ads open
	 * through ContentUtils.showAd. Only the edit-favorites and add-feed action ids do something.
	 * The method returns true for every item, including rows it does not act on.
	 */
	public boolean onItemClicked(Object item)
	{
		if (item instanceof BaseItem)
        {
			if (((BaseItem)item).isPhoto())
			{
				ContentUtils.viewFullImages(mContext,item, this);
			}
			else
			{
				ContentUtils.viewItemDetail(mContext, item, this);
			}
        }
		else if (item instanceof AdvertisingItem)
		{
			ContentUtils.showAd(mContext, (AdvertisingItem)item);
		}
        else if (item instanceof ListActionItem)
        {
        	ListActionItem lItem = (ListActionItem)item;
        	if (lItem.Id.equals(ACTION_EDIT_FAVS))
        	{
        		Intent intent = new Intent(mContext, BrowseActivity.class);
        		mContext.startActivity(intent);	
        	}
        	else if (lItem.Id.equals(ACTION_ADD_FEED))
        	{
        		Intent intent = new Intent(mContext, com.handmark.mpp.AddFeedActivity.class);
        		// AddFeedActivity reads the controller class name, layout and bookmark id from
        		// these extras. ParentId carries the bookmark the new feed belongs to.
        		intent.putExtra("ACTIVITYCONTROLLER","com.handmark.mpp.controller.activity.AddAtomFeed");
        		intent.putExtra("LAYOUT_ID", R.layout.add_feed);
        		intent.putExtra("BOOKMARK_ID", lItem.ParentId);
        		mContext.startActivity(intent);	
        	}
        }
		return true;
	}
	
	/**
	 * Returns true only when the menu id was acted on. view_details and readitem reuse the click
	 * path and return its result.
	 */
	public boolean onMenuItemSelected(MenuItem item, Object argItem)
	{
		boolean bHandled = false;
		if (item.getItemId() == R.id.view_details ||
            item.getItemId() == R.id.readitem)
		{
			bHandled = onItemClicked(argItem);
		}
		else if (item.getItemId() == R.id.share_stock ||
                 item.getItemId() == R.id.share_story)
		{
			Utils.ShareStory(mContext, (BaseItem)argItem);
			bHandled = true;
		}
		else if (item.getItemId() == R.id.save_story||
				 item.getItemId() == R.id.remove_story)
        {
        	// Both save_story and remove_story go to the same ContentUtils.SaveStory call with
        	// this adapter's bookmark id.
        	ContentUtils.SaveStory(mContext, (BaseItem)argItem, mBookmarkId);
        	bHandled = true;
        }
		else if (item.getItemId() == R.id.playvideo)
        {
        	
        	// With a null video URL nothing happens and false is returned. Otherwise the
        	// full-story view is reported first, then YouTube items open in the browser and other
        	// items play directly.
        	String url = ((BaseItem)argItem).getVideoUrl();
        	if (url != null)
        	{
        		((BaseItem)argItem).reportFullStoryView();
        		if (((BaseItem)argItem).isYouTube())
        		{
        			ContentUtils.openInBrowser(mContext, (BaseItem)argItem);
        			bHandled = true;
        		}
        		else
        		{
        			ContentUtils.playVideo(mContext, url);
        			bHandled = true;
        		}
        	}
        }
		return bHandled;
	}

	public boolean isCustomAdapter()
	{
		return false;
	}
	/**
	 * Default hooks: no container settings. Subclasses that return true here also configure the
	 * layout.
	 */
	public boolean providesContainerSettings() {return false;}
	public void configureContainer(ViewGroup layout) {}
	
	public String getBookmarkId()
	{
		return mBookmarkId;
	}
	
	public boolean usesCustomSort()
	{
		return mCustomSortDefined;
	}
	
	/**
	 * Sorts the whole row list, ads and separators included, so the comparator must accept any row
	 * type.
	 */
	public void applyCustomSort(Comparator<Object> comparator)
	{
		Collections.sort(mItems, comparator);
		mCustomSortDefined = true;
	}
	
	/**
	 * Builds a comma-separated list of ids for the content rows only, in the current order. For
	 * example, items with ids a and b give "a,b". An empty list gives "".
	 */
	public String getItemsOrder()
	{
		StringBuilder sbOrder = new StringBuilder();
    	for (Object item: mItems)
        {
            if (item instanceof BaseItem)
            {
            	if (sbOrder.length() > 0)
            	{
            		sbOrder.append(",");
            	}
            	sbOrder.append(((BaseItem)item).getId());
            }
        }
		return sbOrder.toString();
	}
	
	public int getInitialDisplayIndex()
	{
		return mInitialDisplayIndex;
	}
	public int getContentItemCount()
	{
		return mContentItemCount;
	}
	
	public boolean getDisplayCatImages()
	{
		return mDisplayCatImg;
	}
	
	/**
	 * "GMORE" leaves the list untouched. With bRefreshData, ads now in the list are kept in mAds
	 * for insertAds to reuse. Without it, mAds ends empty and insertAds fetches fresh ads.
	 */
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		if (mBookmarkId.equals("GMORE")) return;
		
		mAds.clear();
		if ( bRefreshData )
		{
			// Ads must be collected before mItems.clear below, or they would be lost.
			for (Object item: mItems)
	        {
	            if (item instanceof AdvertisingItem)
	            {
	            	mAds.add((AdvertisingItem)item);
	            }
	        }
		}
		
		
		mCustomSortDefined = false;
		
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
    	mItems.clear();
	
    	Diagnostics.d(TAG, "update Available items:" + mBookmarkId + " " + mBookmarkLabel);
    	if (mItemsCache != null ) 
    	{
    		if (mLimitFeedId.length() > 0 )
	    	{
	    		ArrayList<BaseItem> items = mItemsCache.getItems();
	    		// Null entries are skipped, and only items from the limiting feed are kept.
	    		for (BaseItem s : items)
	    		{
	    			if (s != null && s.getFeedId().equals(mLimitFeedId))
					{
	    				mItems.add(s);
					}
	    		}
	    	}
	    	else
	    	{
	    		ArrayList<BaseItem> items = mItemsCache.getItems();
	    		for (BaseItem s : items)
	    		{
	    			if (s != null)
	    			{
	    				mItems.add(s);
	    			}
	    		}
	    	}	
    	}
    	// Counted before any separators, ads or the empty placeholder are added, so the
    	// placeholder never counts as content.
    	mContentItemCount = mItems.size();	    	
    	Diagnostics.d(TAG, "update Available items:" + mItems.size());
	    	
    	if ( mItems.size() == 0 )
		{
    		// May add a "loading" action row, so an empty rebuild can still end with one row.
    		onEmptyBookmarkItem();
		}
	}

	public boolean usesListItemDivider()
	{
		return true;
	}
	/**
	 * Walks the rows and inserts a GroupSeparator before each content item whose day differs from
	 * the previous content item's day. Inserting at i pushes the item to i+1. The next pass sees
	 * the same item again, now on curDate's day, so it is not given a second separator.
	 */
	public void insertDateSeparators()
	{
		if (com.handmark.mpp.data.Configuration.articleDateGroupsEnabled())
		{
			// Start value used as "no previous day" for the comparison with the first item.
			Date curDate = Utils.MaximumDate;
			
			for (int i = 0; i < mItems.size(); ++i)
			{
				Object item = mItems.get(i);
		        if (item instanceof BaseItem)
		        {
		        	BaseItem sItem = (BaseItem)item;
		        	Date dt = new Date(sItem.getTimestampLong());
		        	if (!Utils.isSameDay(curDate, dt))
		        	{
		        		String label;
		        		if (Utils.isToday(dt))
		        		{
		        			label = mContext.getString(R.string.today);
		        		}
		        		else
		        		{
		        			label = Utils.formatDateSeparator(mContext, dt);
		        		}
		        		
		        		// Trace: with [A today, B yesterday], a separator goes in at 0 and counts,
		        		// giving [S,A,B] and mFirstContentItemIndex 1. Then B at index 2 gets a
		        		// separator that does not count.
		        		if (i < 2)
		        		{
		        			++mFirstContentItemIndex;
		        		}
		        		
		        		mItems.add(i, new GroupSeparator(label));
		        		curDate = dt;
		        	}
		        }
			}
		}
	}
	/**
	 * Does nothing in airplane mode or when article ads are off. Otherwise the first ad goes after
	 * a set number of content items, further ads follow every ads_articles_show_every content
	 * items, and at most ads_articles_show_max ads are placed. If the list already holds an ad at
	 * the start point, the existing ads are only counted and refreshed, so a second call adds no
	 * duplicates.
	 */
	public void insertAds()
	{
		Diagnostics.i(TAG, "insertAds " + mBookmarkId );
		if (!Configuration.AirplaneMode)
		{
			AppSettings appSettings = AppSettings.getInstance();
			if (appSettings.ads_articles_show())
			{
				int offset = 0;
				int adCount = 0;

				// initial_offset is the setting minus one, and the scan loop consumes content
				// items until it drops below zero. Example: setting 3 on [S,A,B,C,D] consumes A, B
				// and C and stops with offset 4, so the first ad goes before D.
				int initial_offset = appSettings.ads_articles_show_offset() - 1;
				int max_count = appSettings.ads_articles_show_max();
				
				int pos = 0;
				// A setting of 0 gives -1 and skips the scan, placing the first ad at index 0.
				// Reaching an existing ad stops the scan with offset on that ad.
				while (initial_offset >= 0 && pos < mItems.size())
				{
					Object item = mItems.get(pos++);
					if (item instanceof AdvertisingItem)
					{
						break;
					}
					if (item instanceof BaseItem)
					{
						--initial_offset;
					}
					// ListActionItem rows do not advance offset.
					if (!(item  instanceof ListActionItem))
					{
						++offset;
					}
				}
				
				// The else branch runs when the start point is past the end or is already an ad.
				if (mItems.size() > offset && !(mItems.get(offset) instanceof AdvertisingItem))
				{
					int idx = offset;
					while (adCount < max_count && idx < mItems.size())
					{
						AdvertisingItem adItem = null;
						// Reused ads are taken from the front of mAds, and expired ones are reset
						// for this bookmark before reuse.
						if (mAds.size() > 0)
						{
							adItem = mAds.remove(0);
							if (adItem != null)
							{
								if (adItem.isExpired())
								{
									adItem.reset(mBookmarkId);
								}
							}
						}
			
						if (adItem == null)
						{
							adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId,1);
	                        adItem.setAdPosition("body");
						}
						
						// An ad at index 0 sits ahead of all content, so it counts toward
						// mFirstContentItemIndex.
						if (idx == 0)
						{
							++mFirstContentItemIndex;
						}
						
						mItems.add(idx++, adItem);
						++adCount;
						// Skips freq content items after the ad just placed. Example: every=2
						// moves past two content items, and any separators between them, before
						// the next ad. The loop stops at the list end, so this loop never appends
						// an ad after the last row.
						int freq = appSettings.ads_articles_show_every();
						while (freq > 0 && idx < mItems.size())
						{
							Object item = mItems.get(idx++);
							if (item instanceof BaseItem)
							{
								--freq;
							}
						}
					}
					// Reused ads that were not placed are discarded here.
					mAds.clear();
				}
				else
				{
					for (Object item: mItems)
					{
						if (item instanceof AdvertisingItem)
						{
							AdvertisingItem adItem = (AdvertisingItem)item;
							++adCount;
							if (adItem.isExpired())
							{
								adItem.reset(mBookmarkId);
							}
						}
					}	
				}
					
				
				// If ads are allowed but none ended up in the list, one ad is appended at the end.
				// Example: 2 items with a start setting of 3 leave offset at 2, which is not
				// inside the list.
				if (max_count > 0 && adCount == 0)
				{
					AdvertisingItem adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId,1);
                    adItem.setAdPosition("body");
					mItems.add(adItem);
				}
			}	
		}
	}
	
	public void clear()
	{
		mItems.clear();
	}
	/**
	 * location must be between 0 and getCount(), as for ArrayList.add.
	 */
	public void insertItem( int location, Object item )
	{
		mItems.add(location, item);
	}
	public boolean containsItem(Object item)
    {
    	return mItems.contains(item);
    }
	public int getCount()
    {
    	return mItems.size();
    }
    
    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public Object getItem(int position)
    {
    	Object item = null;
    	if (position >= 0 && position < mItems.size())
    	{
    		item = mItems.get(position);
    	}
    	return item;
    }
    
    /**
     * Returns 0 both for the first row and for an item that is not in the list.
     */
    public int getItemPosition(Object item)
    {
    	int iPos = 0;
    	if (mItems.contains(item))
		{
			iPos = mItems.indexOf(item);
		}
    	return iPos;
    }
    
    /**
     * Gives the item's position within the cache's own items, not its row index here, which also
     * counts separators and ads.
     */
    public int getItemAdapterPosition(Object item)
    {
    	int iPos = 0;
    	if (mItemsCache != null)
    	{
    		iPos = mItemsCache.getItemPosition(item);
    	}
    	return iPos;
    }
    
    /**
     * The checks run in the order photo, audio, store, soccer score. Other content rows map
     * NewsItemViewer 1 to 7 onto a HEALINES code. Every other row type and layout gets 0.
     */
    public int getItemViewType(int position)
    {
    	Object item = getItem(position);
    	if (item instanceof BaseItem)
        {
        	BaseItem nItem = (BaseItem)item;
        	if (nItem.isPhoto()) return PHOTO_VIEW;
        	else if (nItem.isAudio())return AUDIO_VIEW;
        	else if (nItem.isStore())return STORE_VIEW;
        	else if (nItem.isSoccerScore())return SPORT_SCORE_VIEW;
        	else 
        	{	
        		switch (NewsItemViewer)
        		{	
        			case 1: return HEALINES1_VIEW;
        			case 2: return HEALINES2_VIEW;
        			case 3: return HEALINES3_VIEW;
        			case 4: return HEALINES4_VIEW;
        			case 5: return HEALINES5_VIEW;
        			case 6: return HEALINES6_VIEW;
        			case 7: return HEALINES7_VIEW;
        		}
        	}
        }
    	return 0;
    }
	
	/**
	 * Ids are plain positions, so a row's id changes whenever rows are inserted before it.
	 */
	public long getItemId(int position)
	{
		return position;
	}
	
    /**
     * Separators and action rows are disabled, so not all items are enabled.
     */
    public boolean areAllItemsEnabled()
    {
    	return false;
    }
    
    /**
     * Content rows are enabled. Ads are enabled too, except MPP ads without a click URL.
     * Separators, action rows and out-of-range positions are disabled.
     */
    public boolean isEnabled(int position)
    {
    	boolean enabled = false;
    	Object item = getItem(position);
    	if (item instanceof BaseItem)
        {
    		enabled = true;
        }
        else if (item instanceof AdvertisingItem)
        {
        	AdvertisingItem adItem = (AdvertisingItem)item;
        	enabled = true;
        	if (adItem.isMppAd())
        	{
        		enabled = (adItem.AdImageClickUrl.length() > 0);
        	}
        }
    	return enabled;
    }
	
	/**
	 * Content rows go to the first matching specialised static getView, so the order of checks
	 * decides which one wins when several kinds match. If none matches or one returns null,
	 * createNewsItemViewer draws the row. A recycled view is reused only when it has the expected
	 * id or class. A null item is logged and gives a null view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
    {	
        Object item = getItem(position);
        
        View newView = null;
        if (item == null)
        {
        	Diagnostics.e(TAG, "item at position[" + position + "] is NULL");
        }
        
        if (item instanceof BaseItem)
        {             
            BaseItem nItem = (BaseItem)item;
            if (nItem.isPhoto())
            {
            	newView = PhotosListAdapter.getView(item, this, convertView, position);
            }
            else if (nItem.isAudio())
            {
            	newView = AudioListAdapter.getView(item, this, convertView, position);
            }
        	else if (nItem.isStore())
        	{
        		newView = StoreListAdapter.getView(item, this, convertView, position);
        	}
            else if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency())
            {
            	newView = MarketListAdapter.getView(item, this, convertView, position);
            }
            else if (nItem.isLocation())
            {
            	newView = WeatherListAdapter.getView(item, this, convertView, position);
            }
            else if (nItem.isMovie())
           	{
            	newView = MovieListAdapter.getView(item, this, convertView, position);
           	}
            else if (nItem.isTheater())
          	{
           		newView = TheaterListAdapter.getView(item, this, convertView, position);
          	}
            else if (nItem.isSoccerScore())
            {
            	newView = SoccerScoresAdapter.getView(item, this, convertView, position);
            }
            else if (nItem.isFootballGame())
            {
            	newView = FootballScoresAdapter.getView(item, this, convertView, position);
            }
            else if (nItem.isFootballSchedule())
            {
            	newView = FootballScheduleAdapter.getView(item, this, convertView, position);
            }
            else if (nItem.isSchedule())
            {
            	// Schedule rows always use the layout-1 view, and Twitter rows always use layout
            	// 7, whatever NewsItemViewer is.
            	newView = NewsItems1Adapter.getView(nItem, this, position, convertView, parent);  
            }
            else if (nItem.isTwitter())
            {
            	newView = NewsItems7Adapter.getView(nItem, this, position, convertView, parent);  
            }
            else if (nItem.isCustom())
            {
            	newView = CustomDataManager.getInstance().getView(nItem.getAttributes(),mContext,nItem, position, convertView, parent);
            }
            if (newView == null)
            {
            	newView = createNewsItemViewer(nItem, position, convertView, parent);
            }
        }
        else if (item instanceof ListActionItem )
        {
        	ListActionItem aItem = (ListActionItem)item;
        	if (aItem.Id.equals(ACTION_ADD_ITEM))
        	{
        		if (convertView != null && convertView.getId() == R.id.action_item)
                {
        			newView = convertView;
                }
                else
                {
                	LayoutInflater layout = LayoutInflater.from(mContext);
                	newView = layout.inflate(R.layout.action_item, null);
                }
        		
        		// An IconId of -1 keeps the icon the layout already has.
        		if (aItem.IconId != -1)
        		{
	        		ImageView iView = (ImageView)newView.findViewById(R.id.icon);
	        		iView.setImageResource(aItem.IconId);
        		}
        		TextView tView = (TextView)newView.findViewById(R.id.label);
        		tView.setText(aItem.Label);
        		
        	}
        	else
        	{
        		// Other action rows, such as the loading placeholder, are drawn as a plain centred
        		// TextView 58 dp high, converted to pixels by Utils.getPixels.
        		if (convertView != null && convertView instanceof TextView)
                {
                    newView = convertView;
                }
                else
                {
                    newView = new TextView(mContext);
                    ((TextView)newView).setTextSize(20);
                    ((TextView)newView).setHeight(Utils.getPixels(mContext, 58));
                    ((TextView)newView).setGravity(Gravity.CENTER);
                    int color = mContext.getResources().getColor(R.color.color_window_text);
                    ((TextView) newView).setTextColor(color);
                }
                ((TextView)newView).setText(aItem.Label);
        	}
        }
        else if (item instanceof AdvertisingItem)
        {
            AdvertisingItem adItem = (AdvertisingItem)item;
            
            AdView adView = null;
            if (convertView != null && convertView instanceof AdView)
            {
            	adView = (AdView)convertView;
            }
            else
            {
            	adView = new AdView(mContext);
            }
                
            // Ads that are neither MPP nor Xad ads are reset on each bind before the view is
            // built.
            if (!adItem.isMppAd() && !adItem.isXadAd())
            {
                adItem.reset(null);
            }
            
            adView.setAdPlacement(1);
            adView.createAdView(adItem, "");
            newView = adView;
        }
        else if (item instanceof GroupSeparator )
        {
        	GroupSeparator sItem = (GroupSeparator)item;
        	// A recycled view is reused only if it is a group separator layout. Otherwise a new
        	// one is inflated.
        	if (convertView != null && convertView.getId() == R.id.group_separator)
            {
    			newView = convertView;
            }
            else
            {
            	LayoutInflater layout = LayoutInflater.from(mContext);
            	newView = layout.inflate(R.layout.group_separator, null);
            }
    		TextView tv = (TextView)newView.findViewById(R.id.group_label);
    		tv.setText(sItem.Label);
        }
        
        return newView;
    }
	
	/**
	 * Adds a "loading headlines" action row only when the cache exists, is stale and is not the
	 * saved-items bookmark. In every other case the list stays empty.
	 */
	public void onEmptyBookmarkItem()
    {
    	if (mItemsCache != null && mItemsCache.isStale())
    	{
    		if (!mItemsCache.Id.equals("GSAVED"))
        	{
    	    	String label = mContext.getResources().getString(R.string.loading_headlines);
    	    			
        		ListActionItem actionNoData = new ListActionItem(mBookmarkId,
	    				ACTION_NO_DATA,
	    				label, -1);
        		mItems.add(actionNoData);
        	}
    	}
    }
	
	// imagedownloadcallback
	public void onImageReady(Enclosure item)
	{
		// The callback may arrive off the UI thread, so the view update is posted through the
		// handler. Without initHandler the image is never shown.
		if (mHandler != null)
		{
			mHandler.post(new setThumbnail(item));
		}
	}
	public void onImageError(Enclosure item, int errorcode) {}
	/**
	 * Overridable step that shows a ready bitmap. Only ImageView targets are handled, and they are
	 * made visible.
	 */
	protected void onImageReady(View view, Bitmap bitmap)
	{
		if (view instanceof ImageView)
  	    {
  	    	ImageView imageView = (ImageView)view;
  	    	imageView.setImageBitmap(bitmap);
  	    	imageView.setVisibility(View.VISIBLE);
  	    }
	}
	
	/**
	 * Runs on the handler's thread. It detaches the listener, then draws the bitmap only if the
	 * view's tag still equals the enclosure's item id. A recycled row may by then show another
	 * item, and this check keeps the stale image off it. The tag must be a non-null String.
	 */
	class setThumbnail implements Runnable
	{
		Enclosure mEnclosure;
		setThumbnail(Enclosure item)
		{
			mEnclosure = item;
		}
		
		public void run()
		{
			if (mEnclosure != null)
        	{
	        	View view = mEnclosure.imageView;
	        	mEnclosure.setImageReadyListener(null, null);
	        	if (view != null && ((String)view.getTag()).equals(mEnclosure.getItemId()))
	        	{
	        		Bitmap bitmap = mEnclosure.getBitmap();
	    	    	if (bitmap != null)
	    	    	{
	    	    		onImageReady(view, bitmap);
	    	    	}
	        	}
        	}
		}
	}
	
	/**
	 * Refreshes the parent adapter, not this one, on the handler's thread. Nothing happens if
	 * there is no handler or no parent.
	 */
	public void onChange()
	{
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
			  		if (mParentAdapter != null)
			  		{
			  			Diagnostics.d(TAG, "INVALIDATING ITEMS");
			  			mParentAdapter.notifyDataSetChanged();
			  		}
				}
			});
		}
	}
	/**
	 * Audio playback has ended, so this adapter's rows are invalidated and rebuilt with the new
	 * play state.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		notifyDataSetInvalidated();
	}

	
	/**
	 * Resolves duplicate items first, then draws the row with the static getView of the layout
	 * given by NewsItemViewer. An unknown layout is logged and falls back to layout 1.
	 */
	protected View createNewsItemViewer(BaseItem nItem, int position, View convertView, ViewGroup parent)
    {
    	if (nItem.isDupItem())
    	{
    		nItem = nItem.resolveDupItem();
    	}
    	
    	View view = null;
    	switch (NewsItemViewer)
		{
			
			case 1: view = NewsItems1Adapter.getView(nItem, this, position, convertView, parent);  break;
			case 2: view = NewsItems2Adapter.getView(nItem, this, position, convertView, parent);  break;
			case 3: view = NewsItems3Adapter.getView(nItem, this, position, convertView, parent);  break;
			case 4: view = NewsItems4Adapter.getView(nItem, this,  position, convertView, parent);  break;
			case 5: view = NewsItems5Adapter.getView(nItem, this,  position, convertView, parent);  break;
			case 6: view = NewsItems6Adapter.getView(nItem, this,  position, convertView, parent);  break;
			case 7: view = NewsItems7Adapter.getView(nItem, this,  position, convertView, parent);  break;
			default: 
			{
				Diagnostics.e(TAG, "UNKNOWN ItemsViewer! = " + NewsItemViewer);
				view = NewsItems1Adapter.getView(nItem, this,  position, convertView, parent);  
				break;
			}
		}	
    	return view;
    }
	
	/**
	 * An unknown id gives a null bookmark and so a null adapter.
	 */
	public static BaseItemsAdapter createItemsAdapter(Context context, BaseAdapter parent, String id) 
	{
		return createItemsAdapter(context, parent, GroupDataCache.getInstance().getBookmarkById(id));
	}
	
	/**
	 * A non-zero itemsviewer layout on the bookmark overrides every type-specific adapter.
	 * Otherwise the first matching bookmark type picks the subclass. Bookmarks of no listed type
	 * get the app-wide layout adapter. A null bookmark gives null.
	 */
	public static BaseItemsAdapter createItemsAdapter(Context context, BaseAdapter parent, Bookmark bookmark) 
	{
		BaseItemsAdapter adapter = null;
		if ( bookmark != null)
		{
			int itemviewer = bookmark.itemsviewer_layout();
			if (itemviewer != 0)
			{	
				adapter = getAdapterFromItemsv(context, bookmark.Id, parent, itemviewer);
			}
			else
			{
				if (bookmark.isPhoto())
				{
					adapter = new PhotosListAdapter(context, bookmark.Id, parent, 0);
				}
				else if (bookmark.isAudio())
				{
					adapter = new AudioListAdapter(context, bookmark.Id, parent, 0);
				}
				else if (bookmark.isStore())
				{
					adapter = new StoreListAdapter(context, bookmark.Id, parent, 0);
				}   
				else if ( bookmark.isLocation()) 
	        	{
					adapter = new WeatherListAdapter(context, bookmark.Id, parent, 0);
	        	}
				else if ( bookmark.isMovie()) 
	        	{
	        		adapter = new MovieListAdapter(context, bookmark.Id, parent, 0);
	        	}
				else if ( bookmark.isTheater()) 
	        	{
	        		adapter = new TheaterListAdapter(context, bookmark.Id, parent, 0);
	        	}
				else if (bookmark.isMarket() || bookmark.isStock() || bookmark.isCommodity() || bookmark.isCurrency())
				{
	        		adapter = new MarketListAdapter(context, bookmark.Id, parent, 0);
				}
				else if (bookmark.isSoccerMatchesTeam())
				{
					// The last argument differs by soccer bookmark kind: team 2, week 1, stage 3.
					adapter = new com.handmark.mpp.widget.SoccerScoresAdapter(context, bookmark.Id, parent, 0, 2);
				}
	        	else if (bookmark.isSoccerMatchesWeek())
	        	{		
	        		adapter = new com.handmark.mpp.widget.SoccerScoresAdapter(context, bookmark.Id, parent, 0, 1);
	        	}
	        	else if (bookmark.isSoccerMatchesStage())
	        	{		
	        		adapter = new com.handmark.mpp.widget.SoccerScoresAdapter(context, bookmark.Id, parent, 0, 3);
	        	}
	        	else if (bookmark.isSoccerTeams())
	        	{		
	        		adapter = new com.handmark.mpp.widget.SoccerStandingsAdapter(context, bookmark.Id, parent, 0);
	        	}
	        	else if (bookmark.isFootballSchedule())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballScheduleAdapter(context, bookmark.Id, parent, 0, 0);
	        	}
	        	else if (bookmark.isFootballGame())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballScoresAdapter(context, bookmark.Id, parent, 0, 1);
	        	}
	        	else if (bookmark.isFootballTeams())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballStandingsAdapter(context, bookmark.Id, parent, 0);
	        	}
	        	else if (bookmark.isFootballDepthChart())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballDepthChartAdapter(context, bookmark.Id, parent, 0);
	        	}
	        	else if (bookmark.isFootballRoster())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballRosterAdapter(context, bookmark.Id, parent, 0);
	        	}	
	        	else if (bookmark.isFootballStatsTeam())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballStatsTeamAdapter(context, bookmark.Id, parent, 0);
	        	}
	        	else if (bookmark.isFootballStatsPlayer())
	        	{		
	        		adapter = new com.handmark.mpp.widget.FootballStatsPlayerAdapter(context, bookmark.Id, parent, 0);
	        	}
		       	else if ( bookmark.isSchedule())
	       		{
		       		adapter = new ScheduleListAdapter(context, bookmark.Id, parent, 0);
	       		}
		       	else if (bookmark.isSaved())
		       	{
		       		adapter = new SavedItemsAdapter(context, bookmark.Id, parent, 0);
		       	}
		       	else if (bookmark.isCustom())
		       	{
		       		adapter = new CustomItemsAdapter(context, bookmark.Id, parent, 0);
		       	}	
        		else
        		{
        			adapter = getAdapterFromItemsv(context, bookmark.Id, parent, itemviewer);
        		}
			}
		}
     
		return adapter;
	}
	
	/**
	 * An itemviewer of 0 uses the app-wide setting. Values 1 to 7 map to the matching NewsItems
	 * adapter and 8 to the gateway viewer. Any other value is logged and falls back to
	 * NewsItems1Adapter.
	 */
	private static BaseItemsAdapter getAdapterFromItemsv(Context context, String id, BaseAdapter parent, int itemviewer) 
	{	
		BaseItemsAdapter adapter = null;
		if (itemviewer == 0)
		{
			itemviewer = AppSettings.getInstance().itemsviewer_layout();	
		}
			
		switch (itemviewer)
		{
			case 1: adapter = new NewsItems1Adapter(context, id,  parent, 0);  break;
			case 2: adapter = new NewsItems2Adapter(context, id,  parent, 0);  break;
			case 3: adapter = new NewsItems3Adapter(context, id,  parent, 0);  break;
			case 4: adapter = new NewsItems4Adapter(context, id,  parent, 0);  break;
			case 5: adapter = new NewsItems5Adapter(context, id,  parent, 0);  break;
			case 6: adapter = new NewsItems6Adapter(context, id,  parent, 0);  break;
			case 7: adapter = new NewsItems7Adapter(context, id,  parent, 0);  break;
			case 8: adapter = new com.handmark.gateway.widget.GatewayItemViewer1(context, id,  parent, 0);  break;
			default: 
			{
				Diagnostics.e(TAG, "UNKNOWN ItemsViewer! = " + itemviewer);
				adapter = new NewsItems1Adapter(context, id,  parent, 0);  
				break;
			}
		}	
		return adapter;
	}
	
	
}
