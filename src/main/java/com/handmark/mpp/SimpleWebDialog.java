/*
 * Displays one web page in a WebView on a screen without the standard title bar. The caller sets
 * the WebViewUrl extra for the page and may set DialogTitleId to a string resource for the header
 * text.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.mpp.goal.R;

public class SimpleWebDialog extends Activity {
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.webview_dialog);
		Intent intent = getIntent();
		
		int titleid = intent.getIntExtra( DIALOGTITLEID, 0 );
		// Zero, the default when the extra is absent, leaves the layout's own title text.
		if( titleid != 0 ) {
            TextView title = (TextView)findViewById(R.id.dialog_title);
            title.setText(titleid);
        }
        String url = intent.getStringExtra( WEBVIEWURL );
		WebView web = (WebView)findViewById(R.id.web_view);
		web.setWebViewClient( mHandleWebClick );
		web.loadUrl( url );
	}
	
	WebViewClient mHandleWebClick = new WebViewClient() {
		// Returning false lets the WebView load tapped links itself instead of handing them to
		// another app.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	};	
}
