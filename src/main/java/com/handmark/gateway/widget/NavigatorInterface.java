/*
 * Declares the navigation callbacks a host screen implements for gateway widgets, covering search,
 * lists, channel info and guide, play mode and selecting channels by name.
 */
package com.handmark.gateway.widget;

import com.handmark.mpp.data.Bookmark;

public interface NavigatorInterface {
	abstract void onShowRemote(boolean bShowIt);
	abstract void startSearch();
	abstract void showReadingList();
	abstract void showChannelGuide();
	abstract void startPlayMode();
	abstract void showChannelInfo();
	abstract void showChannelInfo(Bookmark mArticle, boolean bLaunchOnClick);
	abstract void hideChannelInfo();
	abstract void selectChannel(String channelName);
	abstract String getChannelNumber(String channelName);
}
