/*
 * Builds the channel grid for a list: updateAvailableItems groups bookmarks into LayoutContainer
 * rows, three per row in landscape and two in portrait, and stores them in the base adapter's
 * mItems; getView fills up to three panes of a row view with each bookmark's label, color overlay
 * and channel number. doSearchWithQuery fills mFilterItems and rebuilds the rows under csLock.
 * setCache switches to a mode without the search, reading-list and more-channels entries, where
 * every bookmark is shown and taps open channel info instead of selecting the channel. When no row
 * results, a single no-data item fills the rest of the list height.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;

public class GatewayChannelAdapter extends BaseItemsAdapter {
	private static final String TAG = "mpp:GatewayChannelAdapter";
	private GroupDataCache mCache = null;
	private NavigatorInterface mNavigator = null;
	/**
	 * Returned by getItem for position -1; nothing in this class assigns it.
	 */
	private Object mCurContextItem = null;
	/**
	 * Search results; when non-empty, or whenever a cache is set, updateAvailableItems builds the
	 * rows from this list instead of the children of bookmark G000.
	 */
	private ArrayList<Bookmark> mFilterItems = new ArrayList<Bookmark>();
	/**
	 * The three layout flags are read once at construction, so a rotation needs a new adapter to
	 * change row width and padding.
	 */
	private boolean mIsLargeDevice = Configuration.isLargeLayout();
	private boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	private boolean mIsPortrait = Configuration.isPortrait();
	/**
	 * True until setCache is called; also decides whether a tap selects the channel or shows its
	 * info.
	 */
	private boolean mIncludeSearch = true;
	/**
	 * Guards doSearchWithQuery only; updateAvailableItems called from elsewhere does not take this
	 * lock.
	 */
	private Object csLock = new Object();
	
	/**
	 * Leaves mNavigator null and builds no rows; setNavigator must run before any view is bound,
	 * since getView and the click listener call the navigator.
	 */
	public GatewayChannelAdapter(final Context context) {
		super(context, null, null, 0);
	}
	
	public GatewayChannelAdapter(final Context context, final NavigatorInterface navigator) {
		super(context, null, null, 0);
		// Building rows before storing the navigator is fine because updateAvailableItems does not
		// use it.
		updateAvailableItems(false, false);
		mNavigator = navigator;
	}
	
	public boolean usesListItemDivider(){
		return false;
	}
	
	public void setNavigator(final NavigatorInterface navigator) {
		mNavigator = navigator;
	}
	
	/**
	 * Does not rebuild the rows; with a cache set the source is mFilterItems even when it is
	 * empty, so the grid holds only the no-data item until a search fills it.
	 */
	public void setCache(final GroupDataCache cache) {
		mIncludeSearch = false;
		mCache = cache;
	}
	
	/**
	 * Does not rebuild or notify; the next updateAvailableItems without a cache falls back to the
	 * G000 children.
	 */
	public void resetSearchFilter() {
		mFilterItems.clear();
	}
	
	/**
	 * Case-insensitive substring match on each Label, so "sp" matches "Sports" and an empty query
	 * matches everything; filterBy must not be null. Without a cache, a query matching nothing
	 * leaves mFilterItems empty and the rebuild shows all G000 children again.
	 */
	public void doSearchWithQuery(final String filterBy) {
		synchronized (csLock) {
			Diagnostics.d(TAG, "doSearchWithQuery text="+filterBy);
			String s = filterBy.toLowerCase();
			
			mFilterItems.clear();
			final ArrayList<Bookmark> bookmarks;
			if (mCache != null) {
				bookmarks = new ArrayList<Bookmark>();
				final int count = mCache.getBookmarkCount();
				for (int i = 0; i < count; i++) {
					final Bookmark bItem = mCache.getBookmarkItem(i);
					// In cache mode only category leaves are searched.
					if (bItem.isCatLeaf()) {
						bookmarks.add(bItem);
					}
				}
			} else {
				final Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById("G000");
				bookmarks = bookmark.getChildBookmarks(); 
			}

			for(final Bookmark bItem : bookmarks){
				if (bItem.Label.toLowerCase().contains(s)) {
					mFilterItems.add(bItem);
				}
			}
			
			updateAvailableItems(false, false);
			notifyDataSetChanged();
		}
	}

	/**
	 * Each row is added once it reaches its width and curLayout is set to null, then recreated on
	 * the next bookmark. Example in landscape with five shown bookmarks: rows of three and two,
	 * the last added after the loop.
	 */
	public void updateAvailableItems(final boolean bRefreshData, final boolean bInsertAds) {
		LayoutContainer curLayout = new LayoutContainer();
		mItems.clear();
		
		final ArrayList<Bookmark> bookmarks;
		if (mFilterItems.size() > 0 || mCache != null){
			bookmarks = mFilterItems;
		} else {
			final Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById("G000");
			bookmarks = bookmark.getChildBookmarks();
		}
		
		// The search bookmark goes first and the reading list and more-channels entries go last,
		// on whichever list was chosen above.
		if (mIncludeSearch) {
			Bookmark bookmark = GroupDataCache.getInstance().getSearchBookmark();
			if (bookmark != null) {
				bookmark.parseColor("cf3428");
				bookmarks.add(0, bookmark);
			}
			bookmark = GroupDataCache.getInstance().getBookmarkById("GREADINGLIST");
			if (bookmark != null) {
				bookmark.parseColor("cf3428");
				bookmarks.add(bookmark);
			}
			final Bookmark saveBookmark = new Bookmark("GMORECHANNELS", mContext.getString(R.string.add_feed_progress), "FNONE");
			saveBookmark.parseColor("7777777");
			bookmarks.add(saveBookmark);
		}
		
		for(final Bookmark bItem : bookmarks){
			if (curLayout == null) {
				curLayout = new LayoutContainer();
			}

			// Parsed as cache-set OR ((has feeds OR custom) AND not saved): in cache mode every
			// bookmark is shown, otherwise saved ones and ones without feeds that are not custom
			// are skipped.
			if (mCache != null || (bItem.feedsExist() || bItem.isCustom()) && !bItem.isSaved()) {
				curLayout.mItems.add(bItem);
			}
			
			if (!mIsPortrait) {
				if (curLayout.mItems.size() == 3) {
					mItems.add(curLayout);
					curLayout = null;
				}
			} else {
				if (curLayout.mItems.size() == 2) {
					mItems.add(curLayout);
					curLayout = null;
				}				
			}
		}
		if ((curLayout != null) && (curLayout.mItems.size()>0)) {
			mItems.add(curLayout);
		}
		
		// No data:
		if (mItems.size() == 0) {
			// The id "ActionNoData" is what getView matches to draw the empty message.
			final ListActionItem noChannels = new ListActionItem(null, "ActionNoData", mContext.getString(R.string.app_desc), -1);
			mItems.add(noChannels);
		}		
	}
		
	/**
	 * Rows and the no-data TextView share this one type, so a recycled view may be that TextView;
	 * getView checks the id before reusing it.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	public Object getItem(final int position) {
		if (position==-1 && mCurContextItem!=null)
			return mCurContextItem;
		else
			return super.getItem(position);
	}
	
    View.OnClickListener mOnClickPanel = new View.OnClickListener(){
		public void onClick(final View v) {
			// Tags are the Bookmark objects that getView sets on each pane's overlay.
			v.performHapticFeedback(3);
			final Object tag = v.getTag();
			if(tag instanceof Bookmark) {
				final Bookmark bItem = (Bookmark)tag;
				if (mIncludeSearch) {
					mNavigator.selectChannel(bItem.Id);
				} else {
					mNavigator.showChannelInfo(bItem, true);
				}
			}
		}
	};
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View newView = null;
		Object item = getItem(position);
		int pl = 0;
		int pr = 0;
		
		if (item instanceof LayoutContainer) {
			final LayoutContainer layoutContainer = (LayoutContainer)item;
            // A convertView with any other id is not reused and a fresh group_separator layout is
            // inflated.
            if (convertView != null && convertView.getId() == R.id.image_position_container) {
            	newView = convertView;
            } else {
            	Diagnostics.i(TAG, "inflating new view gateway_channel_layout");
                newView = mLayoutInflater.inflate(R.layout.group_separator, null);
            }            		
			
            for (int index = 0; index < 3; index++) {
                RelativeLayout pane = null;
            	
                // Index 0 is the leftmost pane, 1 the middle and 2 the right.
                if (index == 0) {
                   pane = (RelativeLayout) newView.findViewById(R.id.ad_interstitial);
                } else if (index == 1) {
                   pane = (RelativeLayout) newView.findViewById(R.id.story_position_container);
                } else if (index == 2) {
                	pane = (RelativeLayout) newView.findViewById(R.id.story_layout);
                }
                if (pane != null) {
		    		// X-large devices use raw pixel values, others convert dp through
		    		// Utils.getPixels. Example, portrait non-xlarge pane 0: left 20dp, right 10dp;
		    		// panes 1 and 2 get the mirrored 10dp and 20dp. In landscape the middle pane
		    		// is symmetric, 10 px on x-large or 5dp each side.
		    		if (mIsPortrait) {
		    			if (index == 0) {
		    				if (mIsXLargeDevice) {
		    					pl = 40;
		    					pr = 20;
		    				} else {
		    					pl = Utils.getPixels(mContext,20);
		        				pr = Utils.getPixels(mContext,10);      				
		    				}
		    			} else {
		    				if (mIsXLargeDevice) {
		    					pl = 20;
		    					pr = 40;
		    				} else {
		    					pl = Utils.getPixels(mContext,10);
		        				pr = Utils.getPixels(mContext,20);    				
		    				}
		    			}
		    		} else {
		    			if (mIsXLargeDevice) {
		    				if (index == 0) {
		    					pl = 40;
		    					pr = 20;
		    				} else if (index == 1) {
		    					pl = 10;
		    					pr = 10;
		    				} else {
		    					pl = 20;
		    					pr = 40;		    					
		    				}
		    			} else {
		    				if (index == 0) {
		    					pl = Utils.getPixels(mContext,20);
		        				pr = Utils.getPixels(mContext,10);      				
		    				} else if (index == 1) {
		    					pl = Utils.getPixels(mContext,5);
		    					pr = Utils.getPixels(mContext,5);		    					
		    				} else {
		    					pl = Utils.getPixels(mContext,10);
		        				pr = Utils.getPixels(mContext,20);    				
		    				}
		    			}
		    		}
                    pane.setPadding(pl,0,pr,0);
		    		
					final TextView tv = (TextView) pane.findViewById(R.id.channel_name);
					final Typeface typeface = GatewayNavigator.getFont();
					if (typeface != null) {
						tv.setTypeface(typeface);
					}
					
					tv.setTextSize(getTextSize());
					
					final GatewayChannelOverlay overlay = (GatewayChannelOverlay)pane.findViewById(R.id.caption);
					// Panes past the row's item count are set INVISIBLE rather than GONE so they
					// keep their space and a short last row stays aligned with full rows.
					if (index < layoutContainer.mItems.size()){
						item = layoutContainer.mItems.get(index);
						if (item instanceof Bookmark) {
							final Bookmark bItem = (Bookmark)item;
							tv.setVisibility(View.VISIBLE);
							tv.setText(bItem.Label);
							overlay.setChannelColor(bItem.getColor());
							overlay.setTag(bItem);
							
							String number = mNavigator.getChannelNumber(bItem.Id);
							final TextView tv1 = (TextView)pane.findViewById(R.id.title_count);
							// getChannelNumber must not return null; an empty string hides the
							// count view.
							if(number.length()>0){
								tv1.setText(number);
								tv1.setVisibility(View.VISIBLE);
							} else {
								tv1.setVisibility(View.GONE);
							}
						}
						overlay.setOnClickListener(mOnClickPanel);
						pane.setVisibility(View.VISIBLE);
		    		} else {
						pane.setVisibility(View.INVISIBLE);
		    		}
                }
            }
		}
		else if(item instanceof ListActionItem){
			final ListActionItem aItem = (ListActionItem)item;
			if (aItem.Id.equals("ActionNoData")) {
				final TextView tv = new TextView(mContext);
				tv.setText(aItem.Label);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(mContext.getResources().getColor(R.color.white));
				
				// Gives the message the list height left after the rows already laid out, so it
				// fills the remaining space.
				int height = parent.getHeight();
				for (int i=0; i<parent.getChildCount(); i++) {
					height -= parent.getChildAt(i).getHeight();
				}
				
				final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height);
				tv.setLayoutParams(params);
				newView = tv;
			}
		}
		// Null for any ListActionItem other than "ActionNoData".
		return newView;
	}

	/**
	 * Only x-large devices not also flagged large get 22; every other case returns 18, because the
	 * large check comes first.
	 */
	private float getTextSize() {
		float textSize = 18;
		if (mIsLargeDevice) {
			textSize = 18;
		} else if (mIsXLargeDevice) {
			textSize = 22;
		} else if (mIsPortrait) {
			textSize = 18;
		} else {
			textSize = 18;
		}
		return textSize;
	}
	
    /**
     * One grid row holding up to three bookmarks.
     */
    class LayoutContainer {
    	public ArrayList<Object> mItems = new ArrayList<Object>();
    }
}
