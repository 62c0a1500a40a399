package com.handmark.mpp.controller.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppServerBase;

/**
 * Displays a web page or a html text data in a WebView
 */
public class Web extends BaseActivityController {

	/** The identifier of the string resource of the title to display */
	public static final String DIALOGTITLEID = "DialogTitleId";
	
	/** The title for the dialog */
	public static final String TITLE = "Label";
	
	/** url of the content to fetch and display as html */
	public static final String CONTENTURL = "ContentUrl";
	
	/** url for web page */
	public static final String WEBVIEWURL = "WebViewUrl";

	private static final String CONTENTTYPE = "text/html";

	private static final String HTMLBegin = "<html><body>"
			+ "<meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/>";

	private static final String HTMLEnd = "</body></html>";

	private static final String ENCODING = "utf-8";

	WebViewClient mHandleWebClick = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load clicked links itself instead of passing them
			// to another app.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			getActivity().hideProgress();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page load, including followed links, shows progress here until onPageFinished
			// hides it.
			getActivity().showProgress();
			super.onPageStarted(view, url, favicon);
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		// Set the dialog title
		int titleid = getIntent().getIntExtra(DIALOGTITLEID, 0);
		// Zero means the extra is absent, so the title from the layout stays.
		if (titleid != 0) {
			TextView title = (TextView) findViewById(R.id.dialog_title);
			// Null-checked because a layout without a dialog_title view is tolerated.
			if (title != null) {
				title.setText(titleid);
			}
		}

		// display a web page
		String url = getIntent().getStringExtra(WEBVIEWURL);

		if (url != null && url.length() > 0) {
			WebView web = (WebView) findViewById(R.id.web_view);
			web.setWebViewClient(mHandleWebClick);
			web.loadUrl(url);
		}
		
		url = getIntent().getStringExtra(CONTENTURL);
		if(url != null && url.length()>0)
		{
			WebView web = (WebView) findViewById(R.id.web_view);
			String str =getContext().getString(R.string.loading);
			// This placeholder stays until onFinishedProgress replaces it with the fetched
			// content.
			web.loadData(str, CONTENTTYPE, ENCODING);
			
			String label = getIntent().getStringExtra(TITLE);
			// An absent title becomes an empty label for MppContent.
			if(label == null)
				label =""; 
			// fetch the content in the background; the result arrives in onFinishedProgress
			MppContent ps = new MppContent(this,url,label);
			if(ps != null)
			{
				Thread thr = new Thread(ps);
				thr.start();			
			}			
		}
	}
@Override
public void onFinishedProgress(MppServerBase ps, int completionCode) 
{		
	// The cast relies on the only progress source being the MppContent started in onCreate.
	String data = ((MppContent)ps).getStoryHtml();
	WebView web = (WebView) findViewById(R.id.web_view);
	// The fetched fragment is wrapped in html and body tags with a UTF-8 content type.
	web.loadData(HTMLBegin + data + HTMLEnd, CONTENTTYPE, ENCODING);
	web.setWebViewClient(mHandleWebClick);
}
}
