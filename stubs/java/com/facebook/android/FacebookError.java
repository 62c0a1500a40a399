// Stand-in for com.facebook.android.FacebookError of the Facebook Android SDK: the error the
// service reports through DialogListener.onFacebookError. This stand-in service reports none.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
