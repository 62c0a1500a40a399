/*
 * Draws a frame over a module: a dark band along the top and bottom edges, each fading to
 * transparent toward the middle, plus a one-pixel grey line on the first and last rows. Band
 * heights are fixed at construction, and the view always takes the sizes carried by its measure
 * specs.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

public class GatewayModuleOverlay extends View 
{
	private GradientDrawable topGradient = null;
	private GradientDrawable bottomGradient = null;
	private Paint mPaint = new Paint();
	private int topHeight = 0;
	private int bottomHeight = 0;
	
	public GatewayModuleOverlay(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// Both bands run from transparent to the same translucent black, and their orientations
		// put the dark end on the view's outer edge.
		topGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0x00000000, 0xAA000000});
		bottomGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, 0xAA000000});
		
		if (Configuration.isXLargeLayout())
		{
			topHeight = 5;
			bottomHeight = 5;
		}
		else
		{
			topHeight = Utils.getPixels(context, 3);
			bottomHeight = Utils.getPixels(context, 3);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{  
		int mw = this.getMeasuredWidth();
		int mh = this.getMeasuredHeight();
		       
	    topGradient.setBounds(new Rect(0, 0, mw, this.topHeight));
	    topGradient.draw(canvas);
	    // The rect's bottom of mh - 1 is exclusive, so the band ends one row above the last row,
	    // which the grey line drawn at mh - 1 takes.
	    bottomGradient.setBounds(new Rect(0, mh-this.bottomHeight - 1, mw, mh - 1));
	    bottomGradient.draw(canvas);
	    
	    mPaint.setColor(0xFF555555);
	    canvas.drawLine(0, 0, mw, 0, mPaint);
	    canvas.drawLine(0, mh - 1, mw, mh - 1, mPaint);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {   	
        int widthSize;
        int heightSize;
   
        // The spec mode is ignored, so a wrap-content or unspecified spec still yields the raw
        // size, which for UNSPECIFIED can be 0.
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    } 
}
