// Stand-in for com.google.android.c2dm.C2DMBaseReceiver of the C2DM client library: the
// IntentService the app extends. It turns the push service's REGISTRATION and RECEIVE intents into
// onRegistered, onUnregistered, onError and onMessage.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * An error reaches onError with the stored id left as it is and no retry, unlike the C2DM client
 * library, which clears the id and retries when the service is unavailable.
 */
public abstract class C2DMBaseReceiver extends IntentService
{
	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	public C2DMBaseReceiver(String name)
	{
		super(name);
	}

	public abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId)
	{
	}

	public void onUnregistered(Context context)
	{
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction()))
		{
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (intent.getStringExtra(EXTRA_UNREGISTERED) != null)
			{
				C2DMessaging.setRegistrationId(context, "");
				onUnregistered(context);
			}
			else if (error != null)
			{
				onError(context, error);
			}
			else if (registrationId != null)
			{
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		}
		else if (RECEIVE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
	}
}
