/*
 * Drives a channel-browsing screen. onCreate looks up views in this layout and in the hosting
 * activity, then wires click listeners, text watchers and swipe gestures to them, so it must run
 * before any other method touches those fields. Each panel change records the open panel in mState
 * (0 default, 1 channel list, 2 module detail, 3 module list, 4 large remote, 5 channel guide);
 * onBackKeyPressed and onRestoreInstanceState read mState to know what to close or rebuild.
 * Choosing a channel goes through setTopGroup, which updates the labels, colour and mActiveChannel
 * and swaps between the search bar and the module bar. Typing in the search bar starts a delayed
 * background search, and ResultsHandler collects its results and refreshes the data cache in
 * batches.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.gateway.controller.GatewayPlaymode;
import com.handmark.gateway.modules.GatewayModule;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.gateway.modules.ModuleManager;
import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppSearch;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;
import com.handmark.mpp.widget.NavigatorLayoutBase;

import java.util.Date;

/**
 * The channel adapter is built with this navigator and calls back into selectChannel; the module
 * and guide views also receive it so they can call showModule, showChannelInfo and the hide
 * methods.
 */
public class GatewayNavigator  extends NavigatorLayoutBase implements NavigatorInterface, ModuleCallback {
	private static final String TAG = "mpp:GatewayNavigator";
	
	// event logging
	private static final String channel_view = "channel_view";
	/**
	 * These names are the first argument to EventLog.trackEvent: channel_view is logged by
	 * selectChannel, play_mode_view by startPlayMode, module_detail_view when a module detail is
	 * shown, and guide_view by showChannelGuide.
	 */
	private static final String play_mode_view = "play_mode_view";
	private static final String module_detail_view = "module_detail_view";
	private static final String guide_view = "guide_view";
	
	/**
	 * Static, so the font asset is loaded once and shared by every instance; it stays null if
	 * loading throws, and views then keep their default typeface.
	 */
	private static Typeface mCustomFont = null;

	// modules
	private ViewAnimator mModuleBar = null;
	
	// this is the "front" and "back" of the channel name
	private FrameLayout mSwitcher = null;
	
	// this is the list of available channels
	private ListView mChannelList = null;
	
	// list of modules
	private ListView mModuleList = null;
	
	// detailed view of module
	private FrameLayout mModuleDetail = null;
	
	// for the filter channels
	private EditText mFilterText = null;
	
	// search text
	private EditText mSearchText = null;
	
	// the text for the module detail
	private TextView mModuleName = null;
	
	// the small channel remote
	private GatewayPIP mPIP = null;
	
	// the remote itself
	private GatewayPIP mRemote = null;
	
	// display the channel guide
	private GatewayGuide mGuide = null;
	
	/**
	 * Bookmark id of the channel currently on screen, set by setTopGroup, showReadingList and
	 * startSearch; it is used for event logging, the channel info panel and the play mode intent.
	 */
	private String mActiveChannel = "";
	
	// allow activity to handle state properly
	// 0 - default, nothing visible
	// 1 - selecting from channel list
	// 2 - viewing module details
	// 3 - selecting from module list
	// 4 - viewing the remote
	// 5 - viewing channel guide
	private int mState = 0;
	
	// this keeps us from rotating modules on initial startup
	private boolean mFirstRotation = true;
    
    /**
     * Filters the channel list live: at three or more characters the adapter searches, so "ab"
     * clears the filter and "abc" filters. Below three it resets the filter and reloads all items.
     * The adapter is null until the channel list has been opened, hence the null checks.
     */
    TextWatcher mFilterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// do seach
			String text = mFilterText.getText().toString();
			if (text.length() >= 3) {
				GatewayChannelAdapter adpater = (GatewayChannelAdapter) mChannelList.getAdapter();
				if (adpater != null)
					adpater.doSearchWithQuery(text);
			}
			else { // clear filter
				GatewayChannelAdapter adpater = (GatewayChannelAdapter) mChannelList.getAdapter();
				if (adpater != null) {
					adpater.resetSearchFilter();
					adpater.updateAvailableItems(false, false);
					adpater.notifyDataSetChanged();
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
    };
    
	/**
	 * Debounces the search: every edit cancels any pending mStartSearch, then reposts it one
	 * second later only if the text has at least three characters. Typing "foot" quickly therefore
	 * starts one search a second after the last key, and deleting back to two characters cancels a
	 * pending search without starting a new one.
	 */
	TextWatcher mSearchTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			final String text = mSearchText.getText().toString();
			mHandler.removeCallbacks(mStartSearch);
			// do seach
			if (text.length() >= 3) {
				mHandler.postDelayed(mStartSearch, 1000);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	/**
	 * Runs on mHandler's thread after the debounce delay. The shared search bookmark is cleared
	 * and the cache is marked dirty and notified before the new request, so views drop old results
	 * and new ones don't mix with them. ResultsHandler is registered for the results, and
	 * MppSearch runs on its own thread. The hosting activity must implement ISupportProgress,
	 * because it is cast here.
	 */
	Runnable mStartSearch = new Runnable() {
		@Override
		public void run() {
			final String key = mSearchText.getText().toString();
			ItemsDataCache.getInstance().getBookmarkForSearch().clear();
			ItemsDataCache.getInstance().setDirty();
			ItemsDataCache.getInstance().notifyPossibleChanges();
			ItemsDataCache.getInstance().requestSearch(new ResultsHandler(), key);
			MppSearch ps = new MppSearch((ISupportProgress)getActivity(), key, true);
			new Thread(ps).start();
		}
	};
    
	// show the about page
	View.OnClickListener mOnClickLogo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the About screen; the controller class name and layout id travel as intent
			// extras.
			Intent intent = new Intent(getContext(), com.handmark.mpp.AboutActivity.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.About");
			intent.putExtra("LAYOUT_ID", com.handmark.mpp.goal.R.layout.about);
			getActivity().startActivity(intent);
		}
	};
    
	/**
	 * A tap on the dimmed screen overlay acts like the back key and closes whichever panel mState
	 * says is open.
	 */
	View.OnClickListener mOnClickBackground = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackKeyPressed();
		}
	};
	
	/**
	 * Opens the channel list (state 1). The clicked view is cast to GatewayChannelOverlay and
	 * reset, so this listener must receive the channel overlay view itself and cannot be invoked
	 * with null like the other listeners.
	 */
	View.OnClickListener mOnClickCategoryTitle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v)
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			GatewayChannelOverlay chOverlay = (GatewayChannelOverlay)v;
			chOverlay.resetState();
			
			showOverlayBackground(true);

			// Flips the switcher from the selected-channel face to the edit face; mState only
			// becomes 1 when the switcher exists.
			if(mSwitcher != null){
				
				// load animation
				Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
				in.setDuration(500);
				
				Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
				out.setDuration(500);
				
				// switch animations
				View view1 = mSwitcher.findViewById(R.id.selected_channel);
				View view2 = mSwitcher.findViewById(R.id.edit_channel);
				
				view1.startAnimation(out);
				view1.setVisibility(ViewAnimator.INVISIBLE);
				
				view2.startAnimation(in);
				view2.setVisibility(ViewAnimator.VISIBLE);
				
				mState = 1;
			}
			
			// show list
			if(mChannelList != null){
				// A fresh adapter on every open, so the list shows the current channels with no
				// filter left over from the last visit.
				mChannelList.setAdapter(new GatewayChannelAdapter(getContext(), GatewayNavigator.this));
				
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
				anim.setDuration(500);
				mChannelList.startAnimation(anim);
				
				mChannelList.setVisibility(View.VISIBLE);
			}			
			
			// Clearing the text fires mFilterTextWatcher, which for an empty string resets the
			// filter on the adapter set just above.
			if (null != mFilterText)
				mFilterText.setText("");
			
			hideSmallRemote();
		}
	};
	
	/**
	 * Closes the channel list and returns to state 0, reversing mOnClickCategoryTitle with slower
	 * 750 ms animations. selectChannel and onBackKeyPressed call this with a null view, and it
	 * relies on mFilterText already being set by onCreate to hide the keyboard.
	 */
	View.OnClickListener mOnClickDoneChannels = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v)
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
			hideOverlayBackground();

			if(mSwitcher != null){
				
				// load animation
				Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
				in.setDuration(750);
				
				Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_2);
				out.setDuration(750);
				
				// switch animations
				View view1 = mSwitcher.findViewById(R.id.edit_channel);
				View view2 = mSwitcher.findViewById(R.id.selected_channel);
				
				view1.startAnimation(out);
				view1.setVisibility(ViewAnimator.INVISIBLE);
				
				
				view2.startAnimation(in);
				view2.setVisibility(ViewAnimator.VISIBLE);
				
				mState = 0;
			}
			
			// hide list
			if(mChannelList != null){
				
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
				anim.setDuration(750);
				mChannelList.startAnimation(anim);
				
				// The hidden list keeps its layout space.
				mChannelList.setVisibility(View.INVISIBLE);
			}
			
			// The small remote was hidden while the list was open and comes back here.
			showSmallRemote();
		}		
	};

	/**
	 * Shows the module detail panel (state 2) and hides the small remote. showModule calls it with
	 * a null view after filling the panel.
	 */
	View.OnClickListener mOnClickModule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v)
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			showOverlayBackground(true);

			if(mSwitcher != null){
				
				// load animation
				Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
				in.setDuration(500);
				
				Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
				out.setDuration(500);
				
				// switch animations
				View view1 = mSwitcher.findViewById(R.id.selected_channel);
				View view2 = mSwitcher.findViewById(R.id.module_channel);
				
				view1.startAnimation(out);
				view1.setVisibility(ViewAnimator.INVISIBLE);
				
				view2.startAnimation(in);
				view2.setVisibility(ViewAnimator.VISIBLE);
				
				mState = 2;
			}

			// show module detail
			if(mModuleDetail != null){				
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
				anim.setDuration(500);
				mModuleDetail.startAnimation(anim);
				mModuleDetail.setVisibility(View.VISIBLE);
			}
			hideSmallRemote();
		}
	};	

	View.OnClickListener mOnClickDoneModules = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v)
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			
			// If the module list is still open on top of the detail (state 3), it is closed first
			// so it isn't left visible after the detail slides away.
			if (mState == 3)
				mOnClickDoneModuleList.onClick(null);
			
			hideOverlayBackground();

			if(mSwitcher != null){
				
				// load animation
				Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
				in.setDuration(750);
				
				Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_2);
				out.setDuration(750);
				
				// switch animations
				View view1 = mSwitcher.findViewById(R.id.module_channel);
				View view2 = mSwitcher.findViewById(R.id.selected_channel);
				
				view1.startAnimation(out);
				view1.setVisibility(ViewAnimator.INVISIBLE);
				
				view2.startAnimation(in);
				view2.setVisibility(ViewAnimator.VISIBLE);
				
				mState = 0;
			}
			
			// hide module detail
			if(mModuleDetail != null){
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
				anim.setDuration(750);
				mModuleDetail.startAnimation(anim);
				mModuleDetail.setVisibility(View.INVISIBLE);
			}			
			showSmallRemote();
		}		
	};	
	
	/**
	 * Toggles the module list. In state 3 it closes the list and falls back to state 2. Otherwise
	 * it installs a fresh adapter from ModuleManager and slides the list in. mState becomes 3 even
	 * if mModuleList is null.
	 */
	View.OnClickListener mOnClickModuleTitle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v)
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			
			if (mState == 3)
				mOnClickDoneModuleList.onClick(null);
			else {
				// show list
				if(mModuleList != null){
					
					mModuleList.setAdapter(ModuleManager.getInstance().getModuleListAdapter(getContext()));
					mModuleList.setOnItemClickListener(mOnClickModuleList);
					
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
					anim.setDuration(500);
					mModuleList.startAnimation(anim);
					
					mModuleList.setVisibility(View.VISIBLE);
				}
				mState = 3;
			}
		}
	};	

	/**
	 * Closes only the list; the detail panel beneath stays, so the state returns to 2 rather than
	 * 0.
	 */
	View.OnClickListener mOnClickDoneModuleList = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != v)
				v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			
			// hide list
			if(mModuleList != null){
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
				anim.setDuration(750);
				mModuleList.startAnimation(anim);
				mModuleList.setVisibility(View.INVISIBLE);
			}
			
			mState = 2;
		}
	};		

    AdapterView.OnItemClickListener mOnClickModuleList = new AdapterView.OnItemClickListener() {
        
        // The list is closed before anything else, so tapping a row whose tag is not a
        // GatewayModule still closes the list and changes nothing else. For a module, the detail
        // panel already showing is refilled in place; unlike showModule, nothing is animated in.
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        	mOnClickDoneModuleList.onClick(null);

			// this should contain our item id;
        	if (v.getTag() instanceof GatewayModule) {
        		GatewayModule module = (GatewayModule) v.getTag();

        		if (mModuleName != null)
        			mModuleName.setText("  " + module.getName());

        		EventLog.trackEvent(module_detail_view, mActiveChannel, module.getName());
        		
    			// create layout objects
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

				// Clearing first keeps a single child in the detail frame. If the module returns
				// the view already shown here, removing it first also avoids adding a view that
				// still has a parent, which Android rejects.
				mModuleDetail.removeAllViews();
				mModuleDetail.addView(module.getDetailViewItem(), params);
        	}
        }
    };	
	
	/**
	 * Maps content gestures to navigation: a left swipe jumps to the last channel (reading list),
	 * a right swipe to the first (search), up shows channel info, down opens the guide, and the
	 * end of a pinch starts play mode. Scale steps themselves are ignored.
	 */
	ContentViewGroup.OnGestureListener mOnGestureListener = new ContentViewGroup.OnGestureListener() {
		@Override
		public void onSwipeLeft() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onSwipeLeft");
			showReadingList();
		}

		@Override
		public void onSwipeRight() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onSwipeRight");
			startSearch();
		}

		@Override
		public void onScale(float scaleFactor) {
		}

		@Override
		public void onSwipeUp() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onSwipeUp");
			showChannelInfo();
		}

		@Override
		public void onSwipeDown() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onSwipeDown");
			showChannelGuide();
		}

		@Override
		public void onEndScale() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onEndScale");
			startPlayMode();
		}
	};	

	public GatewayNavigator(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Only the first instance loads the font, and a later instance tries again if an earlier
		// load failed and left it null.
		if (mCustomFont == null){
			try {
				mCustomFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueCondensedBold.ttf");
			}
			catch (Exception e) {
			}
		}
	}
	
	public GatewayNavigator(Context context) {
		this(context, null);
	}
	
	/**
	 * Must be called once the layout and the activity's views are inflated, because almost every
	 * field is found by id here, and listeners, state handling and setTopGroup all use them
	 * afterwards.
	 */
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		
		if (Diagnostics.getInstance().isEnabled(4))
        	Diagnostics.d(TAG, "onCreate");
		
		if (null != bookmarkId)
			mCurTopBookmarkId = bookmarkId;		

		final Context context = getContext();
		
        // A top-level navigator with an empty id falls back to "G000"; sub-navigators keep
        // whatever id they were given, even an empty one.
        if (!isSubNavigator) {
			// top level navigators always need a number, default to gateway
			if (mCurTopBookmarkId.length() == 0)
				mCurTopBookmarkId = "G000";
		}
        
		//-----------------------------------------------------------------
		// This isn't a normal layout, so it's gonna take some work to 
		// get this in place. 
        //-----------------------------------------------------------------

		View fpsView = getActivity().findViewById(R.id.frames_per_second_view);
		// The frames-per-second view is shown only when diagnostics flag 5 is enabled and is
		// removed from layout otherwise.
		if (null != fpsView) {
			if (Diagnostics.getInstance().isEnabled(5))
				fpsView.setVisibility(View.VISIBLE);
			else
				fpsView.setVisibility(View.GONE);
		}
		
		mSwitcher = (FrameLayout)findViewById(R.id.view_switcher);
		
		// The same GatewayPIP class serves both the small picture-in-picture remote and the large
		// remote; setIsLargeRemote tells them apart.
		mPIP = (GatewayPIP)getActivity().findViewById(R.id.channel_pip);
		mPIP.setIsLargeRemote(false);
		
		mRemote = (GatewayPIP)getActivity().findViewById(R.id.channel_remote);
		mRemote.setIsLargeRemote(true);
		
		mFilterText = (EditText)findViewById(R.id.filter_text);
        mFilterText.addTextChangedListener(mFilterTextWatcher);
        
        Utils.getPixels(getContext(), 20);
		LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)findViewById(R.id.filter_channels).getLayoutParams();
		// Side margins are raw pixels, 40 on extra-large layouts and 10 otherwise. In portrait on
		// smaller layouts the filter row gets weight 40 and the done row (set below) weight 60,
		// giving the 40/60 split.
		int pixelsToPad;
        if (Configuration.isXLargeLayout()) {
        	pixelsToPad = 40;
        } else {
        	if (Configuration.isPortrait()) {
        		// allocate panel 40/60
        		layoutparams.weight = 40;
        	}
        	pixelsToPad = 10;
        }

        // set margins
        layoutparams.leftMargin = pixelsToPad;
        layoutparams.rightMargin = pixelsToPad;
		findViewById(R.id.filter_channels).setLayoutParams(layoutparams);
		
	    // filter overlay
		GatewayChannelOverlay filterOverlay = (GatewayChannelOverlay)findViewById(R.id.filter_overlay);
	    // The overlay over the filter row acts as the Done button and closes the channel list.
	    filterOverlay.setOnClickListener(mOnClickDoneChannels);
	    filterOverlay.setAlwaysActive(true);
	    filterOverlay.setIsFlat(true);
	    
    	// Extra-large layouts get a fixed 38 pixel filter height and a 40 pixel left margin on the
    	// done label; these are raw pixels, not density-converted.
    	if (Configuration.isXLargeLayout()) {
    		LinearLayout.LayoutParams layoutparams1 = (LinearLayout.LayoutParams)mFilterText.getLayoutParams();
    		layoutparams1.height = 38;
    		mFilterText.setLayoutParams(layoutparams1);
    		
    		RelativeLayout.LayoutParams rlayoutparams = (RelativeLayout.LayoutParams)findViewById(R.id.done_text).getLayoutParams();
    		rlayoutparams.leftMargin = 40;
    		findViewById(R.id.done_text).setLayoutParams(rlayoutparams);
    	} else if (Configuration.isPortrait()){
    		// allocate panel 40/60
    		LinearLayout.LayoutParams layoutparams1 = (LinearLayout.LayoutParams)findViewById(R.id.done_channels).getLayoutParams();
    		layoutparams1.weight = 60;
    		findViewById(R.id.done_channels).setLayoutParams(layoutparams1);
    	}
		
		mSearchText = (EditText)getActivity().findViewById(R.id.searchbar_text);
		mSearchText.addTextChangedListener(mSearchTextWatcher);
		
		mChannelList = (ListView)getActivity().findViewById(R.id.channel_list);
		mChannelList.setDivider(null);
		
		mModuleName = (TextView)findViewById(R.id.module_name);
		mModuleBar = (ViewAnimator)getActivity().findViewById(R.id.module_bar);
		mModuleList = (ListView)getActivity().findViewById(R.id.module_list);
		mModuleList.setDivider(null);
		
		// The pattern is tiled in both directions so it fills the module list whatever its size.
		BitmapDrawable background = (BitmapDrawable)Utils.getDrawable(context, "flipper_pattern");
		background.setTileModeX(Shader.TileMode.REPEAT);
		background.setTileModeY(Shader.TileMode.REPEAT);
		mModuleList.setBackgroundDrawable(background);
		
		mModuleDetail = (FrameLayout)getActivity().findViewById(R.id.module_detail);
		mGuide = (GatewayGuide)getActivity().findViewById(R.id.channel_guide);
		// Gives the guide this navigator so it can call back into it.
		mGuide.setNavigator(this);
	    
	    View overlay = getActivity().findViewById(R.id.screen_overlay);
	    if (overlay != null) {
		    overlay.setOnClickListener(mOnClickBackground);
	    	// 0xCD is 205 of 255, so the overlay background is drawn about 80% opaque.
	    	overlay.getBackground().setAlpha(0xCD);
		}
	    
	    TextView tv = (TextView)findViewById(R.id.channel_name);
	    if (mCustomFont != null)
	    	tv.setTypeface(getFont());
	    // The same size, 20 or 28 on extra-large layouts, goes to both the channel name and the
	    // done label so the two faces of the switcher match.
	    float textSize = 20;
	    if (Configuration.isXLargeLayout())
	    	textSize = 28;
	    tv.setTextSize(textSize);
	    
	    tv = (TextView)findViewById(R.id.done_text);
	    if (mCustomFont != null)
	    	tv.setTypeface(getFont());
	    tv.setTextSize(textSize);
	    
	    mPIP.setNavigator(this);
	    mRemote.setNavigator(this);
	    
	    mModuleName.setOnClickListener(mOnClickModuleTitle);
	    
	    GatewayChannelOverlay chOverlay = (GatewayChannelOverlay)findViewById(R.id.channel_overlay);
		chOverlay.setOnClickListener(mOnClickCategoryTitle);
		chOverlay.setIsFlat(true);
		
		findViewById(R.id.done_modules).setOnClickListener(mOnClickDoneModules);
		getActivity().findViewById(R.id.gateway_logo).setOnClickListener(mOnClickLogo);
		
	    // Module views are added only when a module bar exists; every later ModuleManager pause,
	    // resume or rotate call is guarded by the same check.
	    mAdapter = new GatewayNavigatorAdapter(context, mCurTopBookmarkId);
		mAdapter.removedSavedItems();
	    if (mModuleBar != null)
	    	ModuleManager.getInstance().addModuleViews(getContext(), this);
	    // The first time a default exists, and defaults aren't ignored, it becomes both the saved
	    // and the shown top channel.
	    int dfltIndex = mAdapter.getDefaultItemIndex();
		// first time default starts at top of list
		if (dfltIndex != -1 && !mIgnoreDefaults) {
			String groupId = mAdapter.getGroupId(dfltIndex);
			AppSettings.getInstance().setTopBookmark(groupId);
			setTopGroup(groupId);
		}
		// default last group used	
		String topBookmark = AppSettings.getInstance().getTopBookmark();
		// If the saved channel is empty, the search channel or the reading list, the adapter's
		// second item (index 1) is used instead. The adapter must hold at least two items.
		// Example: a saved "GSEARCH" becomes the id at index 1, which is saved and shown.
		if (topBookmark.length() == 0 || topBookmark.equals("GSEARCH") || topBookmark.equals("GREADINGLIST")) {
			Bookmark bookmark = (Bookmark)mAdapter.getItem(1);
			AppSettings.getInstance().setTopBookmark(bookmark.Id);
			setTopGroup(bookmark.Id);
		}
	    ContentViewGroup contentLayout = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
	    if (contentLayout != null)
	    	contentLayout.setOnGestureListener(mOnGestureListener);
	    
	    //	Search bar
	    View searchBar = getActivity().findViewById(R.id.search_bar);
	    if (searchBar != null){
	    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)searchBar.getLayoutParams();

	    	BitmapDrawable background1 = (BitmapDrawable)Utils.getDrawable(context, "flipper_pattern");
		    background1.setTileModeX(Shader.TileMode.REPEAT);
		    background1.setTileModeY(Shader.TileMode.REPEAT);
		    searchBar.setBackgroundDrawable(background1);
		    // Extra-large layouts get a fixed 72 pixel bar; others get 45 units converted through
		    // Utils.getPixels.
		    if (Configuration.isXLargeLayout()) {
		    	params.height = 72;
		    }
		    else {
		    	params.height = Utils.getPixels(context, 45);
		    }
		    searchBar.setLayoutParams(params);
	    }
		// Flag from the base class, set last so the navigator counts as initialised only after all
		// wiring above is done.
		mInitialized = true;		
	}
	
	/**
	 * Module rotation pauses and resumes with the activity, but only when the module bar exists.
	 */
	public void onPause() {
		super.onPause();
		
		if (mModuleBar != null)
			ModuleManager.getInstance().pause();
	}
	
	public void onResume() {
		super.onResume();
		 
		if (mModuleBar != null)
			ModuleManager.getInstance().resume();
	}

	/**
	 * Saves mState plus, when a content layout exists, the item viewer's next layout and the shown
	 * module index. The context is cast to BaseItemListActivity, so the host must be one.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "onSaveInstanceState mState=" + mState);
		outState.putInt("state", mState);
		
       	BaseItemListActivity activity = (BaseItemListActivity)getContext();
       	IContentLayout layout = activity.getContentView();
       	if (null != layout) {
       		ContentLayoutAdapter adapter = layout.getAdapter();
       		BaseItemsAdapter itemsAdapter = adapter.getItemsAdapter();
       		if (itemsAdapter instanceof GatewayItemViewer1) {
       			GatewayItemViewer1 viewerAdapter = (GatewayItemViewer1)itemsAdapter;
       			outState.putInt("nextlayout", viewerAdapter.getNextLayoutInUse());
       		}
    		if (mModuleBar != null) {
    			outState.putInt("currentmodule", mModuleBar.getDisplayedChild());
    		}       		
       	}
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Missing keys read as 0, the default state and layout.
		int state = savedInstanceState.getInt("state", 0);
		int nextlayout = savedInstanceState.getInt("nextlayout", 0);
		GatewayItemViewer1.setSavedLayout(nextlayout);
		if (mModuleBar != null) {
			int currmodule = savedInstanceState.getInt("currentmodule", 0);
			// Index 0 is never pushed to ModuleManager, so a saved first module is left as the
			// manager already has it.
			if (currmodule != 0) {
				ModuleManager.getInstance().setCurrentModule(currmodule);
			}
		}		
		// When the saved state differs from the current one, only states 1, 2 and 3 rebuild their
		// panels, without animation. States 4 and 5 are re-shown only when the saved value equals
		// the current mState.
		if (state != mState) {
			// restore state
			// 0 - default, nothing visible
			// 1 - selecting from channel list
			// 2 - viewing module details
			// 3 - selecting from module list
			// 4 - viewing the remote
			// 5 - viewing channel guide
			mState = state;
			if (mState == 1) {
				showOverlayBackground(false);
				View view1 = mSwitcher.findViewById(R.id.selected_channel);
				View view2 = mSwitcher.findViewById(R.id.edit_channel);
				
				view1.setVisibility(ViewAnimator.INVISIBLE);				
				view2.setVisibility(ViewAnimator.VISIBLE);
				mChannelList.setAdapter(new GatewayChannelAdapter(getContext(), GatewayNavigator.this));
				mChannelList.setVisibility(View.VISIBLE);
				// The small remote is hidden with GONE, matching what the live open path leaves.
				mPIP.setVisibility(View.GONE);
			} else if (mState == 2 || mState == 3) {
				showOverlayBackground(false);
				View view1 = mSwitcher.findViewById(R.id.selected_channel);
				View view2 = mSwitcher.findViewById(R.id.module_channel);
				
				view1.setVisibility(ViewAnimator.INVISIBLE);								
				view2.setVisibility(ViewAnimator.VISIBLE);
				
				mModuleDetail.setVisibility(View.VISIBLE);
				mPIP.setVisibility(View.GONE);
				if (mState == 3)
					mModuleList.setVisibility(View.VISIBLE);
			}
		} else {
			// state hasn't changed we might need to make sure some things are visible
			if (mState == 4) {
				// restore remote
				onShowRemote(true);
			} else if (mState == 5) {
				// restore channel guide
				getActivity().findViewById(R.id.channel_guide_layout).setVisibility(View.VISIBLE);
				mPIP.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Rotates modules only while no panel is open (state 0), and skips the first call. Example:
	 * the first call just clears mFirstRotation, and the second rotates.
	 */
	public void onHandleCheckStaleData() {
		if (mState == 0) {
			if (!mFirstRotation && mModuleBar != null)
				ModuleManager.getInstance().rotate();
			mFirstRotation = false;
		}
	}
	
	public void hideSearchKeyboard() {
		InputMethodManager imm = (InputMethodManager)
				getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard opened for the search field; setTopGroup calls this when leaving
		// the search channel.
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
	}
	
	/**
	 * Swaps the large remote and the small PIP together with the overlay, so state 4 always pairs
	 * with the large remote being shown.
	 */
	public void onShowRemote(boolean bShowLarge) {
		if (bShowLarge) {
			mRemote.showRemote();
			mPIP.hideRemote();
			showOverlayBackground(true);
			mState = 4;
		}
		else {
			mRemote.hideRemote();
			mPIP.showRemote();
			hideOverlayBackground();
			mState = 0;
		}
	}
	
	public void setTopGroup(String bookmarkId) {
		// An empty id falls back to the adapter's first group.
		if (bookmarkId.length() == 0) {
			bookmarkId = mAdapter.getGroupId(0);
		}
		if (Diagnostics.getInstance().isEnabled(4))
        	Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
		// The id's position selects the bookmark whose label goes on both faces of the switcher
		// and whose colour tints the channel overlay.
		int position = mAdapter.getGroupIndex(bookmarkId);
		Bookmark bookmark = (Bookmark)mAdapter.getItem(position);

		// set top channel
	    TextView tv = (TextView)findViewById(R.id.channel_name);
	    tv.setText(bookmark.Label);
	    tv = (TextView)findViewById(R.id.done_text);
	    tv.setText(bookmark.Label);
		GatewayChannelOverlay overlay = (GatewayChannelOverlay)findViewById(R.id.channel_overlay);
	    overlay.setChannelColor(bookmark.getColor());
	    
	    notifyOnGroupChanged(bookmarkId);
	    mActiveChannel = bookmarkId;
	    
	    // hide any possible channel information
	    hideChannelInfo();
	    
	    // Entering the search channel shows the search bar and hides and pauses the module bar.
	    // Leaving it hides the keyboard and restores the module bar and hides the search bar, but
	    // only when the module bar is invisible, so switching between two ordinary channels leaves
	    // both bars alone.
	    if (bookmarkId.equals("GSEARCH")) {	    	
	    	getActivity().findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
	    	if (mModuleBar != null) {
	    		mModuleBar.setVisibility(View.INVISIBLE);
	    		ModuleManager.getInstance().pause();
	    	}
	    } else {
	    	hideSearchKeyboard();
	    	if (mModuleBar != null && mModuleBar.getVisibility() == View.INVISIBLE) {
	    		getActivity().findViewById(R.id.search_bar).setVisibility(View.INVISIBLE);
	    		mModuleBar.setVisibility(View.VISIBLE);
	    		ModuleManager.getInstance().resume();
	    	}
	    }
	}
	
	/**
	 * Closes one layer per press: the channel info panel first, then whichever panel mState names.
	 * It returns false only in state 0, leaving the key to the caller.
	 */
	public boolean onBackKeyPressed() {
		if (getActivity().findViewById(R.id.channel_info_layout).getVisibility() == View.VISIBLE) {
			hideChannelInfo();
			return true;
		} else if (mState == 1) {
			mOnClickDoneChannels.onClick(null);
			return true;
		} else if (mState == 2) {
			mOnClickDoneModules.onClick(null);
			return true;
		} else if (mState == 3) {
			mOnClickDoneModuleList.onClick(null);
			return true;
		} else if (mState == 4) {
			onShowRemote(false);
			return true;
		} else if (mState == 5) {
			hideChannelGuide(true);
			return true;
		}
		return false;
	}
	
	public ViewAnimator getModuleParent() {
		return mModuleBar;
	}
	
	/**
	 * May return null if the font asset failed to load.
	 */
	public static Typeface getFont() {
		return mCustomFont;
	}
	
	/**
	 * Fills the detail panel with the module's view, then runs mOnClickModule with a null view to
	 * animate it in and move to state 2.
	 */
	public void showModule(GatewayModule module) {
		EventLog.trackEvent(module_detail_view, mActiveChannel, module.getName());
		
		if (mModuleName != null) {
			mModuleName.setText("  " + module.getName());
		}
		// create layout objects
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		mModuleDetail.removeAllViews();
		mModuleDetail.addView(module.getDetailViewItem(), params);
		
		// force behavior of showing modules
	    mOnClickModule.onClick(null);
	}
	
	/**
	 * The PIP slides out over a second and is set to GONE, so it takes no layout space while
	 * hidden.
	 */
	public void hideSmallRemote() {
		if (mPIP != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
			anim.setDuration(1000);
			mPIP.startAnimation(anim);
			mPIP.setVisibility(View.GONE);
		}
	}
	
	public void showSmallRemote() {
		if (mPIP != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
			anim.setDuration(1000);
			mPIP.startAnimation(anim);
			mPIP.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The restore path passes false so the overlay appears at once instead of fading in.
	 */
	public void showOverlayBackground(boolean withanimation) {
	    View overlay = getActivity().findViewById(R.id.screen_overlay);
	    if (overlay != null) {
        	if (withanimation) {
    			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast);
    			anim.setDuration(500);
    			overlay.startAnimation(anim);
        	}
	    	overlay.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * INVISIBLE rather than GONE, with no animation.
	 */
	public void hideOverlayBackground() {
	    View overlay = getActivity().findViewById(R.id.screen_overlay);
	    if (overlay != null) {
	    	overlay.setVisibility(View.INVISIBLE);
	    }
	}
	
	// show text overlay with detailed information about the active channel
	public void showChannelInfo() {
										
		// Looks up the active channel's bookmark; nothing is shown if none is found.
		int index = mAdapter.getGroupIndex(mActiveChannel);
		Bookmark bookmark = (Bookmark)mAdapter.getItem(index);
		if( bookmark != null){
			showChannelInfo(bookmark, false);
		}
	}

	/**
	 * Fills and shows the channel info panel. forGuide adds the dimmed overlay and a "view
	 * channel" action. The background is a top-to-bottom gradient from the channel colour to a
	 * lighter one: each of red, green and blue gains 32, capped at 255, and alpha is kept.
	 * Example: 0xFF204060 ends at 0xFF406080, and a red of 240 becomes 255.
	 */
	public void showChannelInfo(final Bookmark bookmark, final boolean forGuide) {

		final LinearLayout chnl_info = (LinearLayout)getActivity().findViewById(R.id.channel_info_layout);

		if (null != chnl_info) {
			
	    	int bkColor = bookmark.getColor();	    	
	    	int alpha = Color.alpha(bkColor);
	    	// lighten each channel, capped so it doesn't spill into the neighbouring byte
	    	int red = Math.min(255, Color.red(bkColor) + 32);
	    	int green = Math.min(255, Color.green(bkColor) + 32);
	    	int blue = Math.min(255, Color.blue(bkColor) + 32);
	    	int endColor = Color.argb(alpha, red, green, blue);
	    	
	    	GradientDrawable bkDrawable = new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM,
	    				new int[] {bkColor,endColor});
	    	
			chnl_info.findViewById(R.id.channel_info_background).setBackgroundDrawable(bkDrawable);
			chnl_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// hide channel info
					hideChannelInfo();
				}
			});
			
			// look up the bookmark by id first, then by label
			Bookmark bItem = GroupDataCache.getInstance().getBookmarkById(bookmark.Id);
			// A bookmark found in GroupDataCache gets the remove (and, for the guide, view)
			// actions; one not found gets only the add action.
			boolean bExists = (bItem != null);
			if (!bExists) {
				bItem = GroupDataCache.getInstance().getBookmarkWithLabel("", bookmark.Label);
				bExists = (bItem != null);
			}
			
			if( forGuide )
				showOverlayBackground(false);
			if (bExists) {
				chnl_info.findViewById(R.id.remove_my_channel).setVisibility(View.GONE);
				chnl_info.findViewById(R.id.edit_my_channel).setVisibility(View.GONE);
				chnl_info.findViewById(R.id.add_to_lineup).setVisibility(View.GONE);
				// The search and reading list channels cannot be removed; INVISIBLE keeps the
				// button's space in the layout.
				if (bookmark.Id.equals("GSEARCH") || bookmark.Id.equals("GREADINGLIST")) {
					chnl_info.findViewById(R.id.remove_from_lineup).setVisibility(View.INVISIBLE);
				} else {
					chnl_info.findViewById(R.id.remove_from_lineup).setVisibility(View.VISIBLE);
					chnl_info.findViewById(R.id.remove_from_lineup).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
							anim.setDuration(500);
							chnl_info.startAnimation(anim);
							chnl_info.setVisibility(View.GONE);
							// The panel is already GONE when hideChannelInfo runs next, so that
							// call is a no-op and the slide plays once.
							mGuide.removeChannel(bookmark.Id);
							// hide channel info
							hideChannelInfo();
						}
					});
				}
				if (forGuide) {
					// Uses the cached bookmark's id, which can differ from bookmark.Id when the
					// match was by label.
					final String bookmarkId = bItem.Id;
					chnl_info.findViewById(R.id.view_channel).setVisibility(View.VISIBLE);
					chnl_info.findViewById(R.id.view_channel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideChannelGuide(true);
							setTopGroup(bookmarkId);
						}
					});
				} else {
					// non-visible view_channel button is necssary.  otherwise layout gets confused
					chnl_info.findViewById(R.id.view_channel).setVisibility(View.INVISIBLE);
				}
			} else {
				chnl_info.findViewById(R.id.remove_my_channel).setVisibility(View.GONE);
				chnl_info.findViewById(R.id.edit_my_channel).setVisibility(View.GONE);
				chnl_info.findViewById(R.id.remove_from_lineup).setVisibility(View.GONE);
				chnl_info.findViewById(R.id.view_channel).setVisibility(View.GONE);
				chnl_info.findViewById(R.id.add_to_lineup).setVisibility(View.VISIBLE);
				chnl_info.findViewById(R.id.add_to_lineup).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The add runs on its own thread with the activity as progress host, so
						// the activity must implement ISupportProgress.
						MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd((ISupportProgress) getActivity(), bookmark.Id);
						ps.setPrefix("");
						(new Thread(ps)).start();
						// hide channel information
						hideChannelInfo();
					}
				});
			}
			
			TextView tv = (TextView)chnl_info.findViewById(R.id.chnl_number);
			// getChannelNumber returns an empty string, so the number field is shown blank.
			tv.setText(getChannelNumber(bookmark.Id));
			if (Configuration.isLargeLayout())
				tv.setTextSize(16.0f);

			tv = (TextView)chnl_info.findViewById(R.id.chnl_name);
			tv.setText(bookmark.Label);
			if (Configuration.isLargeLayout())
				tv.setTextSize(16.0f);

			tv = (TextView)chnl_info.findViewById(R.id.chnl_parent);
			tv.setText("");

			// Only a GONE panel is animated in; a panel in any other state is left as is, so an
			// already visible one just takes the new contents without replaying the slide.
			if (chnl_info.getVisibility() == View.GONE) {
				// handle show/hide of the channel
				// animation
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
				anim.setDuration(500);
				chnl_info.startAnimation(anim);

				chnl_info.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void hideChannelInfo() {

		View chnl_info = getActivity().findViewById(R.id.channel_info_layout);
		
		// Does nothing unless the panel is visible, so repeated calls are no-ops.
		if (null != chnl_info && chnl_info.getVisibility() == View.VISIBLE) {
			
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
			anim.setDuration(500);
			chnl_info.startAnimation(anim);

			chnl_info.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the guide. mState becomes 5 only if the guide layout exists, but modules are paused
	 * and the small remote and channel info hidden either way.
	 */
	public void showChannelGuide() {
		// log event
		EventLog.trackEvent(guide_view);
		
		View channelGuide = getActivity().findViewById(R.id.channel_guide_layout);

		if (channelGuide != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom);
			anim.setDuration(500);
			channelGuide.startAnimation(anim);
			
	    	channelGuide.setVisibility(View.VISIBLE);
	    	mState = 5;
		}
		if (mModuleBar != null)
			ModuleManager.getInstance().pause();
		hideSmallRemote();
		hideChannelInfo();
	}
	
	public void hideChannelGuide(boolean resetState) {
		// When resetState is false, mState is left as it is while the guide is still hidden.
		if (resetState)
			mState = 0;
		View channelGuide = getActivity().findViewById(R.id.channel_guide_layout);
		
		if (channelGuide != null) {
			
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top2);
			anim.setDuration(750);
			channelGuide.startAnimation(anim);
			
	    	channelGuide.setVisibility(View.INVISIBLE);
		}
		if (mModuleBar != null)
			ModuleManager.getInstance().resume();
		showSmallRemote();
		hideOverlayBackground();
		hideChannelInfo();
	}
	
	/**
	 * Jumps to the last channel, the reading list. The labels and colour are updated as in
	 * setTopGroup, but notifyOnGroupChanged is not called and the search and module bars are not
	 * toggled. The adapter must not be empty.
	 */
	public void showReadingList() {
		ContentViewGroup contentLayout = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
		if (contentLayout != null) {
			contentLayout.scrollToScreen(mAdapter.getCount() - 1);
			Bookmark bookmark = (Bookmark)mAdapter.getItem(mAdapter.getCount() - 1);
			// set top channel
		    TextView tv = (TextView)findViewById(R.id.channel_name);
		    tv.setText(bookmark.Label);
		    tv = (TextView)findViewById(R.id.done_text);
		    tv.setText(bookmark.Label);
			GatewayChannelOverlay overlay = (GatewayChannelOverlay)findViewById(R.id.channel_overlay);
		    overlay.setChannelColor(bookmark.getColor());
		    mActiveChannel = bookmark.Id;
		    hideChannelInfo();
		    contentLayout.invalidate();
		}
	}
	
	public void startPlayMode() {
		// log event
		EventLog.trackEvent(play_mode_view);
		
		Intent intent = new Intent(getContext(), GatewayPlaymode.class);
		// The active channel's id travels to play mode as the BOOKMARKID extra.
		intent.putExtra("BOOKMARKID", mActiveChannel);
		getContext().startActivity(intent);
	}
	
	/**
	 * Jumps to the first channel, the search channel. It updates the labels like showReadingList,
	 * then shows the search bar and hides and pauses the module bar, as setTopGroup does for
	 * "GSEARCH".
	 */
	public void startSearch() {
		ContentViewGroup contentLayout = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
		if (contentLayout != null) {
			contentLayout.scrollToScreen(0);
			Bookmark bookmark = (Bookmark)mAdapter.getItem(0);
			// set top channel
		    TextView tv = (TextView)findViewById(R.id.channel_name);
		    tv.setText(bookmark.Label);
		    tv = (TextView)findViewById(R.id.done_text);
		    tv.setText(bookmark.Label);
			GatewayChannelOverlay overlay = (GatewayChannelOverlay)findViewById(R.id.channel_overlay);
		    overlay.setChannelColor(bookmark.getColor());
		    mActiveChannel = bookmark.Id;
		    hideChannelInfo();
	    	getActivity().findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
	    	if (mModuleBar != null) {
	    		mModuleBar.setVisibility(View.INVISIBLE);
	    		ModuleManager.getInstance().pause();
	    	}
		}
	}
	
	/**
	 * Called when a channel is picked from the list. The list is closed first, as if Done was
	 * tapped. "GMORECHANNELS" opens the guide instead of becoming the top channel.
	 */
	@Override
	public void selectChannel(String channelId) {
		// simulate done selecting channels
		mOnClickDoneChannels.onClick(null);
		
		if (channelId.equals("GMORECHANNELS")) {
			// open guide
			showChannelGuide();
		} else {
			// log event
			EventLog.trackEvent(channel_view, channelId);
			
			setTopGroup(channelId);
		}
	}
	
	/**
	 * Always empty, so the channel info panel shows no number.
	 */
	public String getChannelNumber(String bookmarkId) {
		return "";
	}
	
	/**
	 * Created on the thread that runs mStartSearch, mHandler's thread, so its messages arrive
	 * there. what 0 starts a search and clears the batch marker. what 1 adds one story and, if no
	 * refresh is pending, schedules one a second later. what 3 ends the search. Other values are
	 * ignored. Example: results at 0, 200 and 700 ms give one refresh at 1000 ms, and a result at
	 * 1200 ms schedules another at 2200 ms.
	 */
	class ResultsHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (Diagnostics.getInstance().isEnabled(4))
		        	Diagnostics.d(TAG, "srch_initialize");

				mLastUpdate = 0;
				break;
			case 1:
				if (Diagnostics.getInstance().isEnabled(4))
		        	Diagnostics.d(TAG, "srch_newresult");
				ItemsDataCache.SearchResult rslt = (ItemsDataCache.SearchResult)msg.obj;
				if (rslt != null && rslt.mStory != null) {
					BookmarkItem srchBookmark = ItemsDataCache.getInstance().getBookmarkForSearch();
					srchBookmark.AddItem(rslt.mStory);
					if (mLastUpdate == 0) { 
						mLastUpdate = new Date().getTime();
						mHandler.postDelayed(mUpdateSearchResults, 1000);
					}
				}
				break;
			case 3:
				if (Diagnostics.getInstance().isEnabled(4))
		        	Diagnostics.d(TAG, "srch_complete");
				ItemsDataCache.SearchContext ctx = (ItemsDataCache.SearchContext)msg.obj;
				// An empty result set skips sorting and the final refresh; the context object must
				// be non-null.
				int size = ctx.mResults.size();
				if (size > 0) {
					ItemsDataCache.getInstance().getBookmarkForSearch().Sort();
					// Any pending batch refresh is replaced by one that runs at once, so the
					// sorted list is shown without waiting out the delay.
					mHandler.removeCallbacks(mUpdateSearchResults);
					mHandler.post(mUpdateSearchResults);
				}
				break;
			}
		}
	}

	/**
	 * Zero means no batch refresh is pending; any other value, a timestamp, means one is
	 * scheduled. The value is only ever compared with zero.
	 */
	private long mLastUpdate = 0;

	Runnable mUpdateSearchResults = new Runnable() {

		@Override
		public void run() {
			// Marks the cache dirty and notifies listeners so views reload the search bookmark,
			// then clears the marker so the next result schedules a new batch.
			ItemsDataCache.getInstance().setDirty();
			ItemsDataCache.getInstance().notifyPossibleChanges();
			mLastUpdate = 0;
		}
		
	};
}
