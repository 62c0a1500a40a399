// Stand-in for com.admarvel.android.ads.AdMarvelView of the AdMarvel ad SDK (a vendor download, on
// no registry). Each ad request is answered "no ad" through the listener on the main thread, so
// the app falls back as it does when the network has no ad.
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout
{
	private static final String TAG = "AdMarvelView";

	public interface AdMarvelViewListener
	{
		void onClickAd(AdMarvelView view, String clickUrl);
		void onFailedToReceiveAd(AdMarvelView view, int errorCode, Utils.ErrorReason reason);
		void onReceiveAd(AdMarvelView view);
		void onRequestAd(AdMarvelView view);
		void onClose();
		void onExpand();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener mListener = null;
	private int mTextFontColor = 0;

	public AdMarvelView(Context context)
	{
		super(context);
	}

	public void setTextFontColor(int color)
	{
		mTextFontColor = color;
	}

	public void setListener(AdMarvelViewListener listener)
	{
		mListener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId)
	{
		Log.i(TAG, "ad request partner=" + partnerId + " site=" + siteId + " " + targetParams);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mListener != null)
				{
					mListener.onRequestAd(AdMarvelView.this);
					mListener.onFailedToReceiveAd(AdMarvelView.this, Utils.ErrorReason.NO_AD_FOUND.ordinal(), Utils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}
}
