/*
 * Shows the terms-and-conditions screen with two buttons: accept stores acceptance in AppSettings
 * and closes, while exit closes without storing anything.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.goal.R;

public class TermsConditionsActivity extends Activity 
{
	View.OnClickListener mOnClickAccept = new View.OnClickListener() {
		public void onClick(View v) {
			// This is the only path that records acceptance; the exit button leaves the setting
			// unchanged.
			AppSettings.getInstance().setTermsConditionsAccepted();
			finish();
		}
	};
	View.OnClickListener mOnClickExit = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.terms_conditions );
		
		Button acceptButton = (Button)findViewById( R.id.accept_btn );
		acceptButton.setOnClickListener( mOnClickAccept );
		
		Button exitButton = (Button)findViewById( R.id.exit_btn );
		exitButton.setOnClickListener( mOnClickExit );
	}
}
