/*
 * Redraws one widget through UpdateService.updateAppWidget when an enclosure image finishes
 * loading; image errors are ignored.
 */
package com.handmark.mpp.goal;

import android.content.Context;

import com.handmark.mpp.data.Enclosure;

public class WidgetImageListener implements Enclosure.ImageReadyListener {
	
	Context mContext = null;
	int mWidgetId = 0;
	
	public WidgetImageListener(final Context context, final int widget_id) {
		mContext = context;
		mWidgetId = widget_id;
	}
	
	public void onImageReady(final Enclosure item) {
		UpdateService.updateAppWidget(mContext, mWidgetId, 0, false);
	}
	
	public void onImageError(final Enclosure item, final int errorcode) {
		
	}
}
