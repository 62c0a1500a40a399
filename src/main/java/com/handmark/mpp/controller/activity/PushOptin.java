/*
 * Runs a push-notification opt-in screen. onCreate labels the accept and decline buttons, attaches
 * their listeners, and records in AppSettings that the prompt was shown, whether or not the user
 * answers it. Accept turns push alerts on, and when the configuration is not multi-feed it first
 * subscribes to all alerts through MppAlerts.addAll. Decline turns them off.
 */
package com.handmark.mpp.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppAlerts;

public class PushOptin extends BaseActivityController 
{
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		Button acceptBtn = (Button)activity.findViewById(R.id.accept_btn);
		acceptBtn.setText(activity.getResources().getString(R.string.push_prompt_accept));
		acceptBtn.setOnClickListener(mOnClickAccept);
		
		Button exitBtn = (Button)activity.findViewById(R.id.exit_btn);
		exitBtn.setText(activity.getResources().getString(R.string.push_prompt_decline));
		exitBtn.setOnClickListener(mOnClickExit);
		
		// The prompt counts as shown as soon as the screen is built, even if the user leaves
		// without choosing.
		AppSettings.getInstance().setPushOptinShown();
	}
	
	View.OnClickListener mOnClickAccept = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if (!Configuration.pushMultiFeed()) {
				MppAlerts.addAll();
			}
			AppSettings.getInstance().setPushAlertsEnabled(true);
			// Both buttons return RESULT_OK with an empty intent, so the caller cannot tell accept
			// from decline by the result; it has to read the push setting.
			getActivity().setResult(Activity.RESULT_OK, new Intent());
			getActivity().finish();
		}
	};

	View.OnClickListener mOnClickExit = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			AppSettings.getInstance().setPushAlertsEnabled(false);
			getActivity().setResult(Activity.RESULT_OK, new Intent());
			getActivity().finish();
		}
	};

}
