/*
 * Pairs an inner navigator with a swipeable detail pager that shows the items of the selected
 * group one page at a time. Lifecycle, listener and group calls are forwarded to the navigator,
 * which is looked up lazily by id, while this view keeps the chosen bookmark, the id of the open
 * story and the pager's adapter. A group change, an item click or a data-change notification
 * rebuilds or repositions the detail adapter, and onFinishedScroll then refreshes the position
 * label, navigation buttons and action bar for the page on screen. onCreate must run first so the
 * pager is found.
 */
package com.handmark.mpp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.DataChangedListener;
import com.handmark.mpp.GroupChanged;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;

public class NavigatorLandLarge extends NavigatorLayoutBase implements ContentViewGroup.ViewChangeListener, GroupChanged, AdapterView.OnItemClickListener {
	private static final String TAG = "mpp:NavigatorLandLarge";

	/**
	 * Filled on first use by checkInternalNavigator; it stays null if the layout has no such
	 * child, and every forwarding method then skips the call.
	 */
	protected NavigatorLayout mNavigator = null;

	/**
	 * Set in onCreate; while null, every step that moves the pager is skipped.
	 */
	protected ContentViewGroup mStoryLayout = null;
	protected BaseItemsAdapter mItemDetailAdapter = null;

	/**
	 * Bookmark whose items the detail adapter shows; createDetailAdapter reads it, so it must be
	 * set before that call.
	 */
	private String mBookmarkId = "";
	/**
	 * Id of the last story shown, or empty; a rebuilt adapter reopens this story instead of the
	 * activity's stored position.
	 */
	private String mStoryID = "";

	/**
	 * Registered in onResume and removed in onPause, so data notifications reach only a resumed
	 * view.
	 */
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();

	public NavigatorLandLarge(Context context) {
		this(context, null);
	}

	public NavigatorLandLarge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The lookup repeats on every call until it succeeds, so calls made before the child exists do
	 * nothing.
	 */
	private void checkInternalNavigator() {
		if (mNavigator == null) {
			mNavigator = (NavigatorLayout)findViewById(R.id.navigator_internal);
		}
	}

	public void addNotifyListener(GroupChanged listener) {
		checkInternalNavigator();

		if (mNavigator != null) {
			mNavigator.addNotifyListener(listener);
			// This view also registers itself, so group changes in the navigator reach its
			// onGroupChanged.
			mNavigator.addNotifyListener(this);
		}
	}

	public void removeNotifyListener(GroupChanged listener) {
		checkInternalNavigator();

		if (mNavigator != null) {
			// Only the passed listener is removed; this view's own registration is left in place.
			mNavigator.removeNotifyListener(listener);
		}
	}

	public NavigatorAdapter getAdapter() {
		checkInternalNavigator();
		return (mNavigator != null) ? mNavigator.getAdapter() : null;
	}

	public boolean onPrepareDialog(int id, Dialog d)
	{
		if (mStoryLayout != null)
		{
			// Dialogs belong to the story page on screen; with no pager or a page that is not an
			// ItemView the result is false.
			View view = mStoryLayout.getCurrentScreenView();
			if (view != null && view instanceof ItemView)
	         	return ((ItemView)view).onPrepareDialog(id, d);
		}
		
     	return false;
	}	
	
	public Dialog onCreateDialog(int id)
	{
		if (mStoryLayout != null)
		{
			View view = mStoryLayout.getCurrentScreenView();
			if (view != null && view instanceof ItemView)
	         	return ((ItemView)view).onCreateDialog(id);		
		}
		
        return null;
    } 
	
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		Diagnostics.d(TAG, "onCreate - " + bookmarkId);
		
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.onCreate(savedInstanceState, isSubNavigator, bookmarkId);
		}
		// The pager is found only after the navigator has been set up.
		mStoryLayout = (ContentViewGroup)findViewById(R.id.content_layout_details);
		mInitialized = true;
	}

	public void onResume() {
		Diagnostics.d(TAG, "onResume");

		checkInternalNavigator();

		if (mNavigator != null) {
			mNavigator.onResume();
		}

		ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
	}

	public void onPause() {
		Diagnostics.d(TAG, "onPause");

		checkInternalNavigator();

		if (mNavigator != null) {
			mNavigator.onPause();
		}

		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
	}

	@Override
	public void ignoreDefaultAttributes() {
		Diagnostics.d(TAG, "ignoreDefaultAttributes");

		checkInternalNavigator();

		if (mNavigator != null) {
			mNavigator.ignoreDefaultAttributes();
		}
	}

	@Override
	public void initializeTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "initializeTopGroup - " + bookmarkId);

		checkInternalNavigator();

		if (mNavigator != null) {
			mNavigator.initializeTopGroup(bookmarkId);
		}

		// setTopGroup forwards to the navigator once more and then rebuilds the detail side.
		setTopGroup(bookmarkId);
	}
	
	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup - " + bookmarkId);

		checkInternalNavigator();

		if (mNavigator != null) {
			mNavigator.setTopGroup(bookmarkId);
		}
				
		onGroupChanged(bookmarkId);
	}	

	@Override
	public void onTabChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onTabChanged - " + bookmarkId);
		// Clearing both means the next group change opens at the activity's stored position, not
		// at a story from the previous tab.
		mStoryID = "";
		mItemDetailAdapter = null;
	}
	
	public void onGroupChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onGroupChanged - " + bookmarkId);
		
		// The argument is only a fallback: a content layout's items bookmark replaces it, and if
		// the result is empty the navigator adapter's bookmark is used.
		BaseItemsAdapter itemsadapter = null;
		int position = 0;

		Context context = getContext();

		if (context instanceof BaseItemListActivity) {
			BaseItemListActivity activity = (BaseItemListActivity)context;
			IContentLayout layout = activity.getContentView();
			if (layout != null) {
				ContentLayoutAdapter adapter = layout.getAdapter();
				itemsadapter = adapter.getItemsAdapter();
				bookmarkId = adapter.getItemsBookmark();
			}
			position = activity.getAdapterPosition();
		}

		if (bookmarkId.length() == 0) {
			NavigatorAdapter adapter = getAdapter();
			if (adapter != null) {
				bookmarkId = adapter.getBookmarkId();
			}
		}

		mBookmarkId = bookmarkId;

		if (itemsadapter == null) {
			// Built here only when the activity supplies none; if this gives no adapter or no
			// cache, nothing below runs.
			itemsadapter = BaseItemsAdapter.createItemsAdapter(context, null, bookmarkId);
			if (itemsadapter != null) {
				itemsadapter.updateAvailableItems(false, false);
			}
		}

		BookmarkItem itemsCache = null;
		if (itemsadapter != null ) {
			itemsCache = itemsadapter.getItemsCache();
		}

		if (itemsCache != null) {			
			// The detail adapter is rebuilt on every call, which also clears the pager's pages.
			createDetailAdapter(itemsadapter);

			// A remembered story wins over the activity position, so a refresh keeps the reader on
			// the same story.
			if (mStoryID.length() > 0) {
				BaseItem item = itemsCache.getItem(mStoryID);
				if (item != null) {
					position = mItemDetailAdapter.getItemPosition(item);
				}
			}

			TextView tv = (TextView)findViewById(R.id.category_text);
			if (tv != null) {
				tv.setText(itemsCache.Label);
			}

			// With no detail adapter or an empty group, the position label is cleared and the
			// action bar hidden.
			if (mStoryLayout != null && mItemDetailAdapter != null && itemsCache.getItemsCount() > 0 ) {
				mStoryLayout.setCurrentScreen(position);
				onFinishedScroll(mStoryLayout.getCurrentScreenView());
			}
			else {
				TextView tv1 = (TextView)findViewById(R.id.position_text);
				if (tv1 != null) {
					tv1.setText("");
				}

				adjustButtonBar(null);
			}
		} 
	}

	public void onFinishedScroll(View v) {
		Diagnostics.d(TAG, "onFinishedScroll");
		
		TextView tv = (TextView)findViewById(R.id.position_text);
		if (v instanceof ItemView) {
			ItemView sView = (ItemView)v;
			
			if (tv != null) {
				// Example: story index 2 with 10 items gives "3", the "of" string resource, then
				// "10".
				tv.setText((sView.getStoryIdx() + 1) + " " + getResources().getString(R.string.of) + " " + mItemDetailAdapter.getCount());
			}
			
			// Remembered so a later group rebuild reopens this story.
			mStoryID = sView.mStory.getId();

	        setupNavigatorButtons(sView);

			adjustButtonBar(sView);

	 		sView.requestItemDetails();
	 		sView.onFinishedScroll();
		} 
		else {
			// For other pages, photo groups still show a position taken from the pager index; any
			// other group clears the label.
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);			
			if (bookmark != null && bookmark.isPhoto() ) {
				ItemsDataCache.getInstance().addT4(mBookmarkId);

				int position = mStoryLayout.getCurrentScreen();		

				// display 
				if (tv != null) {
					tv.setText((position + 1) + " " + getResources().getString(R.string.of) + " " + mItemDetailAdapter.getCount());
				}
			}				
			else if (tv != null) {
				tv.setText("");
			}

			// A null view hides every navigation button, since onIsNavButtonEnabled returns false
			// for it, and collapses the action bar.
			setupNavigatorButtons(null);
			adjustButtonBar(null);
		}
	}

	@Override
	public void onLayoutClicked() {
		Diagnostics.d(TAG, "onLayoutClicked()");

		// Opens the full-image viewer for an enclosure or a photo item on the current page; other
		// items do nothing.
		Object item = mItemDetailAdapter.getItem(mStoryLayout.getCurrentScreen());
		if (item instanceof Enclosure) {			
			Enclosure enc = (Enclosure)item;
			ContentUtils.viewFullImages(getContext(), mBookmarkId, enc.getItemId(), 0);
		} else {
			if (! (item instanceof BaseItem))
				return;

			if (((BaseItem) item).isPhoto()) {
				ContentUtils.viewFullImages(getContext(), mBookmarkId, ((BaseItem) item).getId(), 0);
			}
		}
	}

	/**
	 * Returns true only when the pager moved to a BaseItem; a group list item switches groups and
	 * returns false.
	 */
	public boolean onItemClicked(Object item) {
		if (item instanceof BaseItem) {
			BaseItem sItem = (BaseItem)item;
			// The context is cast without a check, so this path requires a BaseItemListActivity.
			BaseItemListActivity activity = (BaseItemListActivity)getContext();
			IContentLayout layout = activity.getContentView();
			if (layout != null) {
				ContentLayoutAdapter adapter = layout.getAdapter();
				activity.setAdapterPosition(adapter.getItemAdapterPosition(item));
				// With custom sorting, an adapter that lacks the item is rebuilt from the list's
				// items adapter so pages follow the list.
				if (adapter.usesCustomSort()) {
					if ( mItemDetailAdapter == null || !mItemDetailAdapter.containsItem(item) )
						createDetailAdapter(adapter.getItemsAdapter());	
				}
			}

			if (mItemDetailAdapter != null) {
				// An item from another group rebuilds the detail side for that group; if no
				// adapter results, for example for team groups, the click is not handled.
				if (!mItemDetailAdapter.getBookmarkId().equals(sItem.getBookmarkId())) {
					onGroupChanged(sItem.getBookmarkId());
					if (mItemDetailAdapter == null) {
						return false;
					}
				}

				int position = 0;

				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
				// Photo adapters are searched by item id, others by the item object.
				if (bookmark != null && bookmark.isPhoto()) {
					position = mItemDetailAdapter.getItemPosition(sItem.getId());
				} else {
					position = mItemDetailAdapter.getItemPosition(sItem);
				}			

				mStoryLayout.setCurrentScreen(position);
				onFinishedScroll(mStoryLayout.getCurrentScreenView());
				return true;
			}
		} else if (item instanceof GroupListItem) {
			GroupListItem gItem = (GroupListItem)item;
			// Reselecting the current group is ignored; a new group drops the old story and
			// adapter before rebuilding.
			if (!gItem.getId().equals(mBookmarkId)) {
				mStoryID = "";
				mItemDetailAdapter = null;
				mBookmarkId = gItem.getId();
				onGroupChanged(mBookmarkId);
			}
		}

		return false;
	}

	/**
	 * Turns cache notifications into a full onGroupChanged rebuild for the current bookmark.
	 */
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
			// Structure changes are skipped; only content updates refresh here, and without a
			// handler the notification is dropped.
			if (!GroupDataCache.getInstance().isStructureModified()) {
				if (mHandler != null) {
					// Posting runs the rebuild on the handler's thread rather than the notifier's.
					mHandler.post(new Runnable() {
						public void run() {
							Diagnostics.d(TAG, " -- Simple update.  Refreshing adpater.");
							// Falls back to the top bookmark, then the top tab, when no group has
							// been chosen yet.
							if (mBookmarkId.length() == 0) {
								mBookmarkId =  AppSettings.getInstance().getTopBookmark();
							}
							if (mBookmarkId.length() == 0) {
								mBookmarkId = AppSettings.getInstance().getTopTab();
							}
							onGroupChanged(mBookmarkId);
						}
					});
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	protected void createDetailAdapter(BaseItemsAdapter adapter) {
		Diagnostics.d(TAG, "createDetailAdapter - " + mBookmarkId);

		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		// Photo groups get an image adapter that opens at the remembered story id.
		if (bookmark != null && bookmark.isPhoto() ) {			
			mItemDetailAdapter = new ImageViewerAdapter(getContext(), mBookmarkId, mStoryID);		
		} else {
			// Soccer and football team groups, and unknown bookmarks, get no detail adapter and
			// leave the pager empty.
			boolean bCreateAdapter = true;
			if (bookmark != null) {
				if (bookmark.isSportsContent()) {
					if (bookmark.isSoccerTeams()) {
						bCreateAdapter = false;
					}
					if (bookmark.isFootballTeams()) {
						bCreateAdapter = false;
					}
				}
			} else {
				bCreateAdapter = false;
			}

			if (bCreateAdapter) {
				if (adapter == null) {
					// A fresh items adapter is built only to read the item order, so story pages
					// match the list's ordering.
					adapter = BaseItemsAdapter.createItemsAdapter(getContext(), null, mBookmarkId);
					adapter.updateAvailableItems(false, false);
				}

				String itemsOrder = adapter.getItemsOrder();
				mItemDetailAdapter = new StoryAdapter(getContext(), mBookmarkId, itemsOrder);				
			} else {
				mItemDetailAdapter = null;
			}
		}

		if (mStoryLayout != null) {
			// Old pages are removed before the new adapter is attached; the listener makes page
			// changes call onFinishedScroll.
			mStoryLayout.removeAllViews();
			mStoryLayout.setAdapter(mItemDetailAdapter);
			mStoryLayout.setViewChangeListener(this);
		}
	}

	/**
	 * The bar is hidden when the view is null, has no button layout id, or leaves no child
	 * visible.
	 */
	public void adjustButtonBar(ItemView sView) {
		LinearLayout actionBar = (LinearLayout)findViewById(R.id.action_bar_internal);
		if (actionBar != null) {
			actionBar.removeAllViews();

			int resId = 0;
			int nVisible = 0;
			if (sView != null) { resId = sView.getButtonBarContentId(); }

			if (resId > 0) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resId, actionBar, true);

				// The item view shows or hides its buttons before the visible ones are counted.
				sView.updateButtonBarButtons(actionBar);

				int count = actionBar.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = actionBar.getChildAt(i);
					if (child != null && child.getVisibility() == View.VISIBLE) {
						++nVisible;
					}
				}
			}

			actionBar.setVisibility(((nVisible == 0) ? View.GONE : View.VISIBLE));
		}
	}
	protected View.OnClickListener mOnClickNavBarButton = new View.OnClickListener() {		
		public void onClick(View v) {			
			switch (v.getId()) {	
			default:
				break;
			}
		}
	};    
	
    /**
     * Each navigation button is shown and wired only when the current view enables it; a null view
     * hides them all.
     */
    protected void setupNavigatorButtons(View contentview)
    {
    	LinearLayout navButtonsLayout = (LinearLayout)findViewById(R.id.nav_buttons);
    	if (navButtonsLayout != null)
    	{
    		int count = navButtonsLayout.getChildCount();
    		for (int i=0; i<count; i++)
    		{
    			View button = navButtonsLayout.getChildAt(i);
    			if (onIsNavButtonEnabled(button.getId(), contentview))
    			{
    				button.setOnClickListener(mOnClickNavBarButton);
    				button.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				button.setVisibility(View.GONE);
    			}
    		}
    	}
    }

	/**
	 * Being protected, a subclass can change which buttons are enabled.
	 */
	protected boolean onIsNavButtonEnabled(int navButtonId, View contentview)
	{
		if (contentview instanceof ItemView)
		{
			return ((ItemView)contentview).isNavButtonEnabled(navButtonId);
		}
		return false;
	}
}
