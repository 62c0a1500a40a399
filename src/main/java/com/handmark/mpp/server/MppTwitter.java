/*
 * Builds the POST body for the "twitter?" servlet in one of two modes chosen by the constructor's
 * verify flag. In verify mode the two string arguments are a user and a password, the request uses
 * a secure connection, and a "test" flag is added. Otherwise they are a message and a URL, the
 * user comes from the stored app settings, and the password is left empty so it is not sent.
 * ConstructPOST appends these fields after whatever the parent class contributes.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;

/**
 * Server API to send a tweet.<br/>
 * Method <i>twitter?</i>
 * 
 */
public class MppTwitter  extends MppShare {
	private static final String TAG = "mpp:MppTwitter";
	@Override
	protected String TAG() { return TAG; }

	public int getCallId() { return 307; }

	protected void initialze_proxy() { }

	private static final String SERVLET = "twitter?";
	private static final String DUSER = "duser";
	private static final String DPW = "dpw";
	private static final String VERIFY = "test";
	private static final String MESSAGE = "message";
	private static final String URL = "url";
	private final boolean mVerify;
	private String mUser;
	private String mPassword;
	private String mMessage;
	private String mUrl;
	
	/**
	 * The meaning of arg1 and arg2 depends on verify: with true they are user and password, with
	 * false they are message and URL.
	 */
	public MppTwitter(ISupportProgress target, boolean verify, String arg1, String arg2) {
		super(target, SERVLET);
		mVerify = verify;
		if (mVerify) {
			mUseSecureConnection = true;
			mUser = arg1;
			mPassword = arg2;
			mMessage="";
			mUrl="";
		} else {
			mUseSecureConnection = false;
			mMessage = arg1;
			mUrl = arg2;
			mUser = AppSettings.getInstance().getTwitterUser();
			mPassword = "";
		}
	}

	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		
		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, MppTwitter.DUSER, mUser);
		
		// In post mode the password is set to "", so the dpw field is left out of the body
		// entirely.
		if (mPassword.length() > 0) {
			addParam(strBuilder, MppTwitter.DPW, mPassword);
		}
		
		addParam(strBuilder, MppTwitter.MESSAGE, mMessage);
		
		addParam(strBuilder, MppTwitter.URL, mUrl);
		
		// The test=1 flag goes only on verify requests.
		if (mVerify) {
			addParam(strBuilder, MppTwitter.VERIFY, "1");
		}

		return strBuilder.toString();
	}

}
