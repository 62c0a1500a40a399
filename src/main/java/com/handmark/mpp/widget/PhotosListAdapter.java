/*
 * Renders photo rows in which the main text is the image's caption, with the title as a fallback,
 * plus an optional age and a saved marker. onItemClicked opens the full-image viewer for any
 * BaseItem. The static getView binds one row. It scales an already loaded bitmap to the view's
 * measured size. Otherwise it shows a loading image and registers the adapter as the image's
 * listener, keyed by the item id stored as the view's tag.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class PhotosListAdapter extends NewsItems1Adapter {
	private static final String TAG = "mpp:PhotosListAdapter";
	
	public PhotosListAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		// A noItemsStringId of 0 means none was supplied, so the photo-specific empty message is
		// used.
		super(ctx, bookmarkId, parent, noItemsStringId == 0 ? R.string.no_photos : noItemsStringId);
	}
	
	
	@Override
	public boolean onItemClicked(Object o) {
		boolean handled = false;
		if (o instanceof BaseItem) {
			ContentUtils.viewFullImages(mContext, o, this);
			handled = true;
		}
		return handled;
	}
	
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position) {
		BaseItem nItem = (BaseItem) item;

		View newView = null;
		if (convertView != null && convertView.getId() == R.id.photo_layout) {
			newView = convertView;
		} else {
			newView = adapter.mLayoutInflater.inflate(R.layout.photo_item, null);
		}
		
		// -- timestamp
		TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
		if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
			// Age is measured against the current time from new Date(), not against adapter.mNow.
			timestampView.setText(Utils.formatTimeSince(adapter.mContext, new Date().getTime(), nItem.getTimestampLong()));
			timestampView.setVisibility(View.VISIBLE);
		} else {
			timestampView.setVisibility(View.GONE);
		}
		
		// -- headline
		TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		String content = "";
		
		ImageView iView = (ImageView) newView.findViewById(R.id.headline_image);
		Drawable curDrawable = iView.getDrawable();
		if (curDrawable != null) {
			curDrawable.setCallback(null);
		}
		
		Enclosure thumb = nItem.getArticleImage();
		// The item id tag identifies which item an ImageView currently shows, so a late image load
		// can be matched to its row.
		iView.setTag(nItem.getId());
		if (thumb != null) {
			Bitmap bitmap = thumb.getBitmap();
			if (bitmap != null) {
				
				// A width or height of 0 means the view has not been laid out yet, and the bitmap
				// is then set unscaled.
				int width = iView.getWidth();
				int height = iView.getHeight();
				
				if ((width != 0) && (height != 0)) {

					int bw = bitmap.getWidth();
					int bh = bitmap.getHeight();
	
					Bitmap scaledBitmap = null;
					// Portrait bitmaps are scaled to the view's width and keep their aspect ratio.
					// For a 200x150 view, a 300x600 bitmap becomes 200x400. Landscape or square
					// bitmaps are scaled to the height instead, so 600x300 becomes 300x150. The
					// source bitmap is recycled after its scaled copy is set.
					if (bh > bw) {
						int w = width;
						int h = (int) ((bh / (double) bw) * width);
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
						iView.setImageBitmap(scaledBitmap);
						bitmap.recycle();
					} else {
						int h = height;
						int w = (int) ((bw / (double) bh) * height);
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
						iView.setImageBitmap(scaledBitmap);
						bitmap.recycle();
					}
					
				} else {
					iView.setImageBitmap(bitmap);				
				}
			} else {
				
				if (adapter != null) {
					// initHandler runs before the adapter is registered as the listener, so the
					// adapter is ready when the load completes.
					adapter.initHandler();
				}
				iView.setImageResource(R.drawable.photo_loading);
				iView.setTag(nItem.getId());
				// The adapter receives the callback with this ImageView. The image server bypass
				// setting and item id are set on the enclosure as well.
				thumb.setImageReadyListener(adapter, iView);
				thumb.setBypassImageServer(adapter.getBypassImageServer());
				thumb.setItemId(nItem.getId());
			}
			content = thumb.getContent();
		} else {
			iView.setImageResource(R.drawable.photo_loading);
			Diagnostics.w(TAG, "no image enclosure");
		}

		ImageView savedImage = (ImageView) newView.findViewById(R.id.story_saved);
		if (nItem.isSaved()) {
			savedImage.setVisibility(View.VISIBLE);
		} else {
			savedImage.setVisibility(View.GONE);
		}


		// An empty caption, which includes the case with no enclosure, falls back to the item
		// title. "<br/>" tags are then removed.
		if (content.length() == 0) {
			content = nItem.getTitle();
		}
	
		titleView.setText(content.replace("<br/>", ""));
		
		return newView;
	}
}
