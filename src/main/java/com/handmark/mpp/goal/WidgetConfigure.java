/*
 * Lets the user pick a group for a home-screen widget that is being set up. onCreate reads the
 * widget id from the launching intent and fills the list. Choosing a GroupListItem with a
 * non-empty id saves the widget's settings through WidgetPreferences, asks UpdateService to
 * refresh it and returns RESULT_OK. Leaving without a choice keeps the RESULT_CANCELED set at
 * start, and onStop then drops any queued update for a NewsWidget. A listener on ItemsDataCache
 * rebuilds the list while the screen is running.
 */
package com.handmark.mpp.goal;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.DataChangedListener;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

public class WidgetConfigure extends BaseActivity 
{
	static final String TAG = "mpp:WidgetConfigure";
	
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
	/**
	 * Set only after a successful pick; onStop reads it to tell a finished setup from an abandoned
	 * one.
	 */
	private boolean widgetConfigured = false;
	
	public WidgetConfigure() 
	{
		super();
		setActivityLayoutId(R.layout.widget_configure);
	}
	
	@Override
	public void onStop() 
	{
		// Abandoned setup: only widgets whose provider class is NewsWidget have their queued
		// update removed, and info is null when AppWidgetManager does not know the id.
		if (!widgetConfigured) 
		{
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            Diagnostics.d(TAG,"Info:" + info);
            if (info != null) 
            {
				String providerName = info.provider.getClassName();
				if (providerName.equals(NewsWidget.class.getName())) 
				{
					UpdateService.removeUpdate(new int[] {mAppWidgetId});
				}
			}
		}
		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Cancelled by default, so backing out before any choice reports failure to the widget
		// host.
		setResult(RESULT_CANCELED);
		ListView vList = (ListView)this.findViewById(R.id.category_list);
		vList.setAdapter(new WidgetConfigureAdapter(this));
		vList.setOnItemClickListener(myOnClickListener);
		ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
		// Keeps the current INVALID_APPWIDGET_ID when the extra is absent; in that case the
		// observer registered above is removed again before finishing.
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
			finish();
		}
	}
	
	class LocalDataChangedListener extends DataChangedListener
	{
		@Override
		public void onChanged()
		{
			// The work is posted through mHandler rather than run here, and the list gets a new
			// adapter so it reads the cache afresh.
			mHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					Diagnostics.d(TAG,"DATA CHANGED NOTIFICATION!");
					ListView vList = (ListView)WidgetConfigure.this.findViewById(R.id.category_list);
					vList.setAdapter(new WidgetConfigureAdapter(WidgetConfigure.this));
				}
			});
		}
			
	}
	
    AdapterView.OnItemClickListener myOnClickListener = new AdapterView.OnItemClickListener() 
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			ListView vList = (ListView)WidgetConfigure.this.findViewById(R.id.category_list);
			WidgetConfigureAdapter adapter = (WidgetConfigureAdapter)vList.getAdapter();
			Object item = adapter.getItem(position);
			if (item instanceof GroupListItem) 
			{
				String groupId = ((GroupListItem)item).getId();
				// An empty group id leaves the screen open with nothing saved.
				if (groupId.length() > 0) 
				{
					WidgetPreferences.SetCategoryId(getBaseContext(), mAppWidgetId, groupId);
					// The position restarts at 0 for the newly chosen category.
					WidgetPreferences.SetPosition(getBaseContext(), mAppWidgetId, 0);
					WidgetPreferences.SetConfigured(getBaseContext(), mAppWidgetId);
					UpdateService.requestUpdate(new int[] { mAppWidgetId });
					startService(new Intent(getBaseContext(), UpdateService.class));
					widgetConfigured = true;
					setConfigureResult(RESULT_OK);
					WidgetConfigure.this.finish();
				}
			}
		}
	};
	
	/**
	 * The widget id is put in the result data alongside the result code.
	 */
	public void setConfigureResult(int resultCode)
	{
		Intent data = new Intent();
		data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(resultCode, data);
	}
}
