/*
 * Abstract vertical layout that shows one story in detail and drives its save, share,
 * open-in-browser and retry actions. A host calls initialize with a bookmark and story id, which
 * resolves mStory from the items cache, then requestItemDetails, which marks the story read and
 * may start a top ad. Server progress callbacks, which may arrive off the UI thread, record the
 * completion code and post runnables that show or hide the activity's progress indicator.
 * Subclasses supply the button bar content; nav button enabling and clicks are routed through
 * mStory's saved state.
 */
package com.handmark.mpp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

/**
 * The hosting context is expected to be a BaseActivity, since the progress runnables cast it
 * without checking.
 */
public abstract class ItemView extends LinearLayout implements ISupportProgress {

	protected ScrollView storyScroll = null;
    protected BaseItem mStory = null;
    protected String mBookmark = "";
    protected AdView adLayout = null;
    protected AppSettings mSettings = null;
    protected Handler mHandler = new Handler();
    protected int mStoryIdx = 0;
    protected int mTTL = 0;
    protected boolean mViewInitialized = false;
    /**
     * Completion code from the last finished server request; written before the finish runnable is
     * posted so the UI side can read it.
     */
    public int mCompletionCode = 200;
    
    // forward declarations
	public abstract int getButtonBarContentId();
	/**
	 * Subclasses fill the supplied button bar view for the current story.
	 */
	public abstract void updateButtonBarButtons(View buttonBarLayout);

    /**
     * Constructor
     * @param context
     */
    public ItemView(Context context) {
		this(context, null);
    }

    public BaseItem getNewsItem() { return mStory; }
    public void setNewsItem(BaseItem item) { mStory = item; }

    public int getBackgroundResourceId() {
    	return 0;
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	setOrientation(LinearLayout.VERTICAL);
    	// Width wraps content while height fills the parent, so the view can grow into a vertical
    	// scroll host.
    	final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        setLayoutParams(layoutParams);
        mSettings = AppSettings.getInstance();
        setClickable(true);
    }

    public int getStoryIdx(){
    	return mStoryIdx;
    }
    
    public boolean isSharable () {
    	// No story yet means nothing can be shared.
    	return mStory != null ? mStory.isShareable() : false;
    }

    public void onCheckRealtimeData() {}

    protected View.OnClickListener mOnClickFullStory = new View.OnClickListener() {
            public void onClick(View v) {
                ContentUtils.openInBrowser(getContext(), mStory);
            }
    };
    
    protected View.OnClickListener mOnClickShare = new View.OnClickListener() {
        public void onClick(View v) {
        	if (mStory != null ) {
        		Utils.ShareStory(getContext(), mStory);
        	}
        }
    };

    protected View.OnClickListener mOnClickSave = new View.OnClickListener() {
        public void onClick(View v) {
            SaveStory();
        }
    };
    
    protected View.OnClickListener mOnClickRetry = new View.OnClickListener() {
            public void onClick(View arg0) {
                // Retry re-runs requestItemDetails, which only marks read and builds the ad here
                // unless a subclass overrides it.
                requestItemDetails();
            }
    };
    
    public void onFinishedScroll() {
    	if(mStory != null)
    	    mStory.reportViews();
    }
    
    public void onStartProgress(MppServerBase ps) {
    	// post() hops to the UI thread because server callbacks can come from a worker thread.
    	post(mStartProgressTask);
    }
    
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		mCompletionCode = completionCode;
		post(mFinishProgressTask);
	}
	
	public void onCommandCompleted(ISupportSupercall sc) {}
	public void onCommandError(ISupportSupercall sc) {}
	public void onAccountError(MppServerBase ps) {}
	
	protected final Runnable mStartProgressTask = new Runnable() {
		public void run() {
			final BaseActivity activity = (BaseActivity)getContext();
			activity.showProgress();
		}
	};
	
	protected final Runnable mFinishProgressTask = new Runnable() {
		public void run() {
			final BaseActivity activity = (BaseActivity)getContext();
			
			// reset application state
			activity.hideProgress();
			
			// handle context specific cases
			if ( ItemView.this instanceof StockView ) {
				// For a StockView, finishing progress means the stock update is done: the user is
				// told and the activity is closed.
				Toast.makeText(activity, getResources().getText(R.string.stockupdatefinished), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
	};
	
	public void onSaveInstanceState(Bundle outState) {
		if(mStory != null)
		    outState.putString("STORY_ID", mStory.getId());
	}
	
	public void onRestoreInstanceState(Bundle outState) {
	}
	
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
        // Clears the initialized flag so subclasses know the view must be re-bound for the new
        // bookmark and index.
        mViewInitialized = false;
        mBookmark = bookmarkId;
        mStoryIdx = selNdx;
        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
        if(bItem != null) {
            // Keeps the current story unless none is set or a different non-empty id is given,
            // e.g. mStory "a" with storyID "" stays "a", while storyID "b" loads "b". Without a
            // cached bookmark item, mStory and mTTL keep their old values.
            if (mStory == null || (!mStory.getId().equals(storyID) && storyID.length() > 0)){
            	mStory = bItem.getItem(storyID);
            }
            mTTL = bItem.getTTL();
        }
        if(adLayout != null)
            adLayout.resetAd();
	}
	
	public boolean requestItemDetails() {
        if(mStory != null) {
            // mark the story as read
            mStory.setStoryRead(true);
            // The ad is built only when top ads are enabled and an ad layout exists; placement 0
            // is set before creation.
            if (AppSettings.getInstance().ads_show_top()){
                // create the ads
                if(adLayout != null) {
                    adLayout.setAdPlacement(0);
                    adLayout.createAdView(mStory.getBookmarkId(), mStory.getTitle());
                }
            }
        }
        // Always returns false here; subclasses that load details can override.
        return false;
    }
	
	public boolean isNavButtonEnabled(int navButtonId) {
		// Save is enabled only for an unsaved story and unsave only for a saved one; with no story
		// both break out to false. Share follows isSharable, home is always enabled, and unknown
		// ids are disabled.
		switch(navButtonId) {
		case R.id.nav_save:
            if (getNewsItem() != null) {
                return !(getNewsItem().isSaved());
            }
            break;
		case R.id.nav_unsave:
            if (getNewsItem() != null) {
                return (getNewsItem().isSaved());
            }
			break;
		case R.id.nav_share:
            return isSharable();
		case R.id.nav_home:
			return true;
		}
		return false;
	}
	
	public void onClickNavButton(int navButtonId) {
		switch(navButtonId) {
		case R.id.nav_save:
		// Save and unsave share one path; the saved state is then re-read when the button bar is
		// refreshed.
		case R.id.nav_unsave:
			SaveStory();
			break;
		case R.id.nav_share:
            Utils.ShareStory(getContext(), getNewsItem());
			break;
		case R.id.nav_home:
			break;
		}
	}

    public void SaveStory() {
		if(mStory != null) {
			Context context = getContext();
			ContentUtils.SaveStory(context, mStory, mBookmark);
			// Refreshing the button bar afterwards lets save and unsave swap according to
			// isNavButtonEnabled.
			if(context instanceof ItemViewerActivity) {
				ItemViewerActivity activity = (ItemViewerActivity)context;
				activity.adjustButtonBar(this);
            }
		}
    }

	public boolean onPrepareDialog(int id, Dialog dialog) {
		return false;
	}
	
	public Dialog onCreateDialog(int id) {
		return null;
	}
}
