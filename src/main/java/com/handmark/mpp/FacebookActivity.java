/*
 * Shares a story link to Facebook. The story URL, title and thumbnail arrive as intent extras and
 * are shown in two read-only text views. When the send button is pressed they are sent by an
 * MppFacebook runnable on a background thread. Results come back through the ISupportProgress
 * callbacks, where only the start and finish callbacks act, showing toasts and closing the
 * activity on success.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppServerBase;

public class FacebookActivity extends Activity implements ISupportProgress {

	private static final String TAG = "mpp:Facebook";

	private TextView mTitle;
	private TextView mUrlView;
	private String mUrl;
	private String mStoryTitle;
	private String mStoryThumb;
	
	private Button mSendUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook);
		mTitle = (TextView)findViewById(R.id.story_title);
		mUrlView = (TextView)findViewById(R.id.story_url);
	    mSendUpdate = (Button) findViewById(R.id.send_btn);     
	    mSendUpdate.setOnClickListener(sendListener);
	
	    mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
	    mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
	    // The thumbnail uses the custom key "EXTRA_THUMB" rather than a platform constant, and
	    // like the other extras it is null when absent and is passed on unchanged.
	    mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
    	mTitle.setText(mStoryTitle);
		mUrlView.setText(mUrl);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sharelogin_options_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.edit_login:
            Intent intent = new Intent(this, LoginActivity.class);
            // Opens LoginActivity for request code 1 with action 3, where the Delicious screen
            // passes 5.
            intent.putExtra("action", 3);
            startActivityForResult(intent, 1);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	protected void updateStatus() 
	{
		// Nothing is typed by the user: the request carries only the intent's URL, title and
		// thumbnail, with 0, 0 and null as its leading arguments.
		MppFacebook ps = new MppFacebook(this, 0, 0, null, mUrl, mStoryTitle, mStoryThumb);
		Thread thread = new Thread(ps);
		thread.start();
	}

	@Override
	public void onCommandCompleted(MppServerBase ts) {
	}

	@Override
	public void onDownloadProgress(int progress) {
	}

	@Override
	public void onFinishedProgress(MppServerBase ts, int status) {
		int mCallId =	ts.getCallId();
		switch (mCallId) {
		// Only call id 308 is handled, and results for any other id are ignored.
		case 308:
			{
				final String response = ts.getResponeString();
				Diagnostics.d(TAG,  response);
				// The toasts and finish are posted to the UI thread because this callback can
				// arrive from the request thread. An error shows the response text as a long
				// toast, and success shows a short notice and then closes the screen.
				if (ts.isResponeError()) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FacebookActivity.this, response, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FacebookActivity.this, getResources().getText(R.string.share_facebook_sent), Toast.LENGTH_SHORT).show();
							FacebookActivity.this.finish();
						}
					});
				}
			}
		}
		
	}

	@Override
	public void onParsingProgress(int progress) {
	}

	@Override
	public void onResetProgress() {
	}

	@Override
	public void onStartProgress(MppServerBase ts) {
		// The sending notice is posted to the UI thread so it can be shown from whatever thread
		// starts the request.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FacebookActivity.this, getResources().getText(R.string.share_facebook_sending), Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	View.OnClickListener sendListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateStatus();
		}	
	};	
	
}
