/*
 * Hosts a pluggable ActivityController. The launching intent names a layout id and the
 * controller's class, and onCreate builds the controller by reflection. Lifecycle, key, menu,
 * dialog, result and stale-data callbacks are then forwarded to the controller. Most of them fall
 * back to the superclass only when the controller reports it did not handle the event. When no
 * controller can be built, the activity finishes; onStop and onDestroy check for a missing
 * controller.
 */
package com.handmark.mpp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.handmark.mpp.controller.ActivityController;
import com.handmark.mpp.debug.Diagnostics;

public class GenericActivity extends BaseActivity {
	
	private final String TAG = "mpp:GenericActivity";
	
	private ActivityController mController = null;
	
	@Override
	protected void initContentView() {
		Intent i = getIntent();
		if (i != null) {
			int layoutid = i.getIntExtra("LAYOUT_ID", -1);
			// The id is set before super.initContentView() runs, so that call sees it. It is -1
			// when the LAYOUT_ID extra is absent.
			setActivityLayoutId(layoutid);
			
		}
		super.initContentView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Diagnostics.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null) {
			String s = i.getStringExtra("ACTIVITYCONTROLLER");
			if (s != null) {
				// ACTIVITYCONTROLLER must hold a fully qualified class name that has an accessible
				// no-argument constructor. Any reflection failure is logged and leaves mController
				// null, and a class that is not an ActivityController is ignored.
				try {
					Class theclass = Class.forName(s);
					if (theclass != null) {
						Object obj = theclass.newInstance();
						if (obj instanceof ActivityController) {
							mController = (ActivityController)obj;
							
							// call the onCreate
							mController.onCreate(this, savedInstanceState);
						}
					}						
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
				}
			}
		}		
		
		// Ends the activity when the extra was missing, invalid or failed to instantiate.
		if (mController == null) {
			Diagnostics.e(TAG, "No valid intent/extra specifying ActivityController");
			finish();
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		mController.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.onResume();
	}

	@Override
	protected void onPause() {
		// The controller pauses before super, the reverse of the start and resume order, where
		// super runs first.
		mController.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if (mController != null) {
			mController.onStop();
		}
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mController != null) {
			mController.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A true return from the controller means the key was handled. A false return passes the
		// key to the default handling.
		return mController.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mController.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		mController.onRestoreInstanceState(savedState);
	}	
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mController.onCreateOptionsMenu(menu) ? true : super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mController.onPrepareOptionsMenu(menu) ? true : super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mController.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mController.onContextItemSelected(item) ? true : super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A null dialog means the controller does not create this id, so the base class is asked
		// instead.
		Dialog dlg = mController.onCreateDialog(id);
		return dlg != null ? dlg : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (!mController.onPrepareDialog(id, dialog)) {
			super.onPrepareDialog(id, dialog);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mController.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	protected void onHandleCheckStaleData() {
		// The base class's stale-data check runs only when the controller returns false.
		if (!mController.onHandleCheckStateData()) {
			super.onHandleCheckStaleData();
		}
	}

	@Override
	public boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
		// Nav button state comes solely from the controller; the base implementation is never
		// consulted.
		return mController.onIsNavButtonEnabled(navButtonId, contentview);
	}
	
	

}
