package com.handmark.mpp.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.handmark.mpp.BaseActivity;

/**
 * The behaviour of a GenericActivity shell. The shell forwards its callbacks here; a boolean
 * false or a null dialog lets the shell fall back to its own handling.
 */
public interface ActivityController {

	public void onCreate(BaseActivity activity, Bundle savedInstanceState);

	public void onStart();

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public void onSaveInstanceState(Bundle outState);

	public void onRestoreInstanceState(Bundle savedState);

	public boolean onCreateOptionsMenu(Menu menu);

	public boolean onPrepareOptionsMenu(Menu menu);

	public boolean onOptionsItemSelected(MenuItem item);

	public boolean onContextItemSelected(MenuItem item);

	public Dialog onCreateDialog(int id);

	public boolean onPrepareDialog(int id, Dialog dialog);

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public boolean onHandleCheckStateData();

	public boolean onIsNavButtonEnabled(int navButtonId, View contentview);
}
