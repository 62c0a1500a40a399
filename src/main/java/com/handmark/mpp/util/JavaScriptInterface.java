/*
 * Object whose methods are called from a web page's script, carrying the hosting context and the
 * item being shown. openImageViewer maps a tapped image URL onto the item's enclosures and opens
 * the full image viewer at that image; the other methods only log or show a toast.
 */
package com.handmark.mpp.util;

import android.content.Context;
import android.widget.Toast;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;

public class JavaScriptInterface {
	
	private static final String TAG = "mpp:JavaScriptInterface";
	
    private Context mContext;
    private Object mItem = null;

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(Context c, Object item) {
        mContext = c;
        mItem = item;
    }

    /** Show a toast from the web page */
    public void showToast(String toast) {
		Diagnostics.d(TAG, "showToast");
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    
    public void openBrowser(String url) {
		Diagnostics.d(TAG, "openBrowser " + url);
    }
    
    public void openImageViewer(String imgurl) {
		Diagnostics.d(TAG, "openImageViewer " + imgurl);
		if (mItem instanceof BaseItem) {
			BaseItem story = (BaseItem) mItem;
			// An unknown URL is added as an "image-direct" enclosure, so the image viewer has an
			// entry for it and a position to open at.
			Enclosure enc = story.getEnclosureWithUrl(imgurl);
			if (enc == null) {
				enc = new Enclosure("image-direct", imgurl, story.getId());
				story.addEnclosure(enc);
			}
			
			int position = story.getImageEnclosurePosition(enc);
			// A position of 0 is not forwarded by viewFullImages.
			ContentUtils.viewFullImages(mContext, story.getBookmarkId(), story.getId(), position);
		}
    }
    
    public void onLoad() {
		Diagnostics.d(TAG, "onLoad");
    }
}
