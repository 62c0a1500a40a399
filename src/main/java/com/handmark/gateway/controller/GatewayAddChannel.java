/*
 * Wires an add-channel screen: onCreate attaches one of five listener fields to each of five views
 * found in the layout. The listener bound to the gridview view finishes the activity.
 */
package com.handmark.gateway.controller;

import android.os.Bundle;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.goal.R;

public class GatewayAddChannel extends BaseActivityController
{
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		// The listeners are instance fields set during construction, so they are non-null by the
		// time onCreate binds them.
		findViewById(R.id.group_image_layout).setOnClickListener(mOnClickAdd);
		findViewById(R.id.gridview).setOnClickListener(mOnClickCancel);
		findViewById(R.id.group_title).setOnClickListener(mOnClickSelectSubject);
		findViewById(R.id.group_separator).setOnClickListener(mOnAddRSS);
		findViewById(R.id.group_icon).setOnClickListener(mOnClickAddYouTube);		
	}
	
	View.OnClickListener mOnClickAdd = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	/**
	 * Bound to the gridview view; it finishes the activity without setting a result.
	 */
	View.OnClickListener mOnClickCancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			getActivity().finish();
		}
	};

	View.OnClickListener mOnClickSelectSubject = new View.OnClickListener()
	{
		@Override
		public void onClick	(View v)
		{
		}
	};

	View.OnClickListener mOnAddRSS = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	View.OnClickListener mOnClickAddYouTube = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}		
	};	
}
