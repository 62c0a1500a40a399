/*
 * Runs a full-screen pager that shows the items of one bookmark, one page per item, and keeps the
 * surrounding buttons, an embedded WebView and an interstitial ad counter in step with the page in
 * view. onCreate sizes the window and photo area, wires the buttons and reads saved state. onStart
 * then settles the item ID, item order, adapter class and bookmark, giving saved values priority
 * over intent extras except on widget or push launches. It then builds the adapter, either
 * reflectively or as a StoryAdapter of GatewayItemViews, and scrolls the ContentViewGroup to the
 * start page. Each finished scroll records the visible item's ID and asks its view for details. A
 * one-shot cache observer rebuilds the pager when custom data changes, and onStop saves caches and
 * stops pending view requests.
 */
package com.handmark.gateway.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.handmark.gateway.widget.GatewayItemView;
import com.handmark.gateway.widget.WebPageRequester;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.DataChangedListener;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.goal.UpdateService;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.AdInterstitialView;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StoryAdapter;

import java.lang.reflect.Constructor;

/**
 * Acts as the ViewChangeListener of its own ContentViewGroup, so scroll completions come back to
 * onFinishedScroll.
 */
public class GatewayItemViewer extends BaseActivityController implements ContentViewGroup.ViewChangeListener
{
	private static final String TAG = "mpp:GatewayItemViewer";
	/**
	 * Window for a second back press on widget or push launches: the first press opens the list
	 * (mLastPress starts at -1, so the gap is huge), and a second press within 500 ms falls
	 * through to default back handling.
	 */
	private static final long BACK_THRESHOLD = 500L;
	
	private ContentViewGroup mStoryLayout = null;
	private BaseItemsAdapter mItemDetailAdapter = null;
	
	private String mBookmarkId = "";
	private String mItemID = "";
	private String mItemsOrder = "";
	private String mCustAdapterClass = "";
	private BookmarkItem mBookmarkItem = null;
	private boolean mPremiumSubscribed = false;
	/**
	 * Stays true only until the first counted view, so the ad view sees true exactly once per
	 * controller.
	 */
	private boolean mFirstScreen = true;
	private boolean mFromPushMessage = false;
	/**
	 * A value of -1 means no position was restored, and onStart then takes it from the intent or
	 * the item's adapter position.
	 */
	private int itemPosition = -1;
	private long mLastPress = -1L;
	/**
	 * A value above 0 marks a launch from a home-screen widget, and it is then also used to
	 * request a widget update in onStop.
	 */
	private int mAppWidgetId = 0;
	
	/**
	 * These layout flags are read once, when the controller is constructed, and are not refreshed
	 * on rotation.
	 */
	protected boolean mIsPortrait = Configuration.isPortrait();
	protected boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	protected boolean mIsTabletDevice = (mIsLargeDevice || mIsXLargeDevice);	
		
	/**
	 * Non-null only while registered with ItemsDataCache, and cleared both in onStop and after the
	 * first change notification.
	 */
	private LocalDataChangedListener mDataChangeListener = null;
	
    /** 
     * Get the view currently in view. 
     */ 
    public View getCurrentView() 
    { 
    	// Returns null until createDetailAdapter has found the layout.
    	return mStoryLayout != null ? mStoryLayout.getCurrentScreenView() : null; 
    } 
	
    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) 
    {
        super.onCreate(activity, savedInstanceState);
        
        // On large or xlarge layouts the window spans the display width less 20 pixels and wraps
        // its content in height.
        if (mIsTabletDevice) 
        {
            Window window = getActivity().getWindow();
            WindowManager wMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wMgr.getDefaultDisplay().getMetrics(dm);
            window.setLayout(dm.widthPixels - 20, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        
        // if landscape then hide the image layout (full screen)
        if (Configuration.isLandscape())
        {
            findViewById(R.id.photo_layout).setVisibility(View.GONE);
        }
        else
        {
            // if portrait then set the height to 50 for phones.
        	// Only do this if not a large device.
        	View photoLayout = findViewById(R.id.photo_layout);        	
        	// Only xlarge layouts keep the photo area's layout height, while phones and large
        	// layouts get the pixel value Utils.getPixels returns for 50.
        	if (!mIsXLargeDevice)
        	{
	        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)photoLayout.getLayoutParams();
	        	layoutParams.height = Utils.getPixels(getContext(), 50);    	
	        	photoLayout.setLayoutParams(layoutParams);
        	}
        }

        findViewById(R.id.player_name_number).setOnClickListener(mOnClickButton);
        findViewById(R.id.title_text).setOnClickListener(mOnClickButton);
        findViewById(R.id.event_actions_layout).setOnClickListener(mOnClickButton);
        findViewById(R.id.nationality).setOnClickListener(mOnClickButton);
        
        // Saved values are loaded here, and onStart keeps them because it reads the intent only
        // for fields that are still null or empty. Bundle.getInt returns 0 when ITEMPOSITION was
        // not saved.
        if (savedInstanceState != null)
        {
            mItemID = savedInstanceState.getString("STORY_ID");
            mItemsOrder = savedInstanceState.getString("ITEMS_ORDER");
            mCustAdapterClass = getIntent().getStringExtra("CUSTOMADAPTER");
            itemPosition = savedInstanceState.getInt("ITEMPOSITION");            
        }
        else
        {
            mItemID = "";
        }
        
        // Taken as a snapshot, so the data-change listener can spot a switch to "1" later and
        // rebuild the adapter.
        mPremiumSubscribed = AppSettings.getInstance().getAuthWL().equals("1");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
		 BaseItem sItem = null;
		        
        mAppWidgetId = getIntent().getIntExtra("widgetId", 0);
        mFromPushMessage = getIntent().getBooleanExtra("FROMPUSHMESSAGE", false);
        // Widget and push launches discard any saved item, order and bookmark item, so the values
        // carried by the new intent win.
        if (mAppWidgetId > 0 || mFromPushMessage)
        {
        	mItemID = null;
        	mItemsOrder = "";
        	
        	mBookmarkItem = null;
        	CustomDataManager.getInstance().initializeHandlers();
        }

        // Each field falls back to its intent extra only when it is still null or empty.
        if (mItemID == null || mItemID.length() == 0)
        {
        	mItemID = getIntent().getStringExtra("STORY_ID");
        }

        if (mItemsOrder == null || mItemsOrder.length() == 0)
        {
        	mItemsOrder = getIntent().getStringExtra("ITEMS_ORDER");
        }
           
        if (mCustAdapterClass == null || mCustAdapterClass.length() == 0)
        {
        	mCustAdapterClass = getIntent().getStringExtra("CUSTOMADAPTER");
        }
        
        // The bookmark item is looked up only on the first start, or after an external launch
        // cleared it. Later starts just reload it with fromExternal set to false.
        if (mBookmarkItem == null)
        {
        	mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
    		mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
    		if (mBookmarkItem != null)
        	{
    			boolean fromExternal = mAppWidgetId > 0 || mFromPushMessage;
    			mBookmarkItem.LoadBookmarkItem(fromExternal);

    			//
    			// Get the item ID if we don't have it yet, which could be the case
    			// if we're coming from a widget
    			//
    			sItem = mBookmarkItem.getItem(mItemID);
    	        // When nothing matches mItemID, for example a widget launch without STORY_ID, the
    	        // first item is shown and its ID is adopted.
    	        if(sItem == null)
    	        {
    	            // grab the first item in the list
    	            sItem = mBookmarkItem.getItem(0);
    	            if (sItem != null)
    	            {
    	            	mItemID = sItem.getId();
    	            }
    	        }
        	}
        }
        else
        {
        	mBookmarkItem.LoadBookmarkItem(false);
        	sItem = mBookmarkItem.getItem(mItemID);
        }
        
        // No bookmark to display
        if (mBookmarkItem == null && (mCustAdapterClass == null || mCustAdapterClass.length() == 0))
		{
			getActivity().finish();
		}

        // Attach the webview to the WebPageRequester        
        WebView webView = (WebView)findViewById(R.id.accept_btn);
        
        // The WebView is attached here and detached in onStop, so the requester holds it only
        // while the screen is started.
        WebPageRequester.getInstance().setWebView( webView );

        // This builds the adapter only while mItemDetailAdapter is null, so a restart reuses the
        // existing pager.
        createDetailAdapter();
        
        //
        // Register for notification of when the data in the cache changes
        //
        if (sItem != null && sItem.isCustom())
        {
	        if (mDataChangeListener == null)
	        {
	        	mDataChangeListener = new LocalDataChangedListener();	        	
	        }
	        
	        ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
        }
        // Example: the intent carries no ITEMPOSITION (0) and sItem sits at adapter index 3, so
        // the pager opens at 3. A restored itemPosition skips this lookup.
        if (mItemDetailAdapter != null && mItemDetailAdapter.getCount() > 0)
        {
        	//
        	// itemPosition == -1 indicates that we didn't have an itemPosition
        	// from onRestoreInstanceState(), so take it from the intent. If none
        	// was passed and we have a story object, use the position of that item.
        	//
        	
        	if (itemPosition == -1)
        	{
        		int position = getIntent().getIntExtra("ITEMPOSITION", 0);
        		if (position == 0 && sItem != null)
        		{
        			position = mItemDetailAdapter.getItemPosition(sItem);
        		}
        		
				itemPosition = position;
        	}
        	
            // The start page is then handled the same way as a page reached by scrolling, which
            // records its ID and requests its details.
            mStoryLayout.setCurrentScreen(itemPosition);
            onFinishedScroll(getCurrentView());
        }
        
        Diagnostics.d(TAG, "onStart() StoryID" + mItemID);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        // The position is saved so the next onStart reopens the same page without reading the
        // intent again.
        if (mItemDetailAdapter != null)
        {
            // save position before
            itemPosition = mStoryLayout.getCurrentScreen();    
        }
        super.onPause();
    }    
    
    @Override
    public void onStop()
    {
    	ItemsDataCache.SaveToCache();
    	GroupDataCache.SaveToCache();

    	WebPageRequester.getInstance().setWebView(null);
    	
    	// onStart registers the observer again when needed
    	if (mDataChangeListener != null)
    	{
    		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
    		mDataChangeListener = null;
    	}
    	
		// For widget launches a refresh is queued for that widget, and UpdateService is started to
		// process it.
		if (mAppWidgetId > 0)
		{
			UpdateService.requestUpdate(mAppWidgetId);

	    	// need to request an update service here. start up the Update Service
			getActivity().startService(new Intent(getContext(), UpdateService.class));
		}
		
		Diagnostics.d(TAG, "onStop() mItemID" + mItemID);
        
		// Pending requests are stopped on the current screen and its neighbours. The neighbours
		// are only checked when a current view exists, and only GatewayItemViews are stopped.
		if (mStoryLayout != null)
		{
			View view = mStoryLayout.getCurrentScreenView();
			if (view != null)
			{
				GatewayItemView itemView;
				if (view instanceof GatewayItemView)
				{
					itemView = (GatewayItemView) view;
					itemView.terminateViewRequests();
				}
				
				view = mStoryLayout.getPrevScreenView();
				if (view instanceof GatewayItemView)
				{
					itemView = (GatewayItemView) view;
					itemView.terminateViewRequests();
				}
				
				view = mStoryLayout.getNextScreenView();
				if (view instanceof GatewayItemView)
				{
					itemView = (GatewayItemView) view;
					itemView.terminateViewRequests();
				}
			}
		}
		
		// Reports are saved after the views' requests are stopped, and before the base class
		// stops.
		ItemsDataCache.getInstance().saveReports();
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        Diagnostics.d(TAG, "onDestroy() mItemID" + mItemID);
        // Let go of the adapter
        mItemDetailAdapter = null;
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        Diagnostics.d(TAG, "onSaveInstanceState() mItemID" + mItemID);
        
        // save information to be consumed on next onCreate is called
 
        if (mItemsOrder != null && mItemsOrder.length() > 0)
        {
        	outState.putString("ITEMS_ORDER", mItemsOrder);
        }
        
		if (mStoryLayout != null)
		{
	        outState.putInt("ITEMPOSITION", mStoryLayout.getCurrentScreen());
		}
        
        // Save the expanded webview state
        outState.putBoolean("webview_instance_expanded", findViewById(R.id.accept_btn).getVisibility() == View.VISIBLE);

        // give the current item view a chance to save its own state
        View view = getCurrentView();
		if (view instanceof ItemView)
		{
			((ItemView)view).onSaveInstanceState( outState );
		}
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedState)
    {
        // give the current item view a chance to restore its own state
        
        View view = getCurrentView();
		if (savedState != null && view instanceof ItemView)
		{
			((ItemView)view).onRestoreInstanceState( savedState );
		}
		
        // Restore the expanded webview state		
        boolean bWebViewExpanded = savedState.getBoolean("webview_instance_expanded", false);
        if( bWebViewExpanded )
        {
        	showWebView();
        }
        
        itemPosition = savedState.getInt("ITEMPOSITION"); 
        // The position jump is applied only if the pager already exists, and otherwise onStart
        // uses itemPosition.
        if (mStoryLayout != null && itemPosition != -1)
        {
            mStoryLayout.setCurrentScreen(itemPosition);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
			// After an external launch, back leads to the bookmark's list instead of just closing
			// this screen.
			if (mAppWidgetId > 0 || mFromPushMessage)
			{
				long currentPress = System.currentTimeMillis();
				if ((currentPress - mLastPress) < BACK_THRESHOLD)
				{	
					return super.onKeyDown(keyCode, event);
				}
				
				mLastPress = currentPress;
				
				Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
				
				Intent intent = new Intent(getContext(), ContentListActivity.class);
				if (bMark != null)
				{
					// For container "G000" the bookmark itself becomes the top tab with no top
					// bookmark, and otherwise its container becomes the tab and the bookmark is
					// selected within it.
					if (bMark.containerId.equals("G000"))
					{
						AppSettings.getInstance().setTopTab(mBookmarkId);
						AppSettings.getInstance().setTopBookmark("");
					}
					else
					{				
						AppSettings.getInstance().setTopTab(bMark.containerId);
						AppSettings.getInstance().setTopBookmark(mBookmarkId);
					}
				}
				
				//
				// Called from widget, go up one level to the list.
				//
				getActivity().startActivity(intent);
				getActivity().finish();			
				return true;
			}
			
			// When the WebView is visible, back hides it and is consumed, so the screen stays
			// open.
			if( findViewById(R.id.accept_btn).getVisibility() == View.VISIBLE )
    		{
    			hideWebView();
    			return true;
    		}    		
    	}
		
		return super.onKeyDown(keyCode, event);
    }    
    
    //
    // ViewChangeListener methods
    //
    public void onFinishedScroll(View v)
    {
        Diagnostics.d(TAG, "onFinishedScroll");
        
        // Each finished scroll, including the initial page from onStart, counts as one view for
        // the interstitial ad.
        if (AppSettings.getInstance().ads_interstitial_enabled())
        {
	        // count this view for the interstitial ad
	        AdInterstitialView adView = (AdInterstitialView)findViewById(R.id.h_minutes);
	        if (adView != null)
	        {
	        	adView.incrementViewCount(mFirstScreen);
	        	mFirstScreen = false;
	        }
        }
        
		// Non-ItemView pages still count for ads but are otherwise ignored.
		if (v instanceof ItemView)
		{
			ItemView sView = (ItemView)v;
			BaseItem item = sView.getNewsItem();
			if (item != null)
			{
				mItemID = item.getId();
			}
			
			// The view is linked back to this controller before requestItemDetails, so the view
			// can reach the controller during that call.
			if (sView instanceof GatewayItemView)
			{
				((GatewayItemView)sView).setViewController(this);
			}

			sView.requestItemDetails();
			
			// Allow the Story view to handle any logic it needs when scrolled to
			sView.onFinishedScroll();
		}
    }
    
    public void onLayoutClicked()
    {
    }
    
    /**
     * Every ItemView currently held as a child is asked to check its realtime data, and the method
     * reports true whatever the outcome.
     */
    public boolean onHandleCheckStateData()
    {
    	Diagnostics.d(TAG, "onHandleCheckStaleData");
    	
		if (mStoryLayout != null)
		{
			int count = mStoryLayout.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = mStoryLayout.getChildAt(i);
				if (child instanceof ItemView)
				{
					((ItemView)child).onCheckRealtimeData();
				}
			}
		}
		
	    return true;
    }
    
    //
    // Show the WebView
    //
    public void showWebView()
    {
    	WebView view = (WebView) findViewById(R.id.accept_btn);
				
		Animation anim;
		anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top );
		anim.setDuration(500);
		
		// Wide viewport and overview mode are turned off while the WebView is shown, then turned
		// back on in hideWebView.
		view.getSettings().setUseWideViewPort(false);
		view.getSettings().setLoadWithOverviewMode(false);
		
		// enable zoom support
		view.getSettings().setSupportZoom(true);
		
		// enable zoom controls
		view.getSettings().setBuiltInZoomControls(true);
		
		// use the close zoom density
		view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
    }
    
    //
    // Hide the WebView
    //
	public void hideWebView()
	{
		WebView view = (WebView) findViewById(R.id.accept_btn);
				
		Animation anim;
		anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2 );
		anim.setDuration(500);
		
		// The slide-out animation starts before the view turns invisible so that the animation can
		// play.
		view.startAnimation(anim);
		view.setVisibility(View.INVISIBLE);
		view.getSettings().setUseWideViewPort(true);
		view.getSettings().setLoadWithOverviewMode(true);
	}
    
    protected void createDetailAdapter()
    {
        // Only one adapter is built per controller until something nulls mItemDetailAdapter, as
        // onDestroy and the premium check in the listener do.
        if (mItemDetailAdapter == null)
        {
        	// A custom adapter class needs a public constructor taking (Context, String, String),
        	// which is given this controller, the bookmark ID and the item order. Any failure
        	// finishes the activity.
        	if (mCustAdapterClass != null && mCustAdapterClass.length() > 0)
        	{
        		try 
        		{
        			Class<?> adapterClass = Class.forName(mCustAdapterClass);
        			if (adapterClass != null)
        			{
        				@SuppressWarnings("unchecked")
						Class[] argsClass = new Class[]{Context.class,String.class,String.class};
        				Object[] args = new Object[]{this, mBookmarkId, mItemsOrder};
	
        				
        				@SuppressWarnings("unchecked")
						Constructor constructor = adapterClass.getConstructor(argsClass);
        				Object instance = constructor.newInstance(args);
        				// An instance that is not a BaseItemsAdapter leaves mItemDetailAdapter
        				// null.
        				if (instance instanceof BaseItemsAdapter)
        				{
        					mItemDetailAdapter = (BaseItemsAdapter) instance;
        				}
        			}
        		}
        		catch(Exception e) 
        		{
        			Diagnostics.e(TAG, "Invalid customerAdapter class");
        			e.printStackTrace();
        			getActivity().finish();
        			return;
        		}
	       	}
        	else
        	{
        		// The pages are GatewayItemViews, which this controller links to in onFinishedScroll.
        		mItemDetailAdapter = new StoryAdapter(getContext(), mBookmarkId, mItemsOrder)
        		{
        			@Override
        			public View getView(int position, View convertView, ViewGroup parent)
        			{
        				// Only GatewayItemView convert views are recycled, and duplicate items are
        				// replaced by the item they resolve to before binding.
        				ItemView view = convertView instanceof GatewayItemView ? (ItemView)convertView : new GatewayItemView(getContext());
        				BaseItem item = (BaseItem)getItem(position);
        				view.setNewsItem(item.isDupItem() ? item.resolveDupItem() : item);
        				view.initialize(mBookmarkId, "", position, getCount());
        				return view;
        			}
        		};
        	}
    		// The pager is looked up and wired only when a new adapter was built, so restarts keep
    		// the existing listener and adapter.
    		mStoryLayout = (ContentViewGroup)findViewById(R.id.exit_btn);
    		mStoryLayout.setAdapter(mItemDetailAdapter);
    		mStoryLayout.setViewChangeListener(this);
        }    
    }    
    
    View.OnClickListener mOnClickButton = new View.OnClickListener()
    {
        public void onClick( View v )
        {
        	// The current page is read before dispatch, so buttons other than the two handled here
        	// are forwarded to that page's ItemView.
        	View view = mStoryLayout.getCurrentScreenView();
			if (v.getId() == R.id.player_name_number)
			{
				// The button under R.id.player_name_number closes the WebView if it is open, and
				// otherwise finishes the activity.
				if (findViewById(R.id.accept_btn).getVisibility() == View.VISIBLE)
				{
					hideWebView();
				}
				else
				{
					getActivity().finish();
				}
			}
			else if (v.getId() == R.id.title_text)
			{
				// the title button has no action here
			}
			else if (view instanceof ItemView)
			{
				((ItemView) view).onClickNavButton(v.getId());
			}
        }
    };
    
    /**
     * Each notification triggers a single rebuild, because the listener unregisters itself.
     * onStart registers a new one when it is needed again.
     */
    class LocalDataChangedListener extends DataChangedListener
    {
		@Override
		public void onChanged()
		{
			// The rebuild is posted through mHandler, so it runs there rather than inside the
			// cache's notification call.
			mHandler.post(new Runnable() 
			{
				public void run() 
				{
					Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
					
					// A change of the auth value to "1" since onCreate drops the adapter, which
					// forces createDetailAdapter to build a fresh one.
					if (!mPremiumSubscribed && AppSettings.getInstance().getAuthWL().equals("1"))
					{
						mItemDetailAdapter = null;
					}
					
					// The identity check unregisters the observer only while it is still the
					// active one, for instance not after onStop has already cleared it.
					if (mDataChangeListener == LocalDataChangedListener.this)
					{
						ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
						mDataChangeListener = null;
					}
					createDetailAdapter();					
					// An empty or missing adapter closes the screen, and so does losing the
					// current item. Otherwise the pager jumps to that item's new position.
					if( mItemDetailAdapter == null || mItemDetailAdapter.getCount() == 0 )
		            {
						getActivity().finish();
		            }
		            else
		            {
		            	BaseItem sItem = mBookmarkItem.getItem(mItemID);
		            	if (sItem != null)
		            	{
		            		int position = mItemDetailAdapter.getItemPosition(sItem);
		            		mStoryLayout.setCurrentScreen(position);
		            		onFinishedScroll(getCurrentView());
		            	}
		            	else
		            	{
		            		getActivity().finish();
		            	}
		            }
				}
			});        	
		}
    }
}
