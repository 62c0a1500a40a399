/*
 * Server request type that reuses MppServerBase as is, adding only its log tag.
 */
package com.handmark.mpp.server;

public class HttpRequest extends MppServerBase {

	private static final String TAG = "mpp:HttpRequest";

	@Override
	protected String TAG() {
		return TAG;
	}
}
