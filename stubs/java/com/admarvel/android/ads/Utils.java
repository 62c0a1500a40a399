// Stand-in for com.admarvel.android.ads.Utils of the AdMarvel ad SDK (a vendor download, on no
// registry): only its ErrorReason enum, which AdMarvelView reports to its listener.
package com.admarvel.android.ads;

public class Utils
{
	public enum ErrorReason
	{
		NO_NETWORK_CONNECTIVITY,
		NO_AD_FOUND
	}
}
