package com.handmark.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Facebook session: the SDK object for the configured app id, with the session restored
 * from SessionStore, and the signed-in user (Me). Logins and feed posts go through the SDK's
 * dialogs; Graph requests run on a worker thread and answer a FacebookResultsListener.
 */
public class FacebookSDK
{
	private static final String TAG = "mpp:FacebookSDK";
	private static final String GRAPH_URL = "http://graph.facebook.com/";

	/** The picture sizes Graph serves for a profile. */
	public enum IMAGE_SIZE { square, small, normal, large };

	private static FacebookSDK mInstance = null;

	public Facebook facebook;
	Me me;

	private FacebookSDK()
	{
		facebook = new Facebook(Configuration.facebookAppId());
		SessionStore.restore(facebook, Configuration.getApplicationContext());
		me = new Me();
		if (facebook.isSessionValid())
			me.login();
	}

	public static synchronized FacebookSDK getInstance()
	{
		if (mInstance == null)
			mInstance = new FacebookSDK();
		return mInstance;
	}

	public static void authorize(Activity activity, String[] permissions, Facebook.DialogListener listener)
	{
		getInstance().facebook.authorize(activity, permissions, listener);
	}

	public static void postViaDialog(Activity activity, String action, PostBundle params, Facebook.DialogListener listener)
	{
		getInstance().facebook.dialog(activity, action, params.getBundle(), listener);
	}

	/** The session holds a token that has not expired. */
	public static boolean isAuthorized()
	{
		return getInstance().facebook.isSessionValid();
	}

	/** The signed-in user is known, or is being asked for. */
	public static boolean isLoggedIn()
	{
		return !getInstance().me.isIdUpdateNeeded();
	}

	public static String getMyId()
	{
		return getInstance().me.getId();
	}

	public static String getMyName()
	{
		return getInstance().me.getName();
	}

	public static String constructPictureURL(String id, IMAGE_SIZE size)
	{
		return GRAPH_URL + id + "/picture?type=" + size.name();
	}

	public static void request(String graphPath, FacebookResultsListener listener)
	{
		request(graphPath, new Bundle(), "GET", listener);
	}

	/**
	 * A request with an "offset" parameter asks for a further page, so its answer is a delta.
	 */
	static void request(final String graphPath, final Bundle params, final String httpMethod, final FacebookResultsListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				String response = null;
				try
				{
					response = getInstance().facebook.request(graphPath, params, httpMethod);
				}
				catch (Exception e)
				{
					Diagnostics.e(TAG, e);
				}
				if (response == null || isError(response))
				{
					Diagnostics.w(TAG, httpMethod + " " + graphPath + " failed: " + response);
					listener.onFacebookError();
				}
				else
				{
					listener.onFacebookResponse(response, params.containsKey("offset"));
				}
			}
		}).start();
	}

	/**
	 * Graph reports errors as {"error":{...}}; a plain answer other than JSON is "true" on success.
	 */
	private static boolean isError(String response)
	{
		try
		{
			return new JSONObject(response).has("error");
		}
		catch (JSONException e)
		{
			return !response.equals("true");
		}
	}
}
