// Stand-in for com.google.android.c2dm.C2DMBroadcastReceiver of the C2DM client library: the
// receiver the manifest declares for the push service's RECEIVE and REGISTRATION broadcasts. It
// hands each one to the app's C2DMBaseReceiver service, <package>.C2DMReceiver.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(service);
	}
}
