/*
 * Hosts the main content screen, which pairs a navigator (tabs or drop-down), a sliding panel with
 * a category drawer, and a horizontally scrolling group of content screens, and keeps them in step
 * with the items cache. One of ten layouts is chosen from settings or the launching intent.
 * Scrolling the content group (onFinishedScroll) and picking a group in the navigator
 * (onGroupChanged) both update the top bookmark in ItemsDataCache and move the other view to
 * match. Cache changes arrive through LocalDataChangedListener and are posted to mHandler, which
 * either rebuilds the navigator and adapter or only refreshes the visible adapters. onStart also
 * decides which upgrade, rate-it or upgrade-manager dialog to show, and onCreateDialog builds them
 * by numeric id.
 */
package com.handmark.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.UpgradeManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.ui.BounceInterpolator;
import com.handmark.mpp.ui.EasingType;
import com.handmark.mpp.ui.SlidingPanel;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.DrawerAdapter;
import com.handmark.mpp.widget.DrawerView;
import com.handmark.mpp.widget.IContentLayout;
import com.handmark.mpp.widget.NavigatorAdapter;
import com.handmark.mpp.widget.NavigatorLayout;

import java.net.HttpURLConnection;
import java.util.Date;

public class ContentListActivity extends BaseItemListActivity implements ContentViewGroup.ViewChangeListener, GroupChanged {
	private static final String TAG = "mpp:ContentListActivity";

	/**
	 * Picks a layout from the saved navigator setting at construction time, so a layout id is set
	 * even before onCreate; onCreate may replace both with the intent's choice.
	 */
	public ContentListActivity() {
		super();
		mNavigatorOption = AppSettings.getInstance().navigator_layout();
		setActivityLayoutId(getNavigatorLayoutId(mNavigatorOption));
		
	}

	/**
	 * Maps navigator options 1 to 10 to their layouts; any other value, such as 0 or 11, falls
	 * back to content_list_activity4, the same layout as option 4.
	 */
	private int getNavigatorLayoutId(int navigator){
		int layout = R.layout.content_list_activity4;
		switch(navigator){
			case 1: layout = R.layout.content_list_activity1;
				break;
			case 2: layout = R.layout.content_list_activity2;
				break;
			case 3: layout = R.layout.content_list_activity3;
				break;
			case 4: layout = R.layout.content_list_activity4;
				break;
			case 5: layout = R.layout.content_list_activity5;
				break;
			case 6: layout = R.layout.content_list_activity6;
				break;
			case 7: layout = R.layout.content_list_activity7;
				break;
			case 8: layout = R.layout.content_list_activity8;
				break;
			case 9: layout = R.layout.content_list_activity9;
				break;
			case 10: layout = R.layout.content_list_activity10;
		}
		return layout;
	}
	
	// Event name tracked when the top bookmark changes
	private final static String channel_view = "channel_view";

	// Data Changed Notifications
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();

	/**
	 * Both stay null when the chosen layout lacks these views, so every later use checks for null
	 * first.
	 */
	protected DrawerView mDrawerView = null;
	protected SlidingPanel mPanel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A "NAVIGATOR" intent extra overrides the settings value, and the layout id is set again
		// before super.onCreate so the base class sees the intent's choice.
		int nNavigator = getIntent().getIntExtra("NAVIGATOR", mNavigatorOption);
		mNavigatorOption = nNavigator;
		mNoOptionsMenu = getIntent().getBooleanExtra("extra_nooptionmenu", false);
		setActivityLayoutId(getNavigatorLayoutId(mNavigatorOption));
		super.onCreate(savedInstanceState);

		// Only the top-level activity resets custom data and starts the event session;
		// ContentSubActivity instances skip this, matching the guard around endSession in
		// onDestroy.
		if (! (this instanceof ContentSubActivity)) {
			CustomDataManager.getInstance().initializeHandlers();
			CustomDataManager.getInstance().resetSession();
			
			// Start recording events
			EventLog.startSession(this);			
		}

		// A non-empty saved top tab means state is being restored, so the navigator is told to
		// ignore its default attributes; the panel's saved open state is read here as well.
		boolean bIgnoreDefaultTab = false;
		boolean bShadeOpen = false;
		if (savedInstanceState != null) {
			String topBook = savedInstanceState.getString("extra_topbookmark");
			if (topBook != null && topBook.length() > 0) {
				bIgnoreDefaultTab = true;
			}
			bShadeOpen = savedInstanceState.getBoolean("extra_shadepos");
		}
		mNavigator = (NavigatorLayout) findViewById(R.id.navigator);
		if (mNavigator != null) {
			if (bIgnoreDefaultTab) {
				mNavigator.ignoreDefaultAttributes();
			}
			mNavigator.addNotifyListener(this);
			// getDefaultBookmark never returns null, only the BOOKMARKID extra or an empty string;
			// saved state is applied after onCreate so it replaces whatever onCreate selected.
			mNavigator.onCreate(savedInstanceState, isSubNavigator(), getDefaultBookmark(getIntent()));
			
			if (savedInstanceState != null) {
				mNavigator.onRestoreInstanceState(savedInstanceState);
			}
		}

		mPanel = (SlidingPanel) findViewById(R.id.sliding_panel);
		if (mPanel != null) {
			// Sub-navigators hide the panel entirely; otherwise a panel that was open when state
			// was saved is reopened.
			if (isSubNavigator()) {
				mPanel.setVisibility(View.GONE);
			}
			if (bShadeOpen) {
				mPanel.setOpen(true, false);
			}
			mPanel.setInterpolator(new BounceInterpolator(EasingType.Type.OUT));
		}
		mDrawerView = (DrawerView) findViewById(R.id.category_list);
		if (mDrawerView != null) {
			mDrawerView.setOnItemClickListener(drawerOnClickListener);
		}
		Button moreCategories = (Button) findViewById(R.id.more_categories);
		if (moreCategories != null) {
			moreCategories.setOnClickListener(onClickMoreCategories);
		}
		View bottomBar = findViewById(R.id.bottom_bar);
		// The bottom bar is kept only when the app is browseable.
		if (bottomBar != null && !AppSettings.getInstance().getIsBrowseable()) {
			bottomBar.setVisibility(View.GONE);
		}

		// May be null for layouts without a content group; every method that uses it checks for
		// null.
		mContentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
		
		GroupDataCache.getInstance().resetNotifications();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The data observer is registered on each start and unregistered only in onDestroy.
		mSettings = AppSettings.getInstance();
		mItemsCache = ItemsDataCache.getInstance();
		mItemsCache.registerDataSetObserver(mDataChangeListener);
		// The first start builds the adapter; later starts only refresh the current screen's
		// adapter, and the status text is updated only when such an adapter exists.
		if (mContentAdapter == null) {
			onCreateContentAdatper();
		} else {
			// Refresh story displays
			IContentLayout layout = getContentView();
			ContentLayoutAdapter adapter = null;
			if (layout != null) {
				adapter = layout.getAdapter();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				updateStatusText();
			}
		}

		// At most one of a pending upgrade, the rate-it dialog or the periodic upgrade check is
		// handled per start, in that order; the nag check below runs independently.
		if (Configuration.upgrade_exists()) {
			BaseItem byeByeItem = ItemsDataCache.getInstance().getUpgradeItem();
			if (byeByeItem != null) {
				if (Configuration.isRequiredUpgrade()) {
					// required upgrade dialog
					showDialog(105);
				}
				else {
					// optional upgrade dialog
					showDialog(104);
				}
			}
			else {
				// There was no upgrade item in the cache.  Go get the upgrade xml.
				Bookmark book = GroupDataCache.getInstance().getUpgradeBookmark();
				// Without a cached upgrade item, the upgrade feed is fetched by bookmark id on a
				// background thread and no dialog is shown on this start.
				MppRSS rss = new MppRSS(null, book.Id, false);
				new Thread(rss).start();
			}
		} else if (AppSettings.getInstance().showRateIt()) {
			// rate-it dialog
			showDialog(102);
		} else if (UpgradeManager.getInstance().isUpgradeCheckTime()) {
			// Check for upgrade msgs on a periodic basis
			UpgradeManager.getInstance().checkForUpgrades();
		}
		if (UpgradeManager.getInstance().isUpgradeNagTime()) {
			// Posted to mHandler rather than shown directly, so dialog 109 opens after onStart has
			// returned.
			mHandler.post(showUpgrade);
		}
	}

	@Override
	protected void onResume() {
		// The navigator is resumed before the base class's onResume.
		if (mNavigator != null) {
			mNavigator.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {

		// The navigator is paused before the base class's onPause.
		if (mNavigator != null) {
			mNavigator.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Audio is paused whenever the activity leaves the screen, not only on destroy.
		ContentUtils.pauseAudio();
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Items are saved and the image cache is cleared, then the observer is removed;
		// mContentAdapter is nulled so the next onStart builds a new one.
		super.onDestroy();

		ItemsDataCache.SaveToCache();
		EnclosureImageCache.getInstance().clear();

		if (! (this instanceof ContentSubActivity)) {
			EventLog.endSession(this);
		}

		if (mItemsCache != null) {
			mItemsCache.unregisterDataSetObserver(mDataChangeListener);
		}
		if (mContentLayout != null) {
			mContentLayout.removeAllViews();
		}
		mContentAdapter = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Only extra_shadepos and extra_topbookmark are read back in onCreate; extra_topbookmark
		// holds the top tab, and only its non-emptiness is checked there.
		super.onSaveInstanceState(outState);

		if (mPanel != null) {
			outState.putBoolean("extra_shadepos", mPanel.isOpen());
		}
		outState.putString("extra_topbookmark", AppSettings.getInstance().getTopTab());
		outState.putString("extra_subbookmark", AppSettings.getInstance().getTopBookmark());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 102 rate-it, 104 optional upgrade, 105 required upgrade, 109 upgrade
		// manager; any other id goes to the base class.
		Dialog dialog = null;

		// if its not one of our dialogs defer to the default handler
		switch (id) {
			// Rate opens the app rating flow and dismisses; No thanks only dismisses.
			case 102: {
				// rate-it dialog
				LayoutInflater factory = LayoutInflater.from(this);
				View textEntryView = factory.inflate(R.layout.simple_white_text, null);
				TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
				tView.setText(R.string.rateit_message);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.rateit_title)
						.setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView)
						.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Utils.rateApp(ContentListActivity.this);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create();

				break;
			}
			// Both buttons end the activity; Update first opens the upgrade item in the browser
			// and clears the root token and group tokens, and the text falls back to
			// update_available when no item is cached.
			case 105: {
				// required upgrade dialog
				LayoutInflater factory = LayoutInflater.from(this);
				BaseItem byeByeItem = ItemsDataCache.getInstance().getUpgradeItem();
				View textEntryView = factory.inflate(R.layout.simple_white_text, null);
				TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
				if (byeByeItem != null) {
					tView.setText(byeByeItem.getStoryText());
				} else {
					tView.setText(R.string.update_available);
				}

				dialog = new AlertDialog.Builder(this).setTitle(R.string.update_req_title)
						.setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView)
						.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ContentUtils.openInBrowser(ContentListActivity.this, byeByeItem);
								AppSettings.getInstance().setRootToken("");
								GroupDataCache.getInstance().clearTokens();
								dialog.dismiss();
								finish();
							}
						}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// User clicked cancel so exit the app
								dialog.dismiss();
								finish();
							}
						}).create();

				break;
			}
			// When no upgrade item is cached the break is skipped and control falls into default,
			// so the base class builds dialog 104.
			case 104: {
				// optional upgrade dialog
				LayoutInflater factory = LayoutInflater.from(this);
				final BaseItem byeByeItem = ItemsDataCache.getInstance().getUpgradeItem();
				if (byeByeItem != null) {
					View textEntryView = factory.inflate(R.layout.simple_white_text, null);
					TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
					tView.setText(byeByeItem.getStoryText());

					dialog = new AlertDialog.Builder(this).setTitle(R.string.update_avail_title)
							.setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView)
							.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ContentUtils.openInBrowser(ContentListActivity.this, byeByeItem);
									AppSettings.getInstance().setRootToken("");
									GroupDataCache.getInstance().clearTokens();
									dialog.dismiss();
									finish();
								}
							}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// User said later so go on
									dialog.dismiss();
								}
							}).create();
					break;
				}
			}
			// The default case sits before case 109 but ends with break, so the order does not
			// change how 109 is handled.
			default:
				dialog = super.onCreateDialog(id);
				break;
			// A Cancel button is added only for optional upgrades, and OK only when a download or
			// upgrade link is non-empty; the text view is inflated from Configuration's activity
			// context.
			case 109: {
				// upgrade manager dialog
				UpgradeManager.UpgradeItem upgradeItem = UpgradeManager.getInstance().getUpgradeItem();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.update_avail_title);

				if (upgradeItem.isOptionalUpgrade()) {
					builder.setNegativeButton(R.string.cancel, mOnClickCancelUpgrade);
				}

				View scrollView = LayoutInflater.from(Configuration.getActivityContext()).inflate(R.layout.simple_white_text, null);

				TextView tv = (TextView) scrollView.findViewById(R.id.simple_text);

				// Web URLs in the upgrade message become clickable links.
				tv.setAutoLinkMask(Linkify.WEB_URLS);
				tv.setText(upgradeItem.getUpgradeMessage());
				tv.setLinksClickable(true);

				builder.setView(scrollView);

				if (upgradeItem.getUpgradeDownloadLink().length() > 0 || upgradeItem.getUpgradeLink().length() > 0) {
					builder.setPositiveButton(R.string.ok, mOnClickUpgrade);
				}

				// Cancelling, such as with the back key, ends the activity for a required upgrade;
				// otherwise the periodic upgrade check runs if it is due.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();

						if (upgradeItem.isRequiredUpgrade()) {
							finish();
						} else {
							if (UpgradeManager.getInstance().isUpgradeCheckTime()) {
								UpgradeManager.getInstance().checkForUpgrades();
							}
						}
					}
				});

				dialog = builder.create();
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 rebuilds the current screen whatever the result code: the adapter is
		// invalidated, reinitialized and the views redrawn.
		if (requestCode == 101) {
			if (mContentLayout != null) {
				View v = mContentLayout.getCurrentScreenView();
				if ((v != null) && (v instanceof IContentLayout)) {
					IContentLayout hView = (IContentLayout) v;
					hView.getAdapter().notifyDataSetInvalidated();
					hView.getAdapter().initAdapter();
					hView.invalidateViews();
				}
			}

		} else if (requestCode == 103) {
			// Request 103 acts only on RESULT_OK with a non-empty extra_attribute, passing it to
			// CustomDataManager for a data update.
			if (resultCode == RESULT_OK) {
				String attr = data.getStringExtra("extra_attribute");
				if (attr != null && attr.length() > 0) {
					CustomDataManager.getInstance().requestDataUpdate(attr, this);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Subclasses return true to hide the panel, pass the flag to the navigator, and keep
	 * onGroupChanged from changing the top bookmark.
	 */
	protected boolean isSubNavigator() {
		return false;
	}

	/**
	 * A null intent, a missing extra and an empty extra all give "".
	 */
	protected String getDefaultBookmark(Intent intent) {
		String strTag = "";
		if (intent != null) {
			strTag = intent.getStringExtra("BOOKMARKID");
			if (strTag == null || strTag.length() == 0) {
				strTag = "";
			}
		}
		return strTag;
	}

	/**
	 * Does nothing without a navigator; the navigator's top group is initialized before the
	 * content adapter is built from the navigator's adapter.
	 */
	protected void onCreateContentAdatper() {
		if (mNavigator != null) {
			String startBookmarkId = AppSettings.getInstance().getTopBookmark();
			mNavigator.initializeTopGroup(startBookmarkId);
				
			// An empty start id is read again after initializeTopGroup, so any top bookmark stored
			// during that call picks the starting screen.
			if (startBookmarkId.length() == 0) {
				startBookmarkId = AppSettings.getInstance().getTopBookmark();
			}
			if (mContentLayout != null) {
				NavigatorAdapter adapter = mNavigator.getAdapter();
				if (adapter != null) {
					mContentAdapter = new ContentAdapter(this, adapter);
					mContentLayout.setViewChangeListener(this);
					mContentLayout.setAdapter(mContentAdapter);
					// The starting screen is the category index of the start bookmark in the new
					// adapter.
					mContentLayout.setCurrentScreen(mContentAdapter.getCategoryIndex(startBookmarkId));
				}
			}
			if (mDrawerView != null) {
				// The drawer shares the navigator's adapter, so drawer and navigator list the same
				// groups.
				mDrawerView.init(mNavigator.getAdapter());
			}

			// Update text
			updateStatusText();

			// Expands the group only after the adapter, screen and status text are set.
			expandGroup();
		}
	}

	/**
	 * This is called when the ContentLayout is changed. If using the ContentLayout, override this method
	 * 
	 * @param newView
	 *            ContentLayout that scrolled to new category & adapter
	 */
	@Override
	public void onFinishedScroll(View newView) {
		// The adapter position is reset to 0 on every finished scroll, even when the new view has
		// no adapter.
		Diagnostics.i(TAG, "onFinishedScroll");

		// Pending requests are removed using the old top bookmark before it changes; doing it
		// later would target the new category instead.
		ContentLayoutAdapter adapter = null;
		setAdapterPosition(0);
		if (newView instanceof IContentLayout) {
			adapter = ((IContentLayout) newView).getAdapter();
		}
		if (adapter != null) {
			// The callbacks exist for the adapter we were scrolling before. remove all of them
			RunnableManager.getInstance().removeRequestsWithTag(AppSettings.getInstance().getTopBookmark());

			// The top bookmark, event log and navigator change only when the screen's content id
			// differs, such as scrolling from "news" to "sports": requests tagged "news" are
			// dropped, "sports" becomes top, and channel_view is logged with "sports".
			setGroupPosition(adapter.getCurrentItemPos());
			String topBookmark = adapter.getContentId();
			// If we've moved into a new main category,
			if ((topBookmark != null) && !topBookmark.equals(AppSettings.getInstance().getTopBookmark())) {
				// Update the top bookmark
				mItemsCache.setTopBookmark(topBookmark, false);
				
				// Track topbookmark changes
				EventLog.trackEvent(channel_view, topBookmark);
				
				// Update the navigator (top tabs or drop down), if it exists
				if (mNavigator != null) {
                    // Keeps the navigator's tab or drop-down on the category just scrolled to.
                    mNavigator.setTopGroup(topBookmark);
				}
			}
		}
	}

	/**
	 * This is called when the ContentLayout is touched. If using the ContentLayout, override this method
	 */
	@Override
	public void onLayoutClicked() {
	}

	@Override
	protected boolean onIsNavButtonEnabled(int navButton, View contentview) {
		// Buttons are enabled only when the settings layout is 7: share always, refresh and home
		// only when this activity's own option differs from 7. With settings 7 and NAVIGATOR 3 all
		// three are on; without the extra only share is.
		boolean enabled = false;
		
		if (AppSettings.getInstance().navigator_layout() == 7) {
			switch (navButton) {
				case R.id.nav_refresh:
					if (mNavigatorOption != 7) {
						enabled = true;
					}
					break;
				case R.id.nav_share:
					enabled = true;
					break;
				case R.id.nav_home:
					if (mNavigatorOption != 7) {
						enabled = true;
					}
					break;
			}
		}
		return enabled;
	}

	@Override
	protected void onClickNavButtonRefresh() {
		Diagnostics.d(TAG, "onClickNavButtonRefresh");
		// An empty argument is passed to getMoreStories for a manual refresh.
		getMoreStories("");
	}

	@Override
	public void onTabChanged(String label) {
		Diagnostics.d(TAG, "onTabChanged " + label);
		if (mItemsCache != null) {
			mItemsCache.setTopTab(label, false);
		}
		if (mContentLayout != null) {
			mContentLayout.removeAllViews();
		}
		if (mContentAdapter != null) {
			mContentAdapter.updateAvailableItems();
			mContentAdapter.notifyOnChanged();
		}
	}

	@Override
	public void onGroupChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onGroupChanged " + bookmarkId);
		// Requests for the old top bookmark are removed before the new one is stored, as in
		// onFinishedScroll.
		RunnableManager.getInstance().removeRequestsWithTag(AppSettings.getInstance().getTopBookmark());

		setAdapterPosition(0);
		if (!isSubNavigator()) {
			if (mItemsCache != null) {
				mItemsCache.setTopBookmark(bookmarkId, false);
			}
		}

		// Moves the content group to the chosen category, then adds ads to the current screen's
		// adapter and adjusts fixed ads for the bookmark.
		if (mContentAdapter != null && mContentLayout != null) {
			int contentScreen = mContentAdapter.getCategoryIndex(bookmarkId);
			mContentLayout.setCurrentScreen(contentScreen);
		}
		IContentLayout layout = getContentView();
		if (layout != null) {
			ContentLayoutAdapter adapter = layout.getAdapter();
			if (adapter != null) {
				adapter.insertAds();
			}
			adjustFixedAds(bookmarkId);
		}

		// The bookmark is recorded through addT0 before the stale-data check runs.
		ItemsDataCache.getInstance().addT0(bookmarkId);
		onCheckStaleData();

		// Update text
		updateStatusText();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open panel whose state is READY, then lets the navigator consume
		// it; only if neither does the base class handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPanel != null && mPanel.isOpen()
						&& mPanel.getState() == SlidingPanel.State.READY) {
				mPanel.setOpen(false, true);

				return true;
			} else if (mNavigator != null && mNavigator.onBackKeyPressed()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String onGetLastUpdatedText() {
		IContentLayout layout = getContentView();
		if (layout != null) {
			ContentLayoutAdapter adapter = layout.getAdapter();
			if (adapter != null) {
				String bookmarkid = adapter.getItemsBookmark();
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkid);
				if (bItem != null && bItem.getLastUpdated() != 0) {
					Date dt = new Date(bItem.getLastUpdated());
					String time = Utils.formatTime(this, dt);
					String fmt = getResources().getString(R.string.last_updated_fmt);
					return String.format(fmt, time);
				}
			}
		}
		return "";
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int eStatus) {
		// The id and status are copied into finals for the runnable, which runs on the UI thread
		// whatever thread calls this.
		final int id = ps.getCallId();
		final int requestStatus = eStatus;
		runOnUiThread(new Runnable() {
			public void run() {
				mUpdateInProgress = false;

				Diagnostics.d(TAG, "onFinishedProgres:" + id);
				hideProgress();
				// Only HTTP 503 shows the network-unavailable toast; other statuses just end the
				// progress display.
				if (requestStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
					Toast.makeText(ContentListActivity.this, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public IContentLayout getContentView() {
		if (mContentLayout != null) {
			View v = mContentLayout.getCurrentScreenView();
			if ((v != null) && (v instanceof IContentLayout)) {
				return (IContentLayout) v;
			}
		}
		return null;
	}

	/**
	 * Posted from onStart when the upgrade nag is due.
	 */
	Runnable showUpgrade = new Runnable() {
		public void run() {
			// upgrade manager dialog
			showDialog(109);
		}
	};

	// Data Changed Update Display
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");

			// The flag is read when the notification arrives, before posting; a structure change
			// rebuilds the navigator with no saved state and an empty default bookmark, then the
			// content adapter.
			boolean bIgnoreDefalts = GroupDataCache.getInstance().isIgnoreDefaltsSet();

			if (GroupDataCache.getInstance().isStructureModified()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Diagnostics.d(TAG, " -- Complex update.  Refreshing everything.");
						Diagnostics.i(TAG, " == isSubNavigator = " + isSubNavigator());

						if (mNavigator != null) {
							if (bIgnoreDefalts) {
								mNavigator.ignoreDefaultAttributes();
							}
							// getDefaultBookmark(null) returns "", so no bookmark from the intent
							// is reused here.
							mNavigator.onCreate(null, isSubNavigator(), getDefaultBookmark(null));
						}
						onCreateContentAdatper();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A simple update refreshes every child screen, not only the current one,
						// and notifies only adapters whose refresh reports a change.
						Diagnostics.d(TAG, " -- Simple update.  Refreshing adpater.");
						if (mContentLayout != null) {
							int count = mContentLayout.getChildCount();
							for (int i = 0; i < count; i++) {
								View v = mContentLayout.getChildAt(i);
								if (v instanceof IContentLayout) {
									IContentLayout layout = (IContentLayout) v;
									ContentLayoutAdapter adapter = layout.getAdapter();
									if (adapter != null) {
										Diagnostics.d(TAG, " -- update ContentLayoutAdapter");
										if (adapter.refreshItemAdapter()) {
											adapter.notifyDataSetChanged();
										} else {
											Diagnostics.d(TAG, " -- adapter did not change (0 items)");
										}
									}
								}
							}
						} else if (mNavigator != null) {
							// Without a content group, only the navigator's items are recomputed.
							NavigatorAdapter adapter = mNavigator.getAdapter();
							if (adapter != null) {
								adapter.updateAvailableItems();
							}
						}
					}
				});
			}
		}
	}

	/*
	 * Drawer item clicks
	 */
	AdapterView.OnItemClickListener drawerOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each drawer tap toggles the panel; only Bookmark items with a non-empty id also move
			// the navigator to that group.
			if (mDrawerView != null) {
				DrawerAdapter adapter = mDrawerView.getAdapter();
				Object o = adapter.getItem(position);

				if (mPanel != null) {
					mPanel.setOpen(!mPanel.isOpen(), false);
				}
				if (o != null) {
					String bookId = "";
					if (o instanceof Bookmark) {
						bookId = ((Bookmark) o).Id;
					}
					if (mNavigator != null && !bookId.equals("")) {
						mNavigator.setTopGroup(bookId);
					}
				}
			}
		}
	};

	View.OnClickListener onClickMoreCategories = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The panel is closed before BrowseActivity starts.
			if (mPanel != null) {
				mPanel.setOpen(false, false);
			}
			Intent intent = new Intent(ContentListActivity.this, BrowseActivity.class);
			startActivity(intent);
		}
	};

	// Following is used by the upgrade manager.
	private DialogInterface.OnClickListener mOnClickCancelUpgrade = new DialogInterface.OnClickListener() {
		// Cancelling an optional upgrade runs the periodic check if it is due.
		public void onClick(DialogInterface dialog, int which) {
			if (UpgradeManager.getInstance().isUpgradeCheckTime()) {
				UpgradeManager.getInstance().checkForUpgrades();
			}
		}
	};

	private DialogInterface.OnClickListener mOnClickUpgrade = new DialogInterface.OnClickListener() {
		// OK hands the upgrade to UpgradeManager with this activity.
		public void onClick(DialogInterface dialog, int which) {
			UpgradeManager.getInstance().performUpgrade(ContentListActivity.this);
		}
	};
}
