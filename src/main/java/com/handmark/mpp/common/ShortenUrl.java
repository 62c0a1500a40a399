/*
 * Runnable that asks a URL-shortening web service for the short form of one URL and reports the
 * result through an optional listener. run sends the encoded long URL and walks the JSON reply
 * through results, then the entry keyed by the original URL, then its shortUrl field, storing the
 * outcome for geTinyUrl. A JSON parse error falls back to the original URL, while an empty reply
 * or a network error calls onUrlFailed. Listener callbacks run on whichever thread executes run.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenUrl implements Runnable {
	
	private static final String TAG = "mpp:ShortenUrl";

	private final String orgUrl;
	private String tinyUrl;
	private ShortenUrlListener urlListener = null;
	
	public static final String serviceApi = "http://api.bit.ly/shorten?version=2.0.1&login=YOUR_LOGIN&apiKey=YOUR_API_KEY&longUrl=";
	
	public interface ShortenUrlListener {
		public void onUrlReady(String url);
		public void onUrlFailed();
	}
	
	public ShortenUrl(final String url) {
		orgUrl = url;
		tinyUrl = "";
	}
	
	public void setUrlListener (ShortenUrlListener listener) {
		urlListener = listener;
	}
	
	public String geTinyUrl() {
		return tinyUrl;
	}

	public void run() {
		HttpRequest ps = new HttpRequest();
		try {
			int returnBytes;
			// URLEncoder.encode without a charset uses the platform's default encoding.
			returnBytes = ps.doRequest(serviceApi + URLEncoder.encode(orgUrl), false, null);
			if (returnBytes > 0) {
				tinyUrl = "";
				String result = new String(ps.data);
				try {
					JSONObject json = new JSONObject(result);
					Diagnostics.d(TAG, "<jsonobject>\n" + json.toString() + "\n</jsonobject>");
					
					result = json.get("results").toString();				  
					Diagnostics.d(TAG, "<jsonobject>\n" + result + "\n</jsonobject>");

					json = new JSONObject(result);
					// The results object is keyed by the exact long URL that was sent, so the
					// lookup uses orgUrl unencoded.
					result = json.get(orgUrl).toString();
					json = new JSONObject(result);
					tinyUrl = (String)json.get("shortUrl");
				} catch (JSONException e) {
					// Return original url if we had exception when we parse json data
					tinyUrl = orgUrl;
					Diagnostics.e(TAG, e);
				}
			  
				if (urlListener != null)  {
					if (tinyUrl != null) { 
						if (tinyUrl.length()  > 0) {
							urlListener.onUrlReady(tinyUrl);
							Diagnostics.d(TAG, tinyUrl);
						}
					}
					else {
						if (urlListener != null)
							urlListener.onUrlFailed();
						Diagnostics.w(TAG, "Shorten Url Failed.");
					}
				}
			}
			else {
				if (urlListener != null)
					urlListener.onUrlFailed();
				Diagnostics.w(TAG, "Shorten Url Failed.");
			}
		} catch (MalformedURLException e) {
			if (urlListener != null)
				urlListener.onUrlFailed();
			Diagnostics.e(TAG, e);
		} catch (IOException e) {
			if (urlListener != null)
				urlListener.onUrlFailed();
			Diagnostics.e(TAG, e);
		}
	}
}
