/*
 * Shows one photo with an HTML-derived caption for an item. The enclosure comes from setEnclsoure
 * or, failing that, from the story's first image. initialize binds whatever bitmap is already
 * there. Otherwise it registers this view as the enclosure's image listener and shows a loading
 * placeholder. When the image arrives, onImageReady posts UpdateScreen through mHandler, and
 * UpdateScreen swaps in the bitmap and caption and unregisters the listener. Load success and
 * errors are also forwarded to the hosting ImageViewerActivity when that is the context.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.ContentUtils;

import java.util.ArrayList;

public class PhotoView extends ItemView implements Enclosure.ImageReadyListener {
	private final static String TAG = "mpp:PhotoView";  
	/**
	 * The enclosure being shown. It is set either from outside or lazily from the story's first
	 * image, and this view may be registered as its listener.
	 */
	private Enclosure mEnclosure = null;
	
	public PhotoView(Context context, AttributeSet attrs) {
		super(context);
		
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);

		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.image_layout, this, true);
	}
	
	public PhotoView(Context context)
	{
		this(context, null);
	}
	
	@Override
	public int getButtonBarContentId() {
		return -1;
	}

	@Override
	public void updateButtonBarButtons(View buttonBar)
	{
	}
	
	/**
	 * Before replacing the enclosure, the listener is detached from the old one so its late load
	 * callbacks no longer reach this view.
	 */
	public void setEnclsoure(Enclosure enc) {
		if(mEnclosure != null ){
			mEnclosure.setImageReadyListener(null,null);
		}
		mEnclosure = enc;
	}
	
	@Override
	public void initialize(String bookmarkId, String itemId, int selNdx, int totalcount) {
		// With a preset enclosure, the story is looked up by the enclosure's own item id, and
		// selNdx is passed as -1 instead of the caller's index.
		if(mEnclosure != null ) {
			itemId = mEnclosure.getItemId();
			selNdx = -1;
		}
			
		super.initialize(bookmarkId, itemId, selNdx, totalcount);

		if (mStory == null) {
			return;
		} else {
			Diagnostics.d(TAG, "init Item:" + mStory.getId());
		}
		
		// Only in this fallback path does tapping the view open the full image viewer. It starts
		// at index 0, matching images.get(0).
		if ( mEnclosure == null) {
			ArrayList<Enclosure> images = mStory.getImages();
			if (images == null || images.size() == 0) {
				Diagnostics.d(TAG, "no image to show");
				return;
			}
			mEnclosure = images.get(0);
			
			setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentUtils.viewFullImages(getContext(), mBookmark, mStory.getId(), 0);
				}
			});
		}
		
		if (mEnclosure != null)	 {
			// The tag combines the enclosure id and item id, for example "5:abc" for id 5 and item
			// "abc".
			setTag(mEnclosure.getID() + ":" + mEnclosure.getItemId());
	
			ImageView iView = (ImageView) findViewById(R.id.image);
			TextView tView = (TextView) findViewById(R.id.caption);
			
			Drawable curDrawable = iView.getDrawable();
			if (curDrawable != null) {
				// Clearing the old drawable's callback detaches it from this ImageView before a
				// new image replaces it.
				curDrawable.setCallback(null);
			}
			
			Drawable bkDrawable = tView.getBackground();
			if (bkDrawable != null) {
				// Drawable alpha ranges from 0 to 255, so 170 leaves the caption background about
				// two thirds opaque.
				bkDrawable.setAlpha(170);
			}
			
			Bitmap image = mEnclosure.getBitmap();
			if (image != null) {
				iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iView.setImageBitmap(image);
				String caption = mEnclosure.getContent();
				if (caption.length() > 0) {
					// Html.fromHtml followed by toString drops markup and keeps only the plain
					// caption text.
					tView.setText(Html.fromHtml(caption).toString());
				} else {
					tView.setText("");
				}
			} else {
				mEnclosure.setImageReadyListener(this, this);
				iView.setImageResource(R.drawable.photo_loading);
				iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				tView.setText(R.string.loading);
				tView.setVisibility(View.VISIBLE);
			}
		}
		mViewInitialized = true;
	}
	
	@Override
	public void onImageReady(Enclosure item) {
		// The bitmap is applied inside UpdateScreen, posted through mHandler, rather than on the
		// callback's own call stack.
		mHandler.post(new UpdateScreen());
		Context context = getContext();
		if (context instanceof ImageViewerActivity) {
			((ImageViewerActivity) context).onSlideAvailable(item);
		}
	}
	
	@Override
	public void onImageError(Enclosure item, int errorcode) {		
		Context context = getContext();
		if (context instanceof ImageViewerActivity) {
			((ImageViewerActivity) context).onSlideError(item);
		}
	}
	
	class UpdateScreen implements Runnable {
		@Override
		public void run() {
			// If the bitmap is still null here, nothing changes and the listener stays registered
			// for a later callback.
			Bitmap image = mEnclosure.getBitmap();
			if (image != null) {
				ImageView iView = (ImageView) findViewById(R.id.image);
				iView.setImageBitmap(image);
				iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mEnclosure.setImageReadyListener(null, null);
				
				String caption = mEnclosure.getContent();
								
				TextView tView = (TextView) findViewById(R.id.caption);
				if (caption.length() > 0) {
					tView.setText(Html.fromHtml(caption).toString());
				} else {
					tView.setText("");
				}
			}
		}
	}
}
