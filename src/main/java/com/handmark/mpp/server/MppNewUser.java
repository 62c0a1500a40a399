/*
 * Creates a server account for this device and stores the returned credentials. ConstructPOST
 * sends an empty username, password and email, together with branding, parent catalog, device id,
 * a hash of that id, phone number and an optional recreate flag. ProcessResponse expects a gzipped
 * XML reply. Its handler writes the username and password into AppSettings and records a
 * duplicate-account flag, and after a successful parse the method may start background content and
 * catalog refresh threads.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppNewUser extends MppServerBase {
	
	private static final String TAG = "mpp:MppNewUser";
	
    private static final String CLIENT = "client";
    private static final String PARENT = "parent";
    private static final String CELL = "cell";
    private static final String USER = "username";    
    private static final String PW = "password";
    private static final String EMAIL = "email";
    private static final String UNIQUE = "unique";
    private static final String HASH = "hash";
    private static final String POPULATE = "populate";
    private static final String RECREATE = "recreate";
	

	/**
	 * Both are set by the constructor: mUpdateContent starts an MppRSS refresh after the response,
	 * and mRecreate forces the recreate parameter.
	 */
	boolean mUpdateContent = false;
	boolean mRecreate = false;
	
	@Override
	protected String TAG() {
		return TAG;
	}
	
	public MppNewUser(ISupportProgress iProgress, boolean bUpdateContent, boolean bRecreate)
	{
		super(iProgress);
		SERVLET = "newUser?";
		mUpdateContent = bUpdateContent;
		mRecreate = bRecreate;
	}
	
	public int getCallId()
	{
		return 305;
	}
	
	@Override
	protected void initialze_proxy() {
		
	}

	protected String ConstructPOST() {
		StringBuilder strBuilder = new  StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, USER, "");
		addParam(strBuilder, PW, "");
		String br = Configuration.getProperty("mpp-branding");	
		if (br.length() > 0) {
			addParam(strBuilder, CLIENT, br);
		}
		addParam(strBuilder, PARENT, Configuration.getParentCatalog());
		addParam(strBuilder, EMAIL, "");
		addParam(strBuilder, UNIQUE, Configuration.getDeviceID());
		addParam(strBuilder, HASH, Utils.hashUnique(Configuration.getDeviceID()));
		addParam(strBuilder, POPULATE, "1");
		addParam(strBuilder, CELL, Configuration.getPhoneNumber());
		// Either the configuration or the constructor flag adds recreate=1; otherwise the
		// parameter is left out.
		if (Configuration.accountRecreate() || mRecreate) {
			addParam(strBuilder, RECREATE, "1");
		}
		return strBuilder.toString();
	}

	public boolean ProcessResponse() throws EOFException {
		
		try 
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			// There is no plain-text fallback here: ungzipped data throws an IOException, which is
			// only logged, so neither refresh thread starts.
			GZIPInputStream gs = new GZIPInputStream(stm);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			InputSource is = new InputSource(gs);
			xr.parse(is);
			gs.close();
			
			// Each refresh runs on its own new thread, so this method returns without waiting for
			// it.
			if (mUpdateContent) {
				MppRSS ps = new MppRSS(mProgress, null, true);
		        new Thread(ps).start();
			}
			
			// Any edit_favorites_usage value other than always or never marks the catalog as not
			// expired and starts an MppBrowser refresh.
			if (!(Configuration.edit_favorites_usage().equals("always") || 
			      Configuration.edit_favorites_usage().equals("never"))){
				
					AppSettings.getInstance().setCatalogExpired(false);
					MppBrowser mb = new MppBrowser(mProgress, true);
			        new Thread(mb).start();	
			}
		
		} catch (IOException e) {
			// Failures are only logged; isError is not set, and true is returned in every path.
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);	
		} catch (ParserConfigurationException e) {
				Diagnostics.e(TAG, e);	
		} catch (Exception e) {
				Diagnostics.e(TAG, e);
		}
		return true;
	}
	
	

    private class myXmlHandler extends DefaultHandler {
    	private boolean inUserName = false;
    	private boolean inPassword = false;
    	 
    	private static final String tagUserName = "username";
    	private static final String tagPassword = "password";
    	private static final String tagDup      = "dup";
    	
    	StringBuilder username;
    	StringBuilder password;
    	
    	public myXmlHandler() {
    	}

		
		@Override
		public void startElement(String uri, String name, String qName,
				                   Attributes atts) 
		{
			if (name.equals(tagUserName)) {
				inUserName = true;
				username = new StringBuilder();
				// A dup attribute of exactly 1 on the username element records that the account
				// already exists; any other value leaves that setting unchanged.
				String strDup = atts.getValue(tagDup);
				if (strDup != null && strDup.equals("1")){
					// account exists already
					AppSettings.getInstance().setAccountExists(true);
				}
			} else if (name.equals(tagPassword)) {
				password = new StringBuilder();
				inPassword = true;
			}
		}
		
		@Override
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			if (name.equals(tagUserName)) {
				if (username != null)
					AppSettings.getInstance().setUser(username.toString());
				inUserName = false;
				Diagnostics.d(TAG, "User");
			} else if (name.equals(tagPassword)) {
				if (password != null)
					AppSettings.getInstance().setPassword(password.toString());
				Diagnostics.d(TAG, "End Password");
				inPassword = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Each builder is created in startElement together with its flag, so text that arrives
			// while a flag is set has a buffer to go to.
			if (inUserName) {
				username.append(ch, start, length);
			} else if (inPassword) {
				password.append(ch, start, length);
			}
			return;
		}
			
	}

}
