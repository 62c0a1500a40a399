/*
 * Contract for a navigator view driven by an activity: it registers GroupChanged listeners,
 * receives lifecycle, saved-state, back-key and stale-data calls, selects the top group, handles
 * item clicks and creates and prepares dialogs by id.
 */
package com.handmark.mpp.widget;

import android.app.Dialog;
import android.os.Bundle;

import com.handmark.mpp.GroupChanged;

public interface NavigatorLayout
{
	public void addNotifyListener(GroupChanged listener);	
	public void removeNotifyListener(GroupChanged listener);
	
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId);

	public void onSaveInstanceState(Bundle savedInstanceState);
	public void onRestoreInstanceState(Bundle savedInstanceState);
	
	public void onResume();
	public void onPause();
	public boolean onBackKeyPressed();
	public void onHandleCheckStaleData();
	
	public void ignoreDefaultAttributes();
	public NavigatorAdapter getAdapter();
	public void initializeTopGroup(String bookmarkId);
	public void setTopGroup(String bookmarkId);
	public boolean onItemClicked(Object item);

	public boolean onPrepareDialog(int id, Dialog d);
	public Dialog onCreateDialog(int id);

}
