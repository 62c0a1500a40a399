/*
 * Fetches fresh content for a widget's bookmark on a worker thread and redraws the widget. run()
 * asks MppRSS to process the bookmark. On success it reloads the cached BookmarkItem and refreshes
 * the widget through UpdateService, turning off play mode and the updating flag when the feed is
 * empty. On failure, and only while the widget shows no items, it draws the loading layout with a
 * retry message whose tap sends ACTION_PLAY back to UpdateService.
 */
package com.handmark.mpp.goal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;

import java.io.EOFException;

public class WidgetUpdateContent implements Runnable {
	
	private static final String TAG = "mpp:WidgetUpdateContent";
	
	Context mContext = null;
	Handler mHandler = null;
	String mBookmarkId = "";
	int appWidgetId = 0;
	
	public WidgetUpdateContent(final Context context, final int widget_id, final String bookmarkId) {
		mContext = context;
		appWidgetId = widget_id;
		mBookmarkId = bookmarkId;
	}
	
	public void run() {
		Diagnostics.d(TAG, "Running update for bookmark: " + mBookmarkId);
		// Looper.prepare throws if the thread already has a Looper, so each instance should run on
		// a fresh thread.
		Looper.prepare();
		
		WidgetDataCache dCache = WidgetDataCache.getInstance();

		MppRSS rss = new MppRSS(null, mBookmarkId, true);
		try {
			if (rss.Process(false)) {
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
				if (bItem != null) {
					bItem.LoadBookmarkItem(false);
					bItem.setLastUpdatedNow();
					if (bItem.getItemsCount() == 0) {
						Diagnostics.w(TAG, "WidgetUpdateContent - No content");
						dCache.setServerUpdating(appWidgetId, false);
						dCache.setIsPlayMode(appWidgetId, false);
					}
					UpdateService.updateAppWidget(mContext, appWidgetId, 0,
							false);
				}
			} else {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
				int count = dCache.getCount(appWidgetId);

				// A widget that already shows items keeps them when the fetch fails; only an empty
				// one gets the retry screen.
				if (count == 0) {
					String className = dCache.getClassName(appWidgetId);
					int layout = R.layout.widget_loading;
					if (className.equals(NewsWidgetLarge.class.getName())) {
						layout = R.layout.widget_loading_large;
					} 
					RemoteViews views = new RemoteViews(mContext.getPackageName(), layout);
					views.setTextViewText(R.id.loading,
							mContext.getResources().getString(R.string.widget_no_connection_retry));
					dCache.setIsPlayMode(appWidgetId, false);

					Intent retry = new Intent("com.handmark.mpp.goal.ACTION_PLAY");

					retry.setClass(mContext, UpdateService.class);
					retry.putExtra("widgetId", appWidgetId);
					// Using the widget id as the request code keeps one PendingIntent per widget,
					// and FLAG_UPDATE_CURRENT refreshes its widgetId extra.
					PendingIntent pendingIntent =
						PendingIntent.getService(mContext, appWidgetId, retry, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.story_layout, pendingIntent);			
					Diagnostics.w(TAG, "WidgetUpdateContent - No data returned from server");
					appWidgetManager.updateAppWidget(appWidgetId, views);			
				}
			}
		} catch (EOFException e) {
			Diagnostics.e(TAG, e);
		}
	}
}
