/*
 * Hosts a channel guide built from side-by-side list columns, plus a search pane that slides in
 * over it. resetGuide starts a background catalog fetch and builds two columns, and taps on
 * category rows drill into or back out of the column chain. MyHandler receives the fetch results,
 * stores them in the static gCatalogCache shared by all instances, and posts column refreshes back
 * to its thread. Columns are always looked up by position from the end of mListsContainer: the
 * last child is the right column and the one before it is the left column.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppRSSBookmarkDelete;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

public class GatewayGuide extends FrameLayout {

	/**
	 * Holds the column ListViews in order; drilling down appends a column and RETURN removes the
	 * last one, so earlier columns stay as hidden children in between.
	 */
	private LinearLayout mListsContainer = null;
	private LayoutInflater mLayoutInflater = null;
	private EditText mSearchText = null;
	private ListView mResultsList = null;
	private NavigatorInterface mNavigator = null;
	
    /**
     * Created while the view is constructed, so it is bound to that thread's looper; the
     * background MppBrowser and delete requests report through it, and its post() calls run view
     * changes on that thread.
     */
    private MyHandler mHandler = new MyHandler();

	/**
	 * Static, so it is shared by every GatewayGuide; it stays null until the first 304 result
	 * arrives in MyHandler, yet the search adapter, category clicks and getBookmarkById all read
	 * it.
	 */
	private static GroupDataCache gCatalogCache = null;
	
    public GatewayGuide(Context context) {
        super(context, null);
    }

    public GatewayGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mLayoutInflater = LayoutInflater.from(context);
		mLayoutInflater.inflate(R.layout.nav_buttons, this, true);
		
		mListsContainer = (LinearLayout)findViewById(R.id.btn_left);
		mResultsList = (ListView)findViewById(R.id.news_items_3_layout);
		mResultsList.setDivider(null);
		
		mSearchText = (EditText)findViewById(R.id.news_items_2_layout);
		mSearchText.addTextChangedListener(mTextWatcher);
		         
        View view = findViewById(R.id.news_items_4_layout);
        view.setOnClickListener(mOnClickAddChannel);

		view = findViewById(R.id.news_items_5_layout);
        view.setOnClickListener(mOnClickBeginSearch);

		view = findViewById(R.id.video_image);
        view.setOnClickListener(mOnClickCancelSearch);               
	}

    /**
     * Setting the navigator also rebuilds the guide from scratch, including a new catalog fetch.
     */
    public void setNavigator(GatewayNavigator navigator) { 
    	mNavigator = navigator;
		resetGuide();    	    	
    }
    
	TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		// Queries of three or more characters run a search, and shorter ones clear the filter and
		// show every available item; for example "ab" resets and "abc" calls
		// doSearchWithQuery("abc"). No adapter exists until the search pane has been opened once.
		public void afterTextChanged(Editable editable) {

			if(mNavigator!=null)
				mNavigator.hideChannelInfo();

			GatewayChannelAdapter adpater = (GatewayChannelAdapter) mResultsList.getAdapter();
			String text = mSearchText.getText().toString();
			if(text.length()>=3) {
				if(adpater!=null) adpater.doSearchWithQuery(text);
			} else {
				if(adpater!=null) {
	    			adpater.resetSearchFilter();
					adpater.updateAvailableItems(false, false);
					adpater.notifyDataSetChanged();
				}
			}
		}
	};
	
    /**
     * Swaps the summary view for the search pane over 500 ms and gives the results list a fresh
     * adapter over gCatalogCache on every opening. The adapter is set before the text is cleared,
     * so the watcher's reset path runs against the new adapter. It uses mNavPassthru so the
     * keyboard is hidden before channel info is shown.
     */
    View.OnClickListener mOnClickBeginSearch = new OnClickListener() {
		public void onClick(View v) {

			Animation animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right);
			animationIn.setDuration(500);
   
            Animation animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_2);
            animationOut.setDuration(500);

            View view = findViewById(R.id.story_summary);  			
			View layout = findViewById(R.id.news_items_1_layout);
			
		    view.startAnimation(animationOut);
		    view.setVisibility(View.INVISIBLE);		
		    
		    layout.startAnimation(animationIn);
		    layout.setVisibility(View.VISIBLE);
		    
            GatewayChannelAdapter adapter = new GatewayChannelAdapter(getContext());
            adapter.setNavigator(mNavPassthru);
            adapter.setCache(gCatalogCache);
            adapter.updateAvailableItems(false, false);
			mResultsList.setAdapter(adapter);
		    
			mSearchText.setText("");
			
			mNavigator.hideChannelInfo();
		}
	};

    /**
     * Hides the keyboard and reverses the search slide over 750 ms; the results adapter is left in
     * place until the next opening replaces it.
     */
    View.OnClickListener mOnClickCancelSearch = new OnClickListener() {
		public void onClick(View v) {
			
		    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

			Animation animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left);
			animationIn.setDuration(750);
   
            Animation animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_2);
            animationOut.setDuration(750);
          			
			View layout = findViewById(R.id.news_items_1_layout);
			View view = findViewById(R.id.story_summary); 
			
		    layout.startAnimation(animationOut);
		    layout.setVisibility(View.INVISIBLE);
		    
		    view.startAnimation(animationIn);
		    view.setVisibility(View.VISIBLE);		

			mNavigator.hideChannelInfo();
		}
	};

    /**
     * Opens GenericDialog, passing the controller class name and a layout id as extras for that
     * activity to use.
     */
    View.OnClickListener mOnClickAddChannel = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), GenericDialog.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayAddChannel");
			intent.putExtra("LAYOUT_ID", R.layout.gradient_separater);
			getContext().startActivity(intent);
		}
	};

    /**
     * The clicked view's grandparent is compared with the left column to tell which column the tap
     * came from. Category rows (isCatOnly) drive navigation, while other rows either open the
     * add-channel dialog or show that channel's info.
     */
    View.OnClickListener mOnClickItem = new OnClickListener() {
		public void onClick(View v) {

			View parent = (View) v.getParent().getParent();
			Object tag = v.getTag();
			if(tag instanceof Bookmark) {
				Bookmark bItem = (Bookmark)tag;
				if (bItem.isCatOnly()) {		
			        ListView leftColumn = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-2);
			        ListView rightColumn = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-1);
					if (parent.equals(leftColumn)) {
						
						// These fixed ids are entries of the category column; each one refills the
						// right column from a different source and sets whether catleaf entries
						// are allowed.
						if(bItem.Id.equals("MYLINEUP")) {
				            ChannelGuideAdapter adapter = (ChannelGuideAdapter)rightColumn.getAdapter();					
				            adapter.clear();	
				            adapter.setAllowCatleaf(false);
				            adapter.updateAvailableItems(GroupDataCache.getInstance(), "G000");
				            adapter.notifyDataSetChanged();
						} else if(bItem.Id.equals("CREATEDBYME")) {						
				    		
				            ChannelGuideAdapter adapter = (ChannelGuideAdapter)rightColumn.getAdapter();					
				            adapter.clear();						
				            adapter.setAllowCatleaf(true);
				            adapter.updateMyChannelsItems();
				            adapter.notifyDataSetChanged();
				            
						} else if(bItem.Id.equals("FEATURED")) {						
				    		
				            ChannelGuideAdapter adapter = (ChannelGuideAdapter)rightColumn.getAdapter();					
				            adapter.clear();						
				            adapter.setAllowCatleaf(true);
				            adapter.updateFeaturedItems();
				            adapter.notifyDataSetChanged();
				            				            
						} else if(bItem.Id.equals("RETURN")) {											
				    		
							View hiddenview = mListsContainer.getChildAt(mListsContainer.getChildCount()-3);
		
							TranslateAnimation animation = new TranslateAnimation(
									Animation.RELATIVE_TO_PARENT, -0.5f, 
									Animation.RELATIVE_TO_SELF, 0.0f, 
									Animation.RELATIVE_TO_SELF, 0.0f, 
									Animation.RELATIVE_TO_SELF, 0.00f);
							
							animation.setDuration(500);						
							animation.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
							
							hiddenview.startAnimation(animation);
							hiddenview.setVisibility(View.VISIBLE);

							ListView leftview = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-2);						
		
							TranslateAnimation animation2 = new TranslateAnimation(
									Animation.RELATIVE_TO_PARENT, -0.5f, 
									Animation.RELATIVE_TO_SELF, 0.0f, 
									Animation.RELATIVE_TO_SELF, 0.0f, 
									Animation.RELATIVE_TO_SELF, 0.00f);
							
							animation2.setDuration(500);						
							animation2.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
							
							leftview.startAnimation(animation2);							
				            ChannelGuideAdapter adapter = (ChannelGuideAdapter)leftview.getAdapter();	
				            adapter.removeReturnItem();
	
							View rightview = mListsContainer.getChildAt(mListsContainer.getChildCount()-1);
		
							TranslateAnimation animation3 = new TranslateAnimation(
									Animation.RELATIVE_TO_SELF, 0.0f, 
									Animation.RELATIVE_TO_PARENT, 0.5f, 
									Animation.RELATIVE_TO_SELF, 0.0f, 
									Animation.RELATIVE_TO_SELF, 0.00f);
							
							animation3.setDuration(500);						
							animation3.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
							
							rightview.startAnimation(animation3);
							rightview.setVisibility(View.GONE);
							
							animation3.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationStart(Animation animation) { }
								public void onAnimationRepeat(Animation animation) { }
								public void onAnimationEnd(Animation animation) {
									// The last column is removed only when its slide-out animation
									// ends, so it stays visible while it animates.
									mListsContainer.removeViewAt(mListsContainer.getChildCount()-1);
								}
							});
							
						} else {
				    		
				            // A plain category refills the right column from gCatalogCache for
				            // that id.
				            ChannelGuideAdapter adapter = (ChannelGuideAdapter)rightColumn.getAdapter();					
				            adapter.clear();					            
				            adapter.setAllowCatleaf(true);
				            adapter.updateAvailableItems(gCatalogCache, bItem.Id);
				            adapter.notifyDataSetChanged();
				            
				            // The bookmark is re-read from the cache so that its content and
				            // parent reflect the cached state. A top-level entry (parent "G000" or
				            // empty) with no content loaded yet starts a fetch rooted at it, and
				            // the 304 result then reloads the last column.
				            bItem = gCatalogCache.getBookmarkById(bItem.Id);				            
				            if(bItem.getContent().length()==0 && 
				               (bItem.getParentId().equals("G000") || bItem.getParentId().length()==0)) {
				                MppBrowser mb = new MppBrowser(mHandler, true);
				                mb.setRootParams(bItem.Id, bItem.Label);
				                (new Thread(mb)).start();
				            }
						}
					} else { 	
						// A category tapped in the right column drills down: the left column
						// slides away and is set to GONE, the right column slides into its place,
						// and a new column for the tapped category is appended.
						View leftview = mListsContainer.getChildAt(mListsContainer.getChildCount()-2);						
	
						TranslateAnimation animation2 = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_PARENT, -0.5f, 
								Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_SELF, 0.00f);
						animation2.setDuration(500);
						animation2.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
						leftview.startAnimation(animation2);
						leftview.setVisibility(View.GONE);
						
 					 
						ListView rightview = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-1);
						TranslateAnimation animation3 = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.5f, 
								Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_SELF, 0.00f);
						
						animation3.setDuration(500);						
						animation3.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
						
						rightview.startAnimation(animation3);
						
						ChannelGuideAdapter adapter = (ChannelGuideAdapter)rightview.getAdapter();
						int clickedPosition = rightview.getPositionForView(v);
						adapter.addReturnItem();
						// The checked position is shifted by one to match the return row that
						// addReturnItem adds to this column.
						rightview.setItemChecked(clickedPosition+1, true);
						
						ListView lv = createListView();					
						animation3 = new TranslateAnimation(
								Animation.RELATIVE_TO_PARENT, 0.5f, 
								Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_SELF, 0.0f, 
								Animation.RELATIVE_TO_SELF, 0.00f);
						animation3.setDuration(500);
						animation3.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
						
						adapter = new ChannelGuideAdapter(getContext(), gCatalogCache, bItem.Id);
						adapter.setOnClickListener(mOnClickItem);
						adapter.setAllowCatleaf(true);
						lv.setAdapter(adapter);
						mListsContainer.addView(lv);
						lv.startAnimation(animation3);
					}
					// Any category navigation hides the channel info panel.
					mNavigator.hideChannelInfo();
				} else {
					if(bItem.Id.equals("CREATECHANNEL")) {
						// Reuses the add-channel handler directly; that handler does not read its
						// view argument, so null is passed.
						mOnClickAddChannel.onClick(null);
					} else {
						mNavigator.showChannelInfo(bItem, true);
					}
				}
			}
		}
	};

	/**
	 * Width 0 with weight 1 makes all columns share the container's width equally. Single-choice
	 * mode keeps one highlighted row per column, and the margins are Utils.getPixels(context, 2).
	 */
	private ListView createListView() {
		
 		ListView lv = new ListView(getContext());
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setDivider(null);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
        params.weight = 1;
        params.topMargin = Utils.getPixels(getContext(), 2);
        params.bottomMargin = Utils.getPixels(getContext(), 2);
        params.leftMargin = Utils.getPixels(getContext(), 2);
        lv.setLayoutParams(params);
        return lv;
	}
	
	/**
	 * Starts a catalog fetch with no root id, then rebuilds exactly two columns: a category column
	 * with its first row checked, and a content column for "G000" from
	 * GroupDataCache.getInstance(). The fetch result is delivered through mHandler's posted
	 * runnable, so it applies to these new columns rather than to the old ones being removed here.
	 */
	public void resetGuide() {
		
		MppBrowser mb = new MppBrowser(mHandler, true);
        (new Thread(mb)).start();

		mListsContainer.removeAllViews();
		
 		ListView lv = createListView();
 		ChannelGuideAdapter adapter = new ChannelGuideAdapter(getContext());
 		adapter.setOnClickListener(mOnClickItem);
		adapter.setAllowCatleaf(false);
		lv.setAdapter(adapter);
		lv.setItemChecked(0, true);
		mListsContainer.addView(lv);	
		 
		lv = createListView();
		adapter = new ChannelGuideAdapter(getContext(), GroupDataCache.getInstance(), "G000");
    	adapter.setOnClickListener(mOnClickItem);
	    adapter.setAllowCatleaf(false);
	    lv.setAdapter(adapter);
		mListsContainer.addView(lv);
		
		View view = findViewById(R.id.story_summary);
		view.setVisibility(View.VISIBLE);
		
		view = findViewById(R.id.news_items_1_layout);
		view.setVisibility(View.INVISIBLE);
	}	

	/**
	 * Delegates to the shared static catalog cache.
	 */
	public Bookmark getBookmarkById(String bookmarkId) {
		return gCatalogCache.getBookmarkById(bookmarkId);
	}
	
	/**
	 * Forwards every navigator call to mNavigator; only the two showChannelInfo variants first
	 * hide the soft keyboard from the search field. It is handed to the search adapter so that
	 * results can open channel info without the keyboard covering it.
	 */
	private NavigatorInterface mNavPassthru = new NavigatorInterface() {
		
		public void onShowRemote(boolean isLarge) {
			mNavigator.onShowRemote(isLarge);			
		}

		public void showChannelInfo(Bookmark bm, boolean b) {
		    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
			mNavigator.showChannelInfo(bm, b);			
		}

		public void showChannelInfo() {
		    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
			mNavigator.showChannelInfo();			
		}
		
		public void showReadingList() {
			mNavigator.showReadingList();			
		}

		public void showChannelGuide() {
			mNavigator.showChannelGuide();
		}

		public void selectChannel(String bookmarkId) {
			mNavigator.selectChannel(bookmarkId);
		}

		public String getChannelNumber(String bookmarkId) {
			return mNavigator.getChannelNumber(bookmarkId);
		}

		public void hideChannelInfo() {
			mNavigator.hideChannelInfo();
		}

		public void startPlayMode() {
			mNavigator.startPlayMode();
		}

		public void startSearch() {
			mNavigator.startSearch();
		}
	};
	
    /**
     * Only onFinishedProgress acts on results; the other progress and error callbacks are empty.
     * View changes are wrapped in post() so they run on this handler's thread.
     */
    private class MyHandler extends Handler implements ISupportProgress {

    	public void onFinishedProgress(final MppServerBase ps, int aCode) 
        {        	        	
    		// Only call ids 304 and 324 are handled; any other finished request is ignored.
    		switch(ps.getCallId()) {

            	case 304:    		
            		final MppBrowser mpp = (MppBrowser)ps;
                    GroupDataCache cache = ((MppBrowser)ps).getCatalogCache();
            		// The first result becomes the shared cache. Later results go through copyTo
            		// with the new cache, and the existing object stays as gCatalogCache, so
            		// adapters already holding it keep a valid reference.
            		if(gCatalogCache==null) {
            			gCatalogCache = cache;
            		} else {
            			gCatalogCache.copyTo(cache);
            		}

                    post(new Runnable() {
                    	public void run() {
                    		// An empty root id comes from resetGuide and refreshes the
                    		// second-to-last column (the first column right after a reset) with
                    		// "G000" items. That column is cleared first only if its adapter has a
                    		// bookmark id. A non-empty root id comes from a category click and
                    		// reloads the last column for that root.
                    		if(mpp.getRootBookmarkId().length() == 0) {		                    		
                                ListView lv = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-2);                    
                                ChannelGuideAdapter adapter = (ChannelGuideAdapter)lv.getAdapter();
                                if(adapter.getBookmarkId().length()>0) adapter.clear();
                                adapter.updateAvailableItems(gCatalogCache, "G000");
                                adapter.notifyDataSetChanged();	                    			
                    		} else {	                    			
                                ListView lv = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-1);                    
                                ChannelGuideAdapter adapter = (ChannelGuideAdapter)lv.getAdapter();
                                adapter.clear();
                                adapter.updateAvailableItems(gCatalogCache, mpp.getRootBookmarkId());
                                adapter.notifyDataSetChanged();            			
                    		}
                    	}
                    });

            		break;

            	case 324:    		

            		post(new Runnable() {
            			public void run() {
                            // After a 324 result, the last column is reloaded with the "G000"
                            // items from GroupDataCache.getInstance() rather than from
                            // gCatalogCache.
                            ListView lv = (ListView)mListsContainer.getChildAt(mListsContainer.getChildCount()-1);                    
                            ChannelGuideAdapter adapter = (ChannelGuideAdapter)lv.getAdapter();
                            adapter.clear();
                            adapter.updateAvailableItems(GroupDataCache.getInstance(), "G000");
                            adapter.notifyDataSetChanged();
            			}
            		});

            		break;
            }
        }
        
        public void onCommandError(ISupportSupercall command) {
        }
        
        public void onAccountError(MppServerBase ps) {
        }

		public void onStartProgress(MppServerBase ps) {
		}
		
		public void onCommandCompleted(ISupportSupercall command) {
		}
    };

	/**
	 * Runs the delete request on a new thread, and its completion is reported to mHandler.
	 */
	public void removeChannel(String bookmarkId) {
        MppRSSBookmarkDelete ps = new MppRSSBookmarkDelete(mHandler, bookmarkId);
        (new Thread(ps)).start();
	}

}
