/*
 * Image view for list rows that shows an item's thumbnail, its full article image for
 * NewsItems4Adapter, or a category, feed or default placeholder when no bitmap is loaded. When the
 * bitmap is still pending, setThumbnail registers the adapter as the enclosure's image-ready
 * listener with this view and tags itself with the item id. onImageReady scales a full article
 * image down to the view size and recycles the source unless it is shown directly.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class ThumbnailImageView extends ImageView {
	
	private final static String TAG = "mpp:ThumbnailImageView";

	public ThumbnailImageView(Context context) {
		super(context);
	}
	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns true only when a bitmap was already available and displayed; false means a
	 * placeholder is shown or the view is hidden.
	 */
	public boolean setThumbnail(BaseItemsAdapter adapter, BaseItem nItem, int resThumb) {
		boolean bUseFullImage = false;
		boolean ret = false;
		
		// The item id tag lets the adapter's image callback recognise whether this view still
		// shows the same item.
		setTag(nItem.getId());
		if (adapter instanceof NewsItems4Adapter) {
			bUseFullImage = true;
		}
		if (resThumb==0) resThumb=R.drawable.thumb;
		Enclosure thumb;
		if (bUseFullImage)
			thumb = nItem.getArticleImage();
		else if (!AppSettings.getInstance().getDownloadImages())
			thumb = null;
		else
			thumb = nItem.getThumbnail();
		Drawable drawable = this.getDrawable();
	    if (drawable != null) {
			// Detaching the old drawable's callback stops it from invalidating this view after
			// being replaced.
			drawable.setCallback(null);
	    }
		if (thumb != null) {
			Bitmap bitmap = thumb.getBitmap();
			thumb.setItemId(nItem.getId());
			// Bitmap not loaded: show a category drawable or placeholder and register for the
			// image-ready callback, with the adapter's image-server bypass setting when there is
			// an adapter.
			if (bitmap == null) {
				if ((adapter!=null) && adapter.getDisplayCatImages()) {
				    Drawable d = Utils.getDrawableFromCategory(getContext(), nItem.getFeedId(), true);
				    if (d != null) {
				    	setImageDrawable(d);
				    } else {
				    	setImageResource(resThumb);
				    }
					adapter.initHandler();
				    thumb.setImageReadyListener(adapter, this);
	        	    thumb.setBypassImageServer(adapter.getBypassImageServer());
				} else {
					if (adapter instanceof NewsItems4Adapter) {
						setImageResource(R.drawable.photo_loading);
					} else {
						setImageResource(resThumb);
					}
					if (adapter!=null) {
						adapter.initHandler();
					}
					thumb.setImageReadyListener(adapter, this);
					if (adapter!=null) {
						thumb.setBypassImageServer(adapter.getBypassImageServer());
					}
				}
				setVisibility(View.VISIBLE);
			} else {
				if (bUseFullImage) {
					onImageReady(this, bitmap);
				} else {
					setImageBitmap(bitmap);
				}
				ret = true;
			}
		} else {
			if ((adapter!=null) && adapter.getDisplayCatImages()) {
			    Drawable d = Utils.getDrawableFromCategory(getContext(), nItem.getFeedId(), true);
			    if (d != null) {
			    	setImageDrawable(d);
			    } else if (nItem.isFeed()) {
			    	setImageResource(R.drawable.rss_thumb);
			    } else {
					setImageResource(resThumb);
				}
			    setVisibility(View.VISIBLE);
			}
	    	else if (nItem.isNoThumb()) {
			    setVisibility(View.GONE);
			} else if (nItem.isFeed()) {
				setImageResource(R.drawable.rss_thumb);
				setVisibility(View.VISIBLE);
			} else {
				setImageResource(resThumb);
				setVisibility(View.VISIBLE);
			}
		}
		return ret;
	}
    /**
     * Scales the bitmap to the view's current size, or to its own size if the view is not laid
     * out, then to 75% on non-tablet layouts, and only downsizes; e.g. a 400x800 bitmap in an
     * unmeasured view becomes 300x600 and the original is recycled, while one not smaller in both
     * dimensions is shown unchanged and kept.
     */
    protected void onImageReady(ImageView imageView, Bitmap bitmap) {
    	
		boolean isLargeDevice = Configuration.isTabletLayout();
    	int bw = bitmap.getWidth();
    	int bh = bitmap.getHeight();
    	int width = imageView.getWidth();
    	int height = imageView.getHeight();

    	int w = width;
    	int h = height;
    	boolean bRecycle = true;
    	
	    try {
	    	if ((width==0)||(height==0)) {
		    	width=bw;
		    	height=bh;
		    }
	    	
	    	if (bh>bw) {
	    		// Portrait
	    		if (width == 0)
	    			width = (int)(bw * 0.50);
	    		w = width;
	    		h = (int)(((double)bh / bw) * width);
	    		
		    	if (!isLargeDevice) {
			    	w*=.75;
			    	h*=.75;
		    	}
				if ((h<bh) && (w<bw)) {
					Bitmap smaller =  Bitmap.createScaledBitmap(bitmap, w, h, true);
					imageView.setImageBitmap(smaller);
				} else {
					imageView.setImageBitmap(bitmap);
					bRecycle = false;
				}
	    	} else {
	    		// Landscape
	    		if (height == 0)
	    			height = (int)(bh * 0.50);
	    		h = height;
	    		w = (int)(((double)bw / bh) * height);
	    		
		    	if (!isLargeDevice) {
		    		w *= .75;
		    		h *= .75;
		    	}
				if ((h<bh) && (w<bw)) {
					Bitmap smaller =  Bitmap.createScaledBitmap(bitmap, w, h, true);
					imageView.setImageBitmap(smaller);
				} else {
					imageView.setImageBitmap(bitmap);
					bRecycle = false;
				}
	    	}
    	} catch (OutOfMemoryError e) {
			Diagnostics.e(TAG, e);
			System.gc();
    	} finally {
    		// Runs even after out-of-memory, so the source bitmap is recycled unless it was set on
    		// the view directly.
    		if (bRecycle) {
    			bitmap.recycle();
    		}
    	}
    }
}
