// Stand-in for com.google.android.c2dm.C2DMessaging of the C2DM client library (the served
// com.codeslap:c2dm-library 1.0.0 declares other callbacks than the app overrides), together with
// a plain stand-in of the push service: register() answers at once with a registration id,
// through the same REGISTRATION broadcast the service sends.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging
{
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	/**
	 * The service would register the app with the sender and broadcast the id back; here the id
	 * is made up and the broadcast goes straight to the library's receiver.
	 */
	public static void register(Context context, String senderId)
	{
		Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		answer.addCategory(context.getPackageName());
		answer.setClassName(context, C2DMBroadcastReceiver.class.getName());
		answer.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(answer);
	}

	/** The id stored by the last registration, or "" if there is none. */
	public static String getRegistrationId(Context context)
	{
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId)
	{
		prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
