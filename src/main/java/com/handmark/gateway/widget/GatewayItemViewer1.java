/*
 * Turns a bookmark's flat list of story items into ListView rows, where each row is a
 * LayoutContainer that holds one to four items in a randomly picked pane layout that differs from
 * the previous row's. updateAvailableItems loads the items, buildItemsArray groups them into
 * containers, and insertAds then places advertising entries between rows, with ten rows between
 * one ad and the next. getItemViewType and getView map each container's layout type to a view type
 * and an inflated layout, and fill its panes through cached ViewHolders; onImageReady scales
 * article bitmaps into panes as they arrive. Taps on panes go through mOnClickPane to video
 * playback, full-screen photos or a story screen, and a long press records the item so that
 * getItem(-1) can return it. Landscape rows are marked by adding 10 to their layout type, and a
 * static saved layout, set through setSavedLayout, is used once by the top bookmark to choose a
 * row type.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.util.ArrayList;
import java.util.Random;

public class GatewayItemViewer1 extends BaseItemsAdapter implements View.OnCreateContextMenuListener {

    private static final String TAG = "mpp:GatewayItemViewer1";
    
    /**
     * Event name passed to EventLog.trackEvent when a pane's play button is tapped.
     */
    static final protected String play_video_direct = "play_video_direct";
    
    // setup list of layouts
    static protected Random mRandGen = new Random();
    /**
     * Candidate next layouts for each current layout type. The array for type N leaves N out, so
     * two neighbouring rows never share a layout, while mLayouts_5, used after the single-item
     * first row, allows all four. getNextLayout strips the landscape +10 before it picks, so every
     * pick is a type from 1 to 4.
     */
    static protected int [] mLayouts_1 = new int [] {2, 3, 4};
    static protected int [] mLayouts_2 = new int [] {1, 3, 4};
    static protected int [] mLayouts_3 = new int [] {1, 2, 4};
    static protected int [] mLayouts_4 = new int [] {1, 2, 3};
    static protected int [] mLayouts_5 = new int [] {1, 2, 3, 4};

    /**
     * Index at which insertAds puts its first ad, chosen at random as 1 or 2, so at least one row
     * always comes before the first ad.
     */
    static protected int [] mAdsOffset = new int [] {1, 2};
    /**
     * Static, so one value is shared by every instance. buildItemsArray reads it only for the top
     * bookmark and resets it to 0 once it is used, so a saved layout affects a single rebuild.
     */
    static protected int mSavedLayout = 0;
    
    /**
     * One list row: the layout resource to inflate, its layout type (1 to 5, or 11 to 14 for the
     * first row built in landscape) and the items shown in its panes in order.
     */
    class LayoutContainer {
        int layoutId;
        int layoutType;
        ArrayList<Object> mItems = new ArrayList<Object>();
    }
    
    /**
     * Item under the most recent context menu. onCreateContextMenu sets it and getItem(-1) returns
     * it; it is null when the long-pressed pane held no BaseItem.
     */
    protected Object mCurContextItem = null;

    /**
     * Device size class and orientation are read once, when the instance is created, and are not
     * refreshed afterwards.
     */
    protected boolean mIsLargeDevice = Configuration.isLargeLayout();
    protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
    protected boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
    protected boolean mIsPortrait = Configuration.isPortrait();
    /**
     * Guards insertAds so that it runs once per item rebuild; updateAvailableItems resets it.
     */
    protected boolean mAdsInserted = false;
    /**
     * In landscape, the +10 type of the first row. In portrait, the type chosen for the second
     * row, since the first row is always type 5. It stays 0 in portrait when there are no items.
     */
    protected int mLayoutInUse = 0;
    
    /**
     * Stores a layout type for the next buildItemsArray on the top bookmark. In landscape the
     * value plus 10 becomes the first row's type; in portrait 10 is subtracted from it to type the
     * second row, so a saved 13 gives 3.
     */
    public static void setSavedLayout(final int layout) {
    	mSavedLayout = layout;
    }
    
    public GatewayItemViewer1(Context context, String bookmarkId,
			BaseAdapter parentContainer, int noItemId) {
		super(context, bookmarkId, parentContainer, noItemId);
		initHandler();
	}
    
    @Override
    public boolean usesListItemDivider() { return false; }

    /**
     * Picks at random a type from 1 to 4 that differs from the given type once the landscape +10
     * is removed; for example 13 becomes 3 and the result is drawn from {1, 2, 4}. A type that is
     * outside 1 to 5 after the subtraction matches no case and yields 1.
     */
    protected int getNextLayout(final int layoutType) {
        int layout = 1;
        int type = layoutType;
        if (type > 10) type -= 10;
        switch (type) {
        case 1:
            layout = mLayouts_1[mRandGen.nextInt(mLayouts_1.length)];
            break;
        case 2:
            layout = mLayouts_2[mRandGen.nextInt(mLayouts_2.length)];
            break;
        case 3:
            layout = mLayouts_3[mRandGen.nextInt(mLayouts_3.length)];
            break;
        case 4:
            layout = mLayouts_4[mRandGen.nextInt(mLayouts_4.length)];
            break;
        case 5:
            layout = mLayouts_5[mRandGen.nextInt(mLayouts_5.length)];
            break;
        }

        return layout;
    }
    
    public int getNextLayoutInUse() {
    	return mLayoutInUse;
    }

    /**
     * Groups sourceItems in order into LayoutContainers and returns only the containers; an empty
     * input gives an empty list. Each container closes when it reaches its layout's capacity.
     * Trace in portrait with items A to F: the first row is type 5 and closes after A; the next
     * type, drawn from mLayouts_5, is say 3, so B and C fill a two-item row; the next type comes
     * from {1, 2, 4}, say 2, and that row takes D, E and F.
     */
    protected ArrayList<Object> buildItemsArray(
            final ArrayList<Object> sourceItems) {

        final ArrayList<Object> tempItems = new ArrayList<Object>();

        // build an array of layouts based on the items
        LayoutContainer layoutContainer = null;

        // Starting at 5 makes the first portrait row a single-item layout and lets the first
        // random pick come from all of 1 to 4.
        int layoutType = 5;
        mLayoutInUse = 0;
        
        final String topBookmark = AppSettings.getInstance().getTopBookmark();
        // Only landscape replaces the first row's type: the saved layout plus 10 for the top
        // bookmark, otherwise a random 11 to 14.
        if (!mIsPortrait) {
	        if (mSavedLayout != 0 && mBookmarkId.equals(topBookmark)) {
	        	layoutType = mSavedLayout + 10;
	        	mSavedLayout = 0;    // rotated, take saved layout, clear save
	        } else {
	        	// Add 10 to the layout type in landscape, so we can identify it later
	        	final int nextLayout = getNextLayout(layoutType);
	        	layoutType = nextLayout + 10;
	        }
	        mLayoutInUse = layoutType;
        }

        for (final Object item : sourceItems) {
            // A container is opened at the start and after each closed one, using the type chosen
            // earlier. The type for the row after it is picked at once, so getNextLayout can
            // exclude the current row's type.
            if (layoutContainer == null) {
                layoutContainer = new LayoutContainer();

                layoutContainer.layoutType = layoutType;
                // This test can only pass in portrait, because in landscape the branch above has
                // already cleared a saved value for the top bookmark. The subtraction turns a
                // saved landscape type such as 12 into type 2 for the second row.
                if (mSavedLayout != 0 && mBookmarkId.equals(topBookmark)) {
                	layoutType = mSavedLayout - 10;
                	mSavedLayout = 0;
                } else {
                	layoutType = getNextLayout(layoutType);
                }
    	        // In portrait this records the first randomly chosen type. In landscape
    	        // mLayoutInUse is already non-zero, so it is kept.
    	        if (mLayoutInUse == 0) mLayoutInUse = layoutType;
                
                // A type with no case leaves layoutId at 0, and getView then inflates
                // navigator_layout_3 instead.
                switch (layoutContainer.layoutType) {
                case 1:
                    layoutContainer.layoutId = R.layout.navigator_layout_3;
                    break;
                case 2:
                    layoutContainer.layoutId = R.layout.news_items_2;
                    break;
                case 3:
                    layoutContainer.layoutId = R.layout.news_items_3;
                    break;
                case 4:
                    layoutContainer.layoutId = R.layout.news_items_4;
                    break;
                case 5:
                    layoutContainer.layoutId = R.layout.news_items_5;
                    break;

                case 11:
                    layoutContainer.layoutId = R.layout.navigator_layout_5;
                    break;
                case 12:
                    layoutContainer.layoutId = R.layout.navigator_layout_8;
                    break;
                case 13:
                    layoutContainer.layoutId = R.layout.navigator_layout_9;
                    break;
                case 14:
                    layoutContainer.layoutId = R.layout.news_items_1;
                    break;
                }

                tempItems.add(layoutContainer);
            }

            layoutContainer.mItems.add(item);

            // start a new layout once the current one is full
            switch (layoutContainer.layoutType) {
            // Capacities: type 5 holds 1 item; types 2, 11, 13 and 14 hold 3; type 12 holds 4; the
            // remaining types (1, 3, 4) hold 2. getView fills at most four panes and prepares the
            // fourth only for types above 10, so only such a type may hold four items.
            case 5:
                layoutContainer = null;
                break;
            case 2:
            case 13:
            case 14:
            case 11:
                if (layoutContainer.mItems.size() >= 3)
                    layoutContainer = null;
                break;
            case 12:
                if (layoutContainer.mItems.size() >= 4)
                    layoutContainer = null;
                break;
            default:
                if (layoutContainer.mItems.size() >= 2)
                    layoutContainer = null;
                break;
            }
        }

        return tempItems;
    }

    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {

        // The reading list takes its items from the saved-items bookmark in ItemsDataCache instead
        // of loading them through the superclass.
        if (mBookmarkId.equals("GREADINGLIST")) {
            mItems.clear();
            final ArrayList<BaseItem> items = ItemsDataCache.getInstance()
                    .getBookmarkForSaved().getItems();
            for (final BaseItem item : items) {
                mItems.add(item);
            }

        } else {
            // initialize items
            super.updateAvailableItems(bRefreshData, false);
        }

        // now convert items to tree of layouts and items
        final ArrayList<Object> tempItems = buildItemsArray(mItems);
        // mItems can be cleared here because buildItemsArray has already moved every item into the
        // containers it returned.
        mItems.clear();
        if (tempItems != null) {
            mItems.addAll(tempItems);
        }
        
        // Resetting the flag lets insertAds run again on the rebuilt rows; when bInsertAds is
        // false, a later call to insertAds can still add the ads.
        mAdsInserted = false;
        if (bInsertAds) insertAds();

    }
 
    public void onEmptyBookmarkItem() {
    }

    /**
     * Places ads into mItems between rows. The first goes at index 1 or 2 and each next one after
     * ten more LayoutContainers; queued ads from mAds are used before AdvertisingCache is asked.
     * Trace with 25 rows and a first offset of 2: an ad goes to index 2; the scan counts the
     * containers at 3 to 12 and inserts the next ad at 13, then another at 24; the scan from 25
     * runs off the end and the loop stops.
     */
    public void insertAds() {

        if (mAdsInserted) return;

        // The flag is set before the settings check, so when ads are turned off, later calls also
        // do nothing until the next rebuild.
        mAdsInserted = true;

        if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
            Diagnostics.i(TAG, "insertAds " + mBookmarkId);

        if (!Configuration.AirplaneMode && AppSettings.getInstance().ads_articles_show()) {
            int count = 0;

            //// insert ads for articles view
            int pos = mAdsOffset[mRandGen.nextInt(mAdsOffset.length)];

            AdvertisingCache.AdvertisingItem adItem = null;
            // The loop inserts only at positions inside the list, so it never adds an ad after the
            // last row.
            while (pos < mItems.size()) {
                adItem = null;
                // Ads already queued for this bookmark are used first, in order. mAds is emptied
                // after the loop, so any left over are dropped.
                if (mAds.size() > 0) {
                    // take ads currently in bookmark
                    adItem = mAds.remove(0);
                }

                if (adItem == null)
                    adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId, 1);

                if (pos == 0) {
                    mFirstContentItemIndex++;
                }

            	if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
                    Diagnostics.i(TAG, "ad inserted at position " + pos);
                mItems.add(pos, adItem);
                count++;

                // next ad goes after the next 10 layouts
                int Step = 10;

                // incr by next amount
                for (pos = pos + 1; Step > 0 && pos < mItems.size(); pos++) {
                    // The scan stops just past the tenth container, so ten rows separate
                    // consecutive ads; entries that are not LayoutContainers are passed over
                    // without being counted.
                    Object obj = mItems.get(pos);
                    if (obj instanceof LayoutContainer) {
                        Step--;
                    }
                }
            }

            mAds.clear();

            // When there are too few rows for the first offset, for example a single row with
            // offset 2, no ad was placed, so one is appended at the end.
            if (count == 0) {
                // always show at least 1 ad
                adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId, 1);
                mItems.add(adItem);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every value that getItemViewType returns: layout types reach 14 and entries
        // that are not containers use 0, hence 15.
        return 15;
    }

    @Override
    public int getItemViewType(int position) {
        // Entries that are not containers, such as ads, share type 0 and are drawn by the
        // superclass. Each container layout type is its own view type, so recycled views are
        // grouped by layout.
        int itemViewType = 0;
        final Object mItem = getItem(position);
        if (mItem instanceof LayoutContainer) {
            final LayoutContainer lc = (LayoutContainer) mItem;
            itemViewType = lc.layoutType;

        }
        return itemViewType;
    }

    @Override
    public Object getItem(int position) {
        // Position -1 is reserved for the item recorded by onCreateContextMenu; when no item is
        // recorded, the call goes to the superclass.
        if (position == -1 && mCurContextItem != null) {
            return mCurContextItem;
        } else {
            return super.getItem(position);
        }
    }
    
    /**
     * Fits an article bitmap to its pane and keeps the aspect ratio: tall images take the pane's
     * width and wide ones its height, the other side following the ratio, with a further 0.75
     * shrink on devices that are not tablets. Example on a phone: a 400x600 bitmap in a pane 200
     * wide gives 200x300, then 150x225; both sides are smaller, so a scaled copy is shown and the
     * original is recycled.
     */
    protected void onImageReady(View view, Bitmap bitmap) {
    	GatewayPaneOverlay imageView = (GatewayPaneOverlay) view;
    	View pane = (View) imageView.getParent();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Tiny bitmaps return before the try block, so they are neither shown nor recycled.
        if (bw < 10 || bh < 10) 
            return; // can't scale smaller than 10x10
        
        // Decides whether the finally block recycles the source bitmap. It stays true unless the
        // original itself is shown, including after an OutOfMemoryError, where the view is cleared
        // first.
        boolean bRecycle = true;
        try {
            // get bounds of pane
        	int width = pane.getWidth();
        	int height = pane.getHeight();
            // A pane that is not yet laid out reports 0. Only the interstitial pane falls back to
            // the bitmap size; other panes with a zero side fall back to half the bitmap below.
            if ((width == 0 || height == 0) && pane.getId() == R.id.ad_interstitial) {
                // interstitial ad has no valid sizes, use the bitmap size
                width = bw;
                height = bh;
        	}
            
            if (bh > bw) {
                // portrait image
                
                // default to 1/2 the size of the bitmap
                if (width == 0) {
                	width = (int)(((double)bw) * 0.5);
                }
                
                int nw = width;
                int nh = (int)(((double)bh / (double)bw) * width); 
                
                // if device is not a tablet shrink the image further
                if (!mIsTabletDevice) {
                	// The compound assignment truncates back to int, so 150 * 0.75 gives 112.
                	nw *= 0.75;
                	nh *= 0.75;
                }
                
                // just set if not being scaled
                if (nh >= bh || nw >= bw) {
                    bRecycle = false;
                    imageView.setImageBitmap(bitmap);
                    return;
                }

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                bRecycle = true;
                imageView.setImageBitmap(scaledBitmap);

            } else {
                // landscape image
                
                // default to 1/2 the size of the bitmap
                if (height == 0) {
                	// Example: a 600x400 bitmap in a pane 100 high gives 150x100, or 112x75 on a
                	// phone.
                	height = (int)(((double)bh) * 0.5);
                }
                
                int nh = height;
                int nw = (int)(((double)bw / (double)bh) * height);
                
                // if device is not a tablet shrink the image further
                if (!mIsTabletDevice) {
                	nw *= 0.75;
                	nh *= 0.75;
                }
                
                // just set if not being scaled
                if (nh >= bh || nw >= bw) {
                    bRecycle = false;
                    imageView.setImageBitmap(bitmap);
                    return;
                }

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
                bRecycle = true;
                imageView.setImageBitmap(scaledBitmap);
            }

        } catch (OutOfMemoryError e) {
            // After running out of memory the pane is left empty and a garbage collection is
            // requested; the source bitmap is still recycled in the finally block.
            imageView.setImageBitmap(null);
            e.printStackTrace();
            System.gc();

        } finally {
            if (bRecycle) {
                bitmap.recycle();
            }
        }
    	
    }
    
    /**
     * Handles taps on a pane's overlay. The overlay's parent is the pane, whose tag is the
     * ViewHolder that getView filled, and that holder gives the tapped item.
     */
    View.OnClickListener mOnClickPane = new View.OnClickListener() {

		public void onClick(View v) {

			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            // Parent contains the BaseItem for this Content view
            final View parent = (View) v.getParent();
            final ViewHolder vh = (ViewHolder) parent
                    .getTag();
            final BaseItem sItem = vh.sItem;
            final GatewayPaneOverlay pane = (GatewayPaneOverlay) v;
            
            // A tap on the play button plays video. YouTube items open in the browser; other items
            // prefer the application URL through an ACTION_VIEW intent and fall back to the video
            // URL. When neither URL is present nothing opens, though the event is still logged.
            if (pane.isPlayButtonClicked()) {
            	EventLog.trackEvent(play_video_direct, sItem.getBookmarkId());
            	
            	if (sItem.isYouTube()) {
            		ContentUtils.openInBrowser(mContext, sItem);
            	} else {
                    // playing video only allowed if default link not available for article
	            	String videoUrl = sItem.getApplicationUrl();
	            	if (videoUrl != null && videoUrl.length() > 0) {
	            		Intent videoIntent = new Intent(Intent.ACTION_VIEW);
	            		videoIntent.setData(Uri.parse(videoUrl));
	            		mContext.startActivity(videoIntent);
	            		
	            	} else {
	            		videoUrl = sItem.getVideoUrl();
	            		if (videoUrl != null && videoUrl.length() > 0) {
	            			ContentUtils.playVideo(mContext, videoUrl);
	            		}
	            	}
            	}
            	
            } else if (sItem.isPhoto()) {
                // view full screen photos and photoart
                ContentUtils.viewFullImages(mContext, sItem, GatewayItemViewer1.this);

            } else {
            	// Any other item opens the story view: a dialog-style activity on tablets and a
            	// full activity on phones. Both receive the controller class name, the layout, the
            	// bookmark and the story id as extras.
            	Intent intent;
            	if (mIsTabletDevice) {
            		// show generic dialog
            		intent = new Intent(mContext, GenericDialog.class);
            	} else {
            		// phone
            		intent = new Intent(mContext, GenericActivity.class);
            	}

            	// Reading-list stories are opened under the GSAVED bookmark, matching where
            	// updateAvailableItems took the reading list's items from.
            	String bookmarkid = mBookmarkId;
            	if (mBookmarkId.equals("GREADINGLIST")) {
            		// in reading list, map to saved bucket
            		bookmarkid = "GSAVED";
            	}
            	intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayItemViewer");
        		intent.putExtra("LAYOUT_ID", R.layout.navigator_layout_2);
        		intent.putExtra("BOOKMARKID", bookmarkid);
        		intent.putExtra("STORY_ID", sItem.getId());
            	mContext.startActivity(intent);
            }
        }
    };
    
    /**
     * Chooses the play-button value that the overlay gets. Types 2 and 7 depend on tablet or
     * phone, and type 5 always gets 101. For other types, only the first pane of a landscape (+10)
     * row gets 101 and every other pane gets 102.
     */
    protected int getPlayImage(final int layoutType, final int pos) {
    	int playImage = 102;
    	
        switch (layoutType) {
        case 2:
        case 7:
        	if (mIsTabletDevice) {
        		playImage = 102;
        	} else {
        		playImage = 103;
        	}
        	break;
                        
        case 5: // 1 item view
            playImage = 101;
            break;
                    
        default:
            playImage = 102;
            if (pos == 0) {
            	if (layoutType > 10)
            		playImage = 101;
            	else
            		playImage = 102;
            }
        }    
        
        return playImage;
    }
    
    /**
     * The layout type is not consulted; only the device size class picks the size.
     */
    protected float getAbstractTextSize(int layoutType) {
        float textSize = 12;

        if (mIsLargeDevice) {
        	textSize = 14;
        } else if (mIsXLargeDevice) {
        	textSize = 16;
        }
        return textSize;
    }
    
    /**
     * Title size depends on device size class, layout type and pane position. Example on an
     * extra-large screen: type 13 gives 36 for pane 0 and 24 for panes 1 and 2; on a phone the
     * same row gives 22 and 16.
     */
    protected float getTitleTextSize(int layoutType, final int pos) {
        float textSize = 12;
        
        if (mIsLargeDevice) {

            switch (layoutType) {
            case 2:
            case 7:
            	textSize = 18;
            	break;
            	
            case 5: // 1 item view
                textSize = 28; // big size            	
            	break;

            case 8:  // find tile
                textSize = 16;
                break;

            default:
            	textSize = 22;
            	if (pos == 0 && layoutType > 10) {
            		textSize = 28;
            	}
            	break;
            }

        } else if (mIsXLargeDevice) {
            switch (layoutType) {
            case 2:
            case 7:
            	textSize = 18;
            	break;
            	
            case 5: // 1 item view
                textSize = 36; // big size            	
            	break;

            case 8:  // find tile
                textSize = 16;
                break;

            default:
            	textSize = 24;
            	if (pos == 0 && layoutType > 10) {
            		textSize = 36;
            	}
            	break;
            }

        } else {
            switch (layoutType) {
            case 2:
            case 7:
            	textSize = 14;
            	break;
            	
            case 5: // 1 item view
                textSize = 20; // big size            	
            	break;

            case 8:  // find tile
                textSize = 14;
                break;

            default:
            	textSize = 16;
            	if (pos == 0 && layoutType > 10) {
            		textSize = 22;
            	}
            	break;
            }
            

        }
        
        return textSize;
    }
        
    /**
     * Subclasses can override this to supply an extended ViewHolder; clearPane is where it is
     * called in this class.
     */
    protected ViewHolder createViewHolder() {
    	return new ViewHolder();
    }
    
    /**
     * Hides a pane and all its text and background views so that getView shows only what the
     * current item needs. On first use it builds the pane's ViewHolder from child ids, stores it
     * as the pane's tag and sets the navigator font once. Returns true only when a holder was
     * created; a null pane does nothing.
     */
    protected boolean clearPane(final View pane, final int layoutType, final int pos) {
		boolean bCreatedViewholder = false;

		if (pane != null) {
			pane.setVisibility(View.INVISIBLE);
			ViewHolder vh = (ViewHolder) pane.getTag();
			if (vh == null) {
				vh = createViewHolder();
				bCreatedViewholder = true;
				vh.image_title = (TextView) pane.findViewById(R.id.navigator_layout_9);
				vh.abstract_title = (TextView) pane.findViewById(R.id.bookmark_title);
				vh.abstract_title_notext = (TextView) pane.findViewById(R.id.content_layout_internal);
				vh.abstract_text = (TextView) pane.findViewById(R.id.tab3);
				vh.overlay = (GatewayPaneOverlay) pane.findViewById(R.id.nav8_grid);
				vh.nonimage_background = (GatewayPaneOverlay) pane.findViewById(R.id.more_tab);
				pane.setTag(vh);
				
                // set font for views
                Typeface typeface = GatewayNavigator.getFont();
                if (typeface != null) {
                    vh.image_title.setTypeface(typeface);
                    vh.abstract_title.setTypeface(typeface);
                    vh.abstract_title_notext.setTypeface(typeface);
                }
			}
			
			// Every optional view is reset because panes are reused through convertView and would
			// otherwise keep the previous item's state.
			vh.nonimage_background.setVisibility(View.GONE);
			vh.image_title.setVisibility(View.GONE);
			vh.abstract_title.setVisibility(View.GONE);
			vh.abstract_title_notext.setVisibility(View.GONE);
			vh.abstract_text.setVisibility(View.GONE);
		}

		return bCreatedViewholder;
    }
   
    /**
     * Builds a row for a LayoutContainer. It reuses convertView only when its root id is the one
     * expected for the layout type, otherwise it inflates the container's layout, then clears the
     * panes and fills one pane per item in order. Other entries, such as ads, are drawn by the
     * superclass.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        final Object mItem = getItem(position);
        if (mItem instanceof LayoutContainer) {
            final LayoutContainer container = (LayoutContainer) mItem;
            // The id check keeps a view inflated for another layout from being reused. With no
            // match, or with a type that has no case, a new view is inflated below.
            if (convertView != null)
                switch (container.layoutType) {
                case 1:
                    // navigator_layout_3
                    if (convertView.getId() == R.id.item_change) {
                        view = convertView;
                    }
                    break;
                case 2:
                    // news_items_2
                    if (convertView.getId() == R.id.nav_refresh) {
                        view = convertView;
                    }
                    break;
                case 3:
                    // news_items_3
                    if (convertView.getId() == R.id.nav_share) {
                        view = convertView;
                    }
                    break;
                case 4:
                    // news_items_4
                    if (convertView.getId() == R.id.nav_home) {
                        view = convertView;
                    }
                    break;
                case 5:
                    // news_items_5
                    if (convertView.getId() == R.id.navigator_layout) {
                        view = convertView;
                    }
                    break;
                case 6:
                    if (convertView.getId() == R.id.description_text) {
                        view = convertView;
                    }
                    break;
                case 7:
                    if (convertView.getId() == R.id.related_title) {
                        view = convertView;
                    }
                    break;
                case 8:
                    // find layout
                    if (convertView.getId() == R.id.edit_search_layout) {
                        view = convertView;
                    }
                    break;
                    
                case 11:
                    // navigator_layout_5
                    if (convertView.getId() == R.id.surface) {
                        view = convertView;
                    }
                    break;
                case 12:
                    // navigator_layout_8
                    if (convertView.getId() == R.id.nav7_button_layout) {
                        view = convertView;
                    }
                    break;
                case 13:
                    // navigator_layout_9
                    if (convertView.getId() == R.id.nav_save) {
                        view = convertView;
                    }
                    break;
                case 14:
                    // news_items_1
                    if (convertView.getId() == R.id.nav_unsave) {
                        view = convertView;
                    }
                    break;
                }

            if (view == null) {
                // A container whose type matched no layout has layoutId 0 and falls back to
                // navigator_layout_3.
                if (container.layoutId <= 0) {
                    container.layoutId = R.layout.navigator_layout_3;
                }

                if (Diagnostics.getInstance().isEnabled(Log.DEBUG))
                    Diagnostics.i("mpp:GatewayItemViewer1",
                            "inflating new view layoutType=" + container.layoutType);
                view = mLayoutInflater.inflate(container.layoutId, null);
            }

            // pre-clear panes, first pane in interstitial, 2nd pane in bookmark layout, 3rd pane in story layout
            // and last pane in optional nav buttons
            clearPane(view.findViewById(R.id.ad_interstitial), container.layoutType, 0);
            clearPane(view.findViewById(R.id.story_position_container), container.layoutType, 1);
            clearPane(view.findViewById(R.id.story_layout), container.layoutType, 2);
            // The fourth pane is prepared only for types above 10, which fits type 12 being the
            // only layout that holds four items.
            if (container.layoutType > 10) {
            	clearPane(view.findViewById(R.id.nav_buttons), container.layoutType, 3);
            }

            // pos selects the pane for each item in order. It also feeds the text size and play
            // image choices, which treat pane 0 of a landscape row as the lead story.
            int pos = 0;
            for (final Object item : container.mItems) {
            	RelativeLayout pane = null;
             	if (pos == 0) {
            		pane = (RelativeLayout) view.findViewById(R.id.ad_interstitial);
            	} else if (pos == 1) {
            		pane = (RelativeLayout) view.findViewById(R.id.story_position_container);
            	} else if (pos == 2) {
            		pane = (RelativeLayout) view.findViewById(R.id.story_layout);
            	} else if (pos == 3) {
            		pane = (RelativeLayout) view.findViewById(R.id.nav_buttons);
            	}
            	
                final ViewHolder vh = (ViewHolder) pane.getTag();
                BaseItem sItem = (BaseItem) item;

                // A duplicate item is replaced by the item it resolves to, so the pane and later
                // taps use that item.
                if (sItem.isDupItem()) {
                    sItem = sItem.resolveDupItem();
                }

                // Overlay state left from a reused view is reset before choosing between image,
                // video and text presentation. The click and context menu listeners are attached
                // for every item.
                vh.overlay.setImageBitmap(null);
                vh.overlay.setVideoResID(0);
                vh.overlay.setOnClickListener(mOnClickPane);
                vh.overlay.setOnCreateContextMenuListener(this);
                vh.sItem = sItem;
                
                final Enclosure image = sItem.getArticleImage();
                // With a cached bitmap the image is scaled at once. Otherwise the overlay is
                // tagged with the image's item id and registered, with this adapter as the
                // listener, for a later image-ready callback.
                if (image != null) {
                    final Bitmap bitmap = image.getBitmap();
                    if (bitmap != null) {
                    	onImageReady(vh.overlay, bitmap);
                    } else {
                        vh.overlay.setTag(image.getItemId());
                        image.setBypassImageServer(getBypassImageServer());
                        image.setImageReadyListener(this,
                                vh.overlay);
                    }
                    
                    vh.image_title.setText(sItem.getTitle());
                    vh.image_title
                            .setTextSize(getTitleTextSize(container.layoutType, pos));
                    vh.image_title.setVisibility(View.VISIBLE);
                    
                    // show play for videos and youtube
                    if (sItem.isVideo() || sItem.isYouTube()) {
                        vh.overlay.setVideoResID(getPlayImage(container.layoutType, pos));
                    }
            	    vh.overlay.setPaneMode(0);
                    
                } else if (sItem.isVideo() || sItem.isYouTube()) {

                	// A video item without an image shows a background pane and its title, plus
                	// the play button on the overlay.
                	vh.nonimage_background.setPaneMode(4);
                	vh.nonimage_background.setVisibility(View.VISIBLE);
                	
                    vh.image_title.setText(sItem.getTitle());
                    vh.image_title
                            .setTextSize(getTitleTextSize(container.layoutType, pos));
                    vh.image_title.setVisibility(View.VISIBLE);
                    
                    vh.overlay.setVideoResID(getPlayImage(container.layoutType, pos));
            	    vh.overlay.setPaneMode(0);

                } else {
                    // show text abstract
                	vh.nonimage_background.setPaneMode(3);
                	vh.nonimage_background.setVisibility(View.VISIBLE);
                	
                    // The abstract is rendered from HTML. When the result has no characters, only
                    // the title is shown, in the no-text title view.
                    final Spanned spanned = Html.fromHtml(sItem
                            .getAbstractText());
                    if (spanned.length() > 0) {
                        vh.abstract_title.setText(sItem.getTitle());
                        vh.abstract_title
                                .setTextSize(getTitleTextSize(container.layoutType, pos));
                        vh.abstract_title.setVisibility(View.VISIBLE);
                        
                        vh.abstract_text.setText(spanned);
                        vh.abstract_text
                                .setTextSize(getAbstractTextSize(container.layoutType));
                        vh.abstract_text.setVisibility(View.VISIBLE);
                        
                    } else {
                        vh.abstract_title_notext.setText(sItem.getTitle());
                        vh.abstract_title_notext
                                .setTextSize(getTitleTextSize(container.layoutType, pos));
                        vh.abstract_title_notext.setVisibility(View.VISIBLE);
                    }
                    vh.overlay.setPaneMode(1);
                }
                
                // Panes stay hidden by clearPane unless an item fills them, so a row with fewer
                // items than panes shows only the filled ones.
                pane.setVisibility(View.VISIBLE);
                pos++;

            }

        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }
    
    /**
     * Per-pane view references that clearPane caches in the pane's tag. sItem is the item
     * currently displayed, read by the click listener and the context menu.
     */
    class ViewHolder {
    	TextView image_title;
    	TextView abstract_title;
    	TextView abstract_title_notext;
    	GatewayPaneOverlay nonimage_background;
    	TextView abstract_text;
    	GatewayPaneOverlay overlay;
    	BaseItem sItem;
    }

	/**
	 * Records the item only when the parent's tag is a BaseItem or a ViewHolder holding one. Any
	 * other tag clears it, so
	 * getItem(-1) then falls back to the superclass.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG, "onCreateContextMenu");
		
        // As in the click listener, the tag sits on the pane, which is the overlay's parent; a
        // ViewHolder tag is unwrapped to its item.
        final View parent = (View) v.getParent();
        Object tag = parent.getTag();
        if (tag instanceof ViewHolder) tag = ((ViewHolder) tag).sItem;
        if (tag instanceof BaseItem) {
        	// The pane and its item are handed to the four-argument overload, and the item is then
        	// stored for getItem(-1).
        	this.onCreateContextMenu(menu, parent, menuInfo, tag);
        	mCurContextItem = tag;
        } else {
        	mCurContextItem = null;
        }	
	}
}
