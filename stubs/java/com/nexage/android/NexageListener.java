// Stand-in for com.nexage.android.NexageListener of the Nexage ad SDK (on no registry): the
// callbacks NexageAdView makes.
package com.nexage.android;

public interface NexageListener
{
	void onDisplayAd(NexageAdView view);
	void onFailedToReceiveAd(NexageAdView view);
	void onReceiveAd(NexageAdView view);
}
