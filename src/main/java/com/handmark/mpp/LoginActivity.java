package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;

/**
 * Asks for the account of a share service, verifies it on the server and stores it. The "action"
 * extra names the service (2 Twitter, 5 Delicious; 3 Facebook is passed on to FBLoginActivity)
 * and is returned with RESULT_OK so the caller can go on with the share.
 */
public class LoginActivity extends Activity implements ISupportProgress {

	private static final int DELICIOUS_ACTION = 5;
	private static final int FACEBOOK_ACTION = 3;

	private int mAction = -1;
	private EditText mUserName;
	private EditText mPassword;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAction = getIntent().getIntExtra("action", -1);

		if (mAction == FACEBOOK_ACTION) {
			// FBLoginActivity connects Facebook and returns the action to the caller itself.
			Intent intent = new Intent(this, FBLoginActivity.class);
			intent.putExtra("action", mAction);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
			return;
		}

		// The user name and password fields of the subscriber login; its subscription links are
		// not used here.
		setContentView(R.layout.auth_layout);
		setTitle(mAction == DELICIOUS_ACTION ? R.string.share_delicious : R.string.share_twitter);
		findViewById(R.id.subscribe_layout).setVisibility(View.GONE);
		findViewById(R.id.password_layout).setVisibility(View.GONE);
		findViewById(R.id.try_layout).setVisibility(View.GONE);

		mUserName = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		AppSettings settings = AppSettings.getInstance();
		if (mAction == DELICIOUS_ACTION) {
			mUserName.setText(settings.getDUser());
			mPassword.setText(settings.getDPassword());
		} else {
			mUserName.setText(settings.getTwitterUser());
		}

		findViewById(R.id.btn_done).setOnClickListener(mOnClickLogin);
		findViewById(R.id.btn_cancel).setOnClickListener(mOnClickCancel);
	}

	View.OnClickListener mOnClickLogin = new View.OnClickListener() {
		public void onClick(View v) {
			String user = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			if (user.length() > 0 && password.length() > 0) {
				MppServerBase ps;
				if (mAction == DELICIOUS_ACTION) {
					ps = new MppDelicious(LoginActivity.this, user, password);
				} else {
					ps = new MppTwitter(LoginActivity.this, true, user, password);
				}
				new Thread(ps).start();
				mProgressDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.auth_login_title),
						getText(R.string.auth_login_msg), true, false);
			}
		}
	};

	View.OnClickListener mOnClickCancel = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("action", mAction);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	/*
	 * ISupportProgress callbacks, called on the request thread.
	 */

	public void onStartProgress(MppServerBase ps) {
	}

	public void onFinishedProgress(final MppServerBase ps, final int completionCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (completionCode != 200 || ps.isResponeError()) {
					new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.auth_login_fail_title)
							.setMessage(ps.getResponeString()).setPositiveButton(R.string.ok, null).show();
					return;
				}
				// Verified: the share requests read the account from the settings.
				AppSettings settings = AppSettings.getInstance();
				if (mAction == DELICIOUS_ACTION) {
					settings.setDUser(mUserName.getText().toString());
					settings.setDPassword(mPassword.getText().toString());
				} else {
					settings.setTwitterUser(mUserName.getText().toString());
				}
				Intent intent = new Intent();
				intent.putExtra("action", mAction);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
