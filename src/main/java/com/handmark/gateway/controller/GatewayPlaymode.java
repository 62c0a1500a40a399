/*
 * Shows a bookmark's stories one per screen in a paged ContentViewGroup and advances them as a
 * timed slideshow. onStart reads the bookmark id, story id and start position from the launch
 * intent and binds a PlayModeAdapter to the content layout. onResume then picks the screen, by
 * story id if no position was given, and schedules mNextSlide. The slideshow methods all post or
 * cancel that one runnable on one Handler and share mCurrentScreen, mSlideDisplayed and
 * sThreadRunning. mSlideDisplayed marks when the current slide appeared, so each delay is what is
 * left of a 5000 ms interval; onPause cancels pending advances.
 */
package com.handmark.gateway.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.handmark.gateway.widget.GatewayPaneOverlay;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.Date;

/**
 * Registered on the content layout in onStart, so onFinishedScroll keeps mCurrentScreen in step
 * with swipes as well as timed advances.
 */
public class GatewayPlaymode extends Activity implements
        ContentViewGroup.ViewChangeListener {
    private static final String TAG = "mpp:GatewayPlaymode";

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CURRENTSCREEN = "currentScreen";
    private static final String SLIDEDISPLAYED = "slideDisplayed";
    private static final String SLIDESHOWRUNNING = "slideShowRunning";

    private static final String playmode_item_view = "playmode_item_view";
    /**
     * Bound to the looper of the thread that constructs the activity; every slide advance posted
     * here runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Empty until onStart copies the intent extra; the empty check keeps a value already set from
     * being read again on a later start.
     */
    private String mStoryId = "";
    private String mBookmarkId = "";
    /**
     * -1 means no screen chosen yet: onStart takes a positive ITEMPOSITION extra, otherwise
     * onResume looks the story up in the adapter.
     */
    private int mCurrentScreen = -1;
    /**
     * Wall-clock milliseconds when the current slide was shown; 0 means not yet set.
     */
    private long mSlideDisplayed = 0;
    /**
     * Whether the slideshow is advancing; read before mNextSlide reschedules itself and before any
     * delay is posted.
     */
    private boolean sThreadRunning = false;
    private BaseItemsAdapter mAdapter;
    private ContentViewGroup mContentLayout;
    /**
     * Computed once when the activity is constructed; they drive text sizes and image scaling in
     * PlayModeAdapter.
     */
    protected boolean mIsLargeDevice = Configuration.isLargeLayout();
    protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
    protected boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
    protected boolean mIsPortrait = Configuration.isPortrait();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.playerstats);
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        
        // On recreation, restore the screen, slideshow flag and slide time saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mCurrentScreen = savedInstanceState.getInt(CURRENTSCREEN);
            sThreadRunning = savedInstanceState.getBoolean(SLIDESHOWRUNNING);
            mSlideDisplayed = savedInstanceState.getLong(SLIDEDISPLAYED);
        }
        
        // Start the slide timer now so the first onResume posts a delay of at most 5000. For
        // example, created at t and resumed at t+200 gives a delay of 4800.
        if ( mSlideDisplayed == 0 ) {
            mSlideDisplayed = System.currentTimeMillis();
        }
        
        // The slideshow is turned on on every create, whatever flag was restored above.
        sThreadRunning = true;
    }

    @Override
    protected void onStart()
    {
        if ( mBookmarkId.equals("") ) {
            mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
        }
        if ( mStoryId.equals("") ) {
            mStoryId = getIntent().getStringExtra("STORY_ID");
        }
        if ( mCurrentScreen == -1 ) {
            // A position of 0 is treated like a missing extra and leaves the lookup by story id to
            // onResume.
            int position = getIntent().getIntExtra("ITEMPOSITION", 0);
            if (position > 0 ){
                mCurrentScreen = position;
            }
        }
        
        // A fresh adapter for the bookmark is built on every start; onResume relies on both it and
        // the content layout being set here.
        mAdapter = new PlayModeAdapter(this, mBookmarkId);
        mContentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
        mContentLayout.setAdapter(mAdapter);
        mContentLayout.setViewChangeListener(this);
        
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        // Needs the adapter built in onStart to map the story id to its index.
        if ( mCurrentScreen == -1 ) {
            mCurrentScreen = mAdapter.getItemPosition(mStoryId);
        }
        mContentLayout.setCurrentScreen(mCurrentScreen);
        
        // The posted delay is the time remaining of the 5000 ms since the last slide was shown.
        if ( sThreadRunning && mSlideDisplayed > 0 ) {
            long now = new Date().getTime();
            // For example, a slide shown at t and a resume at t+7000 gives max(0, -2000) = 0, so
            // the next slide comes at once.
            mHandler.postDelayed(mNextSlide, Math.max(0, 5000 - (now - mSlideDisplayed)));
        }
        
        // Syncs mCurrentScreen from the layout and logs a view for the bookmark, as after a swipe.
        onFinishedScroll(null);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Cancels a pending advance so no slide changes while paused; onResume posts it again.
        mHandler.removeCallbacks(mNextSlide);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENTSCREEN, mCurrentScreen);
        outState.putBoolean(SLIDESHOWRUNNING, sThreadRunning);
        outState.putLong(SLIDEDISPLAYED, mSlideDisplayed);
        // Cleared only after saving, so the bundle keeps the running state while a queued
        // mNextSlide no longer reschedules itself.
        sThreadRunning = false;
    }
    
    /**
     * Supplies one view per story: title, HTML abstract and article image, sized for the device
     * class.
     */
    class PlayModeAdapter extends BaseItemsAdapter {
        public PlayModeAdapter(Context context, String feed) {
            super(context, feed, null, 0);
            updateAvailableItems(false, false);
            initHandler();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            View newView = null;
            TextView tvTitle;
            TextView tvAbstract;
            // A recycled view already has its text sizes, so only its two text views are looked
            // up.
            if (convertView != null) {
                newView = convertView;
                tvTitle = (TextView)newView.findViewById(R.id.bookmark_title);
                tvAbstract = (TextView)newView.findViewById(R.id.tab3);
            } else {
                newView = LayoutInflater.from(mContext).inflate(R.layout.subnavigator_layout_4, null);
                newView.setClickable(true);
                tvTitle = (TextView)newView.findViewById(R.id.bookmark_title);
                tvAbstract = (TextView)newView.findViewById(R.id.tab3);
                tvTitle.setTextSize(getTitleTextSize());
                tvAbstract.setTextSize(getAbstractTextSize());
            }
    
            // Items that are not a BaseItem leave a recycled view's old title, abstract and image
            // in place.
            if ( item instanceof BaseItem ) {
                BaseItem sItem = (BaseItem)item;
                tvTitle.setText(sItem.getTitle());
                // The abstract holds HTML; fromHtml turns it into styled text.
                Spanned spanned = Html.fromHtml(sItem.getAbstractText());
                tvAbstract.setText(spanned);
                GatewayPaneOverlay overlay = (GatewayPaneOverlay)newView.findViewById(R.id.nav8_grid);
                Enclosure image = sItem.getArticleImage();
                if ( image != null ) {
                    // A loaded bitmap is shown at once; otherwise the overlay is cleared so a
                    // recycled view shows no old picture, tagged with the item id, and the
                    // enclosure is told to call back when the image is ready.
                    Bitmap bitmap = image.getBitmap();
                    if (bitmap != null) {
                        onImageReady(overlay, bitmap);
                    }
                    else {
                        overlay.setTag(image.getItemId());
                        overlay.setImageBitmap(null);
                        image.setImageReadyListener(this, overlay);
                    }
                }
                else{
                    overlay.setImageBitmap(null);
                }
            }
            
            return newView;
        }
        
        /**
         * 12 by default, 14 for large layouts, 16 for extra large; large is checked first, so a
         * device flagged as both gets 14.
         */
        protected float getAbstractTextSize() {
    		float textSize = 12.0f;
            if ( mIsLargeDevice ) {
                textSize = 14.0f;
            }
            else if ( mIsXLargeDevice ) {
                textSize = 16.0f;
            }
    		return textSize;
    	}
        
        /**
         * 24 by default, 28 for large layouts, 36 for extra large, with the same order of checks
         * as the abstract size.
         */
        protected float getTitleTextSize() {
    		float textSize = 24.0f;
            if ( mIsLargeDevice ) {
                textSize = 28.0f;
            }
            else if ( mIsXLargeDevice ) {
                textSize = 36.0f;
            }
    		return textSize;
    	}
        
        /**
         * Fits the bitmap to the overlay keeping its aspect ratio, scales only when the result is
         * smaller on both sides, and recycles the source whenever a scaled copy or an error
         * replaces it; bitmaps under 10 pixels on a side return early and are not recycled.
         */
        @Override
        protected void onImageReady(View view, final Bitmap bitmap) {
			GatewayPaneOverlay imageView = (GatewayPaneOverlay) view;
			final int bw = bitmap.getWidth();
			final int bh = bitmap.getHeight();
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			boolean bRecycle = true;
			// skip images that are too small to display
			if(bw < 10 || bh < 10)
				return;
			
			try {
				// if the image view has not had it's size set yet, then the bitmap is the size to use
				if(width == 0 || height == 0) {
					width = bw;
					height = bh;
				}
				
				if(bh > bw) {
					// portrait
					if(width == 0) {
						width = (int)(bw * 0.5);
					}
					// Example: a 200x400 bitmap in a 300-wide overlay gives h = 400/200*300 = 600;
					// on a phone w = 225 and h = 450, which is not below 400, so the original is
					// shown unscaled.
					int w = width;
					int h = (int) ((double)bh/bw * width);
					if( mIsTabletDevice == false ) {
						w *= 0.75;
						h *= 0.75;
					}
					// Scale only when both sides shrink; otherwise the original goes to the view
					// and must not be recycled.
					if(h < bh && w < bw) {				
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
						imageView.setImageBitmap(scaledBitmap);
					}
					else {
						imageView.setImageBitmap(bitmap);
						bRecycle = false;
					}
				}
				else {
					// landscape
					int h = height == 0 ? (int)(bh * 0.5) : height;
					// Example: a 400x200 bitmap in an overlay 100 high gives w = 400/200*100 =
					// 200; both sides shrink, so a 200x100 copy is shown and the original
					// recycled.
					int w = (int) ((double)bw/bh * h);

					if(h < bh && w < bw) {				
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
						imageView.setImageBitmap(scaledBitmap);
					}
					else {
						imageView.setImageBitmap(bitmap);
						bRecycle = false;
					}
				}
			}
			catch(OutOfMemoryError oome) {
				imageView.setImageBitmap(null);
				oome.printStackTrace();
				System.gc();
			}
			finally {
				// Only the bitmap handed to the view must stay alive; a source replaced by a copy
				// or by an error is freed here.
				if(bRecycle == true)
					bitmap.recycle();
			}
		}
    }
    
    
    @Override
    public void onFinishedScroll(View view) {
        // Keeps mCurrentScreen in step with the layout after swipes and timed advances, then logs
        // the view against the bookmark.
        mCurrentScreen = mContentLayout.getCurrentScreen();
        EventLog.trackEvent(playmode_item_view, mBookmarkId);
    }

    @Override
    public void onLayoutClicked() {
    }
    
    /**
     * Advances one screen and reposts itself every 5000 ms while the slideshow runs; on the last
     * screen it hands off to onToggleSlideShow, which stops the show if it is running.
     */
    private Runnable mNextSlide =  new Runnable() {
        public void run() {
            // Locks on the runnable itself, the same monitor onSlideAvailable uses.
            synchronized ( mNextSlide ) {
                if ( mCurrentScreen + 1 >= mAdapter.getCount() ) {
                    onToggleSlideShow();
                } else {
                    Diagnostics.i(TAG, "mNextSlide.run() screen=" + (mCurrentScreen + 1));
                    mContentLayout.scrollToScreen(mCurrentScreen + 1);
                    // Stamped after the scroll, so later delays count from this slide.
                    mSlideDisplayed = new Date().getTime();
                    if ( sThreadRunning ) {
                        mHandler.postDelayed(mNextSlide, 5000);
                    }
                    onFinishedScroll(null);
                }
            }
        }
    };
    
    /**
     * Starting needs an item at the current screen, then stamps the slide time and posts the first
     * advance 5000 ms out; stopping removes any pending advance.
     */
    public void onToggleSlideShow() {
        if ( sThreadRunning == false ) {
            sThreadRunning = true;
            BaseItem item = (BaseItem)mAdapter.getItem(mCurrentScreen);
            if ( item != null ) {
                mSlideDisplayed = new Date().getTime();
                mHandler.postDelayed(mNextSlide, 5000);
            } else {
                Diagnostics.v(TAG, "broke");
            }
        } else {
            mHandler.removeCallbacks(mNextSlide);
            sThreadRunning = false;
        }
    }

    public void onSlideAvailable(Enclosure item) {
        Diagnostics.d(TAG, "onSlideAvailable() item=" + item);
        synchronized ( mNextSlide ) {
            if ( sThreadRunning ) {
                // An image for the current slide restarts the full 5000 ms, while another slide's
                // image keeps the time left. Example: slide shown at t and another item's image at
                // t+3000 gives 2000 ms; at t+6000 the full 5000 ms is used.
                mHandler.removeCallbacks(mNextSlide);
                long now = new Date().getTime();
                int position = mAdapter.getItemPosition(item.getItemId());
                if ( position == mCurrentScreen ) {
                    mSlideDisplayed = now;
                    mHandler.postDelayed(mNextSlide, 5000);
                } else if ( now - mSlideDisplayed < 5000 ) {
                    mHandler.postDelayed(mNextSlide, 5000 - (now - mSlideDisplayed));
                } else {
                    mHandler.postDelayed(mNextSlide, 5000);
                }
            }
        }
    }

    /**
     * While the slideshow runs, an image error moves to the next slide at once instead of waiting
     * out the interval.
     */
    public void onSlideError(Enclosure item) {
        Diagnostics.w(TAG, "onSlideError() item=" + item);
        if ( sThreadRunning ) {
            Diagnostics.w(TAG, "mHandler.post(mNextSlide);");
            mHandler.removeCallbacks(mNextSlide);
            mHandler.post(mNextSlide);
        }
        else {
          Diagnostics.w(TAG, "sThreadRunning == false");
      }
    }
}
