/*
 * Background drawable for comment rows: a solid dark grey fill with translucent black gradients
 * along the left and right edges. A top gradient is added only after setIsFirstItem and a bottom
 * gradient only after setIsLastItem; without the bottom gradient a 1 px black line along the
 * bottom separates items. Edge thickness is 8 raw pixels on x-large layouts and 6 otherwise. The
 * setters do not invalidate, so they should be called before the first draw.
 */
package com.handmark.gateway.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.handmark.mpp.data.Configuration;

public class GatewayCommentBackground extends Drawable {
	
	private GradientDrawable topGradient = null;
	private GradientDrawable bottomGradient = null;
	private GradientDrawable leftGradient = null;
	private GradientDrawable rightGradient = null;
	private Paint mPaint = new Paint();
	private int topHeight = 0;
	private int bottomHeight = 0;
	private int sideWidth = 0;
	
	public GatewayCommentBackground() {
		super();

		// Each gradient runs from transparent to 0xAA black toward its own edge; RIGHT_LEFT starts
		// the first color at the right, so the left strip is darkest at the left edge.
		leftGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0, 0xAA000000} );
		rightGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0, 0xAA000000} );
		if (Configuration.isXLargeLayout()) {
			topHeight = 8;
			bottomHeight = 8;
			sideWidth = 8;
		} else {
			topHeight = 6;
			bottomHeight = 6;
			sideWidth = 6;
		}
	}

	public void setIsFirstItem() {
		topGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0, 0xAA000000} );
	}
	
	public void setIsLastItem() {
		bottomGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0, 0xAA000000} );
	}
	
	@Override
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN rather than a translucent or opaque value.
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();
		
		// Fills the whole canvas clip, and the strips below assume the bounds start at 0,0.
		canvas.drawARGB(255, 63, 63, 63);

		if (topGradient != null) {
			topGradient.setBounds(new Rect(0, 0, bounds.right, topHeight) );
			topGradient.draw(canvas);
		}
		
		if (bottomGradient != null) {
			bottomGradient.setBounds(new Rect(0, bounds.bottom - bottomHeight, bounds.right, bounds.bottom) );
			bottomGradient.draw(canvas);
		}
		
		leftGradient.setBounds(new Rect(0, 0, sideWidth, bounds.bottom) );
		leftGradient.draw(canvas);
		
		rightGradient.setBounds(new Rect(bounds.right - sideWidth, 0, bounds.right, bounds.bottom) );
		rightGradient.draw(canvas);

		// Only items without the last-item gradient draw this line.
		if (bottomGradient == null) {
			mPaint.setColor(0xff000000);
			canvas.drawLine(0, bounds.bottom - 1, bounds.right, bounds.bottom - 1, mPaint);
		}
	}
}
