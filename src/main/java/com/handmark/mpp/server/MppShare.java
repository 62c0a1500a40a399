/*
 * Sends a request to the servlet named at construction, with only the base POST parameters, and
 * reads a gzip-compressed XML reply. ProcessResponse streams the unzipped bytes through a SAX
 * handler that copies the text of a message element, or of an error element, into mResponse, read
 * through getResponeString. An error element, or an IO, SAX or parser setup failure, sets isError,
 * which isResponeError reports.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppShare extends MppServerBase
{
	private static final String TAG = "mpp:MppShare";

	public MppShare(ISupportProgress progress, String servlet)
	{
		super(progress);
		SERVLET = servlet;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	public int getCallId()
	{
		return 310;
	}

	@Override
	protected void initialze_proxy()
	{
	}

	/**
	 * Adds nothing to the base parameters; it returns a copy of them.
	 */
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		return strBuilder.toString();
	}

	/**
	 * Returns true even when parsing fails; failure is visible only through isError.
	 */
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// external entities are never loaded
			xr.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			myXmlHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(gs));
			gs.close();
		}
		catch (IOException e)
		{
			isError = true;
			Diagnostics.e(TAG, e);
		}
		catch (SAXException e)
		{
			isError = true;
			Diagnostics.e(TAG, e);
		}
		catch (ParserConfigurationException e)
		{
			isError = true;
			Diagnostics.e(TAG, e);
		}
		return true;
	}

	/**
	 * Collects the character data of message and error elements, matching elements on the local
	 * name argument.
	 */
	private class myXmlHandler extends DefaultHandler
	{
		StringBuilder		message;
		StringBuilder		error;
		private boolean		inMessage					= false;
		private boolean		inError						= false;
		private final static String	tagMessage					= "message";
		private final static String	tagError					= "error";

		public myXmlHandler()
		{
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{

			// Each new message or error start tag begins a fresh buffer, so text from an earlier
			// element of that kind is not kept.
			if (name.equals(tagMessage))
			{
				inMessage = true;
				message = new StringBuilder();
			}
			else if (name.equals(tagError))
			{
				// The error flag is set as soon as the tag opens, even if it carries no text.
				inError = true;
				isError = true;
				error = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			// When both elements appear, whichever ends last decides mResponse.
			if (name.equals(tagMessage) && message != null)
			{
				mResponse = message.toString();
			}
			if (name.equals(tagError) && error != null)
			{
				mResponse = error.toString();
				Diagnostics.d(TAG, error.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (inMessage)
			{
				message.append(ch, start, length);
			}
			if (inError)
			{
				error.append(ch, start, length);
			}
		}
	}
}
