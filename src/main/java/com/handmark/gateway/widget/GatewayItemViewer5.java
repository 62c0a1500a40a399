/*
 * Lays out Facebook feed entries in a list adapter. buildItemsArray groups entries into
 * LayoutContainer rows whose type picks both a layout resource and how many entries fit. getView
 * recycles or inflates the row view, resets up to four panes through clearPane, then fills each
 * pane from a FacebookItem. Pane view lookups are cached in a FacebookViewHolder that clearPane
 * fills the first time it creates a pane's holder, and images arrive either at once from a cached
 * bitmap or later through onImageReady. Icon and text sizes depend on device class, row type and
 * pane index.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.facebook.FacebookItem;
import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.FacebookUtil;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.goal.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

public class GatewayItemViewer5 extends GatewayItemViewer1 {
    private static final String TAG = "mpp:GatewayItemViewer5";
	
    public GatewayItemViewer5(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
    	super(ctx, bookmarkId, parent, noItemsStringId);
    }

 	/**
 	 * Avatar images are delivered to the ImageView that clearPane binds from
 	 * R.id.position_container; that view is shown directly, while other views go through the base
 	 * handling.
 	 */
 	@Override
	protected void onImageReady(View pane, Bitmap bm) {
		int pane_id = pane.getId();
		if ((pane_id == R.id.position_container)) {
			ImageView imageView = (ImageView) pane;
			imageView.setImageBitmap(bm);
			imageView.setVisibility(View.VISIBLE);
		} else {
			super.onImageReady(pane,  bm);
		}
	}
 	
	@Override
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mRssList) {
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;
		
		int nextLayout = 5;
		// Reset so the first layout chosen below is recorded: in landscape that is the first row's
		// own type, in portrait the type planned for the second row.
		mLayoutInUse = 0;

		String tb = AppSettings.getInstance().getTopBookmark();

		if (mIsPortrait == false) {
			// A saved layout is honoured only for the top bookmark and is cleared once used, so
			// later rebuilds fall back to getNextLayout. Example: mSavedLayout 3 gives a first row
			// of type 13.
			if((mSavedLayout != 0) && mBookmarkId.equals(tb)) {
				nextLayout = mSavedLayout+10;
				mSavedLayout = 0;
			} else {
				nextLayout = getNextLayout(nextLayout) + 10;
			}
			mLayoutInUse = nextLayout;
		}

		for (Object item:mRssList) {
			if (curLayout == null) {
				curLayout = new LayoutContainer();
				curLayout.layoutType = nextLayout;
				
				// In portrait a saved layout that is still pending sets the second row's type to
				// mSavedLayout minus 10. In landscape this test is always false, because the block
				// above either cleared mSavedLayout or found a different bookmark, so later rows
				// come from getNextLayout.
				if((mSavedLayout != 0) && mBookmarkId.equals(tb)) {
					nextLayout = mSavedLayout-10;
					mSavedLayout = 0;
				} else {
					nextLayout = getNextLayout(nextLayout);
				}
				if (mLayoutInUse == 0) {
					mLayoutInUse = nextLayout;
				}
				
				// Types without a case here keep LayoutContainer's initial layoutId, and getView
				// substitutes itemdetail when that id is not positive.
				switch (curLayout.layoutType) {
				
				case 1:
					curLayout.layoutId = R.layout.itemdetail;
					break;
				case 2:
					curLayout.layoutId = R.layout.market;
					break;
				case 3:
					curLayout.layoutId = R.layout.mediaplayer;
					break;
				case 4:
					curLayout.layoutId = R.layout.nav2_button;
					break;
				case 5:
					curLayout.layoutId = R.layout.nav6_top_button;
					break;
				case 11:
					curLayout.layoutId = R.layout.line_separater;
					break;
				case 12:
					curLayout.layoutId = R.layout.list_position;
					break;
				case 13:
					curLayout.layoutId = R.layout.logo_icon_view;
					break;
				case 14:
					curLayout.layoutId = R.layout.main;
					break;
				}
				// The row is listed when it is opened, so a partly filled last row still appears.
				tempItems.add(curLayout);
			}
			
			curLayout.mItems.add(item);
			// Row capacity by type: 5 holds one entry; 2, 11, 13 and 14 hold three; 12 holds four;
			// every other type holds two. Example in portrait with four entries and a second row
			// of type 12: [a] as type 5, then [b,c,d] as type 12.
			switch (curLayout.layoutType) {
			case 5:
				curLayout = null;
				break;

			case 2:
			case 13:
			case 14:
			case 11:
				if (curLayout.mItems.size() >= 3 ) {
					curLayout = null;
				}
				break;
				
			case 12:
				if (curLayout.mItems.size() >= 4 ) {
					curLayout = null;
				}
				break;
				
			default:
				if (curLayout.mItems.size() >= 2 ) {
					curLayout = null;
				}
				break;
			}
		}
		
		return tempItems;
	}
 	
	/**
	 * Row containers are rendered here, and any other adapter item is handed to the base getView.
	 */
	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
    	View v = null;
    	
		Object mItem = getItem(position);
		if (mItem instanceof LayoutContainer) {
			LayoutContainer layoutContainer = (LayoutContainer) mItem;
			
			View viewOld = null;
			// A recycled view is reused only if its root id matches the id expected for this row
			// type; otherwise viewOld stays null and a new view is inflated.
			if (view != null) {
				int old_id = view.getId();
				switch (layoutContainer.layoutType) {
				case 1:
					if (old_id == R.id.item_change) {
						viewOld = view;
					}
					break;

				case 2:
					if (old_id == R.id.nav_refresh) {
						viewOld = view;
					}
					break;

				case 3:
					if (old_id == R.id.nav_share) {
						viewOld = view;
					}
					break;

				case 4:
					if (old_id == R.id.nav_home) {
						viewOld = view;
					}
					break;
					
				case 5:
					if (old_id == R.id.navigator_layout) {
						viewOld = view;
					}
					break;
					
				case 6:
					if (old_id == R.id.description_text) {
						viewOld = view;
					}
					break;
					
				case 7:
					if (old_id == R.id.related_title) {
						viewOld = view;
					}
					break;

				case 8:
					if (old_id == R.id.edit_search_layout) {
						viewOld = view;
					}
					break;
					
				case 11:
					if (old_id == R.id.surface) {
						viewOld = view;
					}
					break;
					
				case 12:
					if (old_id == R.id.nav7_button_layout) {
						viewOld = view;
					}
					break;
					
				case 13:
					if (old_id == R.id.nav_save) {
						viewOld = view;
					}
					break;
					
				case 14:
					if (old_id == R.id.nav_unsave) {
						viewOld = view;
					}
					break;
				}
			}
			
			v = viewOld;

			if (v == null) {
				// Covers row types to which buildItemsArray gave no layout resource.
				if (layoutContainer.layoutId <= 0) {
					layoutContainer.layoutId = R.layout.itemdetail;
				}

				if (Diagnostics.getInstance().isEnabled(3)) {
					Diagnostics.i(TAG, "inflating new view layoutType=" + layoutContainer.layoutType);
				}

				v = this.mLayoutInflater.inflate(layoutContainer.layoutId, null);
			}
			
			// Panes are reset before filling so that a view recycled from a fuller row shows no
			// stale content. clearPane accepts a missing pane, and the fourth pane is reset only
			// for types above 10.
			View pane1 = v.findViewById(R.id.ad_interstitial);
			clearPane(pane1, layoutContainer.layoutType, 0);
			
			View pane2 = v.findViewById(R.id.story_position_container);
			clearPane(pane2, layoutContainer.layoutType, 1);
			
			View pane3 = v.findViewById(R.id.story_layout);
			clearPane(pane3, layoutContainer.layoutType, 2);
			
			if (layoutContainer.layoutType > 10) {
				View pane4 = v.findViewById(R.id.nav_buttons);
				clearPane(pane4, layoutContainer.layoutType, 3);
			}

			int index = 0;

			// Entries map to panes in order: indexes 0 to 3 select the four pane ids, which
			// matches the largest row capacity of four set in buildItemsArray.
			for (Object aItem:layoutContainer.mItems) {
				RelativeLayout pane = null;
				
				if (index == 0) {
					pane = (RelativeLayout) v.findViewById(R.id.ad_interstitial);
				} else if (index == 1) {
					pane = (RelativeLayout) v.findViewById(R.id.story_position_container);
				} else if (index == 2) {
					pane = (RelativeLayout) v.findViewById(R.id.story_layout);
				} else if (index == 3) {
					pane = (RelativeLayout) v.findViewById(R.id.nav_buttons);
				}
				
				// The tag is the FacebookViewHolder prepared by clearPane above, and each entry is
				// cast to FacebookItem.
				FacebookViewHolder vh = (FacebookViewHolder) pane.getTag();
				FacebookItem sItem = (FacebookItem) aItem;

				// Overlay state is reset because the holder may still carry settings from an
				// earlier entry.
				vh.overlay.setImageBitmap(null);
				vh.overlay.setVideoResID(0);
				vh.overlay.setOnClickListener(mOnClickPane);
				vh.overlay.setOnCreateContextMenuListener(this);

				vh.sItem = sItem;
				String title = sItem.getTitle();
				// Entries with an empty title fall back to their message text.
				if (title.length() == 0) {
					title = sItem.getMessage();
				}

				Enclosure imageEnclosure = sItem.getArticleImage();
				// An image whose decode attempts exceed one is treated as absent, so the pane
				// falls back to the video or text layout below.
				if ((imageEnclosure != null) && (imageEnclosure.getImageDecodeAttempts() > 1)) {
					imageEnclosure = null;
				}
				
				if (imageEnclosure != null) {
					Bitmap bm = imageEnclosure.getBitmap();
					// A cached bitmap is shown at once. Otherwise the overlay is tagged with the
					// item id and registered as the listener, so onImageReady can fill it later.
					if (bm != null) {
						onImageReady(vh.overlay, bm);
					} else {
						vh.overlay.setTag(imageEnclosure.getItemId());
						imageEnclosure.setBypassImageServer(getBypassImageServer());
						imageEnclosure.setImageReadyListener(this, vh.overlay);
					}
					vh.image_title.setText(title);
					vh.image_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, index));
					vh.image_title.setVisibility(View.VISIBLE);

					if (sItem.isVideo() || sItem.isYouTube()) {
						int playImageResId = getPlayImage(layoutContainer.layoutType, index);
						vh.overlay.setVideoResID(playImageResId);
					}
					// Pane mode 0 marks image and video panes; text-only panes get mode 1 below.
					vh.overlay.setPaneMode(0);
				} else {
					// Without a usable image, videos still show the title and play icon over a
					// mode 4 background, while other entries show their abstract over a mode 3
					// background.
					if (sItem.isVideo() || sItem.isYouTube()) {
						vh.nonimage_background.setPaneMode(4);
						vh.nonimage_background.setVisibility(View.VISIBLE);

						vh.image_title.setText(title);
						vh.image_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, index));
						vh.image_title.setVisibility(View.VISIBLE);
						
						int playImageResId = getPlayImage(layoutContainer.layoutType, index);
						vh.overlay.setVideoResID(playImageResId);
						vh.overlay.setPaneMode(0);
					} else {
						vh.nonimage_background.setPaneMode(3);
						vh.nonimage_background.setVisibility(View.VISIBLE);

						Spanned out = Html.fromHtml(sItem.getAbstractText());
						// If the HTML abstract renders to nothing, only the title is shown, in
						// abstract_title_notext.
						if (out.length() > 0 ) {
							vh.abstract_title.setText(title);
							vh.abstract_title.setTextSize(getTitleTextSize(layoutContainer.layoutType, index));
							vh.abstract_title.setVisibility(View.VISIBLE);
							
							vh.abstract_text.setText(out);
							vh.abstract_text.setTextSize(getAbstractTextSize(layoutContainer.layoutType));
							vh.abstract_text.setVisibility(View.VISIBLE);
						} else {
							// Max lines: 3 for non-first panes of types above 5 and for type 5,
							// unchanged for type 2, and 4 otherwise. Example: type 12 gives 3 at
							// index 1 and 4 at index 0.
							if (layoutContainer.layoutType > 5 && index != 0) {
								vh.abstract_title_notext.setMaxLines(3);
							} else if (layoutContainer.layoutType == 5) {
								vh.abstract_title_notext.setMaxLines(3);
							} else if (layoutContainer.layoutType == 2) { //Market
								//do nothing
							} else {
								vh.abstract_title_notext.setMaxLines(4);
							}
							vh.abstract_title_notext.setText(title);
							vh.abstract_title_notext.setTextSize(getTitleTextSize(layoutContainer.layoutType, index));
							vh.abstract_title_notext.setVisibility(View.VISIBLE);
						}
						
						vh.overlay.setPaneMode(1);
					}
				}
				
				// add the avatar
				imageEnclosure = sItem.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);
				// The avatar is sized to match the like and comment icons. If its bitmap is not
				// cached yet, onImageReady shows it later because this view has the
				// position_container id.
				if (imageEnclosure != null) {
					Bitmap bm = imageEnclosure.getBitmap();
					LinearLayout.LayoutParams lp;
					if (bm != null) {
						lp = (LinearLayout.LayoutParams) vh.fb_avitar.getLayoutParams();
						lp.height = getAvitarIconSize(layoutContainer.layoutType, index);
						lp.width = lp.height;

						vh.fb_avitar.setLayoutParams(lp);
						vh.fb_avitar.setImageBitmap(bm);
						vh.fb_avitar.setVisibility(View.VISIBLE);
					} else {
						lp = (LinearLayout.LayoutParams) vh.fb_avitar.getLayoutParams();
						lp.height = getAvitarIconSize(layoutContainer.layoutType, index);
						lp.width = lp.height;
						
						vh.fb_avitar.setLayoutParams(lp);
						vh.fb_avitar.setTag(imageEnclosure.getItemId());
						imageEnclosure.setImageReadyListener(this, vh.fb_avitar);
					}
				}
				
				vh.fb_name.setText(sItem.getFullName());
				vh.fb_name.setTextSize(getUsernameTextSize(layoutContainer.layoutType, index));
				
				// add the like status
				if (sItem.isLiked()) {
					// The like icon depends on isLikedByMe, and the total like count is shortened
					// by FacebookUtil.getCountAbbrev; when isLiked is false, icon and count stay
					// hidden from clearPane.
					if (sItem.isLikedByMe() == true) {
						vh.fb_like.setImageDrawable(Utils.getDrawable(mContext, "ic_liked"));
					} else {
						vh.fb_like.setImageDrawable(Utils.getDrawable(mContext, "ic_like"));
					}
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.fb_like.getLayoutParams();
					lp.height = getAvitarIconSize(layoutContainer.layoutType, index);
					lp.width = lp.height;

					vh.fb_like.setLayoutParams(lp);
					vh.fb_like.setVisibility(View.VISIBLE);

					vh.fb_like_count.setText(FacebookUtil.getCountAbbrev(sItem.getTotalLikeCount()));
					vh.fb_like_count.setTextSize(getUsernameTextSize(layoutContainer.layoutType, index));
					vh.fb_like_count.setVisibility(View.VISIBLE);
				}
				
				// add the comment count
				if (sItem.hasComments()) {
					// The comment icon and count appear only when hasComments is true; otherwise
					// clearPane's hiding stands.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.fb_comments.getLayoutParams();
					lp.height = getAvitarIconSize(layoutContainer.layoutType, index);
					lp.width = lp.height;

					vh.fb_comments.setLayoutParams(lp);
					vh.fb_comments.setVisibility(View.VISIBLE);

					vh.fb_comment_count.setText(FacebookUtil.getCountAbbrev(sItem.getTotalCommentCount()));
					vh.fb_comment_count.setTextSize(getUsernameTextSize(layoutContainer.layoutType, index));
					vh.fb_comment_count.setVisibility(View.VISIBLE);
				}
				
				pane.setVisibility(View.VISIBLE);
				
				index++;
			}

		} else {
			// The base result is returned only if it is a View; otherwise null is returned.
			Object v_obj =  super.getView(position, view, viewgroup);
			if (v_obj instanceof View) {
				v = (View) v_obj;
			}
		}
		
		return v;
	}
    
    /**
     * Returns the edge length shared by the avatar, like and comment icons, taken from
     * Utils.getPixels by device class, then row type, then pane index. Type 5 and the first pane
     * of types above 10 get the largest size in each class. mIsLargeDevice is tested before
     * mIsXLargeDevice, so it wins if both are set. Example: on a small device, type 12 gives 20
     * for pane 0 and 15 for later panes.
     */
    protected int getAvitarIconSize(int layoutType, int index) {
        if (mIsLargeDevice) {
        	switch (layoutType) {
        	case 2:
        		return Utils.getPixels(mContext, 12);
        	case 5:
            	return Utils.getPixels(mContext, 24);
        	default:
        		if (layoutType > 10) {
        			if (index == 0) {
                		return Utils.getPixels(mContext, 24);
        			} else {
                		return Utils.getPixels(mContext, 18);
        			}
        		} else {
        			return Utils.getPixels(mContext, 18);
        		}
        	}
        } else if (mIsXLargeDevice) {
        	switch (layoutType) {
        	case 2:
        		return Utils.getPixels(mContext, 20);
        	case 5:
            	return Utils.getPixels(mContext, 30);
        	default:
        		if (layoutType > 10) {
        			if (index == 0) {
                		return Utils.getPixels(mContext, 30);
        			} else {
                		return Utils.getPixels(mContext, 24);
        			}
        		} else {
        			return Utils.getPixels(mContext, 18);
        		}
        	}
        } else {
        	switch (layoutType) {
        	case 2:
        		return Utils.getPixels(mContext, 12);
        	case 5:
            	return Utils.getPixels(mContext, 20);
        	default:
        		if (layoutType > 10) {
        			if (index == 0) {
                		return Utils.getPixels(mContext, 20);
        			} else {
                		return Utils.getPixels(mContext, 15);
        			}
        		} else {
        			return Utils.getPixels(mContext, 15);
        		}
        	}
        }
    }
    
    /**
     * Size for the name and both counts, passed to TextView.setTextSize as scaled pixels, with the
     * same device, type and index rule as the icon size. Example: on an xlarge device, type 5
     * gives 22 and type 12 pane 1 gives 16.
     */
    protected float getUsernameTextSize(int layoutType, int index) {
        if (mIsLargeDevice) {
        	switch (layoutType) {
        	case 2:
        		return 12.0f;
        	case 5:
        		return 18.0f;
        	default:
        		if (layoutType > 10) {
        			if (index == 0) {
                		return 18.0f;
        			} else {
                		return 14.0f;
        			}
        		} else {
        			return 14.0f;
        		}
        	}
        } else if (mIsXLargeDevice) {
        	switch (layoutType) {
        	case 2:
        		return 14.0f;
        	case 5:
        		return 22.0f;
        	default:
        		if (layoutType > 10) {
        			if (index == 0) {
                		return 22.0f;
        			} else {
                		return 16.0f;
        			}
        		} else {
        			return 16.0f;
        		}
        	}
        } else {
        	switch (layoutType) {
        	case 2:
        		return 10.0f;
        	case 5:
        		return 18.0f;
        	default:
        		if (layoutType > 10) {
        			if (index == 0) {
                		return 18.0f;
        			} else {
                		return 12.0f;
        			}
        		} else {
        			return 12.0f;
        		}
        	}
        }
    }

    /**
     * The casts of pane tags to FacebookViewHolder in getView and clearPane rely on holders being
     * created as this subtype.
     */
    @Override
    protected GatewayItemViewer1.ViewHolder createViewHolder() {
    	return new FacebookViewHolder();
    }

	/**
	 * The base reset runs first, and its result tells whether the pane's holder was just created;
	 * only then are the Facebook views looked up and given the font and fixed comment icon.
	 */
	@Override
    protected boolean clearPane(View pane, int layoutType, int index) {
		boolean bCreatedViewholder = super.clearPane(pane, layoutType, index);
		
		if (pane != null) {
			FacebookViewHolder vh = (FacebookViewHolder) pane.getTag();

			// Set the holder if it was just created
			if (bCreatedViewholder && (vh != null)) {
				vh.fb_name = (TextView) pane.findViewById(R.id.news_icon);
				vh.fb_like_count = (TextView) pane.findViewById(R.id.fb_like_count);
				vh.fb_comment_count = (TextView) pane.findViewById(R.id.fb_comment_count);
				vh.fb_avitar = (ImageView) pane.findViewById(R.id.position_container);
				vh.fb_like = (ImageView) pane.findViewById(R.id.hand_layout);
				vh.fb_comments = (ImageView) pane.findViewById(R.id.item_symbol);
				vh.fb_comments.setImageDrawable(Utils.getDrawable(mContext, "ic_comment"));

				Typeface typeFace = GatewayNavigator.getFont();
				if (typeFace != null) {
					vh.fb_name.setTypeface(typeFace);
					vh.fb_like_count.setTypeface(typeFace);
					vh.fb_comment_count.setTypeface(typeFace);
				}
				// Default line limit for the title shown without an abstract; getView may lower it
				// to 3 or leave it as it is.
				vh.abstract_title_notext.setMaxLines(4);
			}
			// Every reset hides the Facebook extras, so getView only has to show the ones the
			// current entry has.
			if (vh != null) {
				vh.fb_like_count.setVisibility(View.GONE);
				vh.fb_comment_count.setVisibility(View.GONE);
				vh.fb_avitar.setVisibility(View.GONE);
				vh.fb_like.setVisibility(View.GONE);
				vh.fb_comments.setVisibility(View.GONE);
			}
		}
		
		return bCreatedViewholder;
	}
	
	/**
	 * Adds the Facebook views that clearPane binds to the base pane holder.
	 */
	class FacebookViewHolder extends GatewayItemViewer1.ViewHolder {
		TextView fb_name;
		TextView fb_like_count;
		TextView fb_comment_count;
		/**
		 * Bound to R.id.position_container, the id onImageReady uses to recognise avatar images.
		 */
		ImageView fb_avitar;
		ImageView fb_like;
		ImageView fb_comments;
	}
}
