/*
 * Renders a headline row with a title, author, age, thumbnail, paid marker and saved marker,
 * reusing NewsItems1Adapter behaviour. The static getView fills a recycled or newly inflated row.
 * onImageReady handles a thumbnail that finishes loading later. Both paths size the thumbnail to
 * 60 dp square, so a late image gets the same size as one that was ready when the row was bound.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

public class NewsItems7Adapter extends NewsItems1Adapter {

	public NewsItems7Adapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	@Override
	protected void onImageReady(View view, Bitmap bitmap) {
		ImageView imageView = (ImageView)view;
		android.widget.RelativeLayout.LayoutParams lParams = (android.widget.RelativeLayout.LayoutParams)imageView.getLayoutParams();
		lParams.height = Utils.getPixels(mContext, 60);
		lParams.width = Utils.getPixels(mContext, 60);
		imageView.setLayoutParams(lParams);
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	public static View getView(BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
		View newView = null;
		// A recycled row is reused only if its root id matches news_items_7_layout; otherwise a
		// new one is inflated.
		if (convertView != null && convertView.getId() == R.id.news_items_7_layout)
			newView = convertView;
		else
			newView = adapter.mLayoutInflater.inflate(R.layout.news_items_7, null);

		// -- headline
		TextView titleView = (TextView) newView.findViewById(R.id.headline_title);
		String age = "";
		// Read items use the normal typeface and unread items use bold.
		if (nItem.isStoryRead()) {
			titleView.setTypeface(Typeface.DEFAULT);
		} else {
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		titleView.setText(nItem.getTitle());
		
		// -- author/timestamp
		TextView authorView = (TextView) newView.findViewById(R.id.headline_author);
		String author = nItem.getAuthor();
		// Age appears only when headline age is enabled and the item is dated. With an author it
		// uses the abbreviated format to leave room for the author text; without one it uses the
		// full format and the author field is cleared.
		if ((author != null) && (author.length() > 0)) {
			if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
				age = Utils.formatTimeSinceAbbreviated(adapter.mContext, adapter.mNow, nItem.getTimestampLong());
			}
			authorView.setText(author);
		} else {
			if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
				age = Utils.formatTimeSince(adapter.mContext, adapter.mNow, nItem.getTimestampLong());
			}
			authorView.setText("");
		}

		TextView timestampView = (TextView) newView.findViewById(R.id.headline_timestamp);
		timestampView.setText(age);
				
		// -- thumbnail
		ThumbnailImageView iView = (ThumbnailImageView) newView.findViewById(R.id.headline_image);

		Enclosure thumb = nItem.getThumbnail();
		
		// With a thumbnail the view is forced to 60 dp square before loading starts. Without one
		// it is reset to WRAP_CONTENT and given the onebyone image. It is then made INVISIBLE
		// rather than GONE, so it still takes part in the RelativeLayout.
		if (thumb != null) {
			android.widget.RelativeLayout.LayoutParams lParams = (android.widget.RelativeLayout.LayoutParams)iView.getLayoutParams();
			lParams.height = Utils.getPixels(adapter.mContext, 60);
			lParams.width = Utils.getPixels(adapter.mContext, 60);
			iView.setLayoutParams(lParams);
			iView.setVisibility(View.VISIBLE);
			iView.setThumbnail(adapter, nItem, 0);
		} else {
			android.widget.RelativeLayout.LayoutParams lParams = (android.widget.RelativeLayout.LayoutParams)iView.getLayoutParams();
			lParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			iView.setLayoutParams(lParams);
			iView.setImageResource(R.drawable.onebyone);
			iView.setVisibility(View.INVISIBLE);
		}
		
		if (nItem.isPaid()) {
			newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
		} else {
			newView.findViewById(R.id.key).setVisibility(View.GONE);
		}

		View savedImage = newView.findViewById(R.id.story_saved);
		// The saved marker is looked up defensively because findViewById may return null. When
		// present, it is kept INVISIBLE rather than GONE for unsaved items, so its space stays.
		if (savedImage != null) {
			if (nItem.isSaved())
				savedImage.setVisibility(View.VISIBLE);
			else
				savedImage.setVisibility(View.INVISIBLE);
		}
		
		return newView;
	}

}
