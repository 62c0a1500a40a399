/*
 * Adds or removes a push registration pin on the server, depending on the constructor's delete
 * flag. ConstructPOST sends the auth token when one is stored, the password, the action and the
 * pin. ProcessResponse unzips the reply if it is gzipped and parses it only to log the text of a
 * message element. Parse failures are logged, and true is returned in every path.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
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

public class MppPushRegistration extends MppServerBase {
	
	private static final String TAG = "mpp:MppPushRegistration";
	
	/**
	 * Defaults to add; the constructor switches it to delete only when the delete flag is true.
	 */
	private String mAction = ACTION_ADD;
	private String mPin = "";

	protected static final String ACTION = "action";
	protected static final String PIN = "pin";
	protected static final String ACTION_ADD = "add";
	protected static final String ACTION_DELETE = "delete";
	

	
	
	@Override
	protected String TAG() {
		return TAG;
	}

	public MppPushRegistration(String pin, boolean bDelete)
	{
		// No progress reporter is passed for this request.
		super(null);
		SERVLET = "pushreg?";
		if (bDelete)
			mAction = ACTION_DELETE;
		mPin = pin;
	}

	protected String ConstructPOST() {		
		StringBuilder strBuilder = new  StringBuilder();
		strBuilder.append(super.ConstructPOST());
		String auth_t = AppSettings.getInstance().getAuthToken();
		// An empty auth token leaves out the auth_t parameter, while the password is sent in every
		// case.
		if (auth_t.length() > 0)
			addParam(strBuilder, "auth_t", auth_t);
		addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());	
		
		addParam(strBuilder, ACTION, mAction);
		addParam(strBuilder, PIN, mPin);
		
		return strBuilder.toString();
	}
	
	public int getCallId()
	{
		return 325;
	}
	
	@Override
	protected void initialze_proxy() {

	}
	
	public boolean ProcessResponse() throws EOFException
	{
		try {
			InputStream stm;
			try {
				// A reply that is not gzipped fails the gzip header check here and is read as
				// plain bytes instead.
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
	
    /**
     * Handler whose only output is a debug log line; it changes no state of the request.
     */
    private class myXmlHandler extends DefaultHandler {

    	private static final String tagMessage = "message";

    	private StringBuilder sbToken = null;

    	@Override
		public void startElement(String uri, String name, String qName,
				                   Attributes atts) 
		{
			if (name.equals(tagMessage)) {
				sbToken = new StringBuilder();
			}
		}
		
		@Override
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			if (name.equals(tagMessage)) {
				if (sbToken != null) {
					Diagnostics.d(TAG, "message = " + sbToken.toString());
				}
			}
			// Every closing tag clears the buffer, so a message that holds a nested element
			// reaches its own closing tag with no buffer and is not logged at all.
			sbToken = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Text outside a message element finds no buffer and is dropped.
			if (sbToken != null) {
				sbToken.append(ch, start, length);
			} 
			return;
		}
			
	}
}
