/*
 * Shows one story as a page, with its title, timestamp, author, text, paid-content controls and an
 * optional thumbnail, and wraps the opening text beside that thumbnail. initialize fills the
 * views, and when a thumbnail or article image bitmap is not ready yet it registers this view as
 * the image listener. onImageReady then posts mUpdateStoryImage, which shows the thumbnail and
 * raises mStorySplitRequired. dispatchDraw consumes that flag after layout: wrapStory computes
 * mStoryBreakIdx from measured widths, and storySplit divides the text between vPartialText and
 * vText. For call 316, onFinishedProgress reports the view and posts mFinishedProgressTask to
 * redisplay the story and show or hide the connection error layout.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class StoryView1 extends StoryView implements
		View.OnCreateContextMenuListener, Enclosure.ImageReadyListener {
	
	public StoryView1(Context context) {
		this(context, null);
	}

	public StoryView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected int getContentViewLayout() {
		return R.layout.story_content;
	}



	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the story image gets this menu; long presses on any other view return before
		// inflating anything.
		if (v.getId() != R.id.story_image)
			return;
		Context ctx = getContext();
		// The cast requires the hosting context to be an Activity, which also supplies the menu
		// inflater.
		Activity activity = (Activity) ctx;
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.story_context_menu, menu);
		Enclosure imgEnclosure = mStory.getArticleImage();

		String caption = "";
		// Without an available article image, the zoom and slide-show items are removed; otherwise
		// the zoom item's title follows mDisplayFullImage.
		if (imgEnclosure == null || !imgEnclosure.isImageAvailable()) {
			menu.removeItem(R.id.zoom_image);
			menu.removeItem(R.id.slide_show);
		} else {
			MenuItem slideItem = menu.findItem(R.id.zoom_image);
			if (slideItem != null) {
				slideItem
						.setTitle(mDisplayFullImage ? R.string.zoom_out : R.string.zoom_in);
			}
			menu.setHeaderIcon(R.drawable.zoom_in);
		}
		if (imgEnclosure != null)
			caption = imgEnclosure.getContent();
		// The caption stays empty when there is no enclosure, so the view-caption item is also
		// removed in that case.
		if (caption.length() == 0) { // hide view caption menu
			menu.removeItem(R.id.view_caption);
		}
	}

	/**
	 * Called after the specified server call has finished
	 * 
	 * @param server
	 *            The server call that finished
	 * @param completionCode
	 *            The completion code of the call
	 */
	public void onFinishedProgress(MppServerBase server, int completionCode) {
		super.onFinishedProgress(server, completionCode);
		int id = server.getCallId();
		Diagnostics.d("mpp:StoryView", Integer.toString(id));
		// Only call id 316 gets extra handling here; every other call goes through the superclass
		// alone.
		switch (id) {
		// handle the return depending on the call ID
		case 316:
			if (getContext() instanceof ItemViewerActivity) {
				ItemViewerActivity activity = (ItemViewerActivity) getContext();
				// Inside the item viewer, only the page currently shown reports views, so pages
				// kept alongside it do not count as viewed.
				if (activity.getCurrentView().equals(this)) {
					mStory.reportViews();
				}
			} else
				mStory.reportFullStoryView();
			// Posting defers the view updates to this view's UI-thread message queue.
			post(mFinishedProgressTask);
			break;
		}

	}

	public void onImageReady(Enclosure item) {
		// The listener is cleared before the refresh is posted, so this enclosure does not notify
		// this view again.
		item.setImageReadyListener(null, null);
		post(mUpdateStoryImage);
	}
	/**
	 * Image errors are ignored, so the thumbnail area keeps whatever visibility it already has.
	 */
	public void onImageError(Enclosure item, int errorcode) {
	}
	final Runnable mUpdateStoryImage = new Runnable() {

		public void run() {
			Diagnostics.d("mpp:StoryView", "mUpdateStoryImage:" + mStory.getTitle());
			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					setThumbnail(bitmap);
					// The text cannot be split until layout reflects the new thumbnail, so the
					// split is requested for the next dispatchDraw.
					mStorySplitRequired = true;
				}
			}
		}
	};
	final Runnable mFinishedProgressTask = new Runnable() {

		public void run() {
			Diagnostics.d("mpp:StoryView", "Finished Progress:" + mStory.getId());
			BaseActivity activity = (BaseActivity) getContext();
			if (activity != null) {
				activity.hideProgress();
			}
			// get the story text and image, only if image downloading is
			// enabled, not in no Image mode
			if (mStory.isNoImage() || !AppSettings.getInstance().getDownloadImages()) {
				//no story Image and space allocated for the images
				storyImgLayout.setVisibility(View.GONE);
				// With images off or a no-image story, the whole text goes into vText.
				vText.setText(mStory.getStoryText());
			} else {
				Enclosure thumb = mStory.getThumbnail();
				Bitmap bitmap = null;
				if (thumb != null) {
					bitmap = thumb.getBitmap();	
					if (bitmap != null) {
						setThumbnail(bitmap);
					}else{
						// The listener is this page, so a late image refreshes this page's
						// thumbnail.
						thumb.setImageReadyListener(StoryView1.this, null);
						storyImgLayout.setVisibility(View.GONE);
						vText.setText(mStory.getStoryText());
					}
				}
				Enclosure imgEnclosure = mStory.getArticleImage();
				if (imgEnclosure != null && imgEnclosure.isImageAvailable()) {
					vZoom.setVisibility(View.VISIBLE);
					vThumbImage.setOnClickListener(mOnClickZoom);
				}
				// show story text
				String text = mStory.getStoryText();
				// Text from mStoryBreakIdx onward goes to the main view; an index of 0 puts the
				// whole story there.
				vText.setText(text.substring(mStoryBreakIdx, text.length()));
				
				if (bitmap != null) {
					Diagnostics.d("mpp:StoryView", "Finished Progress Thumbnail > 0:" + mStory.getId());	
					mStorySplitRequired = true;
					// The split is requested again so that wrapStory recomputes the break index
					// for the shown thumbnail.
					vPartialText.setText(text.substring(0, mStoryBreakIdx));
				}
			}

			// Any completion code other than 200 shows the connection error layout.
			if (mCompletionCode != 200) {
				connErrLayout.setVisibility(View.VISIBLE);
			} else {
				connErrLayout.setVisibility(View.GONE);
			}
		}
	};

	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The flag is cleared before storySplit runs, so the redraw caused by its setText calls
		// does not trigger another split.
		if (mStorySplitRequired) {
			mStorySplitRequired = false;
			storySplit();
		}
	}
	
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		Diagnostics.d("mpp:StoryView", "init Item:" + mStory.getId());
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
    	// The view can be reused for another story, so scrolling and per-story state are reset
    	// before the new content is filled in.
    	storyScroll.fullScroll(View.FOCUS_UP);
		if (mFullImage != null) {
			// The previous story's full image is recycled to free its pixel memory before the
			// reference is dropped.
			mFullImage.recycle();
			mFullImage = null;
		}
		mStorySplitRequired = false;
		mStoryBreakIdx = 0;
		mDisplayFullImage = false;

		if(mStory != null){
			// fill in the title, timestamp, and story text
			TextView vTitle = (TextView) findViewById(R.id.story_title);

			vTitle.setText(mStory.getTitle());

			TextView vTimestamp = (TextView) this.findViewById(R.id.story_timestamp);
			if( mStory.isUndated() ){
				vTimestamp.setVisibility(View.GONE);
			}else{
				Date dt = new Date(mStory.getTimestampLong());
				String strDate = Utils.formatDateLong( getContext(), dt, true) + " " + Utils.formatTime( getContext(), dt );
				vTimestamp.setText(strDate);
				vTimestamp.setVisibility(View.VISIBLE);
			}
			TextView vAuthor = (TextView) this.findViewById(R.id.story_author);
			String author = mStory.getAuthor();
			if(author == null || author.length() == 0 ){
				vAuthor.setVisibility(View.GONE);
			}else{
				String authorPrefix = getResources().getText(R.string.author)+ " ";
				// The localized prefix is added only when it is missing, so an author that already
				// starts with it is not prefixed twice.
				if(!author.startsWith(authorPrefix)) author = authorPrefix + author;
				vAuthor.setText(author);
				vAuthor.setVisibility(View.VISIBLE);
			}
			// get the story text and image, only if image downloading is enabled, not in no Image mode
			if (mStory.isNoImage() || !AppSettings.getInstance().getDownloadImages()) {
				if (storyImgLayout != null) storyImgLayout.setVisibility(View.GONE);
				vText.setText(mStory.getStoryText());
			} else {
				Enclosure thumb = null;
				// Twitter stories never get a thumbnail, so they fall through to the text-only
				// branch.
				if(!mStory.isTwitter())	thumb = mStory.getThumbnail();  // no Thumbs on twitter
				if (thumb != null) {
					Bitmap bitmap = thumb.getBitmap();				
					if (bitmap != null) {
						setThumbnail(bitmap);
					}else{
						storyImgLayout.setVisibility(View.GONE);
						vText.setText(mStory.getStoryText());
						// Until the bitmap arrives, the text is shown unsplit, and onImageReady
						// later brings in the thumbnail.
						thumb.setImageReadyListener(this, null);
					}
				}else{
					if (storyImgLayout != null) storyImgLayout.setVisibility(View.GONE);
					if (vPartialText != null) vPartialText.setVisibility(View.GONE);
					vText.setText(mStory.getStoryText());		
				}
			}

			//set text sizes
			float size = mSettings.getTextSize();

			// The title is 6 units larger than the body, capped at 24: body 16 gives 22, body 20
			// gives 24 rather than 26; the timestamp is 2 smaller, so 16 gives 14.
			float title_size = size + 6;
			if (title_size > 24) title_size = 24;		
			float timestamp_size = size -2;


			vTitle.setTextSize( title_size );
			vTimestamp.setTextSize( timestamp_size );
			updateTextSize(size);
			// Links are coloured and auto-linked only in the partial text shown beside the
			// thumbnail.
			if(Configuration.articleLinksEnabled()){
				TextView vTextShort = (TextView) this.findViewById(R.id.story_text_partial);
				if (vTextShort != null){

					int color = getContext().getResources().getColor(R.color.color_selection_link);
					vTextShort.setLinkTextColor(color);
					vTextShort.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
				}
			}
			View top = findViewById(R.id.subscription_up);
			View bottom = findViewById(R.id.subscription_down);
			// The subscribe controls appear only on paid stories, each one gated by its own
			// configuration flag; non-paid stories hide both.
			if(mStory.isPaid()){
				if(Configuration.userRegistrationEnableItemSubscribeControlTop()){
					top.setVisibility(View.VISIBLE);
					top.setOnClickListener(mOnSubscribeListener);
				}
				if(Configuration.userRegistrationEnableItemSubscribeControlBottom()){
					bottom.setOnClickListener(mOnSubscribeListener);
					bottom.setVisibility(View.VISIBLE);
				}
			}else{
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}
			mViewInitialized = true;
		}
	}

	void setThumbnail(Bitmap thumbnail) {
		// A null bitmap leaves every view unchanged.
		if (thumbnail != null) {
			Diagnostics.d("mpp:StoryView", "SetThumbnail Item:" + mStory.getId());
			storyImgLayout.setVisibility(View.VISIBLE);
			vThumbImage.setImageBitmap(thumbnail);
			vThumbImage.setOnCreateContextMenuListener(this);
			vZoom.setImageResource(R.drawable.zoom_in);
			int imgCount = mStory.getImageCount();
			if (imgCount > 0) {
				String string = getResources().getString(R.string.of);
				// The credit reads "1", the localized "of" word, then the count, e.g. 1 of 5, and
				// it opens the full image set like vFullView.
				vCredit.setText("1 " + string + " " + imgCount);
				vCredit.setVisibility(View.VISIBLE);
				vCredit.setOnClickListener(mOnClickFullImages);

				vFullView.setVisibility(View.VISIBLE);
				vFullView.setOnClickListener(mOnClickFullImages);
			} else {
				vCredit.setVisibility(View.GONE);
				vFullView.setVisibility(View.GONE);
			}
			vPartialText.setVisibility(View.VISIBLE);
			Enclosure imgEnclosure = mStory.getArticleImage();
			if (imgEnclosure != null) {
				// The article bitmap is fetched only to test availability and is recycled right
				// after zoom is enabled.
				Bitmap bitmap = imgEnclosure.getBitmap();
				if (bitmap != null) {
					vZoom.setVisibility(View.VISIBLE);
					vThumbImage.setOnClickListener(mOnClickZoom);
					bitmap.recycle();
					
				}else{
					// When the article image is not loaded, zoom stays hidden, and this view waits
					// for the image-ready callback.
					imgEnclosure.setImageReadyListener(this, null);
					vThumbImage.setOnClickListener(null);
					vZoom.setVisibility(View.GONE);		
				}
			}else{
				vThumbImage.setOnClickListener(null);
				vZoom.setVisibility(View.GONE);
			}
		}
	}

	void storySplit() {
		// Wrap the text beside the thumbnail
		wrapStory();
		// wrapStory must run first, because both substrings depend on the mStoryBreakIdx it has
		// just computed.
		String origText = mStory.getStoryText();
		vPartialText.setText(origText.substring(0, mStoryBreakIdx));
		vText.setText(origText.substring(mStoryBreakIdx, origText.length()));
	}

	void wrapStory() {
		// The index restarts at 0, so without a thumbnail bitmap no text is placed beside the
		// image.
		mStoryBreakIdx = 0;
		Bitmap bitmap = null;
		Enclosure thumb = mStory.getThumbnail();
		if(thumb != null){
		bitmap = thumb.getBitmap();
		}
			
			if (bitmap != null) {
				// number of text lines that fit beside the thumbnail
				int lineHeight = vPartialText.getLineHeight();
				// The text column beside the image is the layout width minus the bitmap width.
				int mesuredWidth = storyImgLayout.getWidth() - bitmap.getWidth();
				int mesuredHeight = bitmap.getHeight();
				// Rounding the image height over the line height gives the line count: 120 px over
				// 20 px lines gives 6, while 130 px gives 6.5, which rounds to 7.
				int nmbLines = Math.round((float) mesuredHeight / lineHeight);
				Paint mPaint = vPartialText.getPaint();
				String fullTextStr = mStory.getStoryText();

				for (int i = 0; i < nmbLines; i++) {
					// breakText returns how many leading characters of the remaining text fit in
					// the column width.
					int breakText = mPaint
							.breakText(fullTextStr.toCharArray(), 0,
									fullTextStr.length(), mesuredWidth, null);
					String shortTextLine = fullTextStr.substring(0, breakText).trim();
					int idx = shortTextLine.lastIndexOf(" ");
					// Backing up to just after the last space keeps words whole; a line with no
					// inner space keeps the raw break count.
					if (idx > 0) {	
						breakText = idx + 1;
					}
					fullTextStr = fullTextStr.substring(breakText);
					// Each consumed line adds to mStoryBreakIdx, so after the loop it is an offset
					// into the original story text.
					mStoryBreakIdx += breakText;
				}
			} 
		
	}
	
}
