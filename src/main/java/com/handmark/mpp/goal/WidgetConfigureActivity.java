/*
 * Lets the user choose which category a home-screen news widget shows, acting as that widget's
 * configuration screen. onCreate first sends users who have not finished setup to AccountSetup.
 * Otherwise it reads the widget id and fills the category list, and for a widget that is already
 * configured it preselects the stored category and reports success at once. A tap on a list row
 * writes the chosen category and mode into WidgetDataCache, reports RESULT_OK and starts
 * UpdateService. The widgetConfigured flag is shared between these paths and onStop, which drops
 * the widget from update scheduling when the screen is left without a choice.
 */
package com.handmark.mpp.goal;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.DataChangedListener;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

public class WidgetConfigureActivity extends BaseActivity {

	public WidgetConfigureActivity() {
		setActivityLayoutId(R.layout.widget_configure);
	}

	private static final String TAG = "mpp:WidgetConfigureActivity";
	/**
	 * Two back presses closer together than this many milliseconds let the second one reach the
	 * default handling in onKeyDown.
	 */
	private static final long BACK_THRESHOLD = 500;

	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
	/**
	 * True once the widget has a stored configuration or a category was picked here; onStop reads
	 * it to decide whether to cancel the widget's updates.
	 */
	private boolean widgetConfigured = false;
	
	@Override
	public void onStop() {
		// Leaving without a choice unregisters the widget id from UpdateService so no updates run
		// for it.
		if (!widgetConfigured) {
			Diagnostics.d(TAG, "Remove unconfigured widget");
			//notify the service that the widget has been removed
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			AppWidgetProviderInfo widgetInfo;
			widgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
			String className = NewsWidget.class.getName();
			// With no provider info the class name stays NewsWidget's, so removal still happens; a
			// provider other than the two news widget classes skips removal.
			if (widgetInfo != null) className = widgetInfo.provider.getClassName();	        

			if (className.equals(NewsWidget.class.getName()))
			{
				UpdateService.removeUpdate(new int[] { mAppWidgetId });
			}
			else if (className.equals(NewsWidgetLarge.class.getName()))
			{
				UpdateService.removeUpdate(new int[] { mAppWidgetId });
			}
		}
		
		// Unregistered on every stop, matching the registration made in onCreate.
		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that any early exit, including the finish() calls below, reports
		// cancellation to the widget host, which then discards the new widget.
		setResult(RESULT_CANCELED);

		// Setup not finished: show a hint, open AccountSetup and close, leaving RESULT_CANCELED in
		// place.
		if (Configuration.termsConditionsLaunchEnabled() && !AppSettings.getInstance().getTermsConditionsAccepted()) {
			Toast.makeText(this, getResources().getText(R.string.widget_init_app), Toast.LENGTH_LONG).show();
			Intent accountSetupIntent = new Intent(this, AccountSetup.class);
			startActivity(accountSetupIntent);
			finish();
		} else if (AppSettings.getInstance().getUser().equals("")) {
			Toast.makeText(this, getResources().getText(R.string.widget_init_app), Toast.LENGTH_LONG).show();
			Intent accountSetupIntent = new Intent(this, AccountSetup.class);
			startActivity(accountSetupIntent);
			finish();
		} else {
			// Find the widget id from the intent. 
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			// INVALID_APPWIDGET_ID is 0, so this catches both a missing extras bundle and a
			// missing id extra.
			if (mAppWidgetId == 0) {
				finish();
			} else {
				WidgetDataCache dCache = WidgetDataCache.getInstance();
				widgetConfigured = dCache.isConfigured(mAppWidgetId);

				ListView vList = (ListView) findViewById(R.id.category_list);
				WidgetConfigureAdapter mAdapter = new WidgetConfigureAdapter(this);
				vList.setAdapter(mAdapter);
				vList.setOnItemClickListener(myOnClickListener);

				ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);

				// Reconfiguring: highlight the stored category and report OK at once, so backing
				// out keeps the existing widget.
				if (widgetConfigured) {
					String strBookmark = dCache.getCategoryId(mAppWidgetId);
					int pos = mAdapter.getItemPosition(strBookmark);
					vList.setSelection(pos);
					setConfigureResult(RESULT_OK);
				}
			}
		}
	}

	/**
	 * Wraps the widget id in the result intent, which the widget host expects alongside the result
	 * code.
	 */
	public void setConfigureResult(int code) {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(code, resultValue);
	}

	AdapterView.OnItemClickListener myOnClickListener = 
		new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
			ListView vList = (ListView) findViewById(R.id.category_list);
			final WidgetConfigureAdapter mAdapter = (WidgetConfigureAdapter)vList.getAdapter();

			Object obj = mAdapter.getItem(position);
			// Only group items with a non-empty id count; taps on other rows do nothing.
			if(obj instanceof GroupListItem) {
				GroupListItem cItem = (GroupListItem)obj;
				String strGroupId = cItem.getId();
				if (strGroupId.length() > 0) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigureActivity.this);
					AppWidgetProviderInfo widgetInfo;
					widgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
					String className = NewsWidget.class.getName();
					if (widgetInfo != null) className = widgetInfo.provider.getClassName();
					
					WidgetDataCache dCache = WidgetDataCache.getInstance();
					WidgetDataCache.WidgetData wData = dCache.getWidgetData(mAppWidgetId);
					wData.catId = strGroupId;
					wData.position = 0;
					wData.count = 0;
					wData.serverUpdating = false;
					wData.isConfigured = true;
					wData.className = className;
					// NewsWidgetLarge starts outside play mode; every other class, including the
					// NewsWidget fallback, starts in play mode.
					if (className.equals(NewsWidgetLarge.class.getName())) {
						wData.isPlayMode = false;
					} else {
						wData.isPlayMode = true;
					}
					dCache.setWidgetData(mAppWidgetId, wData);

					setConfigureResult(RESULT_OK);

					UpdateService.requestUpdate(mAppWidgetId);
					startService(new Intent(getBaseContext(), UpdateService.class));
					
					// When reconfiguring an existing widget, send the task to the back
					if (widgetConfigured)
						moveTaskToBack(true);
					// Set before finish() so the onStop that follows keeps the widget's updates.
					widgetConfigured = true;

					finish();
				}
			}
		}
	};

	//
	//    Need to handle the 2 quick back key presses to exit the activity
	//    to home screen
	//

	private long mLastPress = -1;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			long nowTime = SystemClock.uptimeMillis();
			// Example: presses at 1000 and 1300 ms differ by 300, which is under 500, so the
			// second press goes to super. A single press only records its time, sends the task
			// back and finishes.
			if ((nowTime - mLastPress) < BACK_THRESHOLD)
				return super.onKeyDown(keyCode, event);
			else
				mLastPress = nowTime;
			this.moveTaskToBack(true);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}    

	//
	// Local Data Changed Listener
	//
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			// Posted through mHandler so the ListView is replaced from the handler's thread rather
			// than inside the data-cache callback; a fresh adapter reloads the category list.
			mHandler.post(new Runnable() {
				public void run() {
					Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
					ListView vList = (ListView) findViewById(R.id.category_list);
					vList.setAdapter(new WidgetConfigureAdapter(WidgetConfigureActivity.this));
				}
			});
		}
	}

}
