// Stand-in for com.handmark.xad.XadViewListener, the listener of the xAd ad view (a vendor-internal
// package, never published).
package com.handmark.xad;

public interface XadViewListener
{
	void onClickAd(XadView view, String clickUrl);
	void onFailedToReceiveAd(XadView view, int errorCode, int reason);
	void onReceiveAd(XadView view);
	void onRequestAd(XadView view);
}
