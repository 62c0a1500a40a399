/*
 * Shows a news story as a scrolling page with title, timestamp, author, an optional image and a
 * WebView body that switches between abstract and full-story HTML via a two-button RadioGroup.
 * initialize fills every header view for the current mStory, then calls onCheckedChangeListener
 * directly so the abstract loads even when its button was already checked. Image bitmaps arrive
 * either immediately or through onImageReady, and network completion through onFinishedProgress;
 * both post Runnables so views are touched on the UI thread. mViewInitialized gates view reporting
 * so that only user-driven tab changes call reportAbstractView or reportFullStoryView, and
 * mFullImage caches the scaled image between setImage calls until initialize recycles it.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.JavaScriptInterface;
import com.handmark.mpp.util.Utils;

import java.util.Date;

// =========================================================
// Story view with abstract / full story tabs.
//
public class StoryView2 extends StoryView implements
		Enclosure.ImageReadyListener {
	

	private static final String CONTENTTYPE = "text/html";
	private static final String ENCODING = "utf-8";
	private static final String HTMLBegin = "<html><body>@SCRIPT@"+
			"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>"+
			"<meta http-equiv=\"Content-Type\"content=\"text/html; charset=UTF-8\"/>"+
			"<style type=\"text/css\">" +
			"body{color:#@TEXT_COLOR@;} " + 
			"img{max-width:300px; height:auto;} " +
			"a:link{color:#@LINK_COLOR@;} " +
			"a:visited{color:#@VISITED_COLOR@;} " +
			"a:hover{color:#@HOVER_COLOR@;} " +
			"a:active{color:#@ACTIVE_COLOR@;}" +
			"</style>";
	
	private static final String SCRIPT_PARAM = "@SCRIPT@";
	/**
	 * Injected when image links are allowed: on load, every img with a non-empty src gets an
	 * onclick that calls openImageViewer on the object registered under the name "Android".
	 */
	private static final String SCRIPT_ENABLED = "<script type=\"text/javascript\">\n" +
													"window.onload=addOnClickToImgTags;" +
													"function openImageViewer(imgurl) { " +
													" Android.openImageViewer(imgurl);" +
													"}" +
													"function addOnClickToImgTags(){" +
													" var images, imgurl; images = document.getElementsByTagName('img'); " +
													"for(var i=0; i < images.length; i++) { " +
													"    imgurl = images[i].src; " +
													"    if (imgurl != ''){ " +
													"        images[i].onclick = function() { openImageViewer(this.src); }; " +
													"    } " +
													"}}"+
													"</script>";
	private static final String SCRIPT_DISABLED = "<script type=\"text/javascript\"></script>";
	private static final String HTMLEnd = "</body></html>";
    
	private static final String TEXT_COLOR_PARAM = "@TEXT_COLOR@";
	private static final String LINK_COLOR_PARAM = "@LINK_COLOR@";
	private static final String HOVER_COLOR_PARAM = "@HOVER_COLOR@";
	private static final String ACTIVE_COLOR_PARAM = "@ACTIVE_COLOR@";
	private static final String VISITED_COLOR_PARAM = "@VISITED_COLOR@";
	
	/**
	 * Bundle key written only when the full-story tab is checked, so an absent key restores to the
	 * abstract tab.
	 */
	private final static String SAVED_TAB_STATE = "saved_tab_state";
	
    public StoryView2(Context context) {
		this(context, null);
	}

    public StoryView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected int getContentViewLayout() {
		return R.layout.story_content_2;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the full-story state needs saving because initialize always checks the abstract
		// tab.
		RadioButton rButton = findViewById(R.id.fullstory_tab);
		if (rButton != null) {
			if (rButton.isChecked())
				outState.putBoolean(SAVED_TAB_STATE, true);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		if (inState.getBoolean(SAVED_TAB_STATE, false)) {
			// Cleared while checking the button so the listener fired by setChecked reloads the
			// full story without reporting a view for a restore.
			mViewInitialized = false;
			RadioButton rButton = findViewById(R.id.fullstory_tab);
			rButton.setChecked(true);
			mViewInitialized = true;
		}
	}
	
	/**
	 * Reports the abstract when the tab bar is missing or hidden (no full story offered or a paid
	 * story), otherwise whichever tab is checked.
	 */
	@Override
	public void onFinishedScroll() {
		if (mStory != null) {
			RadioGroup group = (RadioGroup) findViewById(R.id.abstract_fullstory_bar);
			if ((group == null) || (group.getVisibility() != View.VISIBLE)) {
				mStory.reportAbstractView();
			} else {
				RadioButton rButton = findViewById(R.id.fullstory_tab);
				if ((rButton != null) && rButton.isChecked()) {
					mStory.reportFullStoryView();
				} else {
					mStory.reportAbstractView();
				}
			}
		}
	}
	
    @Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {
    	super.onFinishedProgress(ps, completionCode);
    	int id = ps.getCallId();
    	Diagnostics.d("mpp:StoryView", Integer.toString(id));
    	// Only this call id needs UI work; other calls are left to the superclass.
    	switch (id) {
    	case 316:
    		// results are applied on the UI thread
    		this.post(mFinishedProgressTask);
    		break;
    	}
    }
    
	/*
	 * UI Handler (Finished Progress Runnable)
	 */
	final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			Diagnostics.d("mpp:StoryView", "Finished Progress:"+mStory.getId());
			BaseActivity activity = (BaseActivity)getContext();
			if (activity!=null)  {
				activity.hideProgress();
			}
			if (mCompletionCode!=200) {
				connErrLayout.setVisibility(View.VISIBLE);
				adLayout.setVisibility(View.GONE);
			} else {
				connErrLayout.setVisibility(View.GONE);
			}
	    	if (mStory.getStoryText().length() != 0) {
	    		RadioGroup group = (RadioGroup) findViewById(R.id.abstract_fullstory_bar);
	    		group.setVisibility(View.VISIBLE);
	    		RadioButton rButton = findViewById(R.id.fullstory_tab);
	    		rButton.setEnabled(true);
	    	}
		}
	};
	
	@Override
	public void onImageError(Enclosure item, int errorcode) {
		
	}
	
	/*
	 * UI Handler (Image completed Runnable)
	 */
	final Runnable mUpdateStoryImage = new Runnable() {
		public void run() {
			Diagnostics.d("mpp:StoryView", "mUpdateStoryImage:"+mStory.getTitle());
			Enclosure imgEnc = mStory.getArticleImage();
			if (imgEnc!=null) {
				Bitmap bitmap = imgEnc.getBitmap();
				if (bitmap!=null) {
					setImage(bitmap);
				}
			}
		}
	};

   @Override
	public void onImageReady(Enclosure item) {
    	// Unregistering first makes this a one-shot callback, so later loads of the same enclosure
    	// do not post again.
    	item.setImageReadyListener(null, null);
    	post(mUpdateStoryImage);
	}

	// Function/methods used by the Base class template.
	//

	@Override
	public void handleZoomImage() {
		
	}
	
	/**
	 * Fits the image to the screen width minus the pixels Utils.getPixels gives for 40, keeping
	 * aspect ratio; e.g. an 800x600 image with a 640 px layout width gets ratio 0.8 and becomes
	 * 640x480, while images already narrower are used as is. The result is cached in mFullImage
	 * and reused while it is alive and not recycled.
	 */
	void setImage(Bitmap image) {
		if (image == null) 
			return;
        Diagnostics.d("mpp:StoryView", "setImage Story:"+mStory.getId());
		storyImgLayout.setVisibility(View.VISIBLE);
		storyImgLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		if ((mFullImage==null) || mFullImage.isRecycled()) {
			int h = image.getHeight();
			int w = image.getWidth();
			WindowManager wMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wMgr.getDefaultDisplay().getMetrics(dm);
			int layout_w = dm.widthPixels -Utils.getPixels(Configuration.getApplicationContext(), 40);
			if (w>layout_w) {
				double ratio = (double)layout_w / w;
				w = layout_w;
				h = (int)(h * ratio);

				try {
					mFullImage = Bitmap.createScaledBitmap(image,
							w,
							h,
							true);
				} catch (OutOfMemoryError e) {
					Diagnostics.e("mpp:StoryView", e);
					System.gc();
				}
			} else {
				mFullImage = image;
			}
		}
		if (mFullImage!=null) {
			int imgCount = mStory.getImageCount();
			// The "1 of N" credit and the full-view control appear only for stories with more than
			// one image.
			if (imgCount>1) {
				String string = getResources().getString(R.string.of);
				vCredit.setText("1 "+string+" "+imgCount);
				vCredit.setVisibility(View.VISIBLE);
				vFullView.setVisibility(View.VISIBLE);
			}
			vThumbImage.setOnClickListener(mOnClickFullImages);
			vThumbImage.setImageBitmap(mFullImage);
		}
	}

	/**
	 * Does nothing unless mStory is set; resets every part of the view for the story so no state
	 * from a previously shown story survives.
	 */
	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		if (mStory != null) {
			Diagnostics.d("mpp:StoryView", "init Item:"+mStory.getId());
			super.initialize(bookmarkId, storyID, selNdx, totalcount);
	        // Recycled and cleared so setImage scales this story's image instead of reusing the
	        // previous one.
	        if (mFullImage!=null) {
	        	mFullImage.recycle();
	        	mFullImage=null;
	        }
			WebView webview = (WebView)findViewById(R.id.abstract_content);
			webview.clearView();
	        
    		mStorySplitRequired = false;
    		int visibility = View.GONE;
    		// The tab bar shows only when the configuration supports full stories and the story
    		// has HTML text; onFinishedProgress may reveal it later.
    		if (Configuration.isFullStorySupported()) {
    			if (mStory.getHtmlText().length() > 0) 
    				visibility = View.VISIBLE;
    		}
    		RadioGroup group = (RadioGroup) findViewById(R.id.abstract_fullstory_bar);
    		RadioButton rButton;
    		group.setOnCheckedChangeListener(onCheckedChangeListener);
    		group.setVisibility(visibility);
    		rButton = findViewById(R.id.abstract_tab);
    		rButton.setChecked(true);
    		vZoom.setVisibility(View.GONE);
			vPartialText.setVisibility(View.GONE);
			vCredit.setVisibility(View.GONE);
			vFullView.setVisibility(View.GONE);
			TextView vTitle = (TextView)findViewById(R.id.story_title);
			vTitle.setText(mStory.getTitle());
			TextView vTimestamp = (TextView)findViewById(R.id.story_timestamp);
			if (mStory.isUndated()) {
				vTimestamp.setVisibility(View.GONE);
			} else {
		        Date dt = new Date(mStory.getTimestampLong());
		        String strDate = Utils.formatDateLong(getContext(), dt, true) + " " +
		        				 Utils.formatTime(getContext(), dt);
		        vTimestamp.setText(strDate);
		        vTimestamp.setVisibility(View.VISIBLE);
			}
		       /*
		        * update Author
		        */
			TextView vAuthor = (TextView)findViewById(R.id.story_author);
		    String author = mStory.getAuthor();
			if ((author!=null)&&(author.length()!=0)) {
				String authorPrefix = getResources().getText(R.string.author) + " ";
				if (!author.startsWith(authorPrefix)) {
					author = authorPrefix + author;
				}
				vAuthor.setText(author);
				vAuthor.setVisibility(View.VISIBLE);
			} else {
				vAuthor.setVisibility(View.GONE);
			}
			if (mStory.isNoImage() ||
						!AppSettings.getInstance().getDownloadImages()) {
				storyImgLayout.setVisibility(View.GONE);
			} else {
		        Enclosure imgEnc = mStory.getArticleImage();
		        if (imgEnc!=null) {
		        	Bitmap bitmap = imgEnc.getBitmap();
					if (bitmap != null) {
			        	setImage(bitmap);
					} else {
						storyImgLayout.setVisibility(View.GONE);
						// No bitmap yet: the image area stays hidden and this view is registered
						// so onImageReady shows it once loaded.
						imgEnc.setImageReadyListener(this, null);
					}
				} else {
					storyImgLayout.setVisibility(View.GONE);
				}
			}
			float size = mSettings.getTextSize();
			// Title is the user text size plus 6, capped at 24, and the timestamp is 2 smaller;
			// e.g. size 16 gives 22 and 14, size 20 gives 24 (26 capped) and 18.
			float title_size = size + 6;
			if (title_size > 24) title_size = 24;
			float timestamp_size = size - 2;
			vTitle.setTextSize(title_size);
			vTimestamp.setTextSize(timestamp_size);
			View top = findViewById(R.id.subscription_up);
			View bottom = findViewById(R.id.subscription_down);
			if (mStory.isPaid()) {
				if (Configuration.userRegistrationEnableItemSubscribeControlTop()) {
					top.setVisibility(View.VISIBLE);
					top.setOnClickListener(mOnSubscribeListener);
				}
				if (Configuration.userRegistrationEnableItemSubscribeControlBottom()) {
					bottom.setOnClickListener(mOnSubscribeListener);
					bottom.setVisibility(View.VISIBLE);
				}
				// Paid stories never show the tab bar, whatever was decided above, and show the
				// subscribe controls the configuration enables.
				group.setVisibility(View.GONE);
			} else {
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}
			// Called directly because setChecked does not fire the listener when the abstract
			// button is already checked, so the body would otherwise keep old content.
			onCheckedChangeListener.onCheckedChanged(group, R.id.abstract_tab);
			ScrollView scrollView = findViewById(R.id.abstract_scroll);
			scrollView.fullScroll(View.FOCUS_UP);
			mViewInitialized = true;
		}
	}
    /**
     * Rebuilds and reloads the whole page on each tab change: fills the colour placeholders from
     * resources, picks the image-link script from the noimagelinks setting, then wraps the
     * abstract or full story text in the template.
     */
    RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				StringBuilder sbContent = new StringBuilder();
				WebView webview = (WebView)findViewById(R.id.abstract_content);
				webview.getSettings().setJavaScriptEnabled(true);
				// Registers the bridge under "Android", the name SCRIPT_ENABLED calls.
				webview.addJavascriptInterface(new JavaScriptInterface(getContext(), mStory), "Android");
				webview.setBackgroundColor(0);
				webview.clearView();
				ScrollView scrollView = findViewById(R.id.abstract_scroll);
				scrollView.fullScroll(View.FOCUS_UP);
				String htmlBegin = HTMLBegin;
				int color = getContext().getResources().getColor(R.color.color_window_text_article);
				// toHexString of an opaque ARGB colour gives 8 digits; substring(2) drops the
				// alpha byte for CSS, e.g. ff336699 becomes 336699.
				String hColor = Integer.toHexString(color).substring(2);
				htmlBegin = htmlBegin.replace(TEXT_COLOR_PARAM, hColor);
				hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link)).substring(2);
				htmlBegin = htmlBegin.replace(LINK_COLOR_PARAM, hColor);
				hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_active)).substring(2);
				htmlBegin = htmlBegin.replace(ACTIVE_COLOR_PARAM, hColor);
				hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_hover)).substring(2);
				htmlBegin = htmlBegin.replace(HOVER_COLOR_PARAM, hColor);
				hColor = Integer.toHexString(getContext().getResources().getColor(R.color.color_selection_link_visited)).substring(2);
				htmlBegin = htmlBegin.replace(VISITED_COLOR_PARAM, hColor);

				if (AppSettings.getInstance().noimagelinks()) {
					htmlBegin = htmlBegin.replace(SCRIPT_PARAM, SCRIPT_DISABLED);
				}
				else {
					htmlBegin = htmlBegin.replace(SCRIPT_PARAM, SCRIPT_ENABLED);
				}
				switch (checkedId) {
			    case R.id.abstract_tab:
					// Views are reported only once initialization is complete, so programmatic tab
					// selection during restore does not count as a view.
					if (mViewInitialized) {
						mStory.reportAbstractView();
					}
					sbContent.append(htmlBegin);
			        sbContent.append(mStory.getAbstractText());
			        sbContent.append(HTMLEnd);
			        // A null base URL and explicit type and encoding make the WebView render the
			        // built string directly as UTF-8 HTML.
			        webview.loadDataWithBaseURL(null, sbContent.toString(), CONTENTTYPE, ENCODING, null);
			        break;
			    case R.id.fullstory_tab:
					if (mViewInitialized) {
						mStory.reportFullStoryView();
					}
					sbContent.append(htmlBegin);
					sbContent.append(mStory.getStoryText());
					sbContent.append(HTMLEnd);
					webview.loadDataWithBaseURL(null, sbContent.toString(), CONTENTTYPE, ENCODING, null);
			        break;
			}
		}
    };
}
