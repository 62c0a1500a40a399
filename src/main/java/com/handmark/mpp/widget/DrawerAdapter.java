/*
 * Lists a copy of the navigator adapter's items for the category drawer. getView takes a row's
 * label from a Group and its icon from a Bookmark. When an icon is not loaded yet, the adapter
 * registers itself as that icon's listener. onImageReady then redraws all rows on the handler's
 * thread, and getView picks up the loaded bitmap.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

/**
 * Rows of the category drawer: the groups the navigator offered when the drawer was set up, each
 * with its label and, once loaded, its icon.
 */
public class DrawerAdapter extends BaseAdapter implements Enclosure.ImageReadyListener {

	private final Context mContext;
	/**
	 * Filled once in the constructor. Later changes to the navigator adapter show only when a new
	 * DrawerAdapter is built.
	 */
	private final ArrayList<Object> mItems = new ArrayList<Object>();
	/**
	 * Bound to the looper of the thread that builds the adapter. onImageReady uses it to get back
	 * to that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * A null navigator adapter gives an empty drawer.
	 */
	public DrawerAdapter(Context context, NavigatorAdapter adapter) {
		mContext = context;
		if (adapter != null) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				mItems.add(adapter.getItem(i));
			}
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		// An out-of-range position gives null, which getView draws as an empty label with no icon.
		return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View newView;
		// Only a recycled view whose id is browse_group is reused; any other view is replaced by a
		// fresh inflation.
		if (convertView != null && convertView.getId() == R.id.browse_group) {
			newView = convertView;
		} else {
			newView = LayoutInflater.from(mContext).inflate(R.layout.group_list_item, null);
		}
		Object item = getItem(position);
		TextView label = (TextView) newView.findViewById(R.id.group_title);
		label.setText((item instanceof Group) ? ((Group) item).Label : "");

		// The icon area shows only once the bookmark's icon is loaded; a later load redraws the rows.
		View imageLayout = newView.findViewById(R.id.group_image_layout);
		// Hidden first, because a reused row may still show the icon of the item it drew before.
		imageLayout.setVisibility(View.GONE);
		Enclosure icon = (item instanceof Bookmark) ? ((Bookmark) item).getDefaultIcon() : null;
		if (icon != null) {
			ImageView imageView = (ImageView) newView.findViewById(R.id.group_image);
			int pixels = Utils.getPixels(mContext, 30);
			icon.setImageSize(pixels, pixels);
			Bitmap bitmap = icon.getBitmap();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageLayout.setVisibility(View.VISIBLE);
			} else {
				// No bitmap yet: the icon area stays hidden and this adapter is told when the
				// image is ready.
				icon.setImageReadyListener(this, imageView);
			}
		}
		return newView;
	}

	public void onImageReady(final Enclosure item) {
		mHandler.post(new Runnable() {
			public void run() {
				// The listener is cleared so this enclosure is not reported again.
				// notifyDataSetChanged then makes getView run again, and it finds the bitmap.
				item.setImageReadyListener(null, null);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * A failed load is ignored, so that row's icon area stays hidden.
	 */
	public void onImageError(Enclosure item, int errorcode) {
	}
}
