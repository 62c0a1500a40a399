// Stand-in for com.nexage.android.NexageAdView of the Nexage ad SDK (on no registry). Each rollover
// (ad request) is answered "no ad" through the listener on the main thread, so the app falls back
// as it does when the network has no ad.
package com.nexage.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;

public class NexageAdView extends LinearLayout
{
	private static final String TAG = "NexageAdView";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mPosition;
	private NexageListener mListener = null;
	private int mRefreshInterval = 0;

	public NexageAdView(String position, Context context)
	{
		super(context);
		mPosition = position;
	}

	public void setListener(NexageListener listener)
	{
		mListener = listener;
	}

	/** Seconds between automatic requests; 0 means only rollover() requests. */
	public void setRefreshInterval(int seconds)
	{
		mRefreshInterval = seconds;
	}

	public void rollover()
	{
		if (NexageAdManager.sLogging)
		{
			Log.i(TAG, "ad request " + NexageAdManager.sApplicationName + " dcn=" + NexageAdManager.sDCN
					+ " position=" + mPosition + " " + NexageAdManager.sAttributes);
		}
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mListener != null)
					mListener.onFailedToReceiveAd(NexageAdView.this);
			}
		});
	}
}
