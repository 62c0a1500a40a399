package com.handmark.mpp.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.handmark.mpp.debug.Diagnostics;

/**
 * The device's last known position, for location-targeted requests.
 */
public class LocationUtils
{
	private static final String TAG = "mpp:LocationUtils";

	private static GeoLocation mLocation = null;

	/**
	 * Takes the newest last-known fix over all providers. A fix is reused until it is stale (30
	 * minutes); null when no provider has one or location access is not allowed.
	 */
	public static synchronized GeoLocation getGeoLocation(Context context)
	{
		if (mLocation == null || mLocation.isStale())
		{
			Location best = null;
			try
			{
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				for (String provider : lm.getProviders(true))
				{
					Location loc = lm.getLastKnownLocation(provider);
					if (loc != null && (best == null || loc.getTime() > best.getTime()))
						best = loc;
				}
			}
			catch (SecurityException e)
			{
				Diagnostics.w(TAG, e);
			}
			mLocation = (best != null) ? new GeoLocation(best.getLatitude(), best.getLongitude()) : null;
		}
		return mLocation;
	}
}
