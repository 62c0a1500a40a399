/*
 * Runs a terms-and-conditions screen. onCreate wires accept and exit, and wires the terms link
 * only when AppSettings holds a non-empty link; otherwise it hides the link and its separator. The
 * link opens GenericDialog hosting the Web controller, passing the layout, title resource and URL
 * as extras. Accept records acceptance, starts AccountSetup and finishes. Exit finishes without
 * recording anything.
 */
package com.handmark.mpp.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.goal.R;

public class TermsConditions extends BaseActivityController 
{
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";
	
	
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		activity.findViewById(R.id.accept_btn).setOnClickListener(mOnClickAccept);
		activity.findViewById(R.id.exit_btn).setOnClickListener(mOnClickExit);
		
		View tcLink = activity.findViewById(R.id.tc_link);
		if (AppSettings.getInstance().getTermsConditionsLink().length() > 0)
		{
			tcLink.setOnClickListener(mOnClickTerms);
		}
		else
		{
			activity.findViewById(R.id.gradient_separater).setVisibility(View.GONE);
			// INVISIBLE keeps the link's space in the layout, while the separator is GONE and
			// takes no space.
			tcLink.setVisibility(View.INVISIBLE);
		}
	}
	
	View.OnClickListener mOnClickTerms = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(getContext(), GenericDialog.class);
			// GenericDialog is told which controller class to load by its full name, so renaming
			// the Web controller breaks this link.
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.mpp.controller.activity.Web");
			intent.putExtra("LAYOUT_ID", R.layout.webview_dialog);			
			intent.putExtra(DIALOGTITLEID, R.string.terms_conditions);
			intent.putExtra(WEBVIEWURL, AppSettings.getInstance().getTermsConditionsLink());
			getActivity().startActivity(intent);
		}
	};

	View.OnClickListener mOnClickAccept = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			AppSettings.getInstance().setTermsConditionsAccepted();
			
			getActivity().startActivity(new Intent(getContext(), AccountSetup.class));
			getActivity().finish();
		}
	};

	View.OnClickListener mOnClickExit = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			getActivity().finish();
		}
	};

}
