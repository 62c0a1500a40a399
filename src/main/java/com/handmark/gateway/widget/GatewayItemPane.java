/*
 * Relative layout that draws a rectangle around its own edges, using a reused Paint in the color
 * R.color.red.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.handmark.mpp.goal.R;

public class GatewayItemPane extends RelativeLayout {

	Paint mPaint = new Paint();

    public GatewayItemPane(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The right and bottom edges are drawn at width - 1 and height - 1, so they fall on the last
	 * pixel row and column inside the view.
	 */
	public void onDraw(Canvas canvas) {

        int color = getResources().getColor(R.color.red);
		mPaint.setColor(color);

		int width = getWidth();
		int height = getHeight();
		
		canvas.drawLine(0, 0, width, 0, mPaint);
		canvas.drawLine(width - 1, 0, width - 1, height, mPaint);
		canvas.drawLine(width, height - 1, 0, height - 1, mPaint);
		canvas.drawLine(0, height, 0, 0, mPaint);
	}
}
