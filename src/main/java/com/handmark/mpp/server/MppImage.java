/*
 * Fetches an image in one of two ways. The four-argument constructor posts an image request to the
 * image servlet with the source url, size and format. The one-argument constructor targets a url
 * directly with posting turned off. ProcessResponse keeps the raw response bytes in Image without
 * decoding them.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;

import java.io.EOFException;

public class MppImage extends MppServerBase {
	
	private static final String TAG = "mpp:MppImage";
	
	private String mImageUrl = "";
	private String mImageFormat = "jpeg";
	private int mWidth = 0;
	private int mHeight = 0;

	private static final String PNG = "png";
	private static final String JPEG = "jpeg";
	private static final String ICON = "icon";

	private static final String URL = "url";
	private static final String IMAGEFORMAT = "if";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	

	private static final String ICON_PROTOCOL = "icon://";
	private static final String IM = "im";
	public byte[] Image = null;

	protected String TAG() {
		return TAG;
	}
	public MppImage(ISupportProgress iProgress, String url, int width, int height)
	{
		super(iProgress);
		mImageUrl = url;
		mWidth = width;
		mHeight = height;
		
		if (url.startsWith(ICON_PROTOCOL)) {
			// icon:// protocol
			mImageFormat = ICON;
		} else if (url.toLowerCase().contains(".png")) {
			mImageFormat = PNG;
		}

		
		SERVLET = "image?";
	}
	
	public MppImage(String url) {
		super(null);
		// No servlet or format is set here, and ConstructPOST returns null for an instance built
		// this way.
		mDo_post = false;
		mUrl = url;
	}
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = null;
		if (mDo_post) {
			strBuilder = new StringBuilder();
			strBuilder.append(super.ConstructPOST());
			addParam(strBuilder, "fmt", IM);
			addParam(strBuilder, "pw", AppSettings.getInstance().getPassword());
			addParam(strBuilder, URL, mImageUrl);
			addParam(strBuilder, WIDTH, "" + mWidth);
			addParam(strBuilder, HEIGHT, "" + mHeight);
			// For the icon format the kind of image travels only in the url, so no if parameter is
			// added.
			if (!mImageFormat.equals(ICON)) {
				addParam(strBuilder, IMAGEFORMAT, mImageFormat);
			}
			return strBuilder.toString();
		}
		return null;
	}
	
	public int getCallId()
	{
		return 306;
	}
	
	@Override
	protected void initialze_proxy() {
		
	}

	public boolean ProcessResponse() throws EOFException {
		Image = data;
		return true;
	}
}
