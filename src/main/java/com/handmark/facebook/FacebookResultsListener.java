package com.handmark.facebook;

/**
 * Receives the answer to a Graph request made through FacebookSDK. Both calls arrive on the
 * request's worker thread.
 */
public interface FacebookResultsListener
{
	/**
	 * @param response the Graph answer as JSON text
	 * @param isDeltaResponse true when the answer is a further page of data already received
	 */
	public void onFacebookResponse(String response, boolean isDeltaResponse);

	/** The request failed, or Graph answered with an error. */
	public void onFacebookError();
}
