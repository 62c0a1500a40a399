/*
 * An abstract base activity for item-list screens. It keeps three restore positions (group, list
 * row, adapter row) across saved state and new intents, and passes dialog, state and stale-data
 * events to the content layout's adapter and to an optional navigator. It also builds the shared
 * options and context menus. Subclasses supply the layout through getContentView, which each
 * method looks up again before casting its adapter to ContentLayoutAdapter. Refreshes go through
 * getMoreStories, which either hands the update to CustomDataManager or starts an MppRSS thread.
 */
package com.handmark.mpp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;
import com.handmark.mpp.widget.NavigatorLayout;

public abstract class BaseItemListActivity extends BaseActivity {
	
	private static final String TAG = "mpp:BaseItemListActivity";
	
	/**
	 * Bundle keys for the three position fields, written in onSaveInstanceState and read back in
	 * both onCreate and onRestoreInstanceState.
	 */
	private static final String GROUP_POSITION = "GroupPosition";
	
	private static final String LIST_POSITION = "ListPosition";

	private static final String ADAPTER_POSITION = "AdapterPosition";

	protected ContentAdapter mContentAdapter = null;
	    
	protected ContentViewGroup mContentLayout = null;

	protected NavigatorLayout mNavigator = null;
	
	protected AppSettings mSettings = null;
		
	protected ItemsDataCache mItemsCache = null;
		
	/**
	 * When true, onPrepareOptionsMenu returns false, so the options menu is not shown.
	 */
	protected boolean mNoOptionsMenu = false;
	
	/**
	 * The value 7 hides both the refresh and get-all-stories menu items in onPrepareOptionsMenu.
	 */
	protected int mNavigatorOption = 0;
	
	/**
	 * -1 means no group to re-expand; expandGroup then falls back to mAdapterPosition.
	 */
	private int mGroupPosition = -1;
	
	/**
	 * -1 means no row inside the group to scroll to; expandGroup then scrolls to the group row
	 * itself.
	 */
	private int mListPosition = -1;
	
	/**
	 * Only values above 0 trigger a scroll in expandGroup, so 0 doubles as "nothing to restore".
	 */
	private int mAdapterPosition = 0;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Positions are read here as well because Android calls onRestoreInstanceState only after
    	// onStart, and subclass onCreate code that runs after super may already need them.
    	if( savedInstanceState != null ) {
    		mGroupPosition = savedInstanceState.getInt(GROUP_POSITION);
    		mListPosition  = savedInstanceState.getInt(LIST_POSITION);
    		mAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
    	}

    	setShowAdsTop(AppSettings.getInstance().ads_articles_show_top());
    	setShowAdsBottom(AppSettings.getInstance().ads_articles_show_bottom());    	
    	
    }
	
    @Override
	protected Dialog onCreateDialog(final int id) {
    	// ids above 9000 belong to the navigator
    	if( id > 9000 && mNavigator != null ) {
    		// A null result falls through to super, so ids above 9000 that the navigator does not
    		// build still reach the base class.
    		Dialog dialog = mNavigator.onCreateDialog(id);    	
    		if( dialog != null )
    			return dialog;
    	}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// The navigator returns true when it prepared the dialog itself, and then super is
		// skipped.
		if( id > 9000 && mNavigator != null ) {
			if (mNavigator.onPrepareDialog(id, dialog))
				return;
		}
		super.onPrepareDialog(id, dialog);
	}
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}
    
	@Override
    protected void onNewIntent(final Intent intent) {
    	super.onNewIntent(intent);
		// A new intent means new content, so positions go back to their "nothing to restore"
		// values and expandGroup will not scroll to rows of the previous content.
		mGroupPosition = -1;
		mListPosition = -1;
		mAdapterPosition = 0;
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// The adapter and the navigator write their own entries into the same bundle as the three
    	// position keys.
    	IContentLayout layout = getContentView();
    	if( layout != null ) {
    		ContentLayoutAdapter adapter = (ContentLayoutAdapter)layout.getAdapter();
    		if( adapter != null )
    			adapter.onSaveInstanceState(outState);
    	}	
    	
    	if( mNavigator != null )
    		mNavigator.onSaveInstanceState(outState);
   	
    	outState.putInt(GROUP_POSITION, mGroupPosition);	
    	outState.putInt(LIST_POSITION, mListPosition);
    	outState.putInt(ADAPTER_POSITION, mAdapterPosition);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	if( savedInstanceState != null ) {
	    	IContentLayout layout = getContentView();
	    	if( layout != null ) {
	    		ContentLayoutAdapter adapter = (ContentLayoutAdapter)layout.getAdapter();
	    		if( adapter != null )
	    			adapter.onRestoreInstanceState(savedInstanceState);
	    	}	
	    	
	    	if( mNavigator != null )
	    		mNavigator.onRestoreInstanceState(savedInstanceState);
	    	
	    	mGroupPosition = savedInstanceState.getInt(GROUP_POSITION);	
	    	mListPosition = savedInstanceState.getInt(LIST_POSITION);
	    	mAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
    	}	
    }
    
    @Override
	protected void onHandleCheckStaleData() {
		Diagnostics.d(TAG, "onHandleCheckStaleData");
		
    	// The adapter rechecks its data, then fixed ads are adjusted for its bookmark. With no
    	// content view, ads are adjusted for the literal "G000" bookmark id instead. With a view
    	// but no adapter, ads are left unchanged.
    	IContentLayout layout = getContentView();
		if( layout != null ) {
    		ContentLayoutAdapter adapter = (ContentLayoutAdapter)layout.getAdapter();
    		if( adapter != null ) {
    			adapter.onCheckStaleData();   
    			adjustFixedAds(adapter.getItemsBookmark());
    		}
    		else
    			Diagnostics.w(TAG, "onHandleCheckStaleData, layout.getAdapter() == null");
		}
		else {
			Diagnostics.w(TAG, "onHandleCheckStaleData, getContentView() == null");
			adjustFixedAds("G000");
		}
    
		if( mNavigator != null )
			mNavigator.onHandleCheckStaleData();
		
	}
	
	
	/**
	 * Does nothing while mUpdateInProgress is set. A null or empty id is replaced by the current
	 * adapter's items bookmark; for example, the refresh menu passes "" and so refreshes whatever
	 * is on screen. Custom bookmarks are offered to CustomDataManager first. Only when it returns
	 * false does an MppRSS download start on a new thread and set the flag. Unknown bookmark ids
	 * are ignored.
	 */
	public void getMoreStories(String bookmarkId) {
		if( mUpdateInProgress == false ) {
			
			if( bookmarkId == null || bookmarkId.length() == 0 ) {
				IContentLayout layout = getContentView();
				if( layout != null ) {
		    		ContentLayoutAdapter adapter = (ContentLayoutAdapter)layout.getAdapter();
		    		if( adapter != null ) {
		    			bookmarkId = adapter.getItemsBookmark();
		    		}
		    	}
			}
			
			if( bookmarkId != null && bookmarkId.length() > 0 ) {
				Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
				if( bmark != null ) {
					boolean bHandled = false;
					if( bmark.isCustom() ) {
						bHandled = CustomDataManager.getInstance().requestDataUpdate(bmark.getAttribute(), this);
					}	
					if( bHandled == false ) {
						MppRSS ps = new MppRSS(this, bookmarkId, false);
						new Thread(ps).start();
						mUpdateInProgress = true;
					}
				}
			}
		}		
	}
    
    /**
     * Needs a content view to exist, since getContentView() is used without a null check. Group
     * restore takes precedence. For example, with mGroupPosition 2 and mListPosition -1, group 2
     * is toggled and row 2 is scrolled to offset 1. If mListPosition were 5, row 5 would be placed
     * at offset 100 instead.
     */
    protected void expandGroup() {
		if( mGroupPosition != -1) {
			
			ContentLayoutAdapter  adapter = (ContentLayoutAdapter) getContentView().getAdapter();
			if( adapter != null ) {
				adapter.ToggleGroupItem(mGroupPosition);
			}
			
			if( mListPosition >= 0 )
				getContentView().setSelectionFromTop(mListPosition, 100);
			else {			
				getContentView().setSelectionFromTop(mGroupPosition, 1);
			}
		}
		else if( mAdapterPosition > 0 ) {
			getContentView().setSelectionFromTop(mAdapterPosition, 1);
		}
	}
    
    /**
     * Shares nothing when there is no adapter or its content id is empty.
     */
    protected void onShareAll() {
    	
    	String bookmarkId = "";
    	
    	IContentLayout contentLayout = getContentView();
    	ContentLayoutAdapter adapter = null;
    	if( contentLayout != null ) 
    		adapter = (ContentLayoutAdapter)contentLayout.getAdapter();
    	if( adapter != null )
    		bookmarkId = adapter.getContentId();
    	
    	if( bookmarkId.length() > 0 )
    		Utils.ShareAllItems(this, bookmarkId);
    }
    
    protected void onGotoCategories() {
    	Intent intent = new Intent(this, BrowseActivity.class);
		startActivity(intent);
    }
    
    protected void onGotoSettings() {
    	Intent prefsIntent = new Intent(this, SettingsActivity.class);
		startActivity(prefsIntent);
    }
    
    /**
     * The read flag is changed only when an adapter exists. notifyDataSetChanged then redraws rows
     * so the new flag shows.
     */
    protected void markStoryRead(boolean isRead, BaseItem nItem) {    	    	
    	ContentLayoutAdapter adapter = (ContentLayoutAdapter)getContentView().getAdapter();
     	if( adapter != null ) {    		
    		nItem.setStoryRead(isRead);
    		adapter.notifyDataSetChanged();
    	}
    }
   
    public void setGroupPosition(int pos) {
    	Diagnostics.d(TAG, "setGroupPosition = "+pos);
    	mGroupPosition = pos;
    }
    
    public int getGroupPosition() {
    	return mGroupPosition;
    }
    
    /**
     * Passing -1 also clears mAdapterPosition, so expandGroup does not later fall back to a stale
     * adapter row.
     */
    public void setListPosition(int pos) {
    	Diagnostics.d(TAG, "setListPosition = "+pos);
    	if( pos == -1 ) {
    		mAdapterPosition = 0;
    	}
    	mListPosition = pos;
    }
    
    public int getListPosition() {
    	return mListPosition;
    }
       
    public void setAdapterPosition(int pos) {
    	Diagnostics.d(TAG, "setListPosition = "+pos);
    	mAdapterPosition = pos;
    }
    
    public int getAdapterPosition() {
    	return mAdapterPosition;
    }   
    
    public NavigatorLayout getNavigator() {
    	return mNavigator;
    }
    
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	// Only add_feed is configured here; the visibility of the other items is decided each time
    	// the menu opens, in onPrepareOptionsMenu.
    	getMenuInflater().inflate(R.menu.headlines_options_menu, menu);
    	
    	MenuItem item = menu.findItem(R.id.add_feed);
    	if( item != null )
    		item.setEnabled(Configuration.isMyFeedsEnabled());  
    	
    	return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    	if( mNoOptionsMenu )
    		return false;
    	
    	IContentLayout contentLayout = getContentView();
    	ContentLayoutAdapter adapter = null;
    	String bookmarkId = "";
    	if( contentLayout != null )
    		adapter = (ContentLayoutAdapter)contentLayout.getAdapter();
    	if( adapter != null )
    		bookmarkId = adapter.getContentId();
    	
    	// Refresh is hidden when the navigator has its own refresh button, when mNavigatorOption
    	// is 7, or when the saved-items content ("GSAVED") is showing.
    	MenuItem item = menu.findItem(R.id.refresh);
    	if( item != null ) {
    		if(onIsNavButtonEnabled(R.id.nav_refresh, null) == true || mNavigatorOption == 7 )
        		item.setVisible( false);    
        	else {
        		if( bookmarkId.equals("GSAVED") )
        			item.setVisible( false);
        		else
        			item.setVisible( true);
        	}    
    	}

    	item = menu.findItem(R.id.share_app);
    	if( item != null ) {
    		// When the navigator already offers a share button, the menu entry is hidden;
    		// otherwise configuration decides.
    		if(onIsNavButtonEnabled(R.id.nav_share, null) == true )
        		item.setVisible( false);    
        	else
        		item.setVisible( Configuration.shareEnabled());
    	}
    	    		    		
    	// Share-all appears only for the saved-items content, and only when configuration allows
    	// it.
    	item = menu.findItem(R.id.share_all);
    	if( item != null )
    		item.setVisible( Configuration.shareAllEnabled() && bookmarkId.equals("GSAVED") );
    	
    	item = menu.findItem(R.id.user_generated_content);
    	if( item != null ) {
    		item.setVisible(AppSettings.getInstance().getUserGeneratedContentEnabled());
    	}
    	
    	item = menu.findItem(R.id.get_all_stories);
    	if( item != null ) {
    		// When a subscribe URL is configured, the item shows only if getAuthWL() is "1". For
    		// example, with a non-empty URL and getAuthWL() "0", it stays hidden.
    		if( Configuration.isFullStorySupported() && mNavigatorOption != 7 ) {
    			if( Configuration.userRegistrationSubscribeURL().length() > 0 ) {
        			item.setVisible(AppSettings.getInstance().getAuthWL().equals("1"));
        		}
        		else
        			item.setVisible(true);    			
        	}
        	else    			
        		item.setVisible(false);
    	}
    	
    	item = menu.findItem(R.id.browse_feeds);
    	if( item != null ) {
    		item.setVisible(AppSettings.getInstance().getIsBrowseable());
    	}

    	item = menu.findItem(R.id.saved_items);
    	if( item != null ) {
    		// Saved items get a menu entry only when the navigator layout is 7.
    		item.setVisible(AppSettings.getInstance().navigator_layout()==7);    			
    	}
        	
    	item = menu.findItem(R.id.help);
    	if( item != null ) {
    		item.setVisible(Configuration.help_url().length() > 0);
    	}
    	
    	item = menu.findItem(R.id.settings);
    	if( item != null ) {
    		// Settings is hidden on screens launched as a sub-navigator or with a BOOKMARKID
    		// extra, and shown otherwise.
    		Intent intent = this.getIntent();
			if( intent.getBooleanExtra("SUBNAVIGATOR", false) == true ) {
				item.setVisible(false);
			}
			else if( intent.getStringExtra("BOOKMARKID") != null )
				item.setVisible(false);
			else
				item.setVisible(true);
    	}
    	
		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
    	// The adapter gets the first chance at the item, and a true return consumes it. Otherwise
    	// its content id is kept, and the help case passes it to Utils.showHelp.
    	IContentLayout contentLayout = getContentView();
    	ContentLayoutAdapter adapter = null;
    	String bookmarkId = "";
    	if( contentLayout != null )
    		adapter = (ContentLayoutAdapter)contentLayout.getAdapter();
    	if( adapter != null ) {
        	if( adapter.onMenuItemSelected(item, null) == true )
        		return true;
        	else
        		bookmarkId = adapter.getContentId();
    	}
    	
    	switch (item.getItemId()) {
    		
    		case R.id.add_feed :
    		{			    			
    			Intent prefsIntent = new Intent(this, AddFeedActivity.class);
    			prefsIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.AddAtomFeed");
    			prefsIntent.putExtra("LAYOUT_ID", R.layout.add_feed);
    			startActivity(prefsIntent);
    			break;
    		}
    		
    		case R.id.get_all_stories:	
    		{    	    				
    			Intent prefsIntent = new Intent(this, BoardingCallActivity.class);
    			prefsIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.BoardingCall");
    			prefsIntent.putExtra("LAYOUT_ID", R.layout.boardingcall);
    			startActivity(prefsIntent);   	    			    	        	
    			break;
    		}
    		
    		case R.id.share_app:
    			Utils.ShareApp(this);    				
    			break ;
    			
    		case R.id.share_all:
    			onShareAll();
    			break ;
    			
    		case R.id.refresh:
    			// An empty id makes getMoreStories use the adapter's current bookmark.
    			getMoreStories("");
    			break ;
    			
    		case R.id.settings:
    			onGotoSettings();
    	  		break ;
    	  		
    		case R.id.browse_feeds:
    			onGotoCategories();
    	  		break ;
    	  		
    		case R.id.saved_items:
    		{
    			// Opens the saved-items content ("GSAVED") in a ContentSubActivity with navigator
    			// value 4.
    			Intent intent = new Intent(this, ContentSubActivity.class);
    			intent.putExtra("BOOKMARKID", "GSAVED"); 
    			intent.putExtra("NAVIGATOR", 4); 
    			startActivity(intent);
    		}
    			
    	  		break ;  		    		   
    	  		
    		case R.id.feedback :
    			Utils.SendFeedBack(this);
    			break ;
    			
    		case R.id.support :
    			Utils.SendContactSupport(this);
    			break ;
    		
    		case R.id.user_generated_content :
    			Utils.SendUserGeneratedContent(this);
    			break ;
    			
    		case R.id.help :
    			Utils.showHelp(this, bookmarkId);
    			break ;
    			
    		case R.id.about :
    		{    			
    			Intent prefsIntent = new Intent(this, AboutActivity.class);
    			prefsIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.About");
    			prefsIntent.putExtra("LAYOUT_ID", R.layout.about);
    			startActivity(prefsIntent);
    		}
    			break ;
    			
    		
		}
    	// Reached after every local case as well, since the cases break instead of returning;
    	// super's result is what gets returned.
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
	public boolean onContextItemSelected(final MenuItem item) {
    	// mInfo is null when the menu did not come from an AdapterView, and then the layout's
    	// current item position is used. Without an adapter, oItem stays null and none of the
    	// cases below apply.
    	AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	Object oItem = null;

    	IContentLayout contentLayout = getContentView();
    	ContentLayoutAdapter adapter = null;
    	if( contentLayout != null )
    		adapter = (ContentLayoutAdapter)contentLayout.getAdapter();
    	if( adapter != null ) {
    		oItem = adapter.getItem(mInfo != null ? mInfo.position : contentLayout.getItemPosition());
        	if( adapter.onMenuItemSelected(item, oItem) == true )
        		return true;
    	}
    	
    	
    	// The read/unread and report actions apply only to BaseItem rows; other row objects fall
    	// through to super.
    	if( oItem instanceof BaseItem ) {
	    	switch (item.getItemId()) {
	    	
	    		case R.id.mark_item_read:

	    			markStoryRead( true, (BaseItem)oItem );    		
	    			break;

	    		case R.id.mark_item_unread:

	    			markStoryRead( false, (BaseItem)oItem );    		
	    			break;
	    			    			
	    		case R.id.report_error:

	    			Utils.SendReport(this, (BaseItem)oItem);    		
	    			break;
	    	}
    	}
    	
    	return super.onContextItemSelected(item);
    }  
 
	/**
	 * Subclasses return their content layout. It may be null, which most callers here check for;
	 * expandGroup and markStoryRead do not.
	 */
	public abstract IContentLayout getContentView();

}
