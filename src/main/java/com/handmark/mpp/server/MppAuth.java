/*
 * Authenticates a user by sending a user name and password to the "auth?" servlet on the secure
 * server endpoint and reading an XML reply. ConstructURL builds the address and ConstructPOST adds
 * the credentials to the base parameters. ProcessResponse parses the reply with an inner SAX
 * handler that writes straight into the inherited mResponse and isError fields. A token element
 * leaves its text in mResponse, while an error element also sets isError. ProcessResponse returns
 * true even when parsing fails, after logging the exception.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;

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

/**
 * <div> Used to facilitate authentication. </div>
 * 
 */
public class MppAuth extends MppServerBase
{
	private static final String TAG = "mpp:MppAuth";

	// inputs
	String mUser;
	/**
	 * Sent as the "pw" POST parameter alongside mUser as "user".
	 */
	String mPassword;

	/**
	 * Constructor, sets {@link SERVLET} = "auth?".
	 * 
	 * @param progress Interface to status progress to. Can be null.
	 * @param user user name
	 * @param password password
	 */
	public MppAuth(ISupportProgress progress, String user, String password)
	{
		super(progress);
		mUser = user;
		mPassword = password;
		// Set after super(progress), so it overrides any servlet value assigned during base
		// construction.
		SERVLET = "auth?";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#TAG()
	 */
	@Override
	protected String TAG()
	{
		return TAG;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#getCallId()
	 */
    public int getCallId()
    {
		return 322;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#initialze_proxy()
	 */
	@Override
	protected void initialze_proxy() {}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ConstructURL()
	 */
    protected String ConstructURL()
    {
		// For an endpoint E with no trailing slash and client property C, this yields E/C/auth?
		// followed by the "v" parameter and, if set, "br".
		StringBuilder strBuilder = new StringBuilder();

		// URL Construction
		strBuilder.append(getSecureServerEndpoint());
		// Adds a slash only when one is missing, so an endpoint already ending in "/" does not
		// produce a double slash.
		if (!strBuilder.toString().endsWith("/"))
		{
			strBuilder.append("/");
		}
		strBuilder.append(Configuration.getProperty("mpp-client"));
		if (!strBuilder.toString().endsWith("/"))
		{
			strBuilder.append("/");
		}
		strBuilder.append(SERVLET);

		// URL parameters construction
		addParam(strBuilder, "v", Configuration.getMppVersion());
		String br = Configuration.getProperty("mpp-branding");
		// The branding parameter is sent only when the property is non-empty.
		if(br.length() > 0)
		{
			addParam(strBuilder, "br", br);
		}
		return strBuilder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ConstructPOST()
	 */
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();

		// Base parameters come first, and the user and pw parameters are appended after them.
		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, "user", mUser);
		addParam(strBuilder, "pw", mPassword);
		return strBuilder.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.handmark.mpp.server.MppServerBase#ProcessResponse()
	 */
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
			// The GZIPInputStream constructor reads the gzip header, so plain data raises
			// IOException here and the raw bytes are used instead.
			InputStream stm;
			// The response is not always a GZIP stream; fall back to the raw bytes.
            try { stm = new GZIPInputStream(new ByteArrayInputStream(data)); } catch (IOException e1) { stm = new ByteArrayInputStream(data); }
            
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// do not resolve external entities
			try
			{
				// If the parser rejects either feature, the SAXException is logged and parsing
				// goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e)
			{
				Diagnostics.e(TAG, e);
			}

			// The handler assigns the outer mResponse and isError as it parses.
			S_ms2XmlHandler handler = new S_ms2XmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(stm));
			
			if(!isError && mResponse == null || mResponse.length() == 0)
			{
				mResponse = Configuration.getApplicationContext().getString(R.string.auth_error);
				isError = true;
			}
			
			// The result is true on every path, including the logged exceptions below, so callers
			// must check isError or mResponse instead.
			return true;
		}
		catch (IOException e)
		{
			Diagnostics.e(TAG, e);
			return true;
		}
		catch (SAXException e)
		{
			Diagnostics.e(TAG, e);
			return true;
		}
		catch (ParserConfigurationException e)
		{
			Diagnostics.e(TAG, e);
			return true;
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
			return true;
		}
	}

	/**
	 * <div>An internal class used to parse responses generated by the server.</div>
	 * 
	 */
	private class S_ms2XmlHandler extends DefaultHandler
	{
		// XML elements
		private static final String tagError = "error";
		private static final String tagToken = "token";

		// token specific items
		private boolean inError = false;
		private boolean inToken = false;

		/**
		 * Non-null only between the start and end of an error or token element, so text elsewhere
		 * in the reply is ignored.
		 */
		StringBuilder sbValue = null;

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
		 *      org.xml.sax.Attributes)
		 */
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if (name.equals(tagError) == true)
			{
				sbValue = new StringBuilder();
				inError = true;
				// Set as soon as the error element opens, even before its text is read.
				isError = true; 
			}
			else if (name.equals(tagToken) == true)
			{
				sbValue = new StringBuilder();
				inToken = true;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			if (name.equals(tagError) == true)
			{
				if(sbValue != null)
				{
					// Error and token both write mResponse, so whichever element closes last
					// decides its value.
					mResponse = sbValue.toString();
				}
				Diagnostics.e(TAG, "Auth Error:" + mResponse);
				inError = false;
				sbValue = null;
			}
			else if (name.equals(tagToken) == true)
			{
				if(sbValue != null)
				{
					mResponse = sbValue.toString();
				}
				Diagnostics.d(TAG, "Auth token received");
				inToken = false;
				sbValue = null;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		public void characters(char ch[], int start, int length)
		{
			// SAX may deliver an element's text in several chunks, so each chunk is appended; for
			// example, token text "ab" split into "a" and "b" still gives mResponse "ab".
			if(sbValue != null)
			{
				if (inError == true)
					sbValue.append(ch, start, length);
				else if (inToken == true)
					sbValue.append(ch, start, length);
			}
		}
	}

}
