/*
 * Talks to the ad server in one of two modes chosen by the constructor: fetching an ad, or
 * reporting a view or click back. ConstructPOST builds the request parameters on top of the base
 * ones. For a fetch it adds screen size, product, user agent and device id; for a report it adds
 * the report string and a timestamped event type. ProcessResponse gunzips the reply and runs
 * myXmlHandler over it, which writes the ad's lifetime, end stamp, image, link, texts, audit and
 * report values into the public fields that callers read afterwards.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppAdvertisement extends MppServerBase {

	private static final String TAG = "mpp:MppAdvertisement";
	
	/**
	 * Prefixes for the type parameter; the event time is appended after the comma.
	 */
	private static final String view = "view,";
	private static final String click = "click,";
	private static final String NOAD = "noad";
	private static final String REPORT = "report";
	private static final String ADTYPE = "type";
	private static final String PRODUCTID = "productid";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	private static final String ADTAB = "tab";
	private static final String UDID = "udid";

	@Override
	public int getCallId() {
		return 312;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

    @Override
    protected void initialze_proxy() {}
    
	/**
	 * Ad lifetime in milliseconds, taken from the ttl attribute of <ads>; it stays 0 if none is
	 * given.
	 */
	public long mTTL = 0;
	public String mTimeStamp = "";

	public String mImage = "";
	public String mLink = "";
	public String mText = "";
	public String mAltText = "";
	public String mAudit = "";
	public String mReport = "";
	
	public String AdReport = "";
	/**
	 * -1 marks an ad fetch; 0 reports a view and any other value reports a click.
	 */
	public int AdReportType = -1;
	public String AdTab = "";
	
	public MppAdvertisement(final String adTab) {
		AdTab = adTab;
		SERVLET = "adserver/ads?";
		mAppendClient = false;
	}
	
	/**
	 * Report mode: report is sent back as the report parameter, and reportType picks view or
	 * click.
	 */
	public MppAdvertisement (final String report, final int reportType, final String adTab) {
		AdReport = report;
		AdReportType = reportType;
		AdTab = adTab;
		SERVLET = "adserver/ads?";
		mAppendClient = false;
	}

	//
	//    Overriding ConstructPOST
	//
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder(); 

		strBuilder.append(super.ConstructPOST());

		addParam(strBuilder, "l", Configuration.getEdition());
		if (AdTab.length() > 0) addParam(strBuilder, ADTAB, AdTab);

		// Report mode adds noad=1, the report text and the event type instead of the device
		// details.
		if (AdReportType != -1) {
			//send back report
			addParam(strBuilder, NOAD, "1");
			addParam(strBuilder, REPORT, AdReport);

			Date dt = new Date();

			// Date counts years from 1900 and months from 0, hence the offsets; fields are
			// zero-padded (minute 5 gives 05), and seconds are always written as 00.
			String dtFmt = 	String.format("%d-%02d-%02dT%02d:%02d:00", 
					dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(), dt.getHours(), dt.getMinutes()); 

			if (AdReportType == 0) {
				addParam(strBuilder, ADTYPE, view + dtFmt);
			} else {
				addParam(strBuilder, ADTYPE, click + dtFmt);
			}
		} else {
			// Fetch mode describes the device: screen width and height in pixels from the default
			// display, plus the product id when set, the user agent and the device id.
			WindowManager wMgr = (WindowManager)Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);		    
			final DisplayMetrics dm = new DisplayMetrics();
			wMgr.getDefaultDisplay().getMetrics(dm);
	
			String productid = AppSettings.getInstance().getProductid();
			if(productid.length() > 0) addParam(strBuilder, PRODUCTID, productid);
			addParam(strBuilder, WIDTH, "" + dm.widthPixels);
			addParam(strBuilder, HEIGHT, "" + dm.heightPixels);
			addParam(strBuilder, "ua", Configuration.getUserAgent());
			addParam(strBuilder, UDID, Configuration.getDeviceID());
		}
		
		return strBuilder.toString();
	}

    /**
     * Any failure while unzipping or parsing is only logged and the method still returns true, so
     * fields filled before the failure keep their values and the rest keep their defaults.
     */
    @Override
	public boolean ProcessResponse() throws EOFException {
		try {
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
            GZIPInputStream gs = new GZIPInputStream(stm);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			myXmlHandler handler = new myXmlHandler();			
			xr.setContentHandler(handler);
			xr.parse(new InputSource(gs));
			gs.close();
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

	//xml handling
	private class myXmlHandler extends DefaultHandler {
		private static final String tagAd = "ad";
		private static final String tagAds = "ads";
		private static final String tagImage = "img";
		private static final String tagLink = "link";
		private static final String tagText = "text";
		private static final String tagAltText = "alttext";
		private static final String tagAudit = "audit";
		private static final String tagReport = "report";
		private static final String tagError = "error";
		
		private static final String attrTTL = "ttl";
		private static final String attrEnd = "end";
		private static final String attrSrc = "src";
		
		/**
		 * Each flag marks an open text element. characters() appends to the builder of the first
		 * flag that is set, and endElement copies that builder into the outer field.
		 */
		private boolean inLink = false;
		private boolean inText = false;
		private boolean inAltText = false;
		private boolean inAudit = false;
		private boolean inReport = false;
		private boolean inError = false;
		
		StringBuilder currentError = new StringBuilder();
		public StringBuilder mLinkBuilder = new StringBuilder();
		public StringBuilder mTextBuilder = new StringBuilder();
		public StringBuilder mAltTextBuilder = new StringBuilder();
		public StringBuilder mAuditBuilder = new StringBuilder();
		public StringBuilder mReportBuilder = new StringBuilder();
		
		public myXmlHandler() {
		}

		// ===========================================================
		// Methods
		// ===========================================================
		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			if (name.equals(tagAds)) {
//				<ads ttl="300">
				String ttlValue = atts.getValue(attrTTL);
				if (ttlValue != null) {
					// Seconds to milliseconds: ttl="300" gives 300000.
					mTTL = Utils.ParseInteger(ttlValue) * 1000;
				}
			} else if (name.equals(tagAd)) {
//				<ad>
				mTimeStamp = atts.getValue(attrEnd);
			} else if (name.equals(tagImage)) {
//				<img src="..." />
				mImage = atts.getValue(attrSrc);
			} else if (name.equals(tagLink)) {
//				<link>
				inLink = true;
			} else if (name.equals(tagText)) {
//				<text>
				inText = true;
			} else if (name.equals(tagAltText)) {
//				<alttext>
				inAltText = true;
			} else if (name.equals(tagAudit)) {
//				<audit>
				inAudit = true;
			} else if (name.equals(tagReport)) {
//				<report>
				inReport = true;
			} else if (name.equals(tagError)) {
				// Error text is collected only to be logged when </error> arrives; it does not
				// change the return value.
				inError = true;
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {			
			// Text may arrive over several characters() calls, so the value is taken only at the
			// closing tag.
			if (name.equals(tagLink)) {
//				</link>
				mLink = mLinkBuilder.toString();
				inLink = false;
			} else if (name.equals(tagText)) {
//				</text>
				mText = mTextBuilder.toString();
				inText = false;
			} else if (name.equals(tagAltText)) {
//				</alttext>
				mAltText = mAltTextBuilder.toString();
				inAltText = false;
			} else if (name.equals(tagAudit)) {
//				</audit>
				mAudit = mAuditBuilder.toString();
				inAudit = false;
			} else if (name.equals(tagReport)) {
//				</report>
				mReport = mReportBuilder.toString();
				inReport = false;
			} else if (name.equals(tagError)) {
				Diagnostics.e(TAG, currentError.toString());
				inError = false;
			}
		}

		/**
		 * Each chunk goes to one builder only; if several flags are set, as with nested elements,
		 * the order of these checks decides which.
		 */
		@Override
		public void characters(char ch[], int start, int length) {
			if (inLink) {
				mLinkBuilder.append(ch, start, length);
			} else if (inText) {
				mTextBuilder.append(ch, start, length);
			} else if (inAltText) {
				mAltTextBuilder.append(ch, start, length);
			} else if (inAudit) {
				mAuditBuilder.append(ch, start, length);
			} else if (inReport) {
				mReportBuilder.append(ch, start, length);
			} else if (inError) {
				currentError.append(ch, start, length);
			}
		}
	}    
}
