/*
 * Draws one story cell as a custom View, with the layers it paints chosen by the pane mode. Modes
 * 3 and 4 paint only a stretched background. Other modes paint the scaled preview (mode 0) or a
 * text gradient (mode 1), then an optional play button, a tiled pattern, a dark tint, borders and
 * a pressed border. The first constructor loads the shared bitmaps and drawables into static
 * fields, and every instance reuses them. onMeasure builds mBounds, which onDraw uses for its
 * bounds and onTouchEvent uses for its hit test. Callers set the bitmap, mode and play-button
 * size, then read isPlayButtonClicked after a touch ends.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.mpp.util.Utils;

/**
 * This code:
 * Draws the background for the text-only and video layout modes
 * Draws the preview bitmap for a story
 * Draws the play button over the video cells
 * Tiles the pattern over the cells
 * Draws the gradient over the video cells for the text
 * Draws the cell borders
 */
public class GatewayPaneOverlay extends View {
	/**
	 * Values for setVideoResID that pick which play bitmap is drawn; onDraw draws play_50 for any
	 * other nonzero value.
	 */
	public static final int PLAY_100 = 101;
	public static final int PLAY_67 = 102;
	public static final int PLAY_50 = 103;
	
	/**
	 * Size of the current preview bitmap, saved by setImageBitmap for building the fill matrix.
	 */
	private int		mDrawableWidth;
	private int		mDrawableHeight;
	/**
	 * Scale-and-center matrix for mBitmap; it is cleared when a bitmap is set and built lazily on
	 * the next mode-0 draw.
	 */
	private Matrix	mDrawMatrix = null;
	private Rect	mBounds = null;
	/**
	 * Set when a move leaves the bounds during a press, so the following ACTION_UP returns early
	 * without redrawing.
	 */
	private boolean mCancelled = false;
	
	/**
	 * Static, so shared by all instances and loaded only once.
	 */
	private static Drawable celltxtgradient = null;
	private static Drawable cellinactiveborder = null;
	private static Drawable cellactiveborder = null;
	private boolean mIsPressed = false;

	private static Bitmap bmpcellpattern = null;
	private static Bitmap bmpcelltextbkg = null;
	private static Bitmap bmpcellvideobkg = null;

	private Bitmap mBitmap = null;
	private int mMode = 0;
	private int	mVideoResId = 0;
	private static Bitmap bmpplay100 = null;
	private static Bitmap bmpplay67 = null;
	private static Bitmap bmpplay50 = null;
	/**
	 * Y of the last ACTION_DOWN, compared with the play zone on ACTION_UP.
	 */
	private int			mPrevY = 0;
	/**
	 * True only when both the down and the up fall in the top 67% of the height while a play
	 * button is set.
	 */
	private boolean		mClickedVideoPlay = false;
	
	public GatewayPaneOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only bmpcellpattern is checked, so all the static resources load together on the first
		// construction; each cast expects a bitmap drawable.
		if (bmpcellpattern == null) {
			Drawable d = Utils.getDrawable(context, "story_cell_pattern");
			bmpcellpattern = ((BitmapDrawable)d).getBitmap();
	
			d = Utils.getDrawable(context, "cell_background_text");
			bmpcelltextbkg = ((BitmapDrawable)d).getBitmap();
	
			d = Utils.getDrawable(context, "cell_background_video_300");
			bmpcellvideobkg = ((BitmapDrawable)d).getBitmap();
			
			d = Utils.getDrawable(context, "play_100");
			bmpplay100 = ((BitmapDrawable)d).getBitmap();
			d = Utils.getDrawable(context, "play_67");
			bmpplay67 = ((BitmapDrawable)d).getBitmap();
			d = Utils.getDrawable(context, "play_50");
			bmpplay50 = ((BitmapDrawable)d).getBitmap();
	
			celltxtgradient = Utils.getDrawable(context, "gateway_preview_text_background");
			cellinactiveborder = Utils.getDrawable(context, "story_cell_border");
			cellactiveborder = Utils.getDrawable(context, "story_cell_selected");
		}
	}

	/**
	 * Passing null keeps the old size fields, but mode 0 then draws no preview.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			mDrawableWidth = bitmap.getWidth();
			mDrawableHeight = bitmap.getHeight();
		}
		mDrawMatrix = null;
		mBitmap = bitmap;
		
		invalidate();
	}

	public void setVideoResID(int resid) {
		mVideoResId = resid;
	}
	/**
	 * Modes 3 and 4 draw only a background; 0 draws the preview, 1 draws the text gradient, and
	 * any mode below 3 gets the inactive border.
	 */
	public void setPaneMode(int mode) {
		mMode = mode;
	}
	
	/**
	 * Reset on each ACTION_DOWN and set on ACTION_UP, but only while a play button is set.
	 */
	public boolean isPlayButtonClicked() {
		return mClickedVideoPlay;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		final int mw = getMeasuredWidth();
		final int mh = getMeasuredHeight();

		// These two modes skip every other layer, including the pressed border.
		if (mMode == 3) {
			canvas.drawBitmap(bmpcelltextbkg, null, mBounds, null);
		} else if (mMode == 4) {
			canvas.drawBitmap(bmpcellvideobkg, null, mBounds, null);			
		} else {
			if (mMode == 0) {
				if (mBitmap != null) {
					Matrix drawMatrix = mDrawMatrix;
					if (drawMatrix == null) {
						int dwidth = mDrawableWidth;
						int dheight = mDrawableHeight;
		
						// scale to fill the cell and center the overflow
						drawMatrix = new Matrix();
						float scale;
						float dx = 0, dy = 0;
		
						// Example: a 200x100 bitmap in a 100x100 cell gives 20000 > 10000, so
						// scale = 100/100 = 1 and dx = (100 - 200) * 0.5 = -50, which crops 50 px
						// from each side; otherwise the width fills and the vertical overflow is
						// centered.
						if (dwidth * mh > mw * dheight) {
							scale = (float) mh / (float) dheight;
							dx = (mw - dwidth * scale) * 0.5f;
						} else {
							scale = (float) mw / (float) dwidth;
							dy = (mh - dheight * scale) * 0.5f;
						}
		
						drawMatrix.setScale(scale, scale);
						drawMatrix.postTranslate(dx, dy);
		
						mDrawMatrix = drawMatrix;
					}
					canvas.drawBitmap(mBitmap, drawMatrix, null);
				}		
			} else if (mMode == 1) {
				celltxtgradient.setBounds(mBounds);
				celltxtgradient.draw(canvas);
			}
			// draw play button
			if (mVideoResId != 0) {
				Bitmap bmpplay = null;
				if (mVideoResId == PLAY_100) {
					bmpplay = bmpplay100;
				} else if (mVideoResId == PLAY_67) {
					bmpplay = bmpplay67;
				} else {
					bmpplay = bmpplay50;
				}
				if (bmpplay != null) {
					int wid = bmpplay.getWidth();
					int hgt = bmpplay.getHeight();
					int xpos = (mw -wid) / 2;
					// Example: a 300 px tall cell gives yhgt = 201, so a 60 px button gets ypos =
					// (201 - 60) / 2 = 70.
					int yhgt = (int)(mh * 0.67);
					// center in the top two thirds of the height
					int ypos = (yhgt-hgt)/2;
					canvas.drawBitmap(bmpplay, xpos, ypos, null);
				}
			}

			
			// tile the overlay
			if (bmpcellpattern != null) {
				int bmpwid = bmpcellpattern.getWidth();
				int bmphgt = bmpcellpattern.getHeight();
	
	
				// Tiles start from the top-left corner; the last row and column may run past the
				// view edge and are clipped.
				for (int top = 0; top < mh ; top+=bmphgt) {
					for (int left =0; left < mw; left+=bmpwid) {
						canvas.drawBitmap(bmpcellpattern, left, top, null);
					}
				}
			}
			// Darkens everything drawn so far with black at alpha 40 of 255, before the gradient
			// and borders so those keep full strength.
			canvas.drawARGB(40,0,0,0);
			
			
			if (mMode == 0) {
				// draw the gradient
				Rect rcGradient = new Rect(0,mh/3,mw,mh);
				celltxtgradient.setBounds(rcGradient);
				celltxtgradient.draw(canvas);
			}
			if (mMode < 3) {
				// draw inactive cell
				cellinactiveborder.setBounds(mBounds);
				cellinactiveborder.draw(canvas);
			}

			// Drawn last, over the inactive border.
			if (mIsPressed) {
				cellactiveborder.setBounds(mBounds);
				cellactiveborder.draw(canvas);
			} 
		}
	}	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes regardless of mode, so the view fills what the parent offers.
		int mw = MeasureSpec.getSize(widthMeasureSpec);
		int mh = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(mw, mh);
		
		// Rebuilt on every measure to cover the whole view.
		mBounds = new Rect(0,0,mw,mh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean bReturn;
		boolean bInvalidate = false;

		// look for clicks
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (mVideoResId != 0) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mClickedVideoPlay = false;
				mPrevY = (int)ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				int mh = getMeasuredHeight();
				int yhgt = (int)(mh * 0.67);
				// The tap counts only if both ends fall in the same top-67% zone the button is
				// centered in, so a drag that starts or ends below that zone is not a play click.
				mClickedVideoPlay = mPrevY < yhgt && ev.getY() < yhgt;
				break;
			}
		}
		
		// The superclass handles click and long-click dispatch, and its result is returned except
		// for a cancelled ACTION_UP.
		bReturn = super.onTouchEvent(ev);
		
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			bInvalidate = true;
			mIsPressed = true;
			mCancelled = false;
			break;
		case MotionEvent.ACTION_UP:
			mIsPressed = false;
			// After a move outside the bounds, ACTION_UP returns true without invalidating,
			// because the move already redrew the cell unpressed.
			if (!mCancelled) {
				bInvalidate = true;
				break;
			} else {
				return true;
			}				
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			bInvalidate = true;
			mIsPressed = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Leaving the bounds drops the pressed state and marks the gesture cancelled.
			if (!mBounds.contains((int)ev.getX(), (int)ev.getY())) {
				mIsPressed = false;
				mCancelled = true;
				bInvalidate = true;
			}
			break;
		}
		
		if (bInvalidate) {
			invalidate();
		}
		
		return bReturn;
	}	

}
