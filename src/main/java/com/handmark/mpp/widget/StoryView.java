/*
 * Abstract story screen that inflates a layout chosen by a subclass into itself, looks up its
 * text, image, error and scroll views, and wires the action-bar buttons to click handlers. The
 * button-bar setup hides or relabels buttons based on the story's kind, then resizes whichever
 * buttons remain visible. Zooming switches between two states: a scaled, full-width article image
 * with the whole text, or the thumbnail with the text split at mStoryBreakIdx across two text
 * views. requestItemDetails fetches the full story on a background MppContent thread when one is
 * needed. mStory, adLayout and mOnClickRetry come from ItemView.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.AuthActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

public abstract class StoryView extends ItemView {

    protected static final String TAG = "mpp:StoryView";

    /**
     * True while the scaled article image is shown. handleZoomImage flips it on every call.
     */
    protected boolean mDisplayFullImage = false;

    /**
     * Set by updateTextSize when the partial text is visible, so that the split between the two
     * text views is redone.
     */
    protected boolean mStorySplitRequired = false;
    /**
     * Offset into the story text where vText's part begins once vPartialText holds the opening
     * part.
     */
    protected int mStoryBreakIdx = 0;

    protected ImageView vZoom = null;
    protected TextView vText = null;
    protected TextView vPartialText = null;
    protected ImageView vThumbImage = null;
    protected TextView vCredit = null;
    protected ImageView vFullView = null;
    protected RelativeLayout imageLayout = null;
    protected LinearLayout storyImgLayout = null;
    protected LinearLayout connErrLayout = null;
    protected ScrollView storyScroll = null;

    /**
     * Cached scaled copy of the article image, reused on later zooms unless it has been recycled.
     */
    protected Bitmap mFullImage = null;

    /**
     * Create item view.
     */
    public StoryView(Context context) {
        this(context, null);
    }

    public StoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This runs inside the superclass constructor chain, before subclass field initializers,
        // so getContentViewLayout should return a constant resource id. Passing true attaches the
        // inflated views as children of this view.
        inflater.inflate(getContentViewLayout(), this, true);

        vText = (TextView) findViewById(R.id.story_text);
        // Auto-linking of e-mail, web and map addresses, and its link color, apply only when the
        // configuration enables article links.
        if (vText!= null && Configuration.articleLinksEnabled()) {
	        int color = getContext().getResources().getColor(R.color.color_selection_link);
	        vText.setLinkTextColor(color);
	        vText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES );
        }
        vPartialText = (TextView) findViewById(R.id.story_text_partial);

        imageLayout = (RelativeLayout)findViewById(R.id.story_image_bg);
        vZoom = (ImageView) findViewById(R.id.story_zoom);
        vThumbImage = (ImageView) findViewById(R.id.story_image);
        vCredit = (TextView) findViewById(R.id.story_credit);
        vFullView = (ImageView)findViewById(R.id.full_images);

        storyImgLayout = (LinearLayout) findViewById(R.id.story_image_layout);

        connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
        adLayout = (AdView) findViewById(R.id.ad_layout);

        storyScroll = (ScrollView)findViewById(R.id.story_scroll);
        // The connection-error panel starts hidden, with its retry button wired to the shared
        // retry handler.
        if (connErrLayout != null) {
            connErrLayout.setVisibility(View.GONE);
            Button btnRetry = (Button)connErrLayout.findViewById(R.id.retry);
            btnRetry.setOnClickListener(mOnClickRetry);
        }
    }

    @Override
    public int getButtonBarContentId()
    {
    	return R.layout.story_buttons;
    }

    @Override
    public void updateButtonBarButtons(View actionBar)
    {
		// Each button is looked up and null-checked separately, because a button-bar layout may
		// leave any of them out.
		Button fullBtn = (Button)actionBar.findViewById(R.id.story_full);
		if (fullBtn != null) {
	        fullBtn.setOnClickListener(mOnClickFullStory);
		}

        Button shareBtn = (Button)actionBar.findViewById(R.id.story_share);
		if (shareBtn != null) {
	        shareBtn.setOnClickListener(mOnClickShare);
		}

        Button schedBtn = (Button)actionBar.findViewById(R.id.story_schedule);
        if (schedBtn != null) {
            schedBtn.setOnClickListener(mOnClickSched);
        }

        Button saveBtn = (Button)actionBar.findViewById(R.id.story_save);
        if (saveBtn != null) {
            saveBtn.setOnClickListener(mOnClickSave);
        }

        // The full-story button stays visible if the configuration supports it or if the story is
        // a Twitter item.
        if (!Configuration.isFullStoryButtonSupported() && !mStory.isTwitter() && fullBtn != null) {
        	fullBtn.setVisibility(View.GONE);
        }

        // The save button's label reflects whether the story is already saved, so the same button
        // adds or removes it.
        if (mStory.isSaved()) {
       	 	if (saveBtn != null) saveBtn.setText(R.string.save_story_remove);
        }
        else {
        	if (saveBtn != null) saveBtn.setText(R.string.save_story);
        }

        if (shareBtn != null) {
        	if (!isSharable()) {
    			shareBtn.setVisibility(View.GONE);
    		}
    		else {
    			shareBtn.setVisibility(View.VISIBLE);
    		}
        }
    	// Commodity and currency items get their own share label, and saving is hidden for them.
    	if (mStory.isCommodity()) {
    		shareBtn.setText(R.string.sharecommodity);
    		saveBtn.setVisibility(View.GONE);
    	} else if (mStory.isCurrency()) {
    		shareBtn.setText(R.string.sharecurrency);
    		saveBtn.setVisibility(View.GONE);
    	}

    	if (schedBtn != null) {
    		// A schedule item shows its button only when it has a non-empty item link. Saving is
    		// always hidden for schedule items.
    		if (mStory.isSchedule()) {
    			if (mStory.getItemLink().length() > 0) {
        			schedBtn.setVisibility(View.VISIBLE);
        		} else {
        			schedBtn.setVisibility(View.GONE);
    			}
        		if (saveBtn != null) {
        			saveBtn.setVisibility(View.GONE);
        		}
    		} else {
    			schedBtn.setVisibility(View.GONE);
    		}
    	}

        Button videoBtn = (Button)actionBar.findViewById(R.id.story_video);
        if (videoBtn != null) {
			// The video button appears only for video stories and is disabled for paid ones.
			if (!mStory.isVideo()) {
				videoBtn.setVisibility(View.GONE);
			}
			else {
				videoBtn.setEnabled(!mStory.isPaid());
				videoBtn.setOnClickListener(mPlayVideo);
			}
		}

    	// When save is hidden on a non-video story, share stops taking a weighted share of the
    	// row. Instead it wraps its content and gets 50 units of side padding, converted to
    	// pixels.
    	if (saveBtn != null
				&& saveBtn.getVisibility()==View.GONE
				&& !mStory.isVideo()
				&& shareBtn != null) {
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 0;
            int pad = Utils.getPixels(getContext(), 50);
            shareBtn.setPadding(pad,0,pad,0);
            shareBtn.setLayoutParams(params);
        }

        // Mirror of the previous step: when share is hidden, the save button gets the same
        // wrap-content sizing and padding.
        if (shareBtn != null && shareBtn.getVisibility() == View.GONE
                && !mStory.isVideo() && saveBtn != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 0;
            int pad = Utils.getPixels(getContext(), 50);
            saveBtn.setPadding(pad,0,pad,0);
            saveBtn.setLayoutParams(params);
        }

        // A visible schedule button is padded alone when share is hidden. Otherwise schedule and
        // share share one params object with weight 0.5, so they take equal parts of the row.
        if (schedBtn != null && schedBtn.getVisibility() == View.VISIBLE) {
            if (shareBtn.getVisibility() == View.GONE){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 0;
                int pad = Utils.getPixels(getContext(), 50);
                schedBtn.setPadding(pad,0,pad,0);
                schedBtn.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 0.5f;

                schedBtn.setLayoutParams(params);
                if (shareBtn!=null) {
                	shareBtn.setLayoutParams(params);
                }
            }
        }
    }

    protected abstract int getContentViewLayout();

    /**
     * Each call flips mDisplayFullImage before checking anything else. So if no image is available
     * or scaling fails, the views stay unchanged while the flag has still moved, and the next call
     * takes the thumbnail branch.
     */
    public void handleZoomImage() {
        String text = mStory.getStoryText();
        mDisplayFullImage = !mDisplayFullImage;
        Enclosure imgEnclosure = mStory.getArticleImage();
        if (mDisplayFullImage && imgEnclosure != null) {
        	if (mFullImage == null || mFullImage.isRecycled()) {
	          	Bitmap bmp = imgEnclosure.getBitmap();
	          	if (bmp != null) {
	          		int h = bmp.getHeight();
	          		int w = bmp.getWidth();
	          		// The image is scaled to the layout width minus 20 units, keeping its aspect
	          		// ratio. Example: layout 340px at density 1 gives 320; a 640x480 bitmap gives
	          		// ratio 0.5 and a 320x240 result.
	          		int layout_w = storyImgLayout.getWidth() - Utils.getPixels(Configuration.getApplicationContext(), 20) ;
	          		double ratio = (double)layout_w/w;

	          		w = layout_w;
	          		h = (int)(h*ratio);
	          		try {
	          			mFullImage = Bitmap.createScaledBitmap(bmp, w, h, true);
	          		} catch (OutOfMemoryError e) {
	          			Diagnostics.e(TAG, e);
	          			System.gc();
	          		}
	          	}
	        }
        	if (mFullImage != null) {
	          	vThumbImage.setImageBitmap(mFullImage);
	            vZoom.setImageResource(R.drawable.zoom_out);
	          	// In full-image mode the partial text view is hidden and vText carries the entire
	          	// story.
	          	vPartialText.setVisibility(View.GONE);
	          	vText.setText(text);
	          	imageLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in));
	        }
        } else {
            // Back to thumbnail mode. The thumbnail is restored and animated only if its bitmap is
            // already loaded.
            Enclosure thumb = mStory.getThumbnail();
            if (thumb != null) {
                Bitmap bitmap = thumb.getBitmap();
                if (bitmap != null) {
                    imageLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out));
                    vThumbImage.setImageBitmap(bitmap);
                    vZoom.setImageResource(R.drawable.zoom_in);
                }
            }

            vPartialText.setVisibility(View.VISIBLE);
            vPartialText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
            // vText gets only the tail after the break. Example: break 120 and length 500 give
            // characters 120 to 499, while vPartialText shows the part before.
            vText.setText(text.substring(mStoryBreakIdx,text.length()));
        }
    }

    /**
     * vText always takes the new size. The split is marked for redoing only when the partial text
     * view exists and is not gone.
     */
    public void updateTextSize(float size) {
        vText.setTextSize(size);
        if(vPartialText != null && vPartialText.getVisibility() != View.GONE) {
        	Diagnostics.d(TAG,"UpdateTextSize :"+mStory.getId());
        	vPartialText.setTextSize(size);
        	mStorySplitRequired = true;
        }
    }

    /**
     * Opens the schedule item's link with ACTION_VIEW. Any failure, such as no activity to handle
     * the link, is logged rather than thrown.
     */
    protected View.OnClickListener mOnClickSched = new View.OnClickListener() {
        public void onClick(View view) {
        	try {
        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        		String link = mStory.getItemLink();
        		if(link.contains("tel:")){
        			// Dashes are stripped from telephone links. For example, tel:555-1234 becomes
        			// tel:5551234.
        			link = link.replace("-", "");
        		}
        		Uri url = Uri.parse(link.replace("wap://", "http://"));
        		intent.setData(url);
        		getContext().startActivity(intent);
        	} catch (Exception e) {
        		Diagnostics.w(TAG, e);
        	}
        }
    };

    protected View.OnClickListener mOnClickZoom = new View.OnClickListener() {
        public void onClick(View view) {
            handleZoomImage();
        }
    };

    /**
     * Returns true only when a fetch thread was started. It returns false when no full story is
     * needed or supported, when the link is missing or empty, or when the story is paid and the
     * AuthWL setting is not "1".
     */
    @Override
    public boolean requestItemDetails() {
        super.requestItemDetails();
        if (mStory != null && mStory.needsFullStory() && Configuration.isFullStorySupported() && mStory.getFullStoryLink() != null) {
            if (mStory.isPaid() && !AppSettings.getInstance().getAuthWL().equals("1")){
                return false;
            }
            if (mStory.getFullStoryLink().length() > 0) {
            	MppContent content = new MppContent(this, mStory);
                if(content != null){
                    Thread thread = new Thread(content);
                    thread.start();
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Starts AuthActivity for a result with ITEM_RC_SUBSCRIPTION, so that the item viewer can
     * react when the subscription flow returns.
     */
    protected View.OnClickListener mOnSubscribeListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), AuthActivity.class);
            Activity activity = (Activity)getContext();
            if (activity != null) {
                activity.startActivityForResult(intent, ItemViewerActivity.ITEM_RC_SUBSCRIPTION);
            } else {
                getContext().startActivity(intent);
            }
        }
    };

    /**
     * Records a full-story view, then sends YouTube stories to the browser and plays any other
     * video from its video URL.
     */
    protected View.OnClickListener mPlayVideo = new View.OnClickListener() {
		public void onClick(View view) {
			mStory.reportFullStoryView();
			if (mStory.isYouTube()) {
				ContentUtils.openInBrowser(getContext(), mStory);
			} else {
				ContentUtils.playVideo(getContext(), mStory.getVideoUrl());
			}
		}
	};

    /**
     * Opens the full image viewer for this story, identified by its bookmark id and item id.
     */
    protected View.OnClickListener mOnClickFullImages = new View.OnClickListener() {
        public void onClick(View v) {
            ContentUtils.viewFullImages(getContext(), mStory.getBookmarkId(),
                    mStory.getId(), 0);
        }

    };
}
