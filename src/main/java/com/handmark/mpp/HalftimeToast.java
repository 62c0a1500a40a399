/*
 * Runnable that shows a short toast with the halftime string, built from the held video activity's
 * base context and resources.
 */
package com.handmark.mpp;

import android.widget.Toast;

import com.handmark.mpp.goal.R;

class  HalftimeToast implements Runnable {
	final VideoViewActivity activity;
	HalftimeToast(VideoViewActivity _activity) {
		activity = _activity;
	}

	public void run() {
			Toast.makeText(activity.getBaseContext(), activity.getResources().getText(R.string.halftime),
					Toast.LENGTH_SHORT).show();
	}
};
