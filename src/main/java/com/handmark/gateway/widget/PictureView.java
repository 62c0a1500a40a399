package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a Picture, such as a snapshot of a rendered web page, scaled to the view's width. A null
 * picture leaves the view empty.
 */
public class PictureView extends View {

	private Picture mPicture = null;

	public PictureView(Context context) {
		this(context, null);
	}

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPicture(Picture picture) {
		mPicture = picture;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPicture != null && mPicture.getWidth() > 0) {
			float scale = (float)getWidth() / mPicture.getWidth();
			canvas.save();
			canvas.scale(scale, scale);
			canvas.drawPicture(mPicture);
			canvas.restore();
		}
	}
}
