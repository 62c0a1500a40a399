/*
 * Shows one store item as a detail page. The constructor inflates the store layout and wires the
 * click handlers. initialize then fills the title, price, text, thumbnail and up to two
 * screenshots from mStory once the superclass has set it up. Images that have no bitmap yet show a
 * placeholder and register this view as the Enclosure's listener; onImageReady hands an
 * UpdateScreen to the activity's UI thread, which swaps in the bitmap only if the ImageView's tag
 * still holds the current story id. When progress finishes, a posted task hides the activity's
 * progress indicator, refreshes the thumbnail and shows or hides the retry layout according to the
 * completion code.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

public class StoreView extends ItemView implements View.OnCreateContextMenuListener,
		Enclosure.ImageReadyListener {
	@Override
	public void onFinishedProgress(MppServerBase server, int completionCode) {
		super.onFinishedProgress(server, completionCode);
		// View.post queues the task on this view's UI thread, so the progress and visibility
		// changes in mFinishedProgressTask do not run in the caller's thread.
		post(mFinishedProgressTask);
	}

	private static final String TAG = "mpp:StoryView";

	private final TextView vText;
	private final ImageView vThumbImage;
	private final LinearLayout connErrLayout;
	private final ScrollView storyScroll;
	private final ImageView mFull1;
	private final ImageView mFull2;
	private String mPrice;
	private String mTitle;
	private static final String FORANDROID = "for Android";

	/**
	 * Both screenshot views share this handler and always open the full image viewer at index 0,
	 * whichever one was tapped.
	 */
	View.OnClickListener mOnClickFullImages = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContentUtils.viewFullImages(getContext(), mStory.getBookmarkId(),
					mStory.getId(), 0);
		}
	};

	/**
	 * Retry asks the superclass for the item details again; the outcome comes back through
	 * onFinishedProgress.
	 */
	View.OnClickListener mOnClickRetry = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			requestItemDetails();
		}
	};

	View.OnClickListener mOnClickBuy = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// An empty item link makes the buy button do nothing.
			if (mStory.getItemLink().length() != 0) {
				StringBuilder url = new StringBuilder();
				String link = mStory.getItemLink();

				if (link.startsWith("wap://"))
					link = link.replace("wap://", "http://");
				url.append(link);
				Utils.addParam(url, "mpp_id", AppSettings.getInstance()
						.getUser());
				Utils.addParam(url, "mppDN", Build.MODEL);
				Utils.addParam(url, "l", Configuration.getEdition());
				Utils.addParam(url, "r_id", Configuration
						.getProperty("wapStoreMenuLink.param-r_id"));

				// The phone number is sent both raw and hashed, and only when it is non-empty;
				// otherwise neither parameter is added.
				String phone = Configuration.getPhoneNumber();
				if (phone.length() > 0) {
					Utils.addParam(url, "phn", phone);
					Utils.addParam(url, "enc_phn", Utils.hashUnique(phone));
				}

				Diagnostics.d(TAG, "Story Buy link=" + url.toString());

				// A plain ACTION_VIEW intent with the built URL hands the purchase page to
				// whatever app handles the link.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url.toString()));
				getContext().startActivity(intent);
			}
		}
	};

	public StoreView(Context context) {
		this(context, null);
	}

	public StoreView(Context context, AttributeSet attrs) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		setLayoutParams(params);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's children children of this view,
		// which is why the findViewById calls below resolve.
		inflater.inflate(R.layout.store_content, this, true);

		vText = (TextView) findViewById(R.id.text);
		vThumbImage = (ImageView) findViewById(R.id.thumbnail);
		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		adLayout = (AdView) findViewById(R.id.ad_layout);
		storyScroll = (ScrollView) findViewById(R.id.store_scroll);
		mFull1 = (ImageView) findViewById(R.id.full1);
		mFull2 = (ImageView) findViewById(R.id.full2);
		mFull1.setOnClickListener(mOnClickFullImages);
		mFull2.setOnClickListener(mOnClickFullImages);
		// The retry wiring is guarded because the layout may lack the no-connection section; the
		// section starts hidden until a failed load shows it.
		if (connErrLayout != null) {
			connErrLayout.setVisibility(View.GONE);
			Button btnRetry = ((Button) connErrLayout
					.findViewById(R.id.retry));
			btnRetry.setOnClickListener(mOnClickRetry);
		}
		setClickable(true);
	}

	@Override
	public int getButtonBarContentId() {
		return R.layout.store_buttons;
	}

	@Override
	public void updateButtonBarButtons(View actionBar) {
		// The buy button lives in the bar inflated from getButtonBarContentId, not in this view's
		// own layout, so it is wired here.
		View buyBtn = actionBar.findViewById(R.id.store_buy);
		buyBtn.setOnClickListener(mOnClickBuy);
	}

	@Override
	public void initialize(final String bookmarkId, final String storyID,
			int selNdx, int totalcount) {
		Diagnostics.d(TAG, "init Story:" + mStory.getId());

		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		// Scrolling back to the top matters because a recycled view keeps the previous item's
		// scroll position.
		storyScroll.fullScroll(ScrollView.FOCUS_UP);
		
		if (mStory != null) {
			// Old bitmaps are cleared first so a reused view never briefly shows another story's
			// images.
			mFull1.setImageBitmap(null);
			mFull2.setImageBitmap(null);
			vThumbImage.setImageBitmap(null);

			// Tagging each ImageView with the story id lets UpdateScreen ignore images that arrive
			// after the view has moved on to a different story.
			mFull1.setTag(mStory.getId());
			mFull2.setTag(mStory.getId());
			vThumbImage.setTag(mStory.getId());

			TextView vTitle = (TextView) findViewById(R.id.title);
			TextView vPrice = (TextView) findViewById(R.id.price);

			// The price is taken as the text after the last space. For example, "Game for Android
			// 2.99" becomes "Game  2.99", giving mTitle "Game " and mPrice " 2.99". A title with
			// no space is kept whole as mTitle, with an empty mPrice.
			String title = mStory.getTitle().replace(FORANDROID, "");
			int priceStart = title.lastIndexOf(" ");
			if (priceStart < 0) priceStart = title.length();
			mPrice = title.substring(priceStart);
			mTitle = title.substring(0, priceStart);
			vTitle.setText(mTitle);
			vPrice.setText(mPrice);

			String item_text = mStory.getStoryText();
			// Only the text before the first "<br" tag is shown.
			int idx = item_text.indexOf("<br");
			if (idx != -1)
				item_text = item_text.substring(0, idx);
			vText.setText(item_text);

			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null)
					vThumbImage.setImageBitmap(bitmap);
				else {
					// The placeholder stays until the thumbnail's listener fires with the
					// downloaded bitmap.
					vThumbImage.setImageResource(R.drawable.thumb);
					thumb.setImageReadyListener(this, vThumbImage);
				}
			}

			int count = mStory.getImageCount();
			// Only the first two images are shown; a story with one image leaves mFull2 empty.
			if (count > 0) {
				ArrayList<Enclosure> images = mStory.getImages();
				Enclosure enclosure1 = images.get(0);
				setScreenShot(enclosure1, mFull1);
				if (count > 1) {
					Enclosure enclosure2 = images.get(1);
					setScreenShot(enclosure2, mFull2);
				}
			}
			mViewInitialized = true;
		}
	}

	/**
	 * When the bitmap is already there, the listener is cleared so no later callback overwrites
	 * the view. Otherwise a spinner is shown centred unscaled, and the real image is fitted once
	 * it arrives.
	 */
	private void setScreenShot(Enclosure enclosure, ImageView iView) {
		Bitmap image = enclosure.getBitmap();
		if (image != null) {
			iView.setImageBitmap(image);
			iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			enclosure.setImageReadyListener(null, null);
		} else {
			iView.setImageResource(R.drawable.spinner_black);
			iView.setScaleType(ImageView.ScaleType.CENTER);
			enclosure.setImageReadyListener(this, iView);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.story_image) {
			Context ctx = getContext();
			Activity activity = (Activity) ctx;
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.story_context_menu, menu);

			String caption = "";
			boolean bRemove = caption.length() == 0;
			if (bRemove)
				menu.removeItem(R.id.view_caption);
		}
	}

	class UpdateScreen implements Runnable {
		Enclosure enclosureItem;

		UpdateScreen(Enclosure item) {
			enclosureItem = item;

		}

		@Override
		public void run() {
			if (enclosureItem != null) {
				ImageView iView = (ImageView) enclosureItem.imageView;
				// The tag check skips the update when this ImageView now belongs to another story;
				// the listener then stays registered.
				if (iView != null && iView.getTag().equals(mStory.getId())) {
					Bitmap image = enclosureItem.getBitmap();
					if (image != null) {
						iView.setImageBitmap(image);
						iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						enclosureItem.setImageReadyListener(null, null);
					}
				}
			}
		}
	};

	@Override
	public void onImageReady(Enclosure item) {
		// The bitmap update is marshalled to the UI thread through the hosting Activity; with any
		// other Context the ready image is not applied.
		if (getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new UpdateScreen(item));
		}
	}

	@Override
	public void onImageError(Enclosure item, int errorcode) {
	}
	
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			Diagnostics.d(TAG, "Finished Progress:" + mStory.getId());
			// This cast assumes the hosting context is a BaseActivity.
			BaseActivity activity = (BaseActivity) getContext();
			if (activity != null) {
				activity.hideProgress();
			}
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null)
					vThumbImage.setImageBitmap(bitmap);
			}
			
			// Any completion code other than 200 shows the connection-error layout with its retry
			// button; 200 hides it.
			if(mCompletionCode != 200)
				connErrLayout.setVisibility(View.VISIBLE);
			else
				connErrLayout.setVisibility(View.GONE);
		}
	};	
}
