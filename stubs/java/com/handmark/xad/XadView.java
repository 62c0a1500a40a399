// Stand-in for com.handmark.xad.XadView, the xAd ad view (a vendor-internal package, never
// published). Each ad request is answered "no ad" through the listener on the main thread, so the
// app falls back as it does when the network has no listing.
package com.handmark.xad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.Map;

public class XadView extends LinearLayout
{
	private static final String TAG = "XadView";
	private static final int NO_AD_FOUND = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private XadViewListener mListener = null;
	private Object mListingContent = null;
	private String mBaseUrl = "";
	private boolean mDialEnabled = false;
	private int mTextFontColor = 0;

	public XadView(Context context)
	{
		super(context);
	}

	public void setDialEnabled(boolean enabled)
	{
		mDialEnabled = enabled;
	}

	public void setBaseUrl(String url)
	{
		mBaseUrl = url;
	}

	public void setTextFontColor(int color)
	{
		mTextFontColor = color;
	}

	public void setListener(XadViewListener listener)
	{
		mListener = listener;
	}

	/** The listing to show: one the app kept from an earlier ad, or null for none. */
	public void setListingContent(Object content)
	{
		mListingContent = content;
	}

	public Object getListingContent()
	{
		return mListingContent;
	}

	/**
	 * The answer is posted, so a listener set right after this call (as AdView does) receives it.
	 */
	public void requestNewAd(Map<String, String> targetParams, String partnerId)
	{
		Log.i(TAG, "ad request " + mBaseUrl + " partner=" + partnerId + " " + targetParams);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mListener != null)
				{
					mListener.onRequestAd(XadView.this);
					mListener.onFailedToReceiveAd(XadView.this, NO_AD_FOUND, NO_AD_FOUND);
				}
			}
		});
	}
}
