/*
 * Runs a Facebook Connect sign-in inside an embedded WebView and keeps the resulting session in
 * AppSettings. onStart either shows the connected screen with a disconnect button or, when no
 * session is stored, starts a background MppFacebook request. That request's reply arrives in
 * onFinishedProgress, which loads the returned URL into the WebView. The WebViewClient watches
 * page starts: a perms path starts a second request whose reply stores the session, and a cancel
 * path shows an error. Every exit sets a result carrying the action code and then finishes.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppServerBase;

/**
 * Implements ISupportProgress so that server requests can report back to it; only
 * onFinishedProgress does any work.
 */
public class FBLoginActivity extends Activity implements ISupportProgress {
	private static final String TAG = "mpp:FaceBookLogin";
	WebView fbView;
	LinearLayout progressLayout;
	LinearLayout actionLayout;
	TextView progressText;
	ProgressBar progressBar;
	/**
	 * Action code put into every result intent as the "action" extra. It is 0 until onCreate reads
	 * it from the saved state or from the launching intent.
	 */
	int mAction = 0;
	/**
	 * Text of the last server reply. It is shown as the error on failure or saved as the session
	 * on success, so it must be assigned before either runnable runs.
	 */
	protected String mResponse;
	protected boolean mAccountExist = false;
	AppSettings mSettings = null;

	/**
	 * This is the action button's default handler, set in onCreate. It returns RESULT_OK and
	 * leaves the stored session untouched.
	 */
	View.OnClickListener actionOnListener = new View.OnClickListener() {

		public void onClick(View v) {
			FBLoginActivity.this.mLoginSuccess.run();
		}
	};

	/**
	 * Disconnect empties the stored session and wipes the WebView's form data, cache and cookies,
	 * so a later connect cannot reuse the old login. It then returns RESULT_OK.
	 */
	View.OnClickListener signOutListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSettings.setFBSession("");
			final CookieManager cookieManager = CookieManager.getInstance();
			fbView.clearFormData();
			fbView.clearCache(true);
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			intent.putExtra("action", mAction);
			finish();
		}
	};

	/**
	 * Does the same cleanup as signOutListener but reports RESULT_CANCELED. mLoginFailed installs
	 * it after an error reply.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			mSettings.setFBSession("");
			final CookieManager cookieManager = CookieManager.getInstance();
			fbView.clearFormData();
			fbView.clearCache(true);
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();

			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			intent.putExtra("action", mAction);
			finish();
		}
	};

	/**
	 * Runs after the session reply. It shows the success text and stores mResponse as the session,
	 * which onStart reads later to skip the connect flow. The action button keeps its current
	 * listener.
	 */
	private final Runnable mShowResult = new Runnable() {

		public void run() {
			Diagnostics.d(TAG, "Show success");
			progressLayout.setVisibility(View.VISIBLE);
			actionLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressText.setText(R.string.fb_connect_success);
			mSettings.setFBSession(mResponse);
		}
	};

	private final Runnable mLoginSuccess = new Runnable() {
		public void run() {

			// Result to return
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			intent.putExtra("action", mAction);
			finish();
		}
	};

	/**
	 * Shows mResponse in red as the error and turns the action button into a cancel button that
	 * also clears the session.
	 */
	private final Runnable mLoginFailed = new Runnable() {
		public void run() {

			progressBar.setVisibility(View.GONE);
			progressText.setText(mResponse);
			progressText.setTextColor(Color.RED);
			Button okBtn = (Button) findViewById(R.id.action_btn);
			okBtn.setText(R.string.cancel);
			okBtn.setOnClickListener(cancelListener);
			actionLayout.setVisibility(View.VISIBLE);
		}

	};

	WebViewClient mHandleWebClick = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			Diagnostics.d(TAG, view.getUrl());
			// clear the form data if a page from facebook has been loaded to
			// avoid connect another account
			if (url.contains("facebook.com")) {
				// Hides the spinner once a facebook.com page is on screen.
				progressLayout.setVisibility(View.GONE);
				fbView.clearFormData();
			}
			fbView.setSelected(true);
			super.onPageFinished(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// We are granted the permission now fetching the FB session
			// information
			if (url.contains("/facebook/perms")) {
				// The WebView is hidden while a second MppFacebook request, built with different
				// arguments than the one in startFBConnect, runs on a new thread.
				progressLayout.setVisibility(View.VISIBLE);
				fbView.setVisibility(View.GONE);
				MppFacebook ps = new MppFacebook(FBLoginActivity.this, 0, 1,
						null, null, null, null);
				new Thread(ps).start();
			}
			// The user cancelled the dialog
			else if (url.contains("/facebook/cancel")) {

				// The cancel screen reuses signOutListener, so its button clears all login state
				// yet still returns RESULT_OK.
				progressLayout.setVisibility(View.VISIBLE);
				fbView.setVisibility(View.GONE);
				actionLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				progressText.setTextColor(Color.RED);
				Button okBtn = (Button) findViewById(R.id.action_btn);
				okBtn.setText(R.string.cancel);
				okBtn.setOnClickListener(signOutListener);
				progressText.setText("FBConnect was canceled");
			}
			super.onPageStarted(view, url, favicon);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fb_login);
		CookieSyncManager.createInstance(this);
		fbView = (WebView) findViewById(R.id.web_view);
		progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		actionLayout = (LinearLayout) findViewById(R.id.action_layout);
		progressText = (TextView) findViewById(R.id.progress_text);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// A restored non-zero action wins. Otherwise the launching intent's extra is used, and it
		// defaults to 0.
		if (savedInstanceState != null) {
			mAction = savedInstanceState.getInt("action");
		}
		if (mAction == 0)
			mAction = getIntent().getIntExtra("action", 0);
		Button okBtn = (Button) findViewById(R.id.action_btn);
		okBtn.setOnClickListener(actionOnListener);
		Diagnostics.d(TAG, "Action=" + mAction);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSettings = AppSettings.getInstance();
		// An empty stored session means not connected. Any other value shows the connected screen
		// with a disconnect button instead of starting the flow.
		if (mSettings.getFBSession().equals("")) {
			startFBConnect();
		} else {
			progressLayout.setVisibility(View.VISIBLE);
			actionLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressText.setText(R.string.fb_connect_success);
			Button okBtn = (Button) findViewById(R.id.action_btn);
			okBtn.setText(R.string.fb_diconnect);
			okBtn.setOnClickListener(signOutListener);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("action", mAction);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows only the progress area while MppFacebook runs on its own thread. The URL it returns is
	 * handled in onFinishedProgress.
	 */
	private void startFBConnect() {

		progressLayout.setVisibility(View.VISIBLE);
		actionLayout.setVisibility(View.GONE);
		fbView.setVisibility(View.GONE);
		MppFacebook ps = new MppFacebook(this, 1, 0, null, null, null, null);
		Thread fbThread = new Thread(ps);
		fbThread.start();

	}

	/**
	 * Posted to the UI thread with the URL taken from the server reply. It shows the WebView,
	 * clears stored data so no earlier login carries over, enables JavaScript, attaches
	 * mHandleWebClick to watch navigation, and then loads the page.
	 */
	private class FbConnectTask implements Runnable {
		String mUrl;

		public FbConnectTask(String url) {
			mUrl = url;
		}

		public void run() {
			fbView.setVisibility(View.VISIBLE);
			fbView.clearFormData();
			fbView.clearCache(true);
			final WebSettings settings = fbView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSaveFormData(false);
			settings.setSavePassword(false);
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			// Cookies are first removed and then accepted again, so the new login can set fresh
			// ones.
			cookieManager.setAcceptCookie(true);
			fbView.setWebViewClient(mHandleWebClick);
			fbView.requestFocus(View.FOCUS_DOWN);
			fbView.loadUrl(mUrl);
		}
	}

	public void onAccountError(MppServerBase ps) {
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	/**
	 * mResponse is set before any branch so the posted runnables read this reply. An error reply
	 * always goes to mLoginFailed. Otherwise call id 320 carries the login URL to load, 321 is
	 * handled by mShowResult, and other ids are ignored. UI changes are posted with runOnUiThread
	 * because the requests were started on separate threads.
	 */
	public void onFinishedProgress(MppServerBase ps, int requestStatus) {
		mResponse = ps.getResponeString();
		if (ps.isResponeError()) {
			runOnUiThread(mLoginFailed);
		} else
			switch (ps.getCallId()) {
			case 320:
				Diagnostics.d(TAG, "URL returned");
				String url = ((MppFacebook) ps).getFBUrl();
				runOnUiThread(new FbConnectTask(url));
				break;
			case 321:
				Diagnostics.d(TAG, "Key returned");
				runOnUiThread(mShowResult);
				break;
			default:
				break;
			}
	}

	public void onStartProgress(MppServerBase ps) {
	}
}
