/*
 * Sends a Facebook-related request to the server in one of three modes, chosen by the perms and
 * key flags: a permission request, a key request, or, when the two flags sum to zero, a post
 * carrying session, url, title, message and tn fields. ConstructURL adds the device, branding,
 * platform, user and distribution parameters plus the mode flag. ConstructPOST adds the post
 * fields only in the third mode, and only when a session is stored. ProcessResponse reads the
 * inherited data bytes, unzipping them when gzipped, and a SAX handler copies message or error
 * text into mResponse and a facebookauth url attribute into mFBUrl, which getFBUrl returns.
 */
package com.handmark.mpp.server;

import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppFacebook extends MppServerBase {
	
	private static final String TAG = "mpp:MppFacebook";
	
    private static final String TITLE = "title";
    private static final String MESSAGE = "msg";
    private static final String URL = "url";	
    private static final String TN = "tn";
    private static final String SESSION = "sess";
    private static final String PERMS = "perms";
    private static final String KEY = "key";
    
    private String mTitle = "";
    private String mUrl= "";
    private String mMessage = "";
    private String mTn = "";
    private String mSession = "";
    private String mFBUrl = "";
    
    private int mKey = 0;
    /**
     * Mode flags; only the value 1 selects a mode in getCallId and ConstructURL, and mPerms is
     * checked first.
     */
    private int mPerms = 0;
    
	@Override
	protected String TAG() {
		return TAG;
	}
	
    public MppFacebook(ISupportProgress progress, int perms, int key, String message, 
    				   String url, String title, String tn)
    {
    	super(progress);
		SERVLET = "facebook?";
		mKey = key;
		mPerms = perms;
		
		// The post fields and the stored session are captured only when the two flags sum to zero,
		// e.g. perms 0 and key 0; otherwise they stay empty strings.
		if (mPerms + mKey == 0) {
			mTitle = title;
			mMessage = message;
			mTn = tn;
			mUrl = url;
			mSession = AppSettings.getInstance().getFBSession();
		}
    }

	public int getCallId() {
        // Permission mode wins over key mode: perms 1 with key 1 gives 320, perms 0 with key 1
        // gives 321, and any other pair gives 308.
        return (mPerms == 1)?320: (mKey == 1)?321:308;
	}

	@Override
	protected void initialze_proxy() {
		
	}
 	protected String ConstructURL() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(getServerEndpoint());
		// Keeps a separator between the endpoint and the servlet; an endpoint that already ends in
		// a slash gets none added.
		if (!strBuilder.toString().endsWith("/"))
			strBuilder.append("/");
		strBuilder.append(SERVLET);
		addParam(strBuilder, "device", Build.MODEL);
		String br = Configuration.getProperty("mpp-branding");	
		// Branding is optional; an empty property leaves out the br parameter.
		if (br.length() > 0) {
			addParam(strBuilder, "br", br);
		}
		addParam(strBuilder, "pl", "and");

		addParam(strBuilder, "user", AppSettings.getInstance().getUser());
		addParam(strBuilder, "dist", AppSettings.getInstance().getDistribution());
		// At most one mode flag is sent, with perms taking priority, matching the choice in
		// getCallId.
		if (mPerms == 1)
			addParam(strBuilder, PERMS, "1");
		else if (mKey == 1)
			addParam(strBuilder, KEY, "1");			
		return strBuilder.toString();
	}	
	
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// Without a non-empty session no post fields are sent, even in post mode; each field below
		// is also skipped when it is null or empty.
		if (mPerms + mKey == 0 && mSession != null && mSession.length() > 0) {
			addParam(strBuilder, SESSION, mSession);
		
			if (mUrl != null && mUrl.length() > 0)
	            addParam(strBuilder, URL, mUrl);		
		
			if (mTitle != null && mTitle.length() > 0)
				addParam(strBuilder, TITLE, mTitle);
		
			if (mMessage != null && mMessage.length() > 0)
	            addParam(strBuilder, MESSAGE, mMessage);
		
			if (mTn != null && mTn.length() > 0)
	            addParam(strBuilder, TN, mTn);
		}
		return strBuilder.toString();
	}
	
	public boolean ProcessResponse() throws EOFException
	{
		try {
			InputStream stm;
			try {
				// The GZIPInputStream constructor reads the gzip header, so plain bytes fail here
				// with an IOException and are read through the unzipped stream instead.
				stm = new GZIPInputStream(new ByteArrayInputStream(data));
			} catch (IOException e) {
				// response is not gzipped, read it as is
				stm = new ByteArrayInputStream(data);
			}
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stm));
			stm.close();
		} catch (IOException e) {
			// Each failure sets the inherited isError flag and is logged; the method still returns
			// true in every path.
			isError = true;
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			isError = true;
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			isError = true;
			Diagnostics.e(TAG, e);	
		} catch (Exception e) {
			isError = true;
			Diagnostics.e(TAG, e);
		}	
		return true;
	}
	
	public void setFBUrl(String url) {
		mFBUrl = url;
	}
	
	public String getFBUrl() {
		return mFBUrl;
	}
	
    /**
     * SAX handler that matches elements by local name and writes into the enclosing request's
     * mResponse, isError and mFBUrl.
     */
    private class myXmlHandler extends DefaultHandler {
    	
    	private static final String tagError = "error";
    	private static final String tagMessage = "message";
    	private static final String tagFacebookauth = "facebookauth";
    	
    	private boolean inMessage = false;
    	private boolean inError = false;
    	
    	StringBuilder message;
    	StringBuilder error;
    	
    	public myXmlHandler() {
    	}

		
		@Override
		public void startElement(String uri, String name, String qName,
				                   Attributes atts) 
		{
			if (name.equals(tagMessage)) {
				inMessage = true;
				message = new StringBuilder();
			} 
			else if (name.equals(tagError)){
				inError = true;
				// An error element marks the request as failed even when parsing itself succeeds.
				isError = true;
				error = new StringBuilder();
			}
			else if (name.equals(tagFacebookauth)) 
				mFBUrl = atts.getValue(URL);
		}
		
		@Override
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			if (name.equals(tagMessage)) {
				inMessage = false;
				// The text of a later message element replaces an earlier one in mResponse.
				if (message != null)
					mResponse = message.toString();
			}
			else if (name.equals(tagError)){
				if (error != null) {
					Diagnostics.e("mpp:MppFacebook", error.toString());
					// Error text is logged and also becomes the response, so whichever of message
					// and error closes last decides mResponse.
					mResponse = error.toString();
				} 
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Message text takes precedence over error text; each builder is created in
			// startElement before its flag is set, so it exists when text arrives.
			if (inMessage)
				message.append(ch, start, length);
			else if (inError)
				error.append(ch, start, length);
			return;
		}
			
	}
    
 

}
