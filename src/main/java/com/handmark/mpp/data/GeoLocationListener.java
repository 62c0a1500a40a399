package com.handmark.mpp.data;

/**
 * Waits for the first location fix that Configuration receives.
 */
public interface GeoLocationListener
{
	public void onLocationChanged(GeoLocation location);
}
