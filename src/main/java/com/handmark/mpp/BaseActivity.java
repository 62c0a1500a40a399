/*
 * Base Android activity that sets up the window, inflates an optional layout and manages the title
 * switcher, progress indicators, navigation bar buttons, fixed ads and a repeating data-staleness
 * timer. onCreate applies window settings, restores the last check time, registers contexts with
 * Configuration and inflates the layout. onResume wires the nav buttons and starts the timer, and
 * onPause cancels it. Subclasses change behaviour by overriding the hooks onIsNavButtonEnabled,
 * onHandleCheckStaleData, onGetLastUpdatedText and the nav click methods. Server work reports
 * through the ISupportProgress callbacks, which move their UI changes onto the UI thread.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.AdView;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;

import java.util.Date;

public class BaseActivity extends Activity implements ISupportProgress {
	
	private static final String TAG = "mpp:BaseActivity";
	
	public static final int DIALOG_ADD_SYMBOLS = 101;
	public static final int DIALOG_RATEAPP = 102;
	public static final int DIALOG_UPDATECUSTOMDATA = 103;
	public static final int DIALOG_OPTIONALUPGRADE = 104;
	public static final int DIALOG_REQUIREDUPGRADE = 105;
	public static final int DIALOG_ERROR_PREF = 106;
	public static final int DIALOG_ENABLEDIAG = 107;
	public static final int DIALOG_CAPTION = 108;
	public static final int DIALOG_UPGRADE_MANAGER = 109;
	public static final int DIALOG_FACEBOOK = 9009;
	public static final int DIALOG_FACEBOOK_SDK = 9010;
	
	/**
	 * Dialog and request ids strictly above this value go to CustomDataManager, so 9000 itself and
	 * the ids 101 to 109 are not handled there.
	 */
	public static final int DIALOG_CUSTOM_FIRST = 9000;
	public static final int DIALOG_DETERMINE_LOCATION = 9002;
	public static final int DIALOG_USELOCATION_PERMISSION = 9001;
	public static final int DIALOG_PEX_CITYPICKER_MOV = 9008;
	public static final int DIALOG_PEX_CITYPICKER_WEA = 9004;
	public static final int DIALOG_PEX_ADDSTOCK = 9005;
	public static final int DIALOG_PEX_ADDWEATHER = 9003;
	public static final int DIALOG_PEX_VIEWRADAR = 9006;
	public static final int DIALOG_PEX_VIEWALERT = 9007;
	
	protected Handler mHandler = new Handler();
    private ViewSwitcher mSwitcher;
	/**
	 * -1 means no layout has been set, and initContentView then does nothing.
	 */
	private int mActivityLayoutID = -1;
	/**
	 * Staleness check period in milliseconds (10000 is 10 s); a value of zero or less stops
	 * onCheckStaleData from scheduling anything.
	 */
	protected long mExpiredInterval = 10000;
	/**
	 * Epoch milliseconds of the last staleness run; it is kept in the saved instance state so the
	 * remaining wait survives recreation.
	 */
	protected long mTimestamp = 0;
	/**
	 * Reset to false when a server call reports it has finished.
	 */
	protected boolean mUpdateInProgress = false;
	
	private boolean mAdsShowTop = false;
	private boolean mAdsShowBottom = false;
	private int mAdsPlacement = 1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if ( Diagnostics.getInstance().isEnabled(3) ) {
    		Diagnostics.i(TAG, "onCreate()");
    	}

    	super.onCreate(savedInstanceState);
 
        // Must come before setContentView in initContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE ) ;
        
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        
        // Restoring the timestamp keeps a recreated activity from running the staleness check
        // early or late.
        if ( savedInstanceState != null ) {
	        mTimestamp = savedInstanceState.getLong( "timestamp" );
        }
        
        Configuration.setApplicationContext( getApplicationContext() );
        Configuration.setActivityContext( this );
        
        initContentView();
    }

    @Override
    protected void onResume() {

    	if ( Diagnostics.getInstance().isEnabled(3) ) {
    		Diagnostics.i(TAG, "onResume()");
    	}
    	
        super.onResume();

        // Registration is repeated on every resume, not only in onCreate, so Configuration points
        // at this activity again when it returns to the front.
        Configuration.setApplicationContext( getApplicationContext() );
        Configuration.setActivityContext( this );
    	// Passing null means onIsNavButtonEnabled decides without a content view.
    	setupNavigatorButtons(null);  
    	onCheckStaleData();
    }
    
    @Override
    protected void onPause() {
    	if ( Diagnostics.getInstance().isEnabled(3) ) {
    		Diagnostics.i(TAG, "onPause()");
    	}
    	
    	// Cancels the self-reposting check so no refresh runs while paused; onResume schedules it
    	// again from the saved timestamp.
    	mHandler.removeCallbacks(mCheckDataStaleness);
    	
        if ( mSwitcher != null ) {
            mSwitcher.clearAnimation();
        }
   	
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("timestamp", mTimestamp);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Super runs only for custom ids that CustomDataManager does not handle; ids of 9000 or
    	// less skip super completely.
    	if ( id > DIALOG_CUSTOM_FIRST 
    			&& !CustomDataManager.getInstance().onPrepareDialog(id, dialog ) ) {
	    	super.onPrepareDialog(id, dialog);
    	}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
    	// Returns null for ids of 9000 or less, so subclasses must build those dialogs themselves.
    	return id > DIALOG_CUSTOM_FIRST ? CustomDataManager.getInstance().onCreateDialog(this, id) : null;   
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes of 9000 or less are ignored here.
		if ( requestCode > DIALOG_CUSTOM_FIRST ) {
			CustomDataManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
    }

    protected void initContentView() {
    	if ( mActivityLayoutID != -1 ) {
		    setContentView( mActivityLayoutID );
		    // Called right after inflation so the progress views start hidden and the status text
		    // is filled.
		    hideProgress();
	        
	        // The title switcher is optional; when the layout has none, mSwitcher stays null.
	        mSwitcher = (ViewSwitcher) findViewById( R.id.title );
	        if ( mSwitcher != null ) {
	            Animation in = AnimationUtils.loadAnimation(this, R.anim.alpha_in_slow );
	            mSwitcher.setInAnimation(in);
	            Animation out = AnimationUtils.loadAnimation(this, R.anim.alpha_out );
	            mSwitcher.setOutAnimation(out);
	        }
    	}
    }

    public void setShowAdsTop(boolean status) {
    	mAdsShowTop = status;
    }
    
    public void setShowAdsBottom(boolean status) {
    	mAdsShowBottom= status;
    }
    
    public void setAdsPlacement(int placement) {
    	mAdsPlacement = placement;
    }
    
    /**
     * Only the positions switched on through setShowAdsTop and setShowAdsBottom get an ad.
     */
    public void adjustFixedAds(String bookmarkId) {
    	
    	Diagnostics.d( TAG, "adjustFixedAds - " + bookmarkId);
    	
    	if ( mAdsShowTop ) {
    		adjustFixedAd( bookmarkId, findViewById( R.id.ad_layout_top ) );
    	}
    	
    	if ( mAdsShowBottom ) {
    		adjustFixedAd( bookmarkId, findViewById( R.id.ad_layout_bottom ) );
    	}
    }
    
    /**
     * The layout view must be an AdView. The close button is looked up in the whole activity, so
     * the top and bottom ads share the same close_ad view.
     */
    private void adjustFixedAd(String bookmarkId, View adLayout) {
    	if ( adLayout != null ) {
    		AdView adView = (AdView) adLayout;
    		adView.setAdPlacement(mAdsPlacement);
        	adView.createAdView(bookmarkId, "" );
        	
        	View v = findViewById( R.id.close_ad );
        	if ( v != null ) {
        		adView.setCloseButtonView(v);
        	}
    	}
    }

    /**
     * Each child of nav_buttons is shown and wired, or hidden, by its view id; with the base
     * onIsNavButtonEnabled every child ends up GONE.
     */
    protected void setupNavigatorButtons(View contentview) {
    	LinearLayout layout = (LinearLayout) findViewById( R.id.nav_buttons );
    	if ( layout != null ) {
			int count = layout.getChildCount();
	    	
			for( int i = 0; i < count; ++i ) {
				View v = layout.getChildAt( i );
				if ( onIsNavButtonEnabled( v.getId(),  contentview ) ) {
					v.setOnClickListener(mOnClickNavBarButton);
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
			}
    	}
    }

    
    protected View.OnClickListener mOnClickNavBarButton = new View.OnClickListener() {
    	public void onClick(View v) {
    		
    		// Ids with no case here are ignored.
    		switch ( v.getId() ) {
	            case R.id.nav_save:
	            	onClickNavButtonSave();
	    			break;
	            case R.id.nav_unsave:
	            	onClickNavButtonUnsave();	
	            	break;
	            case R.id.nav_refresh:
	            	onClickNavButtonRefresh();
	            	break;
	            case R.id.nav_share:
	            	onClickNavButtonShare();				
					break;
	            case R.id.nav_home:
	            	onClickNavButtonHome();				
	                break;        
    		}
    	}
    };
    
    /**
     * Default hook: no nav button is enabled.
     */
    protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
    	return false;
    }
    
    protected void onClickNavButtonHome() {
    	if ( Diagnostics.getInstance().isEnabled(4) ) {
    		Diagnostics.d( TAG, "onClickNavButtonHome");
    	}
    	
	    // The current activity is finished after launching the list, so Back does not return to
	    // it.
	    Intent intent = new Intent( getApplicationContext(), ContentListActivity.class);
	    startActivity(intent);
		finish();
    }
    
    protected void onClickNavButtonShare() {
   	
    	if ( Diagnostics.getInstance().isEnabled(4) ) {
    		Diagnostics.d( TAG, "onClickNavButtonShare");
    	}
    	
		Utils.ShareApp(this);
    }
    
    /**
     * Default placeholders that only log a warning; subclasses that enable these buttons override
     * them.
     */
    protected void onClickNavButtonRefresh() {
    	Diagnostics.w( TAG, "onClickNavButtonRefresh E_NOTIMPL");
    }
    
    protected void onClickNavButtonSave() {
    	Diagnostics.w( TAG, "onClickNavButtonSave E_NOTIMPL");
    }  
    
    protected void onClickNavButtonUnsave() {
    	Diagnostics.w( TAG, "onClickNavButtonUnsave E_NOTIMPL");
    }  
    
    // Call back to check the expiration of the data being displayed
    protected Runnable mCheckDataStaleness = new Runnable() { 
     	// Runs the memory report at diagnostics level 5, converting bytes to MB by dividing by
     	// 1048576; for example 2097152 bytes prints as 2.0000.
     	public void run() {
     		if ( Diagnostics.getInstance().isEnabled(5) ) {
		        double nativeHeapSize = (double)Debug.getNativeHeapSize()/(1024.0*1024.0);
		        double nativeHeapAllocatedSize = (double)Debug.getNativeHeapAllocatedSize()/(1024.0*1024.0);
		        double nativeHeapFreeSize = (double)Debug.getNativeHeapFreeSize()/(1024.0*1024.0);
		
		        String usageInfo = String.format(" - Memory Used: %6.4f MB / %6.4f MB free / %6.4f MB total", nativeHeapAllocatedSize,  nativeHeapFreeSize, nativeHeapSize);
		
		        Diagnostics.e( "MEMORY REPORT", usageInfo);
     		}
     		
     		if ( Diagnostics.getInstance().isEnabled(4) ) {
     			Diagnostics.d( TAG, "mCheckDataStaleness ");
     		}
     		
			// Reposting first keeps the check repeating every mExpiredInterval ms until
			// removeCallbacks stops it, even if the hook below throws.
			mHandler.postDelayed(mCheckDataStaleness, mExpiredInterval);
			mTimestamp = new Date().getTime();
     		onHandleCheckStaleData();
		}
    };

    /**
     * Cancels any pending run first, so repeated resumes never start two timer chains.
     */
    protected void onCheckStaleData() {
    	if ( Diagnostics.getInstance().isEnabled(4) ) {
    		Diagnostics.d( TAG, "onCheckStaleData");
    	}
    	
    	mHandler.removeCallbacks(mCheckDataStaleness);
     	if ( mExpiredInterval > 0 ) {
			// Waits only for the time left in the current period. With a 10000 ms interval and a
			// last run 4000 ms ago, it waits 6000 ms. A last run 15000 ms ago gives -5000, clamped
			// to 0 so the check runs at once. A timestamp of 0 on a fresh start also gives an
			// immediate run.
			long remaining = mExpiredInterval - ( new Date().getTime() - mTimestamp ); 
			if ( remaining < 0 ){
				remaining = 0;
			}
     		
     		if ( Diagnostics.getInstance().isEnabled(4) ) {
     			Diagnostics.d( TAG, "postDelayed(mCheckDataStaleness) remaining=" + remaining);
     		}
			mHandler.postDelayed(mCheckDataStaleness, remaining );   
     	}
    }
    
    /**
     * Default hook for the periodic check; subclasses refresh their data here.
     */
    protected void onHandleCheckStaleData( ) {
    	Diagnostics.w( TAG, "onHandleCheckStateData NOTIMPL");
    }
    
    /**
     * Must be set before onCreate runs initContentView, otherwise no layout is inflated.
     */
    public void setActivityLayoutId(int layoutId)
    {
    	mActivityLayoutID = layoutId;
    }
    
    public int getActivityLayoutId() {
    	return mActivityLayoutID;
    }

    /**
     * Posted elsewhere to return the title to its image child.
     */
    protected Runnable mUpdateTitle = new Runnable() { 
     	public void run() {
     		resetTitle();
     	}
    };
    
    /**
     * Needs a title switcher in the layout. If the text child is showing, this flips back to the
     * other child.
     */
    public void resetTitle() {
        if ( mSwitcher.getCurrentView() instanceof TextView ) {
            mSwitcher.showNext();
        }
    }

    /**
     * Child 1 of the switcher must be a TextView; if the image child is showing, the switcher
     * moves to the text.
     */
    public void setTitleText( String text ) {
        ((TextView)mSwitcher.getChildAt( 1 )).setText( text );
        if ( mSwitcher.getCurrentView() instanceof ImageView ) {
            mSwitcher.showNext();
        }
    }
    
    public void setTitleText( int resID )
    {
        ((TextView)mSwitcher.getChildAt( 1 )).setText( getResources().getString( resID ) );
        if ( mSwitcher.getCurrentView() instanceof ImageView ) {
            mSwitcher.showNext();
        }
    }
    
    /**
     * setVisible(true, true) restarts the frame animation from its first frame. The status text
     * becomes INVISIBLE rather than GONE so it keeps its space in the layout.
     */
    public void showProgress() {
        ImageView iv = (ImageView) findViewById(R.id.progress_bar);
    	if ( iv != null ) {
    		iv.setVisibility( View.VISIBLE);
	        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getDrawable();
	        frameAnimation.setCallback(iv);
	        frameAnimation.setVisible(true, true);
    	}
    	
        iv = (ImageView) findViewById(R.id.news_icon);
    	if ( iv != null ) {
    		iv.setVisibility( View.GONE);
    	}
    	
        TextView tv = (TextView) findViewById( R.id.status_text);
        if ( tv != null ) {
        	tv.setVisibility(View.INVISIBLE);
        }
        	
        iv = (ImageView) findViewById( R.id.nav_refresh );
        if ( iv != null ) {
        	// The refresh button shows the handimation drawable while work is in progress;
        	// hideProgress puts back the nav_refresh image.
        	iv.setImageResource( R.drawable.handimation );
        	Drawable d = iv.getDrawable();
        	if ( d instanceof AnimationDrawable )  {
                AnimationDrawable frameAnimation = (AnimationDrawable) d;
                frameAnimation.setCallback(iv);
                frameAnimation.setVisible(true, true);
        	}
        }
    }

    /**
     * Reverses showProgress. Animations are stopped and their callbacks cleared before the views
     * are hidden.
     */
    public void hideProgress() {
        ImageView iv = (ImageView) findViewById(R.id.progress_bar);
        if ( iv != null ) {
	        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getDrawable();
	        frameAnimation.stop();
	        frameAnimation.setCallback(null);
	        iv.setVisibility( View.GONE);
        }
        
        iv = (ImageView) findViewById(R.id.news_icon);
        if ( iv != null ) {
        	iv.setVisibility( View.VISIBLE);
        }
        
        TextView tv = (TextView) findViewById( R.id.status_text);
        if ( tv != null ) {
        	tv.setVisibility(View.VISIBLE);
        	updateStatusText();
        }
        
        iv = (ImageView) findViewById( R.id.nav_refresh );
        if ( iv != null ) {
        	Drawable d = iv.getDrawable();
        	// The icon is restored only when an animated drawable is present, that is, after
        	// showProgress has swapped it in.
        	if ( d instanceof AnimationDrawable )  {
	        	AnimationDrawable frameAnimation = (AnimationDrawable) d;
		        frameAnimation.stop();
		        frameAnimation.setCallback(null);
		        iv.setImageResource(R.drawable.nav_refresh);
        	}
        }
        
    }
    
    protected void updateStatusText() {
        TextView tv = (TextView) findViewById( R.id.status_text);
        // Skipped while the text is hidden, for example during progress; hideProgress calls this
        // again once it is visible.
        if ( tv != null && tv.getVisibility() == View.VISIBLE ) {
        	tv.setText(onGetLastUpdatedText());
        }
    }
    
    /**
     * Default hook: an empty status text.
     */
    protected String onGetLastUpdatedText() {
    	return "";
    }
    
    // This lets the activity know that something is taking place on another thread
    public void onStartProgress(MppServerBase ps) {
		
    	// Callers may be on a worker thread, so the view changes are posted to the UI thread.
    	runOnUiThread(new Runnable() {
            @Override
    		public void run() {
    			showProgress();
    		}
    	});
		
	}

    // Hide the progress indicators and refresh the currently shown content view
    @Override
	public void onFinishedProgress(MppServerBase ps, int nDisplaySyncId ) {
		// Read on the calling thread and captured as final so the UI runnable can log it.
		final int id = ps.getCallId();
		
		runOnUiThread(new Runnable() {
            @Override
    		public void run() {
                if(Diagnostics.getInstance().isEnabled(4)) {
                	Diagnostics.d( TAG, "onFinishedProgres:" + id);
                }
    			
            	// After the flag is cleared and the indicators are hidden, the adapter of the
            	// visible screen is re-initialized and its views invalidated to show the new data.
            	mUpdateInProgress = false;
    			hideProgress();
    			ContentViewGroup mContentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
    	        if ( mContentLayout != null ) {
    	            IContentLayout hView = (IContentLayout) mContentLayout.getCurrentScreenView();
    	            if ( hView != null ) {
    	                hView.getAdapter().initAdapter();
    	            	hView.invalidateViews();
    	            }
    	        }
			}
    	});
	}

	/**
	 * No-op callbacks; subclasses override them to react to account or command results.
	 */
	@Override
	public void onAccountError(MppServerBase ps) {
		
	}
	
	@Override
	public void onCommandCompleted(ISupportSupercall sc) {
		
	}
	
	@Override
	public void onCommandError(ISupportSupercall sc) {
		
	}
}
