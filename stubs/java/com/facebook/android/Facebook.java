// Stand-in for com.facebook.android.Facebook of the Facebook Android SDK, a sign-in service. The
// served SDK (3.23.1, an AAR) signs in and shows its feed dialog only on Facebook's own hosts. Here
// the service is played in memory: authorize and dialog answer through the DialogListener on the
// main thread as the service would for a user who accepts, and request() answers Graph calls
// ("me", and GET/POST/DELETE on an object's connections such as likes and comments) from an
// in-memory graph. Nothing goes over the network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	/** The one account of the stand-in service. */
	private static final String USER_ID = "100000000000001";
	private static final String USER_NAME = "Test User";
	private static final String INVALID_TOKEN = "190";

	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** The service's graph: each connection path ("<id>/likes", "<id>/comments") to its objects. */
	private static final HashMap<String, JSONArray> sGraph = new HashMap<String, JSONArray>();
	private static int sNextId = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	/**
	 * Grants a new session for the permissions asked. With offline_access the token never
	 * expires; otherwise it lasts two hours, as the service grants.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener)
	{
		long expiresIn = Arrays.asList(permissions).contains("offline_access") ? 0 : 7200;
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		mAccessExpires = (expiresIn == 0) ? 0 : System.currentTimeMillis() + expiresIn * 1000;
		final Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		values.putString(EXPIRES, Long.toString(expiresIn));
		answer(listener, values);
	}

	/** The stand-in starts no sign-in activity, so no activity result is pending for it. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Publishes what the dialog would show to the user's "me/<action>" connection (the feed for
	 * "feed") and answers with its post_id; without a valid session it answers error 190.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		Bundle values = new Bundle();
		try
		{
			if (!isSessionValid())
			{
				values.putString("error_code", INVALID_TOKEN);
				values.putString("error_msg", "Invalid OAuth access token.");
			}
			else
			{
				values.putString("post_id", new JSONObject(request("me/" + action, parameters, "POST")).getString("id"));
			}
		}
		catch (Exception e)
		{
			values.putString("error_code", "1");
			values.putString("error_msg", e.getMessage());
		}
		answer(listener, values);
	}

	public String request(String graphPath) throws IOException
	{
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Answers as the Graph API does: "me" gives {"id","name"}; a GET on a connection gives a page
	 * {"data":[...]} (params offset, limit); a POST adds an object to a connection ({"id"} back);
	 * POST and DELETE on "<id>/likes" add and remove the user's like ("true"). Without a valid
	 * session the answer is an OAuthException.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException
	{
		try
		{
			if (!isSessionValid())
				return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
			JSONObject me = new JSONObject().put("id", USER_ID).put("name", USER_NAME);
			String path = graphPath.startsWith("me/") ? USER_ID + graphPath.substring(2) : graphPath;
			if (path.equals("me"))
				return me.toString();
			synchronized (sGraph)
			{
				JSONArray data = sGraph.get(path);
				if (data == null)
				{
					data = new JSONArray();
					sGraph.put(path, data);
				}
				if (path.endsWith("/likes") && !"GET".equals(httpMethod))
				{
					// One like per user: POST adds it, DELETE takes it back.
					for (int i = data.length() - 1; i >= 0; i--)
					{
						if (data.getJSONObject(i).getString("id").equals(USER_ID))
							data.remove(i);
					}
					if ("POST".equals(httpMethod))
						data.put(me);
					return "true";
				}
				if ("POST".equals(httpMethod))
				{
					int slash = path.indexOf('/');
					JSONObject obj = new JSONObject();
					obj.put("id", (slash < 0 ? path : path.substring(0, slash)) + "_" + (sNextId++));
					obj.put("from", me);
					obj.put("created_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
					for (String key : params.keySet())
						obj.put(key, params.getString(key));
					data.put(obj);
					return new JSONObject().put("id", obj.getString("id")).toString();
				}
				int offset = Integer.parseInt(params.getString("offset", "0"));
				int limit = Integer.parseInt(params.getString("limit", "25"));
				JSONArray page = new JSONArray();
				for (int i = offset; i < data.length() && i < offset + limit; i++)
					page.put(data.get(i));
				return new JSONObject().put("data", page).toString();
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}

	/** The service's dialogs answer on the main thread, after the call returns. */
	private void answer(final DialogListener listener, final Bundle values)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onComplete(values);
			}
		});
	}
}
