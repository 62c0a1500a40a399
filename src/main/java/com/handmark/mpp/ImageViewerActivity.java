/*
 * Shows the images of one bookmark's stories as swipeable screens in a ContentViewGroup fed by an
 * ImageViewerAdapter, with an optional timed slide show. onStart picks the bookmark, story and
 * start position from the intent and builds the adapter; onResume moves to that screen and resumes
 * any pending slide; onFinishedScroll refreshes the position indicator and logs a view. The slide
 * show state (sThreadRunning, mCurrentScreen, mNextScreen, mSlideDisplayed) is shared by the menu
 * toggle, the onSlideAvailable and onSlideError callbacks and the mNextSlide runnable, and
 * survives recreation through the saved-instance bundle.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.AdInterstitialView;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ImageViewerAdapter;

import java.util.Date;

public class ImageViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener {

    private static final String TAG = "mpp:ImageViewerActivity";
    /**
     * Event name passed to EventLog each time an image screen is viewed.
     */
    private static final String photo_item_view = "photo_item_view";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String CURRENTSCREEN = "currentScreen";
    private static final String SLIDESHOWRUNNING = "slideShowRunning";
    private static final String SLIDEDISPLAYED = "slideDisplayed";

    /**
     * Milliseconds; in a widget launch, a second back press within this window of the previous one
     * gets the default back handling instead of opening a list screen.
     */
    private static final long BACK_THRESHOLD = 500;

    private String mStoryId = "";
    private String mBookmarkId = "";
    private ContentViewGroup mImageLayout;
    private TextView mImageCountView;
    private ImageViewerAdapter mAdapter;
    /**
     * -1 means no position chosen yet; onStart fills it from the intent and onResume from the
     * story id.
     */
    private int mCurrentScreen = -1;
    /**
     * Index that mNextSlide will show next; it only ever moves forward by one.
     */
    private int mNextScreen = -1;
    private int mSize = 0;
    /**
     * Time in milliseconds when the current slide was shown, used to work out how much of the 2500
     * ms slide interval is left.
     */
    private long mSlideDisplayed = 0;
    private boolean sThreadRunning = false;
    /**
     * Set by onSlideError so that the next mNextSlide run advances even when that enclosure's
     * image is not available; cleared after every run.
     */
    private boolean bErrorEncountered = false;
    /**
     * Lets the interstitial ad view tell the first reported screen apart from later ones.
     */
    private boolean mFirstScreen = true;
    private long mLastPress = -1;
    /**
     * A value above zero marks a launch from a widget, which changes how onStart reads ids and how
     * the back key behaves.
     */
    private int mAppWidgetId = 0;

    public ImageViewerActivity() {
        super();
        // The layout id is registered in the constructor, before any lifecycle callback runs.
        setActivityLayoutId(R.layout.imageviewer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageCountView = ((TextView)findViewById(R.id.title_count));
        // A restored mCurrentScreen is no longer -1, so onStart and onResume keep it instead of
        // taking the position from the intent or the story id.
        if (savedInstanceState != null) {
            mCurrentScreen = savedInstanceState.getInt(CURRENTSCREEN);
            sThreadRunning = savedInstanceState.getBoolean(SLIDESHOWRUNNING);
            mSlideDisplayed = savedInstanceState.getLong(SLIDEDISPLAYED);
        }
    }

    @Override
    protected void onStart()
    {
        mAppWidgetId = getIntent().getIntExtra("widgetId", 0);
        // Widget launches clear both ids so that each start reads them fresh from the intent.
        if (mAppWidgetId > 0) {
            mStoryId = "";
            mBookmarkId = "";
            CustomDataManager.getInstance().initializeHandlers();
        }
        if (mBookmarkId.equals("")) {
            mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
        }
        if (mStoryId.equals("")) {
            mStoryId = getIntent().getStringExtra("STORY_ID");
        }
        // Only a positive ITEMPOSITION is taken; for example 3 selects screen 3, while 0 leaves -1
        // so onResume looks up the screen from mStoryId.
        if (mCurrentScreen == -1) {
            int position = getIntent().getIntExtra("ITEMPOSITION", 0);
            if (position > 0) {
                mCurrentScreen = position;
            }
        }
        // The adapter is rebuilt on every start, and its count is cached in mSize for the "n of
        // size" and progress indicators.
        mAdapter = new ImageViewerAdapter(this, mBookmarkId, mStoryId);
        mSize = mAdapter.getCount();

        mImageLayout = (ContentViewGroup) findViewById(R.id.content_layout);
        mImageLayout.setAdapter(mAdapter);
        mImageLayout.setViewChangeListener(this);
        super.onStart();
    }

    @Override
    protected void onResume() {

        if (mCurrentScreen == -1) {
            mCurrentScreen = mAdapter.getItemPosition(mStoryId);
        }
        mImageLayout.setCurrentScreen(mCurrentScreen);
        
        // Resumes a slide show that was running when state was saved, keeping the time already
        // spent; shown at t and resumed at t+1000 gives a 1500 ms delay.
        if (sThreadRunning && mSlideDisplayed > 0) {
            long now = new Date().getTime();
            mHandler.postDelayed(mNextSlide, 2500 - (now - mSlideDisplayed));
            mNextScreen = mCurrentScreen + 1;
        }
        // Passing null refreshes the indicator and logging for the screen just set.
        onFinishedScroll(null);
        
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        // Stops a pending advance while the activity is hidden; onResume posts it again with the
        // remaining time.
        mHandler.removeCallbacks(mNextSlide);
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENTSCREEN, mCurrentScreen);
        outState.putBoolean(SLIDESHOWRUNNING, sThreadRunning);
        outState.putLong(SLIDEDISPLAYED, mSlideDisplayed);
        // Cleared after saving so this instance stops rescheduling slides, while the bundle keeps
        // the running flag for the recreated activity.
        sThreadRunning = false;
    }
    @Override
    public void onFinishedScroll(View v) {
        // During a slide show mNextSlide sets mCurrentScreen itself, so it is not read back from
        // the layout.
        if (!sThreadRunning) {
            mCurrentScreen = mImageLayout.getCurrentScreen();
        }
        if (AppSettings.getInstance().ads_interstitial_enabled()) {
            AdInterstitialView adView = (AdInterstitialView) findViewById(R.id.ad_interstitial);
            if (adView != null) {
                adView.incrementViewCount(mFirstScreen);
                mFirstScreen = false;
            }
        }
        EventLog.trackEvent(photo_item_view, mBookmarkId);
        ItemsDataCache.getInstance().addT4(mBookmarkId);
        View v2 = findViewById(R.id.image_position_container);
        // Layouts with a position container get a progress bar; a single image hides it and
        // collapses its height to 0. Otherwise a text counter is used, for example screen index 2
        // of 10 shows "3 of 10".
        if(v2 != null && v2 instanceof LinearLayout) {
            LinearLayout list = (LinearLayout)v2;
            if (mSize > 1) {
                Utils.setProgressBar(list, mCurrentScreen, mSize, this);
            } else {
                list.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams p = list.getLayoutParams();
                p.height = 0;
                list.setLayoutParams(p);
            }
        } else {
            int curr = mCurrentScreen + 1;
            String of = getResources().getString(R.string.of);
            int size = mSize;
            mImageCountView.setText(curr + " " + of + " " + size);
        }
    }

    @Override
    public void onLayoutClicked() {
    }
    @Override
    protected void onHandleCheckStaleData()
    {
    }
    @Override
    protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
        // Only the home button is enabled, and only when the navigator layout is 7.
        return AppSettings.getInstance().navigator_layout() == 7 && navButtonId == R.id.nav_home;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.images_options_menu, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The caption item is disabled when the current enclosure has empty content; otherwise its
        // title follows the adapter's caption flag.
        MenuItem item = menu.findItem(R.id.caption);
        if (item != null) {
            Enclosure encl = (Enclosure) mAdapter.getItem(mImageLayout.getCurrentScreen()); 
            if (encl != null) {
                if (encl.getContent().equals("")) {
                    item.setTitle(R.string.image_show_caption);
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                    if (mAdapter.getCaption()) {
                        item.setTitle(R.string.image_hide_caption);
                    } else {
                        item.setTitle(R.string.image_show_caption);
                    }
                }
            }
        }
        item = menu.findItem(R.id.slide_show);
        if (item != null) {
            if (sThreadRunning) {
                item.setTitle(R.string.image_stop_slide);
            } else {
                item.setTitle(R.string.image_start_slide);
            }            
        }
        item = menu.findItem(R.id.share);
        if (item != null) {
            // Sharing is always hidden in this menu, although its selection is still handled
            // below.
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Takes the story id from the image on screen so that sharing acts on what is shown.
        Enclosure encl = (Enclosure) mAdapter.getItem(mImageLayout.getCurrentScreen()); 
        if (encl != null) {
            mStoryId = encl.getItemId();
        }

    	switch (item.getItemId()) {
    	case R.id.caption:
            onToggleCaption();
    		break;
    	case R.id.slide_show:
            onToggleSlideShow();
    		break;
        case R.id.share:
            // If either the bookmark item or the story cannot be found, nothing is shared.
            BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
            BaseItem mStory = null;
            if (bItem != null) {
                mStory = bItem.getItem(mStoryId);
            }
            if (mStory != null) {
                Utils.ShareStory(this, mStory);
            }
            break;
    	default:
    		break;
    	}
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Flips the adapter's caption flag, then shows or hides the caption in every child already
     * laid out, animating it in or out. When the caption sits inside a ScrollView the whole scroll
     * view is toggled, so no empty scroll area is left behind.
     */
    public void onToggleCaption() {
        mAdapter.toggleCaption();
        final int count = mImageLayout.getChildCount();
        for(int i=0; i < count; i++) {
            final View currentChild = mImageLayout.getChildAt(i);
            if(currentChild != null) {
                final TextView tView = (TextView) currentChild.findViewById(R.id.caption);
                ViewParent tvParent = tView.getParent();
                if(mAdapter.getCaption()) {
                    View view;
                    if (tvParent instanceof ScrollView) {
                        view = (View)tvParent;
                    } else {
                        view = tView; 
                    }
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in_fast));
                } else {
                    View view;
                    if (tvParent instanceof ScrollView) {
                        view = (View)tvParent;
                    } else {
                        view = tView;
                    }
                    view.setVisibility(View.GONE);
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out_fast));
                }
            }
        }
    }

    public void onToggleSlideShow() {
        // Starting only schedules the first advance when the current image is available; otherwise
        // the flag stays set with nothing posted, and a later onSlideAvailable call does the
        // scheduling.
        if (!sThreadRunning) {
            sThreadRunning = true;
            mNextScreen = mCurrentScreen + 1;
            final Enclosure enc = (Enclosure) mAdapter.getItem(mCurrentScreen); 
            if (enc != null && enc.isImageAvailable()) {
                mSlideDisplayed = new Date().getTime();
                mHandler.postDelayed(mNextSlide, 2500);
                mNextScreen = mCurrentScreen + 1;
            }
            else {
                Diagnostics.v(TAG, "broke");
            }
        } else {
            // Stopping drops any pending advance so no further slide is shown.
            mHandler.removeCallbacks(mNextSlide);
            sThreadRunning = false;
        }
    }

    public void onSlideAvailable(Enclosure item) {
        Diagnostics.d(TAG, "onSlideAvailable() item=" + item);
        // Uses the same lock as mNextSlide so rescheduling and advancing do not interleave.
        synchronized(mNextSlide) {
            if (sThreadRunning) {
                mHandler.removeCallbacks(mNextSlide);
                long now = new Date().getTime();
                // If the current slide's image arrived, it gets a full 2500 ms from now. For any
                // other item the remaining time is kept: shown 1000 ms ago gives 1500 ms, and 2500
                // ms or more gives a full 2500 ms.
                int position = mAdapter.getItemPosition(item.getItemId());
                if (position == mCurrentScreen) {
                    mSlideDisplayed = now;
                    mHandler.postDelayed(mNextSlide, 2500);
                }
                else {
                    if (now - mSlideDisplayed < 2500) {
                        mHandler.postDelayed(mNextSlide, 2500 - (now - mSlideDisplayed));
                    } else {
                        mHandler.postDelayed(mNextSlide, 2500);
                    }
                }
            }
        }

    }

    /**
     * While the slide show runs, an error skips straight to the next advance, and
     * bErrorEncountered lets that advance proceed even if the next image is also unavailable.
     */
    public void onSlideError(Enclosure item) {
        Diagnostics.w(TAG, "onSlideError() item=" + item);
        if (sThreadRunning) {
            Diagnostics.w(TAG, "mHandler.post(mNextSlide);");
            bErrorEncountered = true;
            mHandler.removeCallbacks(mNextSlide);
            mHandler.post(mNextSlide);
        } else {
            Diagnostics.w(TAG, "sThreadRunning == false");
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A widget launch has no screen behind it, so back opens the bookmark's container before
        // finishing. Navigator layouts 7 and 8 use ContentSubActivity; others use
        // ContentListActivity after setting the top tab. A "G000" container makes the bookmark
        // itself the top tab with no top bookmark. An unknown bookmark just finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mAppWidgetId > 0) {
            long currentPress = System.currentTimeMillis();
            if (currentPress - mLastPress < BACK_THRESHOLD) {
                return super.onKeyDown(keyCode, event);
            }
            mLastPress = currentPress;
            Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
            Intent nIntent = null;
            if (bMark != null) {
                int navLayout = AppSettings.getInstance().navigator_layout();
                if (navLayout == 7 || navLayout == 8) {
                    nIntent = new Intent(this, ContentSubActivity.class);
                    nIntent.putExtra("BOOKMARKID", bMark.containerId);
                    nIntent.putExtra("NAVIGATOR", bMark.navigator_layout());
                    nIntent.putExtra("SUBNAVIGATOR", false);
                } else {
                    nIntent = new Intent(this, ContentListActivity.class);
                    if (bMark.containerId.equals("G000")) {
                        AppSettings.getInstance().setTopTab(mBookmarkId);
                        AppSettings.getInstance().setTopBookmark("");
                    } else {
                        AppSettings.getInstance().setTopTab(bMark.containerId);
                        AppSettings.getInstance().setTopBookmark(mBookmarkId);
                    }
                }
            }
            if (nIntent != null) {
                startActivity(nIntent);
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each run either stops the slide show at the end or shows mNextScreen and posts itself again
     * 2500 ms later. If that image is not available and no error is pending, nothing is posted and
     * the show waits for onSlideAvailable to reschedule.
     */
    private Runnable mNextSlide = new Runnable() {
        public void run() {
            synchronized(mNextSlide) {
                // With 5 items, mNextScreen reaching 5 stops the show through onToggleSlideShow,
                // since the flag is still set.
                if (mNextScreen >= mAdapter.getCount()) {
                    onToggleSlideShow();
                } else {
                    Diagnostics.i(TAG, "mNextSlide.run() screen=" + mNextScreen);
                    final Enclosure enc = (Enclosure) mAdapter.getItem(mNextScreen); 
                    if (enc != null && (enc.isImageAvailable() || bErrorEncountered)) {
                        int ss_curr = mNextScreen + 1;
                        String ss_of = getResources().getString(R.string.of);
                        int ss_size = mSize;
                        mImageLayout.setCurrentScreen(mNextScreen);
                        mImageLayout.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.alpha_in_slow));
                        // The text counter is set directly, and onFinishedScroll below then also
                        // updates whichever indicator the layout has.
                        mImageCountView.setText(ss_curr + " " + ss_of + " " + ss_size);
                        mSlideDisplayed = new Date().getTime();
                        mCurrentScreen = mNextScreen;
                        mNextScreen++;
                        if (sThreadRunning) {
                            mHandler.postDelayed(mNextSlide, 2500);
                        }
                        EventLog.trackEvent(photo_item_view, "", enc.getUrl());
                        onFinishedScroll(null);
                    }
                    // The error override covers only one step, whether or not that step showed a
                    // slide.
                    bErrorEncountered = false;
                }
            }
        }
    };
}
