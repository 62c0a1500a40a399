// Stand-in for com.facebook.android.DialogError of the Facebook Android SDK: the error a dialog
// reports through DialogListener.onError.
package com.facebook.android;

public class DialogError extends Throwable
{
	private static final long serialVersionUID = 1L;

	public DialogError(String message, int errorCode, String failingUrl)
	{
		super(message);
	}
}
