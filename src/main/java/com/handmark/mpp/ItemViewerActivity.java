package com.handmark.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.goal.UpdateService;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.widget.AdInterstitialView;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StoryAdapter;
import com.handmark.mpp.widget.StoryView;

import java.lang.reflect.Constructor;

/**
 * Pages through the items of one bookmark, starting at the item named by the intent. Each page is
 * built by StoryAdapter, or by the adapter class named in CUSTOMADAPTER; the page on screen fills
 * the button bar and the nav buttons. Launches from a widget or a push message get their own Back
 * handling, and a widget launch refreshes that widget on stop.
 */
public class ItemViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener {

	private static final String TAG = "mpp:ItemViewerActivity";
	private static final long BACK_THRESHOLD = 500L;

	/**
	 * Request code of the subscription screen opened from a paid story.
	 */
	public static final int ITEM_RC_SUBSCRIPTION = 1;

	private ContentViewGroup mStoryLayout = null;
	private BaseItemsAdapter mItemDetailAdapter = null;

	private String mBookmarkId = "";
	private String mItemID = "";
	private String mItemsOrder = "";
	private String mCustAdapterClass = "";
	private BookmarkItem mBookmarkItem = null;
	private boolean mFirstScreen = true;
	private boolean mFromPushMessage = false;
	/**
	 * -1 means no position has been restored yet.
	 */
	private int itemPosition = -1;
	private long mLastPress = -1L;
	private int mAppWidgetId = 0;

	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();

	public ItemViewerActivity() {
		super();
		setActivityLayoutId(R.layout.itemdetail);
	}

	/**
	 * Get the view currently in view.
	 */
	public View getCurrentView() {
		return mStoryLayout != null ? mStoryLayout.getCurrentScreenView() : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mStoryLayout = (ContentViewGroup) findViewById(R.id.content_layout_details);

		if (savedInstanceState != null) {
			mItemID = savedInstanceState.getString("STORY_ID");
			mItemsOrder = savedInstanceState.getString("ITEMS_ORDER");
			itemPosition = savedInstanceState.getInt("ITEMPOSITION", -1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		BaseItem sItem = null;

		mAppWidgetId = getIntent().getIntExtra(UpdateService.INTENT_WIDGETID, 0);
		mFromPushMessage = getIntent().getBooleanExtra("FROMPUSHMESSAGE", false);
		// External launches drop any restored item id, order and bookmark, so the intent's values
		// fill them in below.
		if (mAppWidgetId > 0 || mFromPushMessage) {
			mItemID = null;
			mItemsOrder = "";
			mBookmarkItem = null;
			CustomDataManager.getInstance().initializeHandlers();
		}

		if (mItemID == null || mItemID.length() == 0) {
			mItemID = getIntent().getStringExtra("STORY_ID");
		}
		if (mItemsOrder == null || mItemsOrder.length() == 0) {
			mItemsOrder = getIntent().getStringExtra("ITEMS_ORDER");
		}
		if (mCustAdapterClass == null || mCustAdapterClass.length() == 0) {
			mCustAdapterClass = getIntent().getStringExtra("CUSTOMADAPTER");
		}

		if (mBookmarkItem == null) {
			mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
			mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
			if (mBookmarkItem != null) {
				mBookmarkItem.LoadBookmarkItem(mAppWidgetId > 0 || mFromPushMessage);
				sItem = mBookmarkItem.getItem(mItemID);
				// An id that is not in the bookmark falls back to the first item.
				if (sItem == null) {
					sItem = mBookmarkItem.getItem(0);
					if (sItem != null) {
						mItemID = sItem.getId();
					}
				}
			}
		} else {
			mBookmarkItem.LoadBookmarkItem(false);
			sItem = mBookmarkItem.getItem(mItemID);
		}

		// No bookmark to display
		if (mBookmarkItem == null && (mCustAdapterClass == null || mCustAdapterClass.length() == 0)) {
			finish();
			return;
		}

		createDetailAdapter();

		// Custom items may be filled in later, so the pages follow changes of the cache.
		if (sItem != null && sItem.isCustom()) {
			ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
		}

		if (mItemDetailAdapter != null && mItemDetailAdapter.getCount() > 0) {
			// Without a restored position the intent's ITEMPOSITION is used, or else the position
			// of the requested item.
			if (itemPosition == -1) {
				int position = getIntent().getIntExtra("ITEMPOSITION", 0);
				if (position == 0 && sItem != null) {
					position = mItemDetailAdapter.getItemPosition(sItem);
				}
				itemPosition = position;
			}
			mStoryLayout.setCurrentScreen(itemPosition);
			onFinishedScroll(getCurrentView());
		}

		Diagnostics.d(TAG, "onStart() StoryID" + mItemID);
	}

	@Override
	protected void onPause() {
		if (mItemDetailAdapter != null) {
			itemPosition = mStoryLayout.getCurrentScreen();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
		ItemsDataCache.SaveToCache();
		GroupDataCache.SaveToCache();

		// Leaving a widget launch asks the update service to redraw that widget.
		if (mAppWidgetId > 0) {
			UpdateService.requestUpdate(mAppWidgetId);
			startService(new Intent(this, UpdateService.class));
		}

		ItemsDataCache.getInstance().saveReports();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mItemsOrder != null && mItemsOrder.length() > 0) {
			outState.putString("ITEMS_ORDER", mItemsOrder);
		}
		if (mStoryLayout != null) {
			outState.putInt("ITEMPOSITION", mStoryLayout.getCurrentScreen());
		}

		// The page saves its own state, including "STORY_ID".
		View view = getCurrentView();
		if (view instanceof ItemView) {
			((ItemView) view).onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

		View view = getCurrentView();
		if (view instanceof ItemView) {
			((ItemView) view).onRestoreInstanceState(savedState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For external launches the first Back opens the content list at this bookmark and
		// finishes; a second press within BACK_THRESHOLD goes to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && (mAppWidgetId > 0 || mFromPushMessage)) {
			long currentPress = System.currentTimeMillis();
			if ((currentPress - mLastPress) < BACK_THRESHOLD) {
				return super.onKeyDown(keyCode, event);
			}
			mLastPress = currentPress;

			Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
			if (bMark != null) {
				if (bMark.containerId.equals("G000")) {
					AppSettings.getInstance().setTopTab(mBookmarkId);
					AppSettings.getInstance().setTopBookmark("");
				} else {
					AppSettings.getInstance().setTopTab(bMark.containerId);
					AppSettings.getInstance().setTopBookmark(mBookmarkId);
				}
			}
			startActivity(new Intent(this, ContentListActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ITEM_RC_SUBSCRIPTION) {
			// A new subscription unlocks paid stories, so the pages are built again in onStart.
			if (resultCode == RESULT_OK) {
				mItemDetailAdapter = null;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//
	// ViewChangeListener methods
	//
	public void onFinishedScroll(View v) {
		Diagnostics.d(TAG, "onFinishedScroll");

		if (AppSettings.getInstance().ads_interstitial_enabled()) {
			// count this view for the interstitial ad
			AdInterstitialView adView = (AdInterstitialView) findViewById(R.id.ad_interstitial);
			if (adView != null) {
				adView.incrementViewCount(mFirstScreen);
				mFirstScreen = false;
			}
		}

		ItemView sView = (v instanceof ItemView) ? (ItemView) v : null;
		adjustButtonBar(sView);
		if (sView != null) {
			BaseItem item = sView.getNewsItem();
			if (item != null) {
				mItemID = item.getId();
			}
			sView.requestItemDetails();
			sView.onFinishedScroll();
		}
	}

	public void onLayoutClicked() {
	}

	/**
	 * Rebuilds the button bar from the page's layout and refreshes the nav buttons. The bar is
	 * hidden when the page has no buttons, including when view is null.
	 */
	public void adjustButtonBar(ItemView view) {
		ViewGroup actionBar = (ViewGroup) findViewById(R.id.action_bar_internal);
		if (actionBar != null) {
			actionBar.removeAllViews();
			int resId = (view != null) ? view.getButtonBarContentId() : 0;
			if (resId > 0) {
				getLayoutInflater().inflate(resId, actionBar, true);
				view.updateButtonBarButtons(actionBar);
			}
			actionBar.setVisibility(resId > 0 ? View.VISIBLE : View.GONE);
		}
		setupNavigatorButtons(view);
	}

	/**
	 * The nav buttons follow the page on screen, and only navigator layout 7 shows them.
	 */
	@Override
	protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
		View v = getCurrentView();
		return AppSettings.getInstance().navigator_layout() == 7 && v instanceof ItemView
				&& ((ItemView) v).isNavButtonEnabled(navButtonId);
	}

	@Override
	protected void onClickNavButtonSave() {
		onClickNavButton(R.id.nav_save);
	}

	@Override
	protected void onClickNavButtonUnsave() {
		onClickNavButton(R.id.nav_unsave);
	}

	@Override
	protected void onClickNavButtonShare() {
		onClickNavButton(R.id.nav_share);
	}

	private void onClickNavButton(int navButtonId) {
		View v = getCurrentView();
		if (v instanceof ItemView) {
			((ItemView) v).onClickNavButton(navButtonId);
		}
	}

	@Override
	protected void onHandleCheckStaleData() {
		Diagnostics.d(TAG, "onHandleCheckStaleData");
		if (mStoryLayout != null) {
			int count = mStoryLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = mStoryLayout.getChildAt(i);
				if (child instanceof ItemView) {
					((ItemView) child).onCheckRealtimeData();
				}
			}
		}
	}

	/**
	 * The image context menu (story_context_menu) of the page on screen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View v = getCurrentView();
		BaseItem story = (v instanceof ItemView) ? ((ItemView) v).getNewsItem() : null;
		if (story != null) {
			switch (item.getItemId()) {
			case R.id.zoom_image:
				if (v instanceof StoryView) {
					((StoryView) v).handleZoomImage();
				}
				return true;
			case R.id.slide_show:
				ContentUtils.viewFullImages(this, story.getBookmarkId(), story.getId(), 0);
				return true;
			case R.id.view_caption:
				showDialog(DIALOG_CAPTION);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		View v = getCurrentView();
		Dialog dialog = (v instanceof ItemView) ? ((ItemView) v).onCreateDialog(id) : null;
		if (dialog == null && id == DIALOG_CAPTION) {
			// The message is set for the current page in onPrepareDialog.
			dialog = new AlertDialog.Builder(this).setMessage("").setPositiveButton(R.string.ok, null).create();
		}
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		View v = getCurrentView();
		if (v instanceof ItemView && ((ItemView) v).onPrepareDialog(id, dialog)) {
			return;
		}
		if (id == DIALOG_CAPTION && v instanceof ItemView) {
			BaseItem story = ((ItemView) v).getNewsItem();
			Enclosure image = (story != null) ? story.getArticleImage() : null;
			((AlertDialog) dialog).setMessage(image != null ? image.getContent() : "");
			return;
		}
		super.onPrepareDialog(id, dialog);
	}

	protected void createDetailAdapter() {
		// Built once; setting the adapter to null forces a rebuild.
		if (mItemDetailAdapter == null) {
			if (mCustAdapterClass != null && mCustAdapterClass.length() > 0) {
				// A custom adapter needs a public constructor taking (Context, String, String):
				// this activity, the bookmark id and the item order.
				try {
					Class<?> adapterClass = Class.forName(mCustAdapterClass);
					Constructor<?> constructor = adapterClass.getConstructor(Context.class, String.class, String.class);
					Object instance = constructor.newInstance(this, mBookmarkId, mItemsOrder);
					if (instance instanceof BaseItemsAdapter) {
						mItemDetailAdapter = (BaseItemsAdapter) instance;
					}
				} catch (Exception e) {
					Diagnostics.e(TAG, "Invalid customerAdapter class");
					Diagnostics.e(TAG, e);
					return;
				}
			} else {
				mItemDetailAdapter = new StoryAdapter(this, mBookmarkId, mItemsOrder);
			}
			mStoryLayout.setAdapter(mItemDetailAdapter);
			mStoryLayout.setViewChangeListener(this);
		}
	}

	/**
	 * One-shot cache observer for custom items: rebuilds the pages on mHandler and returns to the
	 * same item, or finishes when no items remain or the item is gone.
	 */
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			mHandler.post(new Runnable() {
				public void run() {
					Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");

					ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
					mItemDetailAdapter = null;
					createDetailAdapter();
					BaseItem sItem = (mBookmarkItem != null) ? mBookmarkItem.getItem(mItemID) : null;
					if (mItemDetailAdapter == null || mItemDetailAdapter.getCount() == 0 || sItem == null) {
						finish();
					} else {
						mStoryLayout.setCurrentScreen(mItemDetailAdapter.getItemPosition(sItem));
						onFinishedScroll(getCurrentView());
					}
				}
			});
		}
	}
}
