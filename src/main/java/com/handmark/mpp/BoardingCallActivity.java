/*
 * Shows and controls a long-running boarding call held in ItemsDataCache, which reports to
 * MyHandler with messages whose obj is a BoardingCallState. The handler is registered in onStart
 * and removed in onStop, so updates reach the screen only between those calls. The action button
 * starts disabled and is enabled once a running, stopped or network-unavailable message arrives.
 * From then on it toggles between start and stop, with bcRunning tracking which one it sends.
 * Message 0 reports overall progress, 1 a category change and 2 progress within a category, while
 * 3 and 4 both end the screen with a toast.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.goal.R;

public class BoardingCallActivity extends  Activity {

	Button actionButton = null;
	private final MyHandler mHandler = new MyHandler();
	private ProgressBar bar = null;
	private boolean bcRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.boardingcall);

		Button hideButton = (Button)findViewById(R.id.hide_btn);
		hideButton.setOnClickListener(mOnClickHide);
		
		actionButton = (Button) findViewById(R.id.action_btn);
		actionButton.setText(R.string.start_action);
		actionButton.setOnClickListener(mOnClickAction);
		actionButton.setEnabled(false);
		
		bar = (ProgressBar)findViewById(R.id.progress);
		bar.setProgress(0);
	}
	
	@Override
	protected void onStart() {
		ItemsDataCache.getInstance().requestBoardingCall(mHandler); 
		super.onStart();
	}
	
	@Override 
	protected void onStop() {
	    ItemsDataCache.getInstance().removeBoardingCallListener(mHandler);
		super.onStop();
	}
	
	
    View.OnClickListener mOnClickHide = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	finish();
        }        	
    };

    
    View.OnClickListener mOnClickAction = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	// Label and flag change right away, without waiting for the cache to confirm with
        	// message 5 or 6.
        	if(bcRunning){
        		ItemsDataCache.getInstance().stopBoardingCall(mHandler);
        		actionButton.setText(R.string.start_action);
        		bcRunning = false;
        		
        	}else{
        		bcRunning = true;
            	ItemsDataCache.getInstance().startBoardingCall(mHandler);
            	actionButton.setText(R.string.stop_action);
        		
        	}
        }        	
    };
    
	
	
	private class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			ItemsDataCache.BoardingCallState state = null;
			int percent;
			// Messages 0 to 2 read state without a null check, so the cache must attach a
			// BoardingCallState to them.
			if(msg.obj != null){ 
				state = (ItemsDataCache.BoardingCallState)msg.obj;
			}
			String strValue;
			switch (msg.what) {
			// overall progress
			case 0:
				TextView tv = (TextView)findViewById(R.id.current_cat);
				if (state.bItem != null){
					tv.setText(state.bItem.Label);
				}else{
					tv.setText("");
				}
    			TextView tv1 = (TextView)findViewById(R.id.progress_number);
    			percent = 0;
    			// Integer percentage: a cur_progress of 3 with a max_progress of 8 gives 300/8 =
    			// 37, shown as "37%" and "3/8". When nothing is done yet, the division is skipped,
    			// so a zero max is tolerated here.
    			if(state.cur_progress > 0){
    				percent = (state.cur_progress * 100)/state.max_progress; 
    			}
    			strValue = percent+"%";
    			tv1.setText(strValue);

    			tv = (TextView)findViewById(R.id.progress_number1);
    			strValue = state.cur_progress+"/"+state.max_progress;
    			tv.setText(strValue);
    			bar.setMax(state.max_progress);
				bar.setProgress(state.cur_progress);
				
			break;
			// current category changed
			case 1:
    			if (state.bItem != null){
    				tv = (TextView)findViewById(R.id.current_cat);
    				tv.setText(state.bItem.Label);
    			}
				break;
				
			// progress within the current category
			case 2:
    			// Unlike message 0, this path divides with no guard, so the sender must supply a
    			// non-zero max_progress.
    			tv1 = (TextView)findViewById(R.id.progress_number);
    			// The bar's max is set to this message's max before the progress, as in the
    			// overall (0) message.
    			percent = (state.cur_progress * 100)/state.max_progress;
    			strValue = percent+"%";
    			tv1.setText(strValue);
    			tv1 = (TextView)findViewById(R.id.progress_number1);
    			strValue = state.cur_progress+"/"+state.max_progress;
    			tv1.setText(strValue);
    			bar.setMax(state.max_progress);
    			bar.setProgress(state.cur_progress);
				break;
				
			case 3:
	            Toast.makeText(BoardingCallActivity.this, R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
				finish();
				break;
				
			case 4:
	            Toast.makeText(BoardingCallActivity.this, R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
				finish();
				break;
				
			// boarding call running
			case 5:
				// The flag is set before the null check so it follows the run even when the button
				// is missing.
				bcRunning = true;
				if(actionButton != null){
					actionButton.setText(R.string.stop_action);
					actionButton.setEnabled(true);
					bcRunning = true;
				}
				break;
				
			// boarding call stopped
			case 6:
				if(actionButton != null){
					actionButton.setText(R.string.start_action);
					actionButton.setEnabled(true);
					bcRunning = false;
				}
				break;
				
			// network unavailable
			case 7:
	            // A network failure resets the button to its start state so the user can try
	            // again.
	            Toast.makeText(BoardingCallActivity.this, R.string.networkunavailable, Toast.LENGTH_LONG).show();
				if(actionButton != null){
					actionButton.setText(R.string.start_action);
					actionButton.setEnabled(true);
					bcRunning = false;
				}
				break;
			}
		}
	}

}
