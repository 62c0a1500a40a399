/*
 * Full-screen video player that first asks the server for the real media URL and then plays it in
 * a VideoView. onCreate takes the request URL from the media_url extra and runs an MppVideo
 * request on a new thread, with this activity as its progress listener. onFinishedProgress stores
 * the returned URL and posts either playVideo or displayError to the UI thread. Pausing records
 * the playback position so that resume can seek back to it, and stopping ends playback.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppVideo;
import com.handmark.mpp.util.Utils;

public class VideoViewActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, ISupportProgress {
	private final static String TAG = "mpp:Video";
	private final static String MEDIA_URL = "media_url";
	private VideoView mVideoView;
	private String path="";
	private String mMediaUrl="";
	/**
	 * -1 means the activity has not been paused yet; otherwise this holds the millisecond position
	 * saved in onPause.
	 */
	private int mPausedAt = -1;

	
    protected final Runnable mPlayVideoTask = new Runnable() {
    	public void run() {
    		playVideo();
    	}
    };
 
    protected final Runnable mVideoFailedTask = new Runnable() {
    	public void run() {
    		displayError();
    	}
    };
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		Diagnostics.d(TAG, "onCreate");
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoview);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		path = getIntent().getStringExtra(MEDIA_URL);  // argument => intent extra
		
		requestVideoUrl(path);
	}
	
	@Override
	public void onResume() {
		Diagnostics.d(TAG, "onResume");
        // Skipped on the first resume after creation, where playback is started by playVideo once
        // the URL arrives.
        if (mPausedAt != -1){
            mVideoView.start();
            mVideoView.seekTo(mPausedAt);
        }
        super.onResume();
	}
	
	@Override
	public void onPause() {
		Diagnostics.d(TAG, "onPause");
		// The position is captured before pausing so that onResume can seek back to it.
		mPausedAt = mVideoView.getCurrentPosition();
		mVideoView.pause();
		super.onPause();

	}
	
	@Override
	public void onStop() {
		Diagnostics.d(TAG, "onStop");
		mVideoView.stopPlayback();
		super.onStop();
	}
	
	public void playVideo() {	
		Diagnostics.d(TAG,"PlayVideo()");
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		// The wait view stays up until onPrepared hides it; if the URL is empty, nothing is
		// started and the wait view remains visible.
		findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
		if (mMediaUrl != null && mMediaUrl.length() > 0) {
			mVideoView.setVideoPath(mMediaUrl);
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.start();
		}
	}
	
	public void onPrepared(MediaPlayer mp) {
    	findViewById(R.id.wait_view).setVisibility(View.GONE);
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Diagnostics.d(TAG,"Error playing video");
		mVideoView.stopPlayback();
		mVideoView.setMediaController(null);
		displayError();
		// Returning true marks the error as handled, so the player does not go on to report
		// completion.
		return true;
	}
	
	public void requestVideoUrl(String url) {
		Diagnostics.d(TAG, "Requesting Video from: " + url);
		MppVideo psvideo = new MppVideo(this,url);
		// The request runs off the UI thread; its result comes back through onFinishedProgress.
		new Thread(psvideo).start();
	}
	
	public void displayError() {
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility( View.GONE );
		mVideoView.setVisibility( View.GONE );
		// keep the title but just display error message
		TextView tv = (TextView) findViewById( R.id.status_msg );
		tv.setVisibility( View.VISIBLE );
		tv.setText( R.string.video_failed);
		findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
	}

	public void onStartProgress(MppServerBase ps) {
	}
	
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		int id = ps.getCallId();
		Diagnostics.d(TAG,Integer.toString(id));
		switch(id) {
			case 318: // video call
				Diagnostics.d(TAG, "MppVideo Call finished !");
				
				MppVideo psVideo = (MppVideo)ps;
				mMediaUrl = psVideo.getVideoUrl();
				
				// A null or empty URL is treated as failure, and a 503 completion code also queues
				// a network-unavailable toast ahead of the error screen. All UI work is posted
				// with runOnUiThread because the request was started on a worker thread.
				if(mMediaUrl == null || mMediaUrl.equals("")) {
					if (completionCode == 503)
						runOnUiThread(Utils.getNetworkUnavailableToast(this));
					runOnUiThread(mVideoFailedTask);
				} else {
					runOnUiThread(mPlayVideoTask);
				}		
				break;
			default:
				break;
		}

	}

	public void onCommandCompleted(ISupportSupercall ps) {}
	public void onCommandError(ISupportSupercall ps) {}
	public void onAccountError(MppServerBase ps) {}
}
