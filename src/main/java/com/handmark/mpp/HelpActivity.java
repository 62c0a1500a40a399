/*
 * Shows the help page named by the help_url configuration property in an embedded WebView. A
 * button opens help_faq_url in an external viewer through an ACTION_VIEW intent. BaseActivity's
 * progress indicator is shown while each page loads and hidden when it finishes.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.goal.R;

public class HelpActivity extends BaseActivity {
	
	public HelpActivity() {
		super();
		// The layout id is set in the constructor, before any lifecycle call, and onCreate depends
		// on super.onCreate having inflated it, since it looks up web_view right afterwards.
		setActivityLayoutId(R.layout.help);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        String url = Configuration.getProperty("help_url");

        WebView web = (WebView) findViewById(R.id.web_view);
        web.setWebViewClient(mHandleWebClick);
        web.loadUrl(url);
        Button faqBtn = (Button) findViewById(R.id.faqs_btn);
        faqBtn.setOnClickListener(mOnClickFAQS);
	}

	View.OnClickListener mOnClickFAQS = new View.OnClickListener() { 
       public void onClick(View v) {
    	   showAFQS();
       }
	};
	
	private void showAFQS() {	
		Intent Wiki = new Intent(Intent.ACTION_VIEW);
    	Uri url = Uri.parse(Configuration.getProperty("help_faq_url"));
        Wiki.setData(url);
        startActivity(Wiki);
	}
	
   WebViewClient mHandleWebClick = new WebViewClient()
   {
	   public boolean shouldOverrideUrlLoading(WebView view,
			String url) 
	   {
		   // Returning false keeps link clicks inside this WebView instead of handing them to
		   // another app.
		   return false;
	   }
	   
	   public void onPageFinished (WebView view, String url) 
	   {
		   // Every page finish hides the indicator and every page start shows it again, so
		   // following a link inside the view toggles it once more.
		   hideProgress();
		   super.onPageFinished(view, url);
	   }

	   public void onPageStarted (WebView view, String url, Bitmap favicon) 
	   {
		   showProgress();
		   super.onPageStarted(view, url, favicon);
	   }		 
   };		
}
