package com.handmark.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * Turns the answer to a Graph request into a Runnable on the main thread: onSuccess when it
 * arrived, onError (if given) when it failed.
 */
public class SimpleApiResponseHandler implements FacebookResultsListener
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mOnSuccess;
	private final Runnable mOnError;

	public SimpleApiResponseHandler(Runnable onSuccess, Runnable onError)
	{
		mOnSuccess = onSuccess;
		mOnError = onError;
	}

	public void onFacebookResponse(String response, boolean isDeltaResponse)
	{
		if (mOnSuccess != null)
			mHandler.post(mOnSuccess);
	}

	public void onFacebookError()
	{
		if (mOnError != null)
			mHandler.post(mOnError);
	}
}
