package com.handmark.facebook;

import com.handmark.mpp.debug.Diagnostics;

/**
 * Announces the end of a Facebook login. A successful one fetches the user's own id and name.
 */
public class SessionEvents
{
	private static final String TAG = "mpp:SessionEvents";

	public static void onLoginSuccess()
	{
		Diagnostics.d(TAG, "login success");
		FacebookSDK.getInstance().me.login();
	}

	public static void onLoginError(String error)
	{
		Diagnostics.w(TAG, "login error: " + error);
	}
}
