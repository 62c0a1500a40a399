/*
 * Lets the user edit and post a tweet prefilled with a title and URL passed as EXTRA_TITLE and
 * EXTRA_TEXT. A text watcher keeps a live count against the 140-character limit and turns the send
 * button on or off. Tapping send runs MppTwitter on a new thread, with this activity passed in as
 * an ISupportProgress. Those callbacks show a sending toast, and for call id 307 they show either
 * the returned error text or a sent toast before closing the screen.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;

public class TwitterActivity extends Activity implements ISupportProgress {
    private EditText mTweet;
    private TextView mRemainText;
    private Button mSendUpdate;
	private String mTitle;
	private String mUrl;
    /**
     * Limit shown to the user; sending is blocked above it.
     */
    private final static int MAX_TWEET_LENGTH = 140;
    /**
     * Hard cap on typed input, so the count can go as low as 140 - 400 = -260.
     */
    private final static int MAX_TWEET_INPUT_LENGTH = 400;

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.twitter);
        
        mTweet = (EditText)findViewById(R.id.message);
        mTweet.addTextChangedListener(mTextWatcher);
        // The cap is well above the send limit, so over-long text can still be pasted or typed and
        // then edited down.
        mTweet.setFilters( new InputFilter[] { new InputFilter.LengthFilter( MAX_TWEET_INPUT_LENGTH) });

        mRemainText = (TextView)findViewById(R.id.count);
        mSendUpdate = (Button)findViewById(R.id.send_btn);
        mSendUpdate.setOnClickListener( sendTweetListener );     

		// Both extras come from ShareActivity's Twitter intent. EXTRA_TITLE must be present,
		// because its length is read next.
		mUrl = this.getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT);
		mTitle = this.getIntent().getStringExtra(android.content.Intent.EXTRA_TITLE);
        
		// A long title becomes its first 110 characters plus an ellipsis. For example, a
		// 130-character title becomes 113 characters, which leaves room for a space and a short
		// URL within 140.
		if( mTitle.length() > 115 ) {
			mTitle = mTitle.substring(0, 110) + "...";
		}
    	
        // fix up the text
        setText( mTitle + " " + mUrl );
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.sharelogin_options_menu, menu);
		return true;
	}
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.edit_login:
        	Intent intent = new Intent(this, LoginActivity.class);
        	// Uses the same action code that ShareActivity passes when Twitter credentials are
        	// missing.
        	intent.putExtra("action", ShareActivity.ShareItem.TwitterAction);
			this.startActivityForResult(intent, 1);
            break;
        }
        return super.onOptionsItemSelected( item );
	}

    public void setText( String text ) {
        mTweet.setText( text );
        updateCharsRemain();
    }

    protected void sendTweet() {
    	// Sends the edited text, which may differ from the prefill, together with the original
    	// URL. The work runs on its own thread, off the UI thread.
    	MppTwitter ps = new MppTwitter(this, false, mTweet.getText().toString(), mUrl);
        new Thread( ps ).start();
    }
    
    View.OnClickListener sendTweetListener = new View.OnClickListener() {
        public void onClick( View arg0 ) {
        	sendTweet();
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged( Editable e ) {
            updateCharsRemain();
        }

        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }

        public void onTextChanged( CharSequence s, int start, int before, int count ) {
        }
    };

    public void updateCharsRemain() {
    	// Counts every character in the box, the URL included; for example, 150 characters give
    	// -10.
    	int remain = MAX_TWEET_LENGTH - mTweet.length(); 

        mRemainText.setText("" + remain );
        // Sending is enabled only while within the limit, at most 140 chars. Text between 141 and
        // the input cap of 400 shows a red negative count.
        if( remain >= 0 ) {
            mRemainText.setTextColor( Color.DKGRAY );
            mSendUpdate.setEnabled( true );
        }
        else {
        	mRemainText.setTextColor( Color.RED );
        	mSendUpdate.setEnabled( false );
        }
    }
    
    /**
     * These accessors delegate to the tweet box.
     */
    public String getText() {
    	return mTweet.getText().toString();
    }

    public void setEnabled( boolean b ) {
        mTweet.setEnabled( b );
    }

    public void setOnKeyListener( View.OnKeyListener listener ) {
    	mTweet.setOnKeyListener( listener );
    }
    
    public void requestFocus() {
    	mTweet.requestFocus();    	
    }
	/**
	 * Progress callbacks this screen ignores; only the start and finish callbacks give feedback.
	 */
	public void onParsingProgress( int progress ) {
	}

	public void onCommandCompleted( MppServerBase ps ) {
	}

	public void onDownloadProgress( int progress ) {
	}

	/**
	 * Toasts and finish are posted with runOnUiThread, so they run on the UI thread whichever
	 * thread calls back. Only call id 307 is handled; other ids are ignored.
	 */
	public void onFinishedProgress( MppServerBase ps, int completionCode ) {
		int id = ps.getCallId();
    	switch( id ) {
    	case 307:
    		final String response = ps.getResponeString();
    		// On error the response text is shown and the screen stays open for another try.
    		if( ps.isResponeError() ) {
    			runOnUiThread( new Runnable() {
    				public void run() {
                		Toast.makeText(TwitterActivity.this, response, Toast.LENGTH_LONG).show();
    				}
    			});				
    		}
    		else {
    			runOnUiThread( new Runnable() {
    				public void run() {
                		Toast.makeText(TwitterActivity.this, getResources().getText(R.string.share_twitter_sent), Toast.LENGTH_SHORT).show();
                		TwitterActivity.this.finish();
    				}
    			});				
    		}
    		break;
    	}
	}

	public void onResetProgress() {
	}

	/**
	 * Shows a sending toast when the request begins.
	 */
	public void onStartProgress( MppServerBase ps ) {
		runOnUiThread( new Runnable() {
			public void run() {
        		Toast.makeText(TwitterActivity.this, getResources().getText(R.string.share_twitter_sending), Toast.LENGTH_SHORT).show();
			}
		});				
	}
}
