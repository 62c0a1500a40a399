/*
 * Sends a search request for a key to the "search?" servlet and loads the gzip-compressed XML
 * reply. The URL adds the t0, t1 and t2 values held by ItemsDataCache to the base URL. The POST
 * body adds the key, fixed limits, an optional token, the items flag and the reporting string read
 * from ItemsDataCache at construction. ProcessResponse streams the downloaded bytes through
 * MppRSSHandler, bound to this request. It then saves ItemsDataCache and, when notifications are
 * on, calls notifyPossibleChanges on the item cache and resets the group cache notifications.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppSearch extends MppRSSBase
{
	private static final String			TAG					= "mpp:MppSearch";

	protected GroupDataCache			gCache				= null;
	protected ItemsDataCache			iCache				= null;
	protected boolean					mItemSearch			= true;							// false if only looking for topics
	/**
	 * When true, ProcessResponse calls notifyPossibleChanges on ItemsDataCache and
	 * resetNotifications on GroupDataCache after the cache save.
	 */
	protected boolean					mSendNotifications	= true;
	/**
	 * Captured once in the constructor and appended raw, without encoding, to the end of the POST
	 * body.
	 */
	protected String					mReporting;
	protected String					mKey;

	public MppSearch(ISupportProgress progress, String key, boolean bItemsSearch)
	{
		super(progress);
		SERVLET = "search?";
		mItemSearch = bItemsSearch;
		mReporting = ItemsDataCache.getInstance().getReports();
		mKey = key;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	public int getCallId()
	{
		return 326;
	}

	@Override
	protected void initialze_proxy()
	{
	}

	/**
	 * Returns the parent's POST string only, without the search fields that this class's
	 * ConstructPOST adds.
	 */
	protected String ConstructBaseURL()
	{
		return super.ConstructPOST();
	}

	@Override
	protected String ConstructURL()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructURL());

		// Each of t0, t1 and t2 is added only when non-zero, so a zero value leaves that parameter
		// out of the URL.
		int t0 = ItemsDataCache.getInstance().getT0();
		if (t0 != 0)
			addParam(strBuilder, T0, "" + t0);
		int t1 = ItemsDataCache.getInstance().getT1();
		if (t1 != 0)
			addParam(strBuilder, T1, "" + t1);
		int t2 = ItemsDataCache.getInstance().getT2();
		if (t2 != 0)
			addParam(strBuilder, T2, "" + t2);

		return strBuilder.toString();
	}

	private final static String	T0		= "t0";
	private final static String	T1		= "t1";
	private final static String	T2		= "t2";
	private final static String	FEED	= "f";
	private final static String	F		= "F";
	private final static String	KEY		= "key";
	private final static String	ITEMS	= "items";
	private final static String	TOKEN	= "token";

	protected String			mToken	= null;

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		// The expression builds "F100" and removes the "F", so the parameter sent is f=100.
		addParam(strBuilder, FEED, (F + 100).replace(F, ""));
		addParam(strBuilder, KEY, mKey);
		addParam(strBuilder, "maxitems", "200");
		addParam(strBuilder, "maxsize", Configuration.getMaxSize());
		addParam(strBuilder, "tf", "1");
		
		// The token goes out only when it is non-null and non-empty.
		if (mToken != null && mToken.length() > 0)
			addParam(strBuilder, TOKEN, mToken);

		if (mItemSearch)
		{
			addParam(strBuilder, ITEMS, "1");
		}
		if (mReporting != null)
			strBuilder.append(mReporting);

		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException
	{
		gCache = GroupDataCache.getInstance();
		iCache = ItemsDataCache.getInstance();
		// Reports are cleared before parsing; the values sent with this request were already
		// copied into mReporting by the constructor.
		iCache.resetReports();

		GZIPInputStream gs = null;
		try
		{
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			gs = new GZIPInputStream(stm);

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
			// The handler is given this request; the SAX parser streams the gunzipped contents of
			// data straight into it.
			MppRSSHandler handler = new MppRSSHandler(this);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(gs));

			stm.close();

		}
		catch (IOException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (SAXException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (ParserConfigurationException e)
		{
			Diagnostics.e(TAG, e);
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		finally
		{
			if (gs != null)
			{
				try
				{
					gs.close();
				}
				catch (IOException e)
				{
					Diagnostics.e(TAG, e);
				}
			}
		}

		// Parse and IO failures above are only logged, so the cache save and notifications still
		// run and true is returned even when nothing was parsed.
		ItemsDataCache.SaveToCache();

		if (mSendNotifications)
		{
			Diagnostics.d(TAG, "notifyPossibleChanges bookmarkid=GSEARCH");

			ItemsDataCache.getInstance().notifyPossibleChanges();
			GroupDataCache.getInstance().resetNotifications();
		}

		return true;
	}
}
