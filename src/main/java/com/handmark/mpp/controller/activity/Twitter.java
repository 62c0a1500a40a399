/*
 * Composes a tweet. onCreate takes the URL from EXTRA_TEXT and the starting text from EXTRA_TITLE,
 * the same fields Share.setIntent fills for Twitter items, trims the text and shows it in the
 * editor. A TextWatcher keeps the remaining-character count and the send button in step. Send runs
 * MppTwitter on a new thread with the edited text and the URL. Its progress callbacks post toasts
 * to the UI thread and finish the screen only on success.
 */
package com.handmark.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.LoginActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;

public class Twitter extends BaseActivityController
{
	/**
	 * Input may reach 400 characters, more than the 140 limit, so pasted text can be edited down.
	 * The count then goes negative and send is disabled.
	 */
	private static final int MAX_TWEET_INPUT_LENGTH = 400;
	
	private static final int MAX_TWEET_LENGTH = 140;
		
	private String mTitle;
	private String mUrl;
	
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		EditText mTweet = (EditText)findViewById(R.id.message);
		mTweet.addTextChangedListener(mTextWatcher);
		mTweet.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_TWEET_INPUT_LENGTH) });
		
		findViewById(R.id.send_btn).setOnClickListener(sendTweetListener);
		
		// Get all of passed in values
		mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		
		// A 150-character title keeps its first 137 characters plus "...", exactly 140.
		if (mTitle.length() > MAX_TWEET_LENGTH) 
		{
			int sLength = MAX_TWEET_LENGTH - 3;
			mTitle = mTitle.substring(0, sLength) + "...";
		}
		
		mTweet.setText(mTitle);
		updateCharsRemain();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.sharelogin_options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
			case R.id.edit_login: 
			{
				Intent intent = new Intent(getContext(), LoginActivity.class);
				intent.putExtra("action", 2);
				getActivity().startActivityForResult(intent, 1);
				break;
			}
		}
		
		// Every item, edit_login included, is also passed to the superclass, whose return value is
		// the result.
		return super.onOptionsItemSelected(item);	
	}

	
	private View.OnClickListener sendTweetListener = new View.OnClickListener()
	{		
		public void onClick(View v)
		{
			EditText mTweet = (EditText) findViewById(R.id.message);
			
			MppTwitter ps = new MppTwitter(Twitter.this, false, mTweet.getText().toString(), Twitter.this.mUrl);
			(new Thread(ps)).start();
		}
	};
	
	private void updateCharsRemain() {
		// Remain is 140 minus the current length: 145 characters give -5, shown in red with send
		// disabled, and 140 characters give 0, which still allows sending.
		int remain = (MAX_TWEET_LENGTH - ((EditText) findViewById(R.id.message)).length());
		
		TextView tv = (TextView) findViewById(R.id.count);
		tv.setText("" + remain);
		if (remain >= 0) {
			tv.setTextColor(Color.DKGRAY);
			findViewById(R.id.send_btn).setEnabled(true);
		} else {
			tv.setTextColor(Color.RED);
			findViewById(R.id.send_btn).setEnabled(false);
		}
	}
	
	/*
	 * MppServerBase callbacks
	 */

	public void onStartProgress(MppServerBase ps)
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Toast.makeText(
						getContext(),
						getResources().getText(R.string.share_twitter_sending),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		// Only call id 307 (the Twitter share call) is handled, and any other id is ignored. On
		// error the server's response text is shown and the screen stays open for another try. On
		// success the screen finishes.
		int id = ps.getCallId();
		switch (id) 
		{
		// Twitter share call
		case 307:
		{
			final String response = ps.getResponeString();
			if (ps.isResponeError()) 
			{
				getActivity().runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
					}
				});
			} 
			else 
			{
				getActivity().runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						Toast.makeText(
								getContext(),
								getResources().getText(R.string.share_twitter_sent),
								Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
				});
			}
			break;
		}
		}
	}
	
	// This is to monitor the number of characters remaining
	private TextWatcher mTextWatcher = new TextWatcher() 
	{
		public void afterTextChanged(Editable e) 
		{
			updateCharsRemain();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// do nothing
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			// do nothing
		}
	};

}
