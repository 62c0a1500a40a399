package com.handmark.mpp;

/**
 * Told by the navigator when the user moves to another group or top tab.
 */
public interface GroupChanged
{
	public void onGroupChanged(String groupId);

	public void onTabChanged(String tabId);
}
