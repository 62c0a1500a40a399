/*
 * Takes a feed URL and title and adds the feed through server calls run on new threads, which
 * report back through the ISupportProgress callbacks. If the cache has no "my feeds" bookmark,
 * addFeed first sends a bookmark add, whose completion (id 317) calls addFeed again to send the
 * feed add (id 313). A successful feed add starts an MppRSS request for that bookmark, and a
 * callback with id 300 closes the activity. Callback work that touches views goes through
 * runOnUiThread via two Runnables that read res_progress and mResponse.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppRSSFeedAdd;
import com.handmark.mpp.server.MppServerBase;

public class AddFeedActivity extends Activity implements ISupportProgress {
	private int res_progress;
	private String mResponse;
	private LinearLayout mProgress;
	/**
	 * Ensures at most one bookmark add per Add press; the click listener resets it.
	 */
	private boolean mBookmarkAddSent = false;
	
	private EditText  mUrl;
	private EditText  mTitle;
	private Button mSendUpdate;

	/**
	 * Catalog id from the "BOOKMARK_ID" extra, used only for the bookmark-add call.
	 */
	private String catalogBookmarkId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_feed);
		
        catalogBookmarkId = getIntent().getStringExtra("BOOKMARK_ID");

        
		mSendUpdate = (Button)findViewById(R.id.add_btn);
		mSendUpdate.setOnClickListener(addFeedListener);
		Button b = (Button)findViewById(R.id.cancel_btn);
		b.setOnClickListener(cancelListener);

		mProgress = (LinearLayout)findViewById(R.id.verify);
		mUrl = (EditText)findViewById(R.id.feed_url);
		mTitle = (EditText)findViewById(R.id.feed_title);
		
		mUrl.setText("http://");

	}
	
	private String getFeedUrl(){
		return mUrl.getText().toString();
	}
	
	private String getFeedTitle(){
		return mTitle.getText().toString();
	}


	View.OnClickListener addFeedListener = new View.OnClickListener() {
		public void onClick(View v) {
			mBookmarkAddSent = false;
			addFeed();
		}
	};	 


	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			finish();
		}
	};	  

	
	protected void addFeed(){
		GroupDataCache cache = GroupDataCache.getInstance();
        Bookmark bookmark = cache.getMyFeedsBookmark();
        
        // There are three cases. With no bookmark and none sent, the bookmark add is sent. With a
        // bookmark present, the feed is added. With no bookmark after one was already sent,
        // nothing happens, which stops a repeat loop if 317 succeeded but the cache still lacks
        // the bookmark.
        if (!mBookmarkAddSent && (bookmark == null)){
        	mBookmarkAddSent = true;
        	MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd(this, catalogBookmarkId);
			new Thread(ps).start();
        }else if (bookmark != null){
        	MppRSSFeedAdd ps = new MppRSSFeedAdd(this, getFeedUrl(), getFeedTitle(), bookmark.Id);
			new Thread(ps).start();
        }
		
	}
	  
	/**
	 * Reveals the verify area and spinner with the message in res_progress, so onStartProgress
	 * must set it before posting.
	 */
	private final Runnable ShowProgress = new Runnable() 
	{
		public void run() 
		{
			mProgress.setVisibility(View.VISIBLE);
			ProgressBar progress = (ProgressBar)findViewById(R.id.progress);     
			progress.setVisibility(View.VISIBLE);
			TextView error = (TextView)findViewById(R.id.verify_text);
			error.setText(res_progress);
			error.setTextColor(Color.LTGRAY);
		}
	};

	/**
	 * Hides the spinner and shows the server's error text from mResponse in red, leaving the form
	 * open for another try.
	 */
	private final Runnable mAddFailed = new Runnable() 
	{
		public void run() 
		{
			ProgressBar progress = (ProgressBar)findViewById(R.id.progress);     
			progress.setVisibility(View.GONE);
			TextView error = (TextView)findViewById(R.id.verify_text);
			error.setText(mResponse);
			error.setTextColor(Color.RED);
		}
	};
	
    public void onStartProgress(MppServerBase ps) {
		// Maps call ids to a progress message; an unknown id keeps whatever res_progress held
		// before.
		switch (ps.getCallId())
		{
		case 300:
			res_progress = R.string.feed_update_progress; 	
			break;
		case 313:
		case 317:
			res_progress = R.string.feed_add_progress;
		  	break;
		default: 
			break;
		}
    	
		runOnUiThread(ShowProgress); 
    }

    public void onCommandCompleted(MppServerBase sc) {
        
    }
    
    
    public void onFinishedProgress(MppServerBase ps, int completionCode)
    {
		switch( ps.getCallId() ){
        // feed added
        case 313: 
        	if (ps.isResponeError()){
		    	mResponse = ps.getResponeString();
		    	runOnUiThread(mAddFailed);
        	}else{
        		GroupDataCache cache = GroupDataCache.getInstance();
        		String bookmarkId = ((MppRSSFeedAdd)ps).getBookmarkId();
        		// If the returned bookmark id is not in the cache, no refresh starts and the
        		// activity stays open.
        		Bookmark bItem = cache.getBookmarkById(bookmarkId);
    			if (bItem != null){
    				MppRSS psremain = new MppRSS(this, bItem, -1, true);
    				new Thread(psremain).start();
    			}
        	}
    		break;
    		
        case 300: 
        	finish();
        	break;
        	
        // bookmark added, now add the feed
        case 317: 
        	if (ps.isResponeError()){
		    	mResponse = ps.getResponeString();
		    	runOnUiThread(mAddFailed);
        	}else{
        		// mBookmarkAddSent is now true, so this pass can only take the feed-add branch.
        		addFeed();
        	}
        	break;
		}
    	
    }
	
    @Override
	public void onDownloadProgress(int nPercentCompleted) {
	}
	@Override
	public void onParsingProgress(int nPercentCompleted) {
	}
	@Override
	public void onResetProgress() {
	}
	
}
