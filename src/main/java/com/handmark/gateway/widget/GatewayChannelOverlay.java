/*
 * Draws a channel tile as a color fill, a nine-patch state frame and a tiled pattern bitmap on
 * top. Frame drawables, the pattern and the fixed height are static and loaded once by the first
 * instance. Touch events move the frame between inactive, pressed and active; sliding off the view
 * marks the touch cancelled so the release returns early without a click. setIsFlat picks the flat
 * or raised drawable set and has to be called before setChannelColor or resetState to take effect.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

import java.util.HashMap;

public class GatewayChannelOverlay extends View {

	/**
	 * Static fields are shared by all instances; the constructor loads them when bmpcellpattern is
	 * null, which is assigned after the six frames.
	 */
	private static NinePatchDrawable drawableactive = null;
	private static NinePatchDrawable drawableinactive = null;
	private static NinePatchDrawable drawablepressed = null;
	private static NinePatchDrawable drawableactive_flat = null;
	private static NinePatchDrawable drawableinactive_flat = null;
	private static NinePatchDrawable drawablepressed_flat = null;
	private static Bitmap bmpcellpattern = null;
	/**
	 * Fixed tile height, 50dp on x-large layouts and 38dp otherwise, taken from the first
	 * instance's context.
	 */
	private static int mViewHeight = 0;
	/**
	 * One rounded-rect drawable per ARGB color; entries are only added, never removed.
	 */
	private static HashMap<Integer,Drawable> colorDrawables = new HashMap<Integer,Drawable>();
	private NinePatchDrawable mCurDrawable = null;
    private int mChannelColor = 0;
    private boolean mIsFlat = false;
    /**
     * Set when the finger leaves the bounds; the next ACTION_UP then returns true without calling
     * super, so no click is performed.
     */
    private boolean mCancelled = false;
    private boolean mAlwaysActive = false;
	
	public GatewayChannelOverlay(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if(bmpcellpattern==null){
			drawableactive = (NinePatchDrawable)Utils.getDrawable(context,"ch_active");
			drawableinactive = (NinePatchDrawable)Utils.getDrawable(context,"ch_inactive");
			drawablepressed = (NinePatchDrawable)Utils.getDrawable(context,"ch_pressed");
			drawableactive_flat = (NinePatchDrawable)Utils.getDrawable(context,"ch_active_flat");
			drawableinactive_flat = (NinePatchDrawable)Utils.getDrawable(context,"ch_inactive_flat");
			drawablepressed_flat = (NinePatchDrawable)Utils.getDrawable(context,"ch_pressed_flat");
			final Drawable d = Utils.getDrawable(context, "story_cell_pattern");
			bmpcellpattern = ((BitmapDrawable)d).getBitmap();
			if(Configuration.isXLargeLayout()){
				mViewHeight = Utils.getPixels(context,50);
			}
			else {
				mViewHeight = Utils.getPixels(context,38);
			}
		}
	}

	public void setChannelColor(final int color) { 
		if (mIsFlat) {
			mCurDrawable = drawableinactive_flat;
		} else {
			mCurDrawable = drawableinactive;
		}
		mChannelColor = color;
		invalidate();
	}
	
	/**
	 * Neither redraws nor swaps the current frame.
	 */
	public void setIsFlat(final boolean flat) {
		mIsFlat = flat;
	}
	
	/**
	 * Switches to the flat active frame whatever the argument; the flag itself only affects what
	 * moving out and cancel restore.
	 */
	public void setAlwaysActive(final boolean alwaysActive) {
		mCurDrawable = drawableactive_flat;
		mAlwaysActive = alwaysActive;
	}
	
	public void resetState() {
		if (mIsFlat) {
			mCurDrawable = drawableinactive_flat;
		} else {
			mCurDrawable = drawableinactive;
		}		
		invalidate();
	}
	
    protected void onDraw(final Canvas canvas) {
		final int mw = getMeasuredWidth();
		final int mh = getMeasuredHeight();
		final Rect bounds = new Rect(0, 0, mw, mh);
		
		final int a = Color.alpha(mChannelColor);
		final int r = Color.red(mChannelColor);
		final int g = Color.green(mChannelColor);
		final int b = Color.blue(mChannelColor);

		// Flat mode fills the whole canvas; otherwise a rounded rect of radius 5 is inset 4 px
		// left, right and bottom and 5 px top, for example (4, 5, 96, 34) on a 100 by 38 view.
		if (mIsFlat) {
			canvas.drawARGB(a, r, g, b);
		} else {
			Drawable d = null;
			if (colorDrawables.containsKey(mChannelColor)) {
				d = colorDrawables.get(mChannelColor);
			} else {
				final float[] outerR = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
				final RoundRectShape shape = new RoundRectShape(outerR, null,
						null);
				final ShapeDrawable shapedrawable = new ShapeDrawable(shape);
				shapedrawable.getPaint().setColor(mChannelColor);
				d = shapedrawable;
				colorDrawables.put(mChannelColor, d);
			}
			
			if (d != null) {
				final Rect drect = new Rect(bounds.left + 4, bounds.top + 5,
						bounds.right - 4, bounds.bottom - 4);
				d.setBounds(drect);
				d.draw(canvas);
			}
		}
		if (mCurDrawable != null) {
			mCurDrawable.setBounds(bounds);
			mCurDrawable.draw(canvas);
		}
		
		if(bmpcellpattern!=null){
			final int bmpwidth = bmpcellpattern.getWidth();
			final int bmpheight = bmpcellpattern.getHeight();
			// Tiles from the top-left in bitmap-sized steps; the last column and row may extend
			// past the measured size.
			for(int yoffset = 0; yoffset < mh; yoffset += bmpheight){
				for(int xoffset = 0; xoffset < mw; xoffset +=bmpwidth){
					canvas.drawBitmap(bmpcellpattern, xoffset, yoffset, null);
				}
			}
		}
    }

    @Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    	// Ignores the height spec and always uses the shared fixed height.
    	setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mViewHeight);
	}

	@Override public boolean onTouchEvent (final MotionEvent ev) {
		// Masking removes the pointer index so multi-touch actions compare equal to the plain
		// constants.
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		boolean bInvalidate = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN: 
				if (mIsFlat) {
					mCurDrawable = drawablepressed_flat;
				} else {
					mCurDrawable = drawablepressed;
				}
				mCancelled=false;
				bInvalidate = true;
				break;
			case MotionEvent.ACTION_UP:
				if(!mCancelled){
					if (mIsFlat) {
						mCurDrawable = drawableactive_flat;
					} else {
						mCurDrawable = drawableactive;
					}
					bInvalidate = true;
				}
				else {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The frame's bounds are those set in the last onDraw, the whole view from 0,0, so
				// they can be compared with view-local touch coordinates.
				final Rect rc2 = mCurDrawable.copyBounds();
				if(!rc2.contains((int)ev.getX(), (int)ev.getY())){
					if(mAlwaysActive){
						mCurDrawable = drawableactive_flat;
					}
					else if (mIsFlat) {
						mCurDrawable = drawableinactive_flat;
					} else {
						mCurDrawable = drawableinactive;
					}
					mCancelled = true;
					bInvalidate = true;
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				if(mAlwaysActive){
					mCurDrawable = drawableactive_flat;
				}
				else if (mIsFlat) {
					mCurDrawable = drawableinactive_flat;
				} else {
					mCurDrawable = drawableinactive;
				}
				bInvalidate = true;
				break;
		}
		// Calling super lets the View dispatch the click to the listener the adapter sets.
		final boolean bReturn = super.onTouchEvent(ev);

		if (bInvalidate) invalidate();
		return bReturn;
	}
}
