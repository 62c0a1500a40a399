/*
 * Holds a latitude/longitude pair and the time the object was created. isStale reports true once
 * 30 minutes have passed since creation. setLatLong does not reset that time.
 */
package com.handmark.mpp.data;

import android.text.format.DateUtils;

public class GeoLocation {
	private double mLatitude = 0; 
	private double mLongitude = 0;
	
	private long mTimeCreated = System.currentTimeMillis();
	private static final long MAX_AGE = DateUtils.MINUTE_IN_MILLIS * 30;
	public GeoLocation() {
		
	}
	public GeoLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(mLatitude);
		sb.append(",");
		sb.append(mLongitude);
		return sb.toString();
	}
	public void setLatLong(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	public String getLatitude() {
		return "" + mLatitude;
	}
	public String getLongitude() {
		return "" + mLongitude;
	}
	/**
	 * For an object created at time t, this is stale from t + 1,800,000 ms onward.
	 */
	public boolean isStale() {
		long timeNow = System.currentTimeMillis();
		return (timeNow - mTimeCreated >= MAX_AGE);
	}
}
