/*
 * Asks the server to resolve a video link into a playable URL and reads the answer back. The
 * constructor removes the user-agent part of the given URL. ConstructURL then appends the network
 * bandwidth class, the screen size in pixels, the configured user agent and the API version.
 * ProcessResponse parses the XML reply, which may be gzip-compressed, with an inner SAX handler.
 * That handler writes the outer object's mVideoUrl, isError and mResponse, so callers read the
 * result through getVideoUrl and the error fields after parsing.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Server API to request a video URL.<br/>
 */
public class MppVideo extends MppServerBase {
	private static final String TAG = "mpp:MppVideo";
	@Override
	protected String TAG() { return TAG; }

	public int getCallId() { return 318; }

	protected void initialze_proxy() { }

	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	private static final String EDGE = "edge";
	private static final String THREEG = "3g";
	private static final String WIFI = "wifi";
	private static final String BW = "bw";
	private static final String APIVER = "api_ver";
	private static final String EXPRESS_VERSION  = "7.0";

	/**
	 * Stays null until a parsed media element supplies a location, or until setVideoUrl is called.
	 */
	private String mVideoUrl=null;

	
	public MppVideo(ISupportProgress target, String url) {
		super(target);
		
		// Drop the user agent part of the URL, it is added again later.
		int pos=url.indexOf("ua=");
		// Everything from "ua=" onward is cut, including any parameters after it. For example
		// "v?id=5&ua=abc&x=1" becomes "v?id=5&", and the ua parameter is appended fresh in
		// ConstructURL.
		mUrl = (pos != -1) ? url.substring(0,pos ) : url;
	}
	
	
	public void setVideoUrl(String videoUrl) {mVideoUrl = videoUrl; }
	public String getVideoUrl() {return mVideoUrl; }
	

	protected String ConstructURL() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(mUrl);

		// The bandwidth class starts as edge and a UMTS, HSPA or LTE network raises it to 3g. The wifi check
		// runs last, so a connected wifi overrides both.
		String bw = "edge";
		Context ctx = Configuration.getApplicationContext();
		
		// Which kind of network is the phone on?
		TelephonyManager tMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		int netType = tMgr.getNetworkType();
		if (netType == TelephonyManager.NETWORK_TYPE_UMTS
				|| netType == TelephonyManager.NETWORK_TYPE_HSDPA
				|| netType == TelephonyManager.NETWORK_TYPE_HSUPA
				|| netType == TelephonyManager.NETWORK_TYPE_HSPA
				|| netType == TelephonyManager.NETWORK_TYPE_HSPAP
				|| netType == TelephonyManager.NETWORK_TYPE_LTE) {
			bw = "3g";
		}
		
		WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo info = wifi.getConnectionInfo();
			// An address of 0 means no IP has been assigned, so an enabled but unconnected wifi
			// radio leaves the cellular class in place.
			if (info != null && info.getIpAddress() != 0) {
				bw = WIFI;
			}
		}
		
		WindowManager wMgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// The metrics are filled from the default display, and their pixel width and height become
		// the w and h parameters below.
		wMgr.getDefaultDisplay().getMetrics(dm);

		// A "?" is added only when the base URL has no query yet, so the appended parameters still
		// form a query string. A URL trimmed at "ua=" already contains one.
		if (!mUrl.contains("?")) {
			strBuilder.append("?");
			
		}
		addParam(strBuilder, MppVideo.BW, bw);
		addParam(strBuilder, MppVideo.WIDTH, "" + dm.widthPixels);
		addParam(strBuilder, MppVideo.HEIGHT, "" + dm.heightPixels);

		// Get this from configuration
		addParam(strBuilder, "ua", Configuration.getUserAgent());

		// Express API	
		addParam(strBuilder, MppVideo.APIVER, MppVideo.EXPRESS_VERSION );

		return strBuilder.toString();
	}
	
	public boolean ProcessResponse() throws EOFException {
		try {
			InputStream stm;
			try {
				// The GZIPInputStream constructor reads the gzip header at once and throws
				// IOException when the bytes lack it, which is what selects the plain-stream
				// fallback.
				stm = new GZIPInputStream(new ByteArrayInputStream(data));
			} catch (IOException e) {
				// The response wasn't compressed
				stm = new ByteArrayInputStream(data);
			}

			// This logs the bytes exactly as received, before any decompression.
			String str = new String(data);
			Diagnostics.d("MPP Video response : ",str);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp;
			sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // Never resolve external entities
	        xr.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        myXmlHandler myXmlHandler = new myXmlHandler();
	        xr.setContentHandler(myXmlHandler);
	        xr.parse(new InputSource(stm));
	        stm.close();
	  
	        // The return value is true on success and on every failure below, so callers must test
	        // isError to tell them apart. An error element in the XML also sets isError while
	        // still reaching this line.
	        return true;
			
		} catch (SAXException e) {
			isError = true;
			Diagnostics.e(TAG, e);
			return true;
		} catch (ParserConfigurationException e) {
			isError = true;
			Diagnostics.e(TAG, e);
			return true;
		} catch (IOException e) {
			isError = true;
			Diagnostics.e(TAG, e);
			return true;
		} catch (Exception e) {
			isError = true;
			Diagnostics.e(TAG, e);
			return true;
		}
	}
	
	/**
	 * Records results directly on the enclosing MppVideo instance rather than returning them.
	 */
	private class myXmlHandler extends DefaultHandler {
		private static final String tagMessage = "media";
		private static final String tagError = "error";
		private static final String location = "location";
	    /**
	     * Holds the text of the current error element. It is created only when an error element
	     * opens.
	     */
	    StringBuilder error;
	    private boolean inError=false;

	    public myXmlHandler() {
	        super();
	    }

	      @Override 
	    public void startElement(String uri, String name, String qName, Attributes atts) {
	    	if (name.equals(tagMessage)) {
	    		// The location attribute becomes the video URL. With several media elements the
	    		// last one wins, and an element without the attribute sets the URL to null.
	    		mVideoUrl = atts.getValue(location);
	    		Diagnostics.d("MppVideo URL : ", mVideoUrl);
	    	} else if (name.equals(tagError)) {
	    		// An error element marks the request as failed and starts a fresh buffer that
	    		// characters fills.
	    		inError=true;
	    		MppVideo.this.isError = true;
	    		error = new StringBuilder();
	    	}
		}	
	    
	      @Override
	    public void endElement(String uri, String name, String qName) throws SAXException {
	    	// The collected error text becomes the response string. The null check covers a
	    	// closing error tag with no matching opening tag.
	    	if (name.equals(tagError) && error!=null) {
	    		Diagnostics.e(TAG, error.toString());
	    		mResponse=error.toString();
	    	}
	    	
	    }
	       
	    
	      public void characters(char ch[], int start, int length) {
	    	if (inError) {
	    		error.append(ch,start,length);
	    	}
	      }
	      
	    
	}
	
	
}
