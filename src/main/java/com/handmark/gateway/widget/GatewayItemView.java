/*
 * Shows one news item in a scrolling layout: title, timestamp and author lines, a lead image or
 * video pane, an HTML story body in a WebView, an optional strip of extra image thumbnails and,
 * for Facebook items, a like and comment strip with a comment list that can be expanded.
 * initialize fills every view from mStory each time it is called; styling that never changes runs
 * only on the first call, tracked by mIsNewView. requestItemDetails starts fetching the full
 * story, and onFinishedProgress and then onNewPicture hand the result back to this view. While
 * mIsTerminated is set, those late results are dropped. Images that are not decoded yet arrive
 * through Enclosure listener callbacks, which are posted to the UI thread before any view is
 * changed.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.facebook.FacebookItem;
import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.FacebookSimpleItem;
import com.handmark.facebook.FacebookUtil;
import com.handmark.facebook.SimpleApiResponseHandler;
import com.handmark.gateway.controller.GatewayItemViewer;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.ArticleContentCache;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.JavaScriptInterface;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Acts as Enclosure.ImageReadyListener to receive decoded lead images and avatars, and as
 * WebviewPictureListener to receive the rendered picture of the full article page.
 */
public class GatewayItemView extends ItemView implements Enclosure.ImageReadyListener, WebviewPictureListener {

	private static final String TAG = "mpp:GatewayItemView";

	/**
	 * Encoding and MIME type handed to loadDataWithBaseURL when the story body is loaded.
	 */
	private static final String ENCODING = "utf-8";
	private static final String CONTENTTYPE = "text/html";

	/**
	 * Placeholders that updateStoryText replaces in the page header. Each color placeholder
	 * follows a literal '#', so it must be replaced by six hex digits with no alpha byte.
	 */
	private static final String SCRIPT_PARAM = "@SCRIPT@";
	private static final String TEXT_COLOR_PARAM = "@TEXT_COLOR@";
	private static final String LINK_COLOR_PARAM = "@LINK_COLOR@";
	private static final String ACTIVE_COLOR_PARAM = "@ACTIVE_COLOR@";
	private static final String HOVER_COLOR_PARAM = "@HOVER_COLOR@";
	private static final String VISITED_COLOR_PARAM = "@VISITED_COLOR@";

	/**
	 * The script placeholder comes before the meta and style tags, so the chosen script block is
	 * the first element inside body.
	 */
	private static final String HTMLBegin = "<html><body>" + SCRIPT_PARAM + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/><style type=\"text/css\">"
			+ "body"
			+ "{"
			+"color:#"+TEXT_COLOR_PARAM+"; line-height:175%"
			+ "}"
			+ " img"
			+ "{max-width:300px; height:auto;}"
		 	+ " a:link{color:#"+LINK_COLOR_PARAM+";}"
			+ " a:visited{color:#"+VISITED_COLOR_PARAM+";}"
			+ " a:hover{color:#"+HOVER_COLOR_PARAM+";}"
			+ " a:active{color:#"+ACTIVE_COLOR_PARAM+";}"
			+ "</style>";
	private static final String HTMLEnd = "</body></html>";

	/**
	 * An empty script block, used when the noimagelinks setting is on, so images in the story get
	 * no tap handler.
	 */
	private static final String SCRIPT_DISABLED = "<script type=\"text/javascript\"></script>";
	/**
	 * On page load, each img with a non-empty src gets an onclick that passes its URL to
	 * Android.openImageViewer. "Android" is the name under which initialize registers
	 * JavaScriptInterface on the WebView, so that bridge must be added before the page is loaded.
	 */
	private static final String SCRIPT_ENABLED = "<script type=\"text/javascript\">\nwindow.onload=addOnClickToImgTags;" 
			 +"function openImageViewer(imgurl) { "
			 +" Android.openImageViewer(imgurl);"
			 +"}"
			 +"function addOnClickToImgTags(){"
			      + " var images, imgurl;"
			      + " images = document.getElementsByTagName('img');"
			      + " for(var i=0; i < images.length; i++) {"
			      + "     imgurl = images[i].src;" 
			      + "     if (imgurl != ''){"
			  + "         images[i].onclick = function() { openImageViewer(this.src); };"
			  + "     }"
			 + " }"
			+ "}"
			+"</script>";

	/**
	 * These layout flags are read once from Configuration when the view is built and are never
	 * reassigned, so a view keeps the sizes of the orientation it was created in.
	 */
	protected boolean mIsPortrait = Configuration.isPortrait();
	protected boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	/**
	 * True for both large and xlarge layouts; getPlayImage uses it to tell tablets from phones.
	 */
	protected boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
	/**
	 * Stays true until the first initialize call finishes, so fonts, click listeners, WebView
	 * settings and margins are applied once per view instance.
	 */
	protected boolean mIsNewView = true;
	/**
	 * Set by terminateViewRequests and cleared by requestItemDetails; onFinishedProgress and
	 * onNewPicture check it before touching the page.
	 */
	protected boolean mIsTerminated = false;
	protected GatewayItemViewer mViewController = null;
	/**
	 * At most one observer is held here, registered on ItemsDataCache by the comment button and
	 * unregistered by releaseCommentsObserver or by its own first onChanged.
	 */
	private DataSetObserver mCommentsObserver = null;

	public GatewayItemView(Context context) {
		this(context, null);
	}

	public GatewayItemView(Context context, AttributeSet attrs) {
		// The layout is inflated into this view itself (attachToRoot true), so every findViewById
		// below searches that inflated tree.
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigator_layout_1, this, true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Comments count as expanded when the comments container has any children. The flag is
		// stored only for Facebook items, and mStory must be set when this runs.
		super.onSaveInstanceState(outState);
		if (mStory.isFacebook())
		{
			boolean bExpanded = ((LinearLayout)findViewById(R.id.item_company)).getChildCount() > 0;
			outState.putBoolean("comments_expanded", bExpanded);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle outState) 
	{
		super.onRestoreInstanceState(outState);
		// A missing key reads as false. updateFacebookComments casts mStory to FacebookItem, so it
		// relies on the flag being written only for Facebook items.
		boolean bCommentsExpanded = outState.getBoolean("comments_expanded", false);
		Diagnostics.d(TAG, "comments_expanded=" + bCommentsExpanded);
		if (bCommentsExpanded)
		{
			updateFacebookComments();
		}
	}
	
	@Override
	public int getButtonBarContentId() {
		// This view contributes no button bar content, and updateButtonBarButtons below leaves the
		// bar untouched.
		return 0;
	}
	
	@Override
	public void updateButtonBarButtons(View actionBar) {
	}
		
	public void terminateViewRequests() {
		// Results that arrive later are dropped until requestItemDetails starts a new request and
		// clears the flag.
		mIsTerminated = true;
	}

	public void setViewController(GatewayItemViewer controller) {
		// The controller gets showWebView when the page picture is tapped; while it is null such
		// taps do nothing.
		mViewController = controller;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering here stops ItemsDataCache from calling back into a view that is no longer
		// on screen.
		releaseCommentsObserver();
	}

	/** Unregisters the observer that waits for the comments, if one is waiting. */
	private void releaseCommentsObserver() {
		DataSetObserver observer = mCommentsObserver;
		// The field is cleared before unregistering, so the observer's own check
		// (mCommentsObserver != this) treats it as stale if onChanged still arrives.
		mCommentsObserver = null;
		if (observer != null)
			ItemsDataCache.getInstance().unregisterDataSetObserver(observer);
	}

	// adjusts margins and heights for the device size and orientation
	protected void setViewMargins()
	{
		// Xlarge layouts keep their inflated values. The other sizes set pane heights and side
		// margins by size and orientation, with each value passed through Utils.getPixels.
		if (!mIsXLargeDevice)
		{
			Context context = getContext();
			View tvTitle = findViewById(R.id.story_title);
			View tvAuthor = findViewById(R.id.image_thumbnail_4);
			View tvTimestamp = findViewById(R.id.image_thumbnail_3);
			View overlay = findViewById(R.id.nav8_grid);
			View special_container = findViewById(R.id.image_thumbnail_2);
			View picture = findViewById(R.id.news_items_7_layout);
			View wvStory = findViewById(R.id.news_items_6_layout);
			
			View adpane = findViewById(R.id.headline_author);
			if (mIsLargeDevice) {
				// Large portrait: a 167-high pane, narrow margins of 5 on the specials container,
				// 15 on the text and WebView, and 25 on the page picture.
				if (mIsPortrait)
				{
					RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
					rlparams.height = Utils.getPixels(context, 167);
					overlay.setLayoutParams(rlparams);

					LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) special_container.getLayoutParams();
					llparams.leftMargin = Utils.getPixels(context, 5);
					llparams.rightMargin = Utils.getPixels(context, 5);
					special_container.setLayoutParams(llparams);
					
					LinearLayout.LayoutParams llparams1 = (LinearLayout.LayoutParams) tvTimestamp.getLayoutParams();
					llparams1.leftMargin = Utils.getPixels(context, 15);
					tvTimestamp.setLayoutParams(llparams1);
					LinearLayout.LayoutParams llparams2 = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
					llparams2.leftMargin =  Utils.getPixels(context, 15);
					llparams2.rightMargin = Utils.getPixels(context, 15);
					tvTitle.setLayoutParams(llparams2);
					LinearLayout.LayoutParams llparams3 = (LinearLayout.LayoutParams) tvAuthor.getLayoutParams();
					llparams3.leftMargin =  Utils.getPixels(context, 15);
					tvAuthor.setLayoutParams(llparams3);
					LinearLayout.LayoutParams llparams4 = (LinearLayout.LayoutParams) wvStory.getLayoutParams();
					llparams4.leftMargin = Utils.getPixels(context, 15);
					llparams4.rightMargin = Utils.getPixels(context, 15);
					wvStory.setLayoutParams(llparams4);
					LinearLayout.LayoutParams llparams5 = (LinearLayout.LayoutParams) picture.getLayoutParams();
					llparams5.leftMargin = Utils.getPixels(context, 25);
					llparams5.rightMargin = Utils.getPixels(context, 25);
					picture.setLayoutParams(llparams5);
				}
				else
				{
					// Large landscape: the pane and the headline_author view both get height 150,
					// and the page picture gets an uneven 30/25 side margin.
					RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
					rlparams.height = Utils.getPixels(context, 150);
					rlparams.bottomMargin = 14;
					overlay.setLayoutParams(rlparams);
					
					LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) adpane.getLayoutParams();
					llparams.height = Utils.getPixels(context, 150);
					adpane.setLayoutParams(llparams);
					
					LinearLayout.LayoutParams llparams1 = (LinearLayout.LayoutParams) picture.getLayoutParams();
					llparams1.leftMargin = Utils.getPixels(context, 30);
					llparams1.rightMargin = Utils.getPixels(context, 25);
					picture.setLayoutParams(llparams1);
				}
			} else {
				// Normal-size landscape mirrors the large landscape branch with a height of 120
				// for both the pane and headline_author.
				if (!mIsPortrait)
				{
					RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
					rlparams.height = Utils.getPixels(context, 120);
					rlparams.bottomMargin = Utils.getPixels(context, 8);
					overlay.setLayoutParams(rlparams);
					
					LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) adpane.getLayoutParams();
					llparams.height = Utils.getPixels(context, 120);
					adpane.setLayoutParams(llparams);
					
					LinearLayout.LayoutParams llparams1 = (LinearLayout.LayoutParams) picture.getLayoutParams();
					llparams1.leftMargin = Utils.getPixels(context, 30);
					llparams1.rightMargin = Utils.getPixels(context, 25);
					picture.setLayoutParams(llparams1);
				}
				else
				{
					// Normal-size portrait uses the same margins as large portrait, but with a
					// 120-high pane.
					RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
					rlparams.height = Utils.getPixels(context, 120);
					overlay.setLayoutParams(rlparams);
					
					LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) special_container.getLayoutParams();
					llparams.leftMargin = Utils.getPixels(context, 5);
					llparams.rightMargin = Utils.getPixels(context, 5);
					special_container.setLayoutParams(llparams);
					
					LinearLayout.LayoutParams llparams1 = (LinearLayout.LayoutParams) tvTimestamp.getLayoutParams();
					llparams1.leftMargin = Utils.getPixels(context, 15);
					tvTimestamp.setLayoutParams(llparams1);
					LinearLayout.LayoutParams llparams2 = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
					llparams2.leftMargin =  Utils.getPixels(context, 15);
					llparams2.rightMargin = Utils.getPixels(context, 15);
					tvTitle.setLayoutParams(llparams2);
					LinearLayout.LayoutParams llparams3 = (LinearLayout.LayoutParams) tvAuthor.getLayoutParams();
					llparams3.leftMargin =  Utils.getPixels(context, 15);
					tvAuthor.setLayoutParams(llparams3);
					LinearLayout.LayoutParams llparams4 = (LinearLayout.LayoutParams) wvStory.getLayoutParams();
					llparams4.leftMargin = Utils.getPixels(context, 15);
					llparams4.rightMargin = Utils.getPixels(context, 15);
					wvStory.setLayoutParams(llparams4);
					LinearLayout.LayoutParams llparams5 = (LinearLayout.LayoutParams) picture.getLayoutParams();
					llparams5.leftMargin = Utils.getPixels(context, 25);
					llparams5.rightMargin = Utils.getPixels(context, 25);
					picture.setLayoutParams(llparams5);
				}
			}
			
		}
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		// With no story set, nothing happens, not even super.initialize; mStory must be assigned
		// before this is called.
		if (mStory != null) {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "init Item:" + mStory.getId());

			super.initialize(bookmarkId, storyID, selNdx, totalcount);
			LinearLayout specialsContainer = (LinearLayout) findViewById(R.id.image_thumbnail_2);
			// initializeFacebookContent appends its strip, so the previous item's strip is removed
			// first to avoid stacking.
			specialsContainer.removeAllViews();
			
			GatewayPaneOverlay overlay = (GatewayPaneOverlay) findViewById(R.id.nav8_grid);
			TextView tvAuthor = (TextView) findViewById(R.id.image_thumbnail_4);
			TextView tvTitle = (TextView) findViewById(R.id.story_title);
			TextView tvTimestamp = (TextView) findViewById(R.id.image_thumbnail_3);
			TextView tvStory = (TextView) findViewById(R.id.image_thumbnail_5);
			WebView wvStory = (WebView) findViewById(R.id.news_items_6_layout);
			PictureView picture = (PictureView) findViewById(R.id.news_items_7_layout);

			if (mIsNewView) {
				// init static elements
				Typeface typeface = GatewayNavigator.getFont();
				if (typeface != null)
					tvTitle.setTypeface(typeface);

				// Text sizes are in the units TextView.setTextSize uses by default; see the size
				// getters below for the values per layout.
				tvTimestamp.setTextSize(getTimestampTextSize());
				tvTitle.setTextSize(getTitleTextSize());
				tvAuthor.setTextSize(getAuthorTextSize());
				
				tvStory.setVisibility(View.GONE);

				picture.setOnClickListener(mOnClickWebPicture);							// show web view overlay
				overlay.setOnClickListener(mOnClickPane);								// play video, view images
				overlay.setPaneMode(0);
				// JavaScript must be on for SCRIPT_ENABLED to attach image tap handlers and call
				// the Android bridge.
				wvStory.getSettings().setJavaScriptEnabled(true);
				wvStory.setBackgroundColor(Color.TRANSPARENT);
				// The abstract text size is truncated to an int: 14 on normal, 16 on large, 22 on
				// xlarge.
				wvStory.getSettings().setDefaultFontSize((int)getAbstractTextSize());
				wvStory.getSettings().setStandardFontFamily("serif");
				setViewMargins();
			}
			// The bridge is registered on every call with the current mStory, before
			// updateStoryText loads the page that refers to it.
			wvStory.addJavascriptInterface(new JavaScriptInterface(getContext(), mStory), "Android");
			// Clears the previous item's page so it does not show while the new body loads.
			wvStory.clearView();
			updateStoryText();


			// For direct full stories, the page picture is shown when the page is already cached,
			// or when the item still needs its full story and has a non-empty link. In all other
			// cases it is hidden.
			if (mStory.isFullStoryDirect()) {
				if (ArticleContentCache.getInstance().isContentAvailable(mStory.getFullStoryLink()))
					picture.setVisibility(View.VISIBLE);
				else if (mStory.needsFullStory() && (mStory.getFullStoryLink().length() > 0))
					picture.setVisibility(View.VISIBLE);
				else
					picture.setVisibility(View.GONE);
			} else {
				picture.setVisibility(View.GONE);
			}
			
			// Any picture of the previous item is dropped; onNewPicture sets the new one once the
			// page is rendered.
			picture.setPicture(null);

			tvTitle.setText(mStory.getTitle());

			if (!mStory.isUndated()) {
				Date dt = new Date(mStory.getTimestampLong());
				// The date reads as the long date, a space, then the time.
				String strDate = Utils.formatDateLong(getContext(), dt, true) + " " + Utils.formatTime(getContext(), dt);
				tvTimestamp.setText(strDate);
				tvTimestamp.setVisibility(View.VISIBLE);
			} else {
				tvTimestamp.setVisibility(View.GONE);
			}

			String author = mStory.getAuthor();
			// An author that already starts with the prefix is shown as is. Otherwise it is
			// upper-cased and prefixed, so with prefix text P the author smith becomes "P SMITH".
			// A null or empty author hides the line.
			if ((author != null) && (author.length() != 0)) {
				String authorPrefix = getResources().getText(R.string.author) + " ";
				if (!author.startsWith(authorPrefix))
					author = authorPrefix + author.toUpperCase();
				tvAuthor.setText(author);
				tvAuthor.setVisibility(View.VISIBLE);
			} else {
				tvAuthor.setVisibility(View.GONE);
			}

			// The image section is shown only when the item has an image and the download-images
			// setting is on.
			if (!(mStory.isNoImage() || ! AppSettings.getInstance().getDownloadImages())) {
				Enclosure image = mStory.getArticleImage();
				// An image whose decode has been tried more than once is treated as absent, so the
				// item falls through to the video-only or hidden case.
				if (image != null)
					if (image.getImageDecodeAttempts() > 1)
						image = null;
				
				if (image != null) {
					Bitmap bitmap = image.getBitmap();
					if (bitmap != null)
						onImageReady(overlay, bitmap);
					else {
						// With no bitmap yet, the pane is blanked and registered with the image;
						// onImageReady(Enclosure) later posts the bitmap to the view stored in
						// item.imageView.
						overlay.setTag(image.getItemId());
						overlay.setImageBitmap(null);
						image.setImageReadyListener(this, overlay);
					}
					
					// Passing 0 clears the play badge, so a reused view does not keep the previous
					// item's badge.
					if (mStory.isVideo() || mStory.isYouTube()) {
						overlay.setVideoResID(getPlayImage());
					} else {
						overlay.setVideoResID(0);
					}					
					findViewById(R.id.thumbnail_layout).setVisibility(View.VISIBLE);
				} else if (mStory.isVideo() || mStory.isYouTube()) {
					findViewById(R.id.thumbnail_layout).setVisibility(View.VISIBLE);
					overlay.setVideoResID(getPlayImage());
					overlay.setImageBitmap(null);
				} else
					findViewById(R.id.thumbnail_layout).setVisibility(View.GONE);
			} else
				findViewById(R.id.thumbnail_layout).setVisibility(View.GONE);


			// Facebook / Twitter specific content
			if (mStory.isFacebook()) {
				initializeFacebookContent(specialsContainer);
				specialsContainer.setVisibility(View.VISIBLE);
			} else if (mStory.isTwitter()) {
				initializeTwitterContent(specialsContainer);
				specialsContainer.setVisibility(View.VISIBLE);
			} else
				specialsContainer.setVisibility(View.GONE);

			// The thumbnail strip appears only when there is more than one image. Its adapter
			// reads getTinyImages, while taps load getImages at the same index, so the two lists
			// must line up.
			if (mStory.getImageCount() > 1) {
				Gallery scrubber = (Gallery) findViewById(R.id.image_thumbnail_1);
				scrubber.setAdapter(new MediaImageAdapter(scrubber));
				scrubber.setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.image_thumbnail_1).setVisibility(View.GONE);

			ScrollView scrollView = (ScrollView) findViewById(R.id.story_scroll);
			// New items start scrolled to the top instead of keeping the previous item's scroll
			// position.
			scrollView.fullScroll(View.FOCUS_UP);
			mIsNewView = false;
		}
	}

	private void initializeFacebookContent(LinearLayout specialsContainer) 
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View child = inflater.inflate(R.layout.imageviewer, null, false);
		// Non-xlarge layouts add 4 pixels of bottom padding under the strip.
		if (!mIsXLargeDevice)
			child.setPadding(0, 0, 0, 4);

		FacebookItem fbItem = (FacebookItem) mStory;
		Enclosure image = fbItem.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);
		if (image != null) {
			ImageView fb_avitar = (ImageView)child.findViewById(R.id.position_container);
			Bitmap bitmap = image.getBitmap();
			if (bitmap != null)
				fb_avitar.setImageBitmap(bitmap);
			else {
				fb_avitar.setTag(image.getItemId());
				image.setImageReadyListener(this, fb_avitar);
			}
		}
		
		if (fbItem.isLikedByMe())
			((ImageView)child.findViewById(R.id.hand_layout)).setImageDrawable(Utils.getDrawable(getContext(), "ic_liked"));
		else
			((ImageView)child.findViewById(R.id.hand_layout)).setImageDrawable(Utils.getDrawable(getContext(), "ic_like"));
		((ImageView)child.findViewById(R.id.hand_layout)).setOnClickListener(mOnClickFbLike);
		// The like count is shown only when the item has likes and the comment count only when it
		// has comments; otherwise the views keep their inflated visibility.
		if (fbItem.isLiked()) {
			((TextView)child.findViewById(R.id.fb_like_count)).setText(FacebookUtil.getCountAbbrev(fbItem.getTotalLikeCount()));
			((TextView)child.findViewById(R.id.fb_like_count)).setTextSize(getFbUsernameTextSize());
			((TextView)child.findViewById(R.id.fb_like_count)).setVisibility(View.VISIBLE);
		}
		((ImageView)child.findViewById(R.id.item_symbol)).findViewById(R.id.item_symbol).setOnClickListener(mOnClickFbComment);
		((ImageView)child.findViewById(R.id.item_symbol)).setImageDrawable(Utils.getDrawable(getContext(), "ic_comment"));
		if (fbItem.hasComments()) {
			((TextView)child.findViewById(R.id.fb_comment_count)).setText(FacebookUtil.getCountAbbrev(fbItem.getTotalCommentCount()));
			((TextView)child.findViewById(R.id.fb_comment_count)).setTextSize(getFbUsernameTextSize());
			((TextView)child.findViewById(R.id.fb_comment_count)).setVisibility(View.VISIBLE);
		}
		
		String message = fbItem.getMessage();
		// An empty message becomes two spaces with a one-line minimum, so the label still takes
		// one line.
		if (message.length() == 0) {
			((TextView)child.findViewById(R.id.group_label)).setMinLines(1);
			message = "  ";
		}
		if (!mIsXLargeDevice) {
			((TextView)child.findViewById(R.id.group_label)).setPadding(10, 5, 0, 0);
			// Normal-size devices cap the message at four lines; large devices only get the
			// padding.
			if (!mIsLargeDevice)
				((TextView)child.findViewById(R.id.group_label)).setMaxLines(4);
		}
		((TextView)child.findViewById(R.id.group_label)).setText(message);
		((TextView)child.findViewById(R.id.group_label)).setTextSize(getAbstractTextSize());
		((TextView)child.findViewById(R.id.group_label)).setVisibility(View.VISIBLE);
		 if (!mIsXLargeDevice)
			 ((TextView)child.findViewById(R.id.powered)).setPadding(10, 10, 0, 0);
		((TextView) child.findViewById(R.id.powered)).setText(Utils.formatTimeSince(getContext(), new Date().getTime(), mStory.getTimestampLong()));
		((TextView)child.findViewById(R.id.powered)).setTextSize(getTimestampTextSize());
		((TextView)child.findViewById(R.id.news_icon)).setText(fbItem.getFullName());
		((TextView)child.findViewById(R.id.news_icon)).setTextSize(getFbUsernameTextSize());
		String author = fbItem.getCaption();
		// A non-empty caption replaces the author line that initialize set just before, using the
		// same prefix and upper-case rule; an empty caption leaves it as it was.
		if (author.length() > 0) {
			TextView tvAuthor = (TextView) findViewById(R.id.image_thumbnail_4);
			String authorPrefix = getResources().getText(R.string.author) + " ";
			if (!author.startsWith(authorPrefix))
				author = authorPrefix + author.toUpperCase();
			tvAuthor.setVisibility(View.VISIBLE);
			tvAuthor.setText(author);
		}
		
		specialsContainer.addView(child);
	}

	// no Twitter-specific content is shown
	private void initializeTwitterContent(LinearLayout specialsContainer) 
	{}

	@Override
	public boolean requestItemDetails()  { 
		// Any page render still running in the shared WebPageRequester is stopped, and the
		// terminate flag is cleared so the new results are accepted.
		super.requestItemDetails();
		WebPageRequester.getInstance().stop();
		mIsTerminated = false;
		// check if there is an http request needed
		if (mStory != null && mStory.needsFullStory() && Configuration.isFullStorySupported()) {
			if (mStory.getFullStoryLink() != null && mStory.getFullStoryLink().length() > 0) {
				// initiate request
				if (mStory.isPaid()) {
					// Paid items are fetched only when the getAuthWL setting equals "1".
					if (!AppSettings.getInstance().getAuthWL().equals("1"))
						return false;
				}
				if (mStory.isFullStoryDirect()) {
					// A cached page is rendered at once with no network request; new
					// String(cached) decodes the bytes with the platform's default charset.
					byte[] cached = ArticleContentCache.getInstance().getItem(mStory.getFullStoryLink());
					if (cached != null) {				// use the cached page if present
						WebPageRequester.getInstance().requestWebPage(mStory, new String(cached), this);
						return true;
					}
				}
				MppContent ps = new MppContent(this, mStory);
				if (ps != null) {
					// The fetch runs on its own thread, and its completion arrives in
					// onFinishedProgress.
					Thread mPSThread = new Thread(ps);
					mPSThread.start();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// Only completion code 200 with call id 316 is handled; any other code or id is ignored
		// after the superclass handles it.
		super.onFinishedProgress(ps, completionCode);
		final int id = ps.getCallId();
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "onFinishedProgress id=" + id);
		if (completionCode == 200) {
			switch (id) {
			case 316: {	//web page loading
				// The work is posted to the UI thread, since the WebView and page picture are
				// changed from here.
				this.post(new Runnable()
				{
					@Override public void run() {
						if (mStory.isFullStoryDirect()) {
							//get the html from the cache
							if (!mIsTerminated) {
								byte[] cached = ArticleContentCache.getInstance().getItem(mStory.getFullStoryLink());
								if (cached != null)
									WebPageRequester.getInstance().requestWebPage(mStory, new String(cached), GatewayItemView.this);
								else
									Diagnostics.e(TAG, "ArticleContentCache.getInstance().getItem() returned null");
							}
						} else
							updateStoryText();
					}});
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	// Web Page (article) has been loaded
	public void onNewPicture(final BaseItem articleFor, final Picture pict) {
		// WebPageRequester is a single shared instance, so a late picture can belong to an item
		// this view no longer shows; the id check drops those.
		if (mIsTerminated) {
			Diagnostics.w(TAG, "onNewPicture TERMINATED");
		} else if(articleFor.getId().equals(mStory.getId())) {
			PictureView website = (PictureView) findViewById(R.id.news_items_7_layout);
			website.setPicture(pict);
		}
	}

	@Override
	public void onImageReady(final Enclosure item) {
		if (item != null) {
			// The listener callback may come from another thread, so the bitmap is applied through
			// mHandler on the UI thread.
			mHandler.post(new Runnable() {
				@Override public void run() {
					onImageReady(item.imageView, item.getBitmap());
				}
			});
		}
	}

	@Override
	public void onImageError(Enclosure item, int code) {
	}

	/**
	 * ImageViews get the bitmap as is. Any other view is cast to GatewayPaneOverlay and gets a
	 * copy scaled to its parent: images taller than wide are scaled to the pane width, and square
	 * or wide ones to the pane height.
	 */
	protected void onImageReady(View view, Bitmap bitmap) {
		if (bitmap != null) {
			if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				iv.setImageBitmap(bitmap);
			} else {
				GatewayPaneOverlay imageView = (GatewayPaneOverlay) view;
				View pane = (View) imageView.getParent();

				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				int width = pane.getWidth();
				int height = pane.getHeight();
				// The original is recycled in finally unless the pane shows it directly, so it
				// must not be used after a scaled copy replaces it.
				boolean bRecycle = true;

				try {
					if (bh > bw) {				// portrait
						// Before the first layout the width is 0, so the display width is used in
						// portrait and a third of it in landscape.
						if (width == 0) {		// happens if view has not been rendered yet
							WindowManager wMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
							DisplayMetrics dm = new DisplayMetrics();
							wMgr.getDefaultDisplay().getMetrics(dm);

							if (mIsPortrait)
								width = dm.widthPixels;
							else
								width = dm.widthPixels / 3;
						}
						int w = width;
						// Example: a 600x800 bitmap in a 300-wide pane gives h = 800/600*300 =
						// 400; both 400 < 800 and 300 < 600, so a 300x400 copy is shown and the
						// original is recycled.
						int h = (int) ((double)bh / bw * width);
						// If the target is not smaller in either dimension, the bitmap is shown
						// unscaled and kept.
						if ((h >= bh) || (w >= bw)) {
							imageView.setImageBitmap(bitmap);
							bRecycle = false;
						} else {
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
							imageView.setImageBitmap(scaledBitmap);
						}

					} else {		// landscape
						if (height == 0) {
							// Example: an 800x400 bitmap in an unmeasured pane uses height 300,
							// giving w = 800/400*300 = 600, so a 600x300 copy is shown.
							height = 300;		// estimate
						}
						int h = height; 
						int w = (int) ((double)bw / bh * height);
						if ((h >= bh) || (w >= bw)) {
							imageView.setImageBitmap(bitmap);
							bRecycle = false;
						} else {
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
							imageView.setImageBitmap(scaledBitmap);
						}
					}
				} catch (OutOfMemoryError e) {
					// When memory runs out, the pane is cleared; bRecycle stays true, so finally
					// still recycles the original.
					imageView.setImageBitmap(null);
					e.printStackTrace();
					System.gc();
					
				} finally {
					if (bRecycle)
						bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Builds the page from a header with the color and script placeholders filled in, then
	 * mStory's story text and the closing tags, and loads it into the WebView.
	 */
	protected void updateStoryText() {
		WebView webview = (WebView) findViewById(R.id.news_items_6_layout);
		StringBuilder sbContent = new StringBuilder();
		String htmlBegin = "<html><body>" + SCRIPT_PARAM 
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>"
				+ "<meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/>"
				+ "<style type=\"text/css\">"
				+ "body{color:#" + TEXT_COLOR_PARAM +"; line-height:175%} "
				+ "img{max-width:300px; height:auto;} "
			 	+ "a:link{color:#"+LINK_COLOR_PARAM+";}"
				+ " a:visited{color:#"+VISITED_COLOR_PARAM+";}"
				+ " a:hover{color:#"+HOVER_COLOR_PARAM+";}"
				+ " a:active{color:#"+ACTIVE_COLOR_PARAM+";}"
				+ "</style>";

		int color = getContext().getResources().getColor(R.color.white);
		// toHexString of an ARGB color followed by substring(2) drops the alpha byte, for example
		// 0xFFFFFFFF gives "ffffffff" and then "ffffff".
		String hColor =  Integer.toHexString(color).substring(2);
		htmlBegin = htmlBegin.replace(TEXT_COLOR_PARAM, hColor);

		hColor =  Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link)).substring(2);
		htmlBegin = htmlBegin.replace(LINK_COLOR_PARAM, hColor);

		hColor =  Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_active)).substring(2);
		htmlBegin = htmlBegin.replace(ACTIVE_COLOR_PARAM,hColor);

		hColor =  Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_hover)).substring(2);
		htmlBegin = htmlBegin.replace(HOVER_COLOR_PARAM,hColor);

		hColor =  Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_visited)).substring(2);
		htmlBegin = htmlBegin.replace(VISITED_COLOR_PARAM,hColor);

		// The noimagelinks setting selects the empty script, so story images cannot be tapped.
		if (AppSettings.getInstance().noimagelinks())
			htmlBegin = htmlBegin.replace(SCRIPT_PARAM, SCRIPT_DISABLED);
		else
			htmlBegin = htmlBegin.replace(SCRIPT_PARAM, SCRIPT_ENABLED);

		sbContent.append(htmlBegin);
		sbContent.append(mStory.getStoryText());
		sbContent.append(HTMLEnd);
		// The story text is placed in the page unchanged, with a null base URL and no history URL.
		webview.loadDataWithBaseURL(null,sbContent.toString(), CONTENTTYPE, ENCODING, null);	
	}
	
	/**
	 * Refreshes the like icon and count after a like or unlike. It finds its views in the strip
	 * that initializeFacebookContent added, so that strip must exist.
	 */
	protected void updateFacebookText() 
	{
		FacebookItem fbItem = (FacebookItem)mStory;
		if (fbItem.isLikedByMe())
			((ImageView)findViewById(R.id.hand_layout)).setImageDrawable(Utils.getDrawable(getContext(), "ic_liked"));
		else
			((ImageView)findViewById(R.id.hand_layout)).setImageDrawable(Utils.getDrawable(getContext(), "ic_like"));
		
		((TextView)findViewById(R.id.fb_like_count)).setText(FacebookUtil.getCountAbbrev(fbItem.getTotalLikeCount()));
	}

	// build view with FB comments
	protected void updateFacebookComments() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FacebookItem fbItem = (FacebookItem)mStory;
		ArrayList<FacebookItem> comments = fbItem.getDownloadedComments();

		LinearLayout layout = (LinearLayout) findViewById(R.id.item_company);
		layout.removeAllViews();

		boolean bIsFirst = true;
		int fb_count = fbItem.getTotalCommentCount();
		int index = 1;
		
		// The more button shares mOnClickFbComment, so it downloads more comments and rebuilds
		// this list.
		if (fb_count > comments.size()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50);
			params.topMargin = 10;
			params.bottomMargin = 10;
			params.leftMargin = 20;
			params.rightMargin = 20;
			
			Button moreButton = new Button(getContext());
			moreButton.setText("View More Comments");				// set the text
			moreButton.setTextColor(Color.argb(255, 108, 108, 108));		// set the text color
			moreButton.setTextSize(getFbUsernameTextSize());
			moreButton.setOnClickListener(mOnClickFbComment);
			moreButton.setBackgroundDrawable(createRoundedRectButtonBackground());
			moreButton.setLayoutParams(params);						// set the layout params
			moreButton.setPadding(0, 0, 0, 0);						// remove padding
			
			layout.addView(moreButton);
		}
		
		int count = comments.size();
		for (int i=0; i<count; ++i) {
			FacebookItem item = comments.get(i);

			View comment = inflater.inflate(R.layout.image_layout, null, false);
			layout.addView(comment);

			//handling for background
			GatewayCommentBackground overlay = new GatewayCommentBackground();
			comment.setBackgroundDrawable(overlay);
			if (bIsFirst)
				overlay.setIsFirstItem();
			// A row is marked last only when its running index equals the total count. Example:
			// total 5 with 3 downloaded shows the button and three rows, none marked last.
			if (index == fb_count)
				overlay.setIsLastItem();
			
			bIsFirst = false;
			index++;

			Enclosure image = item.getProfilePicture(FacebookSDK.IMAGE_SIZE.square); 
			if (image != null) {
				ImageView fb_avitar = (ImageView)comment.findViewById(R.id.position_container);
				Bitmap bitmap = image.getBitmap();
				if (bitmap != null)
					fb_avitar.setImageBitmap(bitmap);
				else {
					fb_avitar.setTag(image.getItemId());
					image.setImageReadyListener(this, fb_avitar);
				}
			}
			TextView tvName = (TextView)comment.findViewById(R.id.news_icon);
			tvName.setText(item.getFullName());
			tvName.setTextSize(getFbCommentTextSize());
			TextView tvMessage = (TextView)comment.findViewById(R.id.group_label);
			tvMessage.setText(item.getMessage());
			tvMessage.setTextSize(getFbCommentTextSize());
			TextView tvAge = (TextView)comment.findViewById(R.id.powered);
			tvAge.setText(Utils.formatTimeSinceAbbreviated(getContext(), new Date().getTime(), item.getTimestampLong()));
			tvAge.setTextSize(getFbCommentTextSize());

			ImageView iv = (ImageView)comment.findViewById(R.id.hand_layout);
			if (item.isLikedByMe()) {
				iv.setImageDrawable(Utils.getDrawable(getContext(), "ic_liked"));
			} else {
				iv.setImageDrawable(Utils.getDrawable(getContext(), "ic_like"));
			}
			// The comment itself travels in the icon's tag, and the tap calls like() on it.
			iv.setTag(item);
			iv.setOnClickListener(
					new OnClickListener() {
						@Override public void onClick(View v) {
							FacebookItem item = (FacebookItem) v.getTag();
							item.like();
						}});
		}

		// with no comments, add an empty placeholder with the comment background
		if (layout.getChildCount() == 0) {
			View empty = new LinearLayout(getContext());
			LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 40);
			empty.setLayoutParams(llparams);
			layout.addView(empty);
			GatewayCommentBackground overlay = new GatewayCommentBackground();
			empty.setBackgroundDrawable(overlay);
			overlay.setIsFirstItem();
			overlay.setIsLastItem();
		}
		View view = inflater.inflate(R.layout.help, null, false);		// 'reply to' item
		layout.addView(view);

		// The signed-in user's avatar is built from FacebookSDK's picture URL for getMyId, loaded
		// the same way as the comment avatars.
		Enclosure image = new Enclosure("image-direct", FacebookSDK.constructPictureURL(FacebookSDK.getMyId(), FacebookSDK.IMAGE_SIZE.square), "");
		if (image != null) {
			ImageView fb_avitar = (ImageView)view.findViewById(R.id.position_container);
			Bitmap bitmap = image.getBitmap();
			if (bitmap != null)
				fb_avitar.setImageBitmap(bitmap);
			else {
				fb_avitar.setTag(image.getItemId());
				image.setImageReadyListener(this, fb_avitar);
			}
		}

		TextView tvMyName = (TextView)view.findViewById(R.id.news_icon);
		tvMyName.setText(FacebookSDK.getMyName());
		tvMyName.setTextSize(getFbUsernameTextSize());

		Button btnReply = (Button)view.findViewById(R.id.toast);
		btnReply.setText("Reply to " + fbItem.getFullName());
		btnReply.setTextSize(getFbUsernameTextSize());
		btnReply.setBackgroundDrawable(createRoundedRectButtonBackground());
		btnReply.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Context context = getContext();
				// Opens GenericDialog with the controller class to run, and this item's bookmark
				// and story ids so the dialog can find the item to comment on.
				Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.FbAddComment");
				intent.putExtra("LAYOUT_ID", R.layout.gridview_layout);
				intent.putExtra("BOOKMARKID", fbItem.getBookmarkId());
				intent.putExtra("STORY_ID", fbItem.getId());
				context.startActivity(intent);
			}
		});
	}

	// build view with FB likes
	protected void updateFacebookLikes()
	{
		FacebookItem fbItem = (FacebookItem)mStory;
		Iterator<FacebookSimpleItem> itr = fbItem.getDownloadedLikes();
		while (itr.hasNext()) {
			FacebookSimpleItem item = itr.next();
			item.getName();
		}
	}

	/**
	 * Used by both the comment icon and the more button. It replaces any earlier observer with one
	 * that rebuilds the list once on the next ItemsDataCache change, asks for more comments when
	 * the item says so, and rebuilds at once with what is already downloaded.
	 */
	View.OnClickListener mOnClickFbComment = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			releaseCommentsObserver();
			mCommentsObserver = new DataSetObserver() {
						@Override public void onChanged() {
							// A replaced or released observer can still get a change, and this
							// check makes it return without doing anything.
							if (mCommentsObserver != this)
								return;
							mCommentsObserver = null;
							ItemsDataCache.getInstance().unregisterDataSetObserver(this);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									updateFacebookComments();
								}});}};
			ItemsDataCache.getInstance().registerDataSetObserver(mCommentsObserver);
			FacebookItem fbItem = (FacebookItem) mStory;
			if (fbItem.shouldDownloadMoreComments()) {
				fbItem.downloadMoreComments(new SimpleApiResponseHandler(mMoreCommentsListener, null));
			}
			updateFacebookComments();
		}};

	/**
	 * Registers a one-shot observer that refreshes the like icon and count on the next cache
	 * change, then toggles the like state of the item.
	 */
	View.OnClickListener mOnClickFbLike = new View.OnClickListener() 
	{
		@Override public void onClick(View v) 
		{
			ItemsDataCache.getInstance().registerDataSetObserver(
					new DataSetObserver() {
						@Override public void onChanged() {
							ItemsDataCache.getInstance().unregisterDataSetObserver(this);
							mHandler.post(new Runnable() {
								@Override public void run() {
									updateFacebookText();
								}});}});
			FacebookItem item = (FacebookItem) mStory;
			if (item.isLikedByMe())
				item.unlike();
			else
				item.like();
		}};

	/**
	 * Passed to SimpleApiResponseHandler for the more-comments download, so the list is rebuilt
	 * when that request completes.
	 */
	Runnable mMoreCommentsListener = new Runnable() {
		@Override public void run() {
			updateFacebookComments();
		}};

	private static final String play_video = "play_video";

	OnClickListener mOnClickWebPicture = new OnClickListener() {
		@Override public void onClick(View v)
		{
			if(mViewController != null)
				mViewController.showWebView();
		}};

	/**
	 * A tap on the play area opens YouTube items in the browser. Otherwise it opens the
	 * application URL with ACTION_VIEW, or plays the video URL, and does nothing when both are
	 * empty. Any other tap opens the full image viewer.
	 */
	OnClickListener mOnClickPane = new OnClickListener() {
		@Override public void onClick(View v)
		{
			v.performHapticFeedback(3);
			GatewayPaneOverlay pane = (GatewayPaneOverlay) v;
			if (pane.isPlayButtonClicked())
			{
				EventLog.trackEvent(play_video, mStory.getBookmarkId());
				if (mStory.isYouTube()) {
					ContentUtils.openInBrowser(getContext(), mStory);
				} else {
					String url = mStory.getApplicationUrl();
					if(url != null && url.length() > 0)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						getContext().startActivity(intent);
					}
					else
					{
						url = mStory.getVideoUrl();
						if(url != null && url.length() > 0)
							ContentUtils.playVideo(getContext(), url);
					}
				}
			}
			else
			{
				int position = 0;
				Gallery scrubber = (Gallery) findViewById(R.id.image_thumbnail_1);
				// The thumbnail strip is visible only with more than one image; otherwise the
				// viewer opens at index 0.
				if (scrubber.getVisibility() == View.VISIBLE)		// if there is more than 1 image
				{
					position = scrubber.getSelectedItemPosition();
				}
				 ContentUtils.viewFullImages(getContext(), mStory.getBookmarkId(), mStory.getId(), position);
			}
		}};

	// Button Background and Text color
	private Drawable createRoundedRectButtonBackground()
	{		
		// Eight radii of 5 give every corner the same rounding.
		float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
		ShapeDrawable normaldrawable =new ShapeDrawable(new RoundRectShape(outerR,null,null));
		normaldrawable.getPaint().setColor(Color.argb(255, 63, 63, 63));
		ShapeDrawable presseddrawable =new ShapeDrawable(new RoundRectShape(outerR,null,null));
		presseddrawable.getPaint().setColor(Color.argb(255, 255, 255, 255));
		StateListDrawable bkDrawable=new StateListDrawable();
		// StateListDrawable uses the first state that matches, so the pressed state must be added
		// before the empty set, which matches every state.
		bkDrawable.addState(new int[] {android.R.attr.state_pressed},presseddrawable);
		bkDrawable.addState(new int[] {},normaldrawable);
		return bkDrawable;
	}

	private int getPlayImage() {
		// Landscape on a non-tablet device gets the second badge value; every other case gets the
		// first.
		int resId = 101;
		if (!mIsPortrait && !mIsTabletDevice)
			resId = 102;
		return resId;
	}

	private float getFbUsernameTextSize() {
		float textSize = 14f;
	
		// The large flag is checked first, so it decides the size if both large and xlarge are
		// set; the same order holds in every size getter below.
		if (mIsLargeDevice)
			textSize = 14;
		else if (mIsXLargeDevice)
			textSize = 20;
	
		return textSize;
	}
	
	private float getFbCommentTextSize() {
		float textSize = 10f;
	
		if (mIsLargeDevice)
			textSize = 10;
		else if (mIsXLargeDevice)
			textSize = 16;
	
		return textSize;
	}
	
	/**
	 * Timestamp size: 8 on normal, 10 on large, 16 on xlarge; the author size below uses the same
	 * values.
	 */
	private float getTimestampTextSize() {
		float textSize = 8f;
	
		if (mIsLargeDevice)
			textSize = 10;
		else if (mIsXLargeDevice)
			textSize = 16;
	
		return textSize;
	}
	
	private float getAuthorTextSize() {
		float textSize = 8f;
	
		if (mIsLargeDevice)
			textSize = 10;
		else if (mIsXLargeDevice)
			textSize = 16;
	
		return textSize;
	}

	private float getAbstractTextSize() {
		float textSize = 14f;
	
		if (mIsLargeDevice)
			textSize = 16;
		else if (mIsXLargeDevice)
			textSize = 22;
	
		return textSize;
	}

	/**
	 * Title size: 22 on normal, 28 on large, 36 on xlarge.
	 */
	private float getTitleTextSize() {
		float textSize = 22f;
	
		if (mIsLargeDevice)
			textSize = 28;
		else if (mIsXLargeDevice)
			textSize = 36;
	
		return textSize;
	}

	/**
	 * Drives the thumbnail strip: the selected thumbnail is drawn 40x40 and the others 30x30.
	 * Tapping the selected one opens the full viewer, and tapping another shows the matching full
	 * image in the pane. Decoded thumbnails trigger a redraw through onImageReady.
	 */
	class MediaImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, Enclosure.ImageReadyListener {
		ArrayList<Enclosure> mItems;
		
		public MediaImageAdapter(Gallery parent) {
			// The thumbnail list is read once here, and the adapter sets itself as the strip's
			// click and selection listener before selecting the first item.
			mItems = mStory.getTinyImages();
			parent.setOnItemClickListener(this);
			parent.setOnItemSelectedListener(this);
			parent.setSelection(0);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView newView = null;
			
			// Recycled views keep the crop mode and translucent grey background they got when
			// first created.
			if (convertView != null)
				newView = (ImageView) convertView;
			else {
				newView = new ImageView(getContext());
				newView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				RectShape shape = new RectShape();
				ShapeDrawable background = new ShapeDrawable(shape);
				background.getPaint().setColor(Color.argb(255, 108, 108, 108));
				background.setAlpha(40);
				newView.setBackgroundDrawable(background);
			}

			Enclosure image = (Enclosure) getItem(position);
			Bitmap bitmap = image.getBitmap();
			if (bitmap != null) {
				try { 
					newView.setImageBitmap(bitmap);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
				}
			} else {
				newView.setTag(image.getItemId());
				// A thumbnail that is not decoded yet registers this adapter, whose onImageReady
				// calls notifyDataSetChanged so that getView runs again and finds the bitmap.
				image.setImageReadyListener(this, newView);
			}
			
			if (((Gallery)parent).getSelectedItemPosition() == position) {
				Gallery.LayoutParams layoutparams = new Gallery.LayoutParams(40,40);
				newView.setLayoutParams(layoutparams);
			} else {
				Gallery.LayoutParams layoutparams = new Gallery.LayoutParams(30,30);				
				newView.setLayoutParams(layoutparams);
			}
			
			// The id is the position, so onItemSelected can match a child view to the selected
			// view.
			newView.setId(position);
			return newView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long itemid) {
			Gallery gallery = (Gallery) parent;
			// A tap on the thumbnail that is already selected opens the viewer at that index; a
			// tap on any other thumbnail loads the full image at the same index into the pane.
			if (gallery.getSelectedItemPosition() == position) {
				ContentUtils.viewFullImages(getContext(), mStory.getBookmarkId(), mStory.getId(), position);
			} else {
				GatewayPaneOverlay overlay = (GatewayPaneOverlay) findViewById(R.id.nav8_grid);
				ArrayList<Enclosure> fullimages = mStory.getImages();
				Enclosure image = fullimages.get(position);

				Bitmap bitmap = image.getBitmap();
				if (bitmap != null)
					GatewayItemView.this.onImageReady(overlay, bitmap);
				else {
					overlay.setTag(image.getItemId());
					overlay.setImageBitmap(null);
					image.setImageReadyListener(GatewayItemView.this, overlay);
				}
			}
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long itemid) {
			Gallery gallery = (Gallery) parent;
			// Only the children on screen are resized; thumbnails created later get their size
			// from the selection check in getView.
			int count = gallery.getChildCount();
			for(int i = 0; i < count; i++) {
				View child = gallery.getChildAt(i);
				if (child.getId() == v.getId()) {
					Gallery.LayoutParams layoutparams = new Gallery.LayoutParams(40,40);
					child.setLayoutParams(layoutparams);
				} else {
					Gallery.LayoutParams layoutparams = new Gallery.LayoutParams(30,30);				
					child.setLayoutParams(layoutparams);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onImageReady(Enclosure item) {
			// Posted to the UI thread, since the decode callback may arrive on another thread.
			GatewayItemView.this.post(new Runnable() {
				@Override public void run() {
					notifyDataSetChanged();
				}});
		}

		@Override
		public void onImageError(Enclosure item, int code) {}
	}
}
