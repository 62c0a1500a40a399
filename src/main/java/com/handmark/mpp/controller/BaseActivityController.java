package com.handmark.mpp.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppServerBase;

/**
 * Base for controllers: keeps the hosting activity given to onCreate and gives access to it.
 * Every callback does nothing and reports "not handled", so the shell's default runs. Server
 * progress started by a controller shows on the host's progress indicator.
 */
public class BaseActivityController implements ActivityController, ISupportProgress
{
	private BaseActivity mActivity = null;

	public BaseActivity getActivity()
	{
		return mActivity;
	}

	public Context getContext()
	{
		return mActivity;
	}

	public Intent getIntent()
	{
		return mActivity.getIntent();
	}

	public Resources getResources()
	{
		return mActivity.getResources();
	}

	public View findViewById(int id)
	{
		return mActivity.findViewById(id);
	}

	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
	}

	public void onStart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	public void onSaveInstanceState(Bundle outState) {}

	public void onRestoreInstanceState(Bundle savedState) {}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		return false;
	}

	public Dialog onCreateDialog(int id)
	{
		return null;
	}

	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public boolean onHandleCheckStateData()
	{
		return false;
	}

	public boolean onIsNavButtonEnabled(int navButtonId, View contentview)
	{
		return false;
	}

	/*
	 * ISupportProgress callbacks; they may arrive on a worker thread.
	 */

	public void onStartProgress(MppServerBase ps)
	{
		mActivity.onStartProgress(ps);
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mActivity.hideProgress();
			}
		});
	}
}
