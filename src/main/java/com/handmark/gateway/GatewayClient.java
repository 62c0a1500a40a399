/*
 * Shows the help layout with no title bar in RGBA_8888 format, then records the application and
 * activity contexts in Configuration for code that reads them later, such as Me's preference
 * access.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

public class GatewayClient extends Activity
{
	private static final String TAG = "mpp:GatewayClient";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Diagnostics.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		Configuration.setApplicationContext(getApplicationContext());
		Configuration.setActivityContext(this);
	}
}
