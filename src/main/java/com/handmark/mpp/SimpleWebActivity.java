package com.handmark.mpp;

import android.os.Bundle;

import com.handmark.mpp.controller.activity.Web;
import com.handmark.mpp.goal.R;

/**
 * Full-screen web page. Callers pass the page as "WebViewUrl" and optionally a title string id as
 * "DialogTitleId"; the page is shown by the Web controller in the webview_activity layout.
 */
public class SimpleWebActivity extends GenericActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which reads both extras.
		getIntent().putExtra("ACTIVITYCONTROLLER", Web.class.getName());
		getIntent().putExtra("LAYOUT_ID", R.layout.webview_activity);
		super.onCreate(savedInstanceState);
	}
}
