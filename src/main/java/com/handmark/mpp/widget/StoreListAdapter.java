/*
 * Lists store items, withholding ads from the parent's list build and inserting them afterwards.
 * The static getView reuses or inflates a store_item row, splits each title into name and price,
 * and shows the thumbnail or a placeholder until its bitmap is available.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.goal.R;

public class StoreListAdapter extends BaseItemsAdapter
{
	// Constants
	private final static String FORANDROID = "for Android";
	
	public StoreListAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		super.updateAvailableItems(bRefreshData, false);
		// Ads that are already loaded are inserted even when bInsertAds is false.
		if ((mAds.size() > 0) || bInsertAds)
			insertAds();
	}
	
	public static View getView(Object item, BaseItemsAdapter adapter, View convertView, int position)
	{
		BaseItem	nItem = (BaseItem)item;

		View			newView;
		// A recycled row is reused only if its root is a store_item; any other view is replaced by
		// a fresh inflation.
		if ((convertView != null) && (convertView.getId() == R.id.store_item))
			newView = convertView;
		else
			newView = adapter.mLayoutInflater.inflate(R.layout.store_item, null);
		
		TextView titleView = (TextView) newView.findViewById(R.id.title);
		TextView priceView = (TextView) newView.findViewById(R.id.price);

		// The text after the last space is shown as the price. "Chess for Android $2.99" becomes
		// "Chess  $2.99", which gives the title "Chess " and the price " $2.99". A title with no
		// space is shown whole, and the price text is cleared.
		String title = nItem.getTitle();
		title = title.replace(FORANDROID, "");
		int priceStart = title.lastIndexOf(" ");
		if (priceStart != -1)
		{
			priceView.setText(title.substring(priceStart));
			titleView.setText(title.substring(0, priceStart));
		}
		else
		{
			priceView.setText("");
			titleView.setText(title);
		}

		ImageView iView = (ImageView) newView.findViewById(R.id.image);
		// The image view is tagged with the item id, and the same id is handed to the thumbnail
		// below.
		iView.setTag(nItem.getId());
		Enclosure thumb = nItem.getThumbnail();
		if ((thumb != null))
		{
			Bitmap bitmap = thumb.getBitmap();
			if (bitmap != null)
				iView.setImageBitmap(bitmap);
			else
			{
				// Without a bitmap yet, the placeholder is shown and the adapter and this image
				// view are registered on the thumbnail as its image-ready listener, after
				// initHandler runs.
				if (adapter != null)
					adapter.initHandler();
				iView.setImageResource(R.drawable.thumb);
				thumb.setImageReadyListener(adapter, iView);
				thumb.setItemId(nItem.getId());
			}
		}
		else
		{
			// Items with no thumbnail keep the placeholder image.
			iView.setImageResource(R.drawable.thumb);
		}
		return newView;
	}
}
