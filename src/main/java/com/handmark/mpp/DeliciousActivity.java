/*
 * Collects a link, title, note and tags for a Delicious bookmark, sends it on a background thread
 * and reports the outcome with toasts. The URL and title arrive as the Intent.EXTRA_TEXT and
 * EXTRA_TITLE extras and prefill the form in onCreate. Pressing the send button runs updateStatus,
 * which packs the form into a DeliciousItem and starts an MppDelicious runnable. That runnable
 * reports back through the ISupportProgress callbacks implemented here, of which only
 * onStartProgress and onFinishedProgress act, and a successful result closes the activity.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.DeliciousItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;

public class DeliciousActivity extends Activity implements ISupportProgress {

	private static final String TAG = "mpp:Delicious";

	private TextView mUrlText;
	private EditText mTitleText;
	private EditText mNoteText;
	private EditText mTagText;
	private CheckBox mShare;
	private Button mSendUpdate;
	private String mUrl;
	private String mStoryTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, otherwise Android throws
		// when it is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delicious);
		mUrlText = (TextView)findViewById(R.id.url);
		mTitleText = (EditText)findViewById(R.id.story_title);
		mNoteText = (EditText)findViewById(R.id.note);
		mTagText = (EditText)findViewById(R.id.tag);
		mShare = (CheckBox)findViewById(R.id.share);
    	
	      mSendUpdate = (Button) findViewById(R.id.send_btn);     
	      mSendUpdate.setOnClickListener(sendListener);

	      // Either extra may be absent and then stays null, which leaves the matching view empty.
	      mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
	      mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
	      mUrlText.setText(mUrl);
	      mTitleText.setText(mStoryTitle);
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
            // Opens LoginActivity with action 5 for request code 1; this class has no
            // onActivityResult, so nothing is done with the result.
            intent.putExtra("action", 5);
            startActivityForResult(intent, 1);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

	protected void updateStatus() 
	{
		// The checkbox becomes 1 when checked and 0 otherwise and is the last DeliciousItem
		// argument, while the third argument is always an empty string.
		int shared = (mShare.isChecked() ? 1 : 0);
		DeliciousItem di = new DeliciousItem(mTitleText.getText().toString(),
											 mUrlText.getText().toString(),
											 "",
											 mTagText.getText().toString(),
											 mNoteText.getText().toString(),
											 shared);
		// The request runs on its own thread so the UI stays responsive, and every tap on send
		// starts a separate request.
		MppDelicious ps = new MppDelicious(this, di);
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
		// Only results whose call id is 309 are handled, and any other id passes through with no
		// effect.
		int mCallId =	ts.getCallId();
		switch (mCallId) {
		case 309:
			{
				// The response text is logged before anything is shown, and because this callback
				// may come from the request thread, every toast and the finish call are posted
				// with runOnUiThread.
				final String response = ts.getResponeString();
				Diagnostics.d(TAG,  response);
				// On error the server's response text is shown as a long toast, while on success a
				// short confirmation is shown and the activity closes, returning to its caller.
				if (ts.isResponeError()) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeliciousActivity.this, response, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DeliciousActivity.this, getResources().getText(R.string.share_d_sent), Toast.LENGTH_SHORT).show();
							DeliciousActivity.this.finish();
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
		// Shows the sending notice on the UI thread as soon as the request reports that it has
		// started.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DeliciousActivity.this, getResources().getText(R.string.share_d_sending), Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	View.OnClickListener sendListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateStatus();
		}	
	};	
}
