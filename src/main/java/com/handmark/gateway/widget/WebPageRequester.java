/*
 * Loads article HTML into one shared WebView and passes the rendered pictures to a listener.
 * getInstance creates a single instance lazily, and setWebView gives it the WebView.
 * requestWebPage posts a WebviewRunnable to the handler; the runnable loads the page, using the
 * article link without its query as base URL, and registers itself as picture listener. Pictures
 * are passed on only while the WebView is not visible. mHandler is also the lock around setup,
 * requests and picture callbacks.
 */
package com.handmark.gateway.widget;

import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.debug.Diagnostics;

public class WebPageRequester extends WebViewClient{
	private static final String TAG = "WebPageRequester";
	private static final String CONTENTTYPE = "text/html";
	private static final String ENCODING = "utf-8";
	
	/**
	 * The Handler binds to the looper of the thread that first calls getInstance, so posted
	 * runnables run there.
	 */
	private MyHandler mHandler = new MyHandler();
	
	private static WebPageRequester _singleInstance = null;
	
	private WebView mWebview = null;
	private Runnable mCurRunnable = null;
	
	private WebPageRequester() {
			
	}
		
	public static WebPageRequester getInstance() {
		if (_singleInstance == null) {
			_singleInstance = new WebPageRequester();
		}
		
		return _singleInstance;
	}
	
	/**
	 * Clears the page and removes the last posted runnable if it has not run yet; this does
	 * nothing when no WebView is set.
	 */
	public void stop() {
		if (mWebview != null) {
			mWebview.stopLoading();
			mWebview.clearView();
			mWebview.loadUrl("about:blank");
			
			if (mCurRunnable != null) {
				mHandler.removeCallbacks(mCurRunnable);
				mCurRunnable = null;
			}
		}
	}
	
	public void setWebView(WebView webview) {
		Diagnostics.e(TAG, "setWebView");
		
		// Null is logged but still stored, so runnables that run afterwards load nothing.
		if (webview == null) {
			Diagnostics.e(TAG, "webview == null");
		}
		
		synchronized (mHandler) {	
			stop(); // stop what is there
			
			if (webview != null) {
				// A wide viewport with overview mode lays the page out at full width, then zooms
				// out to fit.
				webview.getSettings().setJavaScriptEnabled(true);
				webview.getSettings().setUseWideViewPort(true); // make the canvas bigger so it shrinks
				webview.getSettings().setLoadWithOverviewMode(true); // start zoomed out
			}
			
			mWebview = webview;

		}
	}
		
	
	public void requestWebPage(BaseItem article, String basepage, WebviewPictureListener listener) {
		Diagnostics.d(TAG, "requestWebPage - " + article);
		
		synchronized (mHandler) {
			// post puts the request at the end of the current requests in the handler
			mCurRunnable = new WebviewRunnable(article, basepage, listener);
			
			mHandler.post(mCurRunnable);			
		}
	}

    class MyHandler extends Handler {
        /**
         * Any exception from handleMessage is printed instead of propagated.
         */
        @Override
		public void handleMessage(Message msg) {
            try {
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
    
	class WebviewRunnable implements Runnable, WebView.PictureListener {

		BaseItem mArticle = null;
		String mBasePage = "";
		WebviewPictureListener mListener;
		/**
		 * Counts pictures that arrive while the WebView is hidden; the first one (count 0) is
		 * dropped.
		 */
		private int mNewPictures = 0;
		
		public WebviewRunnable(BaseItem art, String basepage, WebviewPictureListener listener) {
			mArticle = art;
			mBasePage = basepage;
			mListener = listener;
		}
		
		@Override
		public void run() {
			// With no WebView set, the request is dropped.
			if (mWebview != null) {
				// strip the query from the URL
				String baseUrl = mArticle.getFullStoryLink();
				// Everything from the first '?' onward is removed.
				int pos = baseUrl.indexOf("?");
				if (pos != -1) {
					baseUrl = baseUrl.substring(0, pos);
				}
				
				Diagnostics.d(TAG, "loadDataWithBaseURL - " + baseUrl );
				// Binds the pictures of this load to this article and listener until the next
				// request registers its own runnable.
				mWebview.setPictureListener(this);
				
				
				// Each load gets a fresh client whose overrides all defer to the default behavior.
				mWebview.setWebViewClient(new MyWebViewClient());
				// The HTML in mBasePage renders with the story link as base URL, so relative
				// references resolve against it.
				mWebview.loadDataWithBaseURL(baseUrl, mBasePage, CONTENTTYPE, ENCODING, null); 
			}			
		}

		// the first picture and empty pictures are not passed on
		@Override
		public void onNewPicture(WebView view, Picture pict) {
			synchronized (mHandler) {

				// Pictures that arrive while the WebView is visible are ignored and not counted.
				if ((mWebview != null) && (mWebview.getVisibility() != View.VISIBLE)) {
					Diagnostics.v(TAG, "onNewPicture(), " + mNewPictures);
					if (mNewPictures > 0) {
						
						if ((pict.getHeight() != 0) && (pict.getWidth() != 0)) {
							mListener.onNewPicture(mArticle, pict);
						}
					}
					mNewPictures++;
				}
			}
		}
		
	}

	class MyWebViewClient extends WebViewClient {
		
	    @Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

	    @Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

	}
	
}
