/*
 * Paints a black overlay over its whole measured area. Its opacity is set through setAlpha or
 * raised by startAnimation, whose runnable reposts itself until the alpha reaches 180.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class FadeView extends View
{	
	public FadeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	protected void onDraw(Canvas canvas)
    {
		canvas.drawARGB(mAlpha, 0, 0, 0);
    }

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
	    int mw = MeasureSpec.getSize(widthMeasureSpec);
	    int mh = MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(mw, mh);
    }
	
	/**
	 * Overloads View.setAlpha(float) with an int and does not invalidate, so the new value shows
	 * on the next redraw.
	 */
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
	}
	
	public void startAnimation()
	{
		// raise the alpha by 5 every 5 ms until it reaches 180
		postDelayed(mRunnable, 5);
	}

	Runnable mRunnable = new Runnable()
	{
		@Override
        public void run()
        {
			mAlpha += 5;
			invalidate();
			if (mAlpha < 180)
				postDelayed(mRunnable, 5);
        }
	};
	
	private int mAlpha = 0;
}
