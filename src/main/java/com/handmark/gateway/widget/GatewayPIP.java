/*
 * A circular remote-control overlay with a fade-in and fade-out cycle and touch dispatch.
 * setIsLargeRemote picks the idle bitmap and must run before measuring or drawing; showRemote and
 * hideRemote set a fade state that onDraw advances by 10 alpha per frame, invalidating itself
 * until the fade ends. On the large remote a chain of highlight SubViews (guide, search, info,
 * reading list, play) plays in order, each fading in and out and starting the next partway
 * through. Touches map to a centre disc or one of four quadrants: a press shows a highlight and a
 * release calls the matching NavigatorInterface action.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

public class GatewayPIP extends View {

	/**
	 * Ids for the five large-remote buttons; getSubView, getNextSubView and SubView.toString all
	 * switch on them.
	 */
	private static final int remote_large_guide = 101;
	private static final int remote_large_search = 102;
	private static final int remote_large_info= 103;
	private static final int remote_large_readinglist = 104;
	private static final int remote_large_play = 105;
	
	/**
	 * Used both by the view's own fade (mState) and by each SubView; 0 means idle, and PRESSED
	 * marks a held button.
	 */
	private static final int FADDING_IN = 1;
	private static final int FADDING_OUT = 2;
	private static final int PRESSED = 3;
	
	/**
	 * Static, so the first instance loads them and every later one shares them; the
	 * xlarge-or-normal choice made then holds for all instances.
	 */
	private static Bitmap bmplargeguide = null;
	private static Bitmap bmplargesearch = null;
	private static Bitmap bmplargereadinglist = null;
	private static Bitmap bmplargeinfo = null;
	private static Bitmap bmplargeplay = null;
	private static Bitmap bmplargeidle = null;
	private static Bitmap bmpsmallidle = null;
	
	/**
	 * Highlights currently animating; this stays null unless showRemote has run on a large remote.
	 */
	private ArrayList<SubView> mAnimStates = null;
	private NavigatorInterface mNavigator = null;
	private boolean mIsLargeRemote = false;
	private Bitmap mBitmapIdle = null;
	private BitmapDrawable mDrawable = null;
	private SubView mPressed = null;
	private int mState = 0;
	private int mAlpha = 0;
    
	public GatewayPIP(Context context) 
	{
		this(context, null);
	}

	public GatewayPIP(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// Checking one bitmap guards all seven, since they are assigned together.
		if (bmplargeguide == null)
		{
			if (Configuration.isXLargeLayout())
			{
				BitmapDrawable d = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_large_guide");
				bmplargeguide = d.getBitmap();
				BitmapDrawable d1 = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_large_search");
				bmplargesearch = d1.getBitmap();
				BitmapDrawable d2 = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_large_readinglist");
				bmplargereadinglist = d2.getBitmap();
				BitmapDrawable d3 = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_large_play");
				bmplargeplay = d3.getBitmap();
				BitmapDrawable d4 = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_large_info");
				bmplargeinfo = d4.getBitmap();
				BitmapDrawable d5 = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_large_idle");
				bmplargeidle = d5.getBitmap();
				BitmapDrawable d6 = (BitmapDrawable)Utils.getDrawable(context, "xlg_remote_small_idle");
				bmpsmallidle = d6.getBitmap();
			}
			else
			{
				BitmapDrawable d = (BitmapDrawable)Utils.getDrawable(context, "remote_large_guide");
				bmplargeguide = d.getBitmap();
				BitmapDrawable d1 = (BitmapDrawable)Utils.getDrawable(context, "remote_large_search");
				bmplargesearch = d1.getBitmap();
				BitmapDrawable d2 = (BitmapDrawable)Utils.getDrawable(context, "remote_large_readinglist");
				bmplargereadinglist = d2.getBitmap();
				BitmapDrawable d3 = (BitmapDrawable)Utils.getDrawable(context, "remote_large_play");
				bmplargeplay = d3.getBitmap();
				BitmapDrawable d4 = (BitmapDrawable)Utils.getDrawable(context, "remote_large_info");
				bmplargeinfo = d4.getBitmap();
				BitmapDrawable d5 = (BitmapDrawable)Utils.getDrawable(context, "remote_large_idle");
				bmplargeidle = d5.getBitmap();
				BitmapDrawable d6 = (BitmapDrawable)Utils.getDrawable(context, "remote_small_idle");
				bmpsmallidle = d6.getBitmap();
			}
		}
    }

	public void setNavigator(NavigatorInterface navigator)
	{
		mNavigator = navigator;
	}
	
	public void setIsLargeRemote(boolean isLarge)
	{
		if (isLarge)
			mBitmapIdle = bmplargeidle;
		else
			mBitmapIdle = bmpsmallidle;

		// mDrawable sizes the view in onMeasure and places the info, reading-list and play
		// highlights in getSubView, so this setter must run before either.
		mDrawable = new BitmapDrawable(getContext().getResources(), mBitmapIdle);
		
		mIsLargeRemote = isLarge;
	}
	
	public void showRemote()
	{
		if (mIsLargeRemote)
		{
			// Seeds the highlight chain with the guide button; onDraw adds the rest one after
			// another.
			Rect bounds = new Rect(this.getPaddingLeft(), 
					this.getPaddingTop(), 
					this.getPaddingLeft() + this.bmplargeguide.getWidth(), 
					this.getPaddingTop() + this.bmplargeguide.getHeight());
			mAnimStates = new ArrayList<SubView>();
			mAnimStates.add(new SubView(bmplargeguide, bounds, remote_large_guide));
		}

		// The fade restarts from 0 on each call, even if the remote is already showing.
		mState = FADDING_IN;
		mAlpha = 0;
		
		setVisibility(View.VISIBLE);
	}
	
	public void hideRemote()
	{
		// Fading out starts from full alpha, and onDraw sets the view to GONE once alpha reaches
		// 0.
		mState = FADDING_OUT;
		mAlpha = 255;
		
		invalidate();
	}
	
	/**
	 * Gives the next button in the fixed order guide, search, info, reading list, play; play ends
	 * the chain by returning null.
	 */
	public SubView getNextSubView(int id)
	{
		int nextId = 0;

		switch(id)
		{
			case remote_large_guide:
				nextId = remote_large_search;
				break;
			case remote_large_search:
				nextId = remote_large_info;
				break;
			case remote_large_info:
				nextId = remote_large_readinglist;
				break;
			case remote_large_readinglist:
				nextId = remote_large_play;
				break;
			case remote_large_play:
				return null;
		}

		return getSubView(nextId);
	}

	/**
	 * Builds a new SubView whose rect places the button's bitmap relative to the padding: guide
	 * and search sit at the top-left corner, info moves down by half the idle drawable's height,
	 * reading list moves right by half its width, and play is centred on its middle. E.g. with
	 * zero padding, a 200-px idle drawable and a 40-px play bitmap, play spans 80 to 120 on both
	 * axes.
	 */
	public SubView getSubView(int id)
	{
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		
		Bitmap bitmap = null;
		
		switch(id)
		{
			case remote_large_guide:
				bitmap = this.bmplargeguide;
				left = this.getPaddingLeft();
				top = this.getPaddingTop();
				right = left + this.bmplargeguide.getWidth();
				bottom = top + this.bmplargeguide.getHeight();
				break;
			case remote_large_search:
				bitmap = this.bmplargesearch;
				left = this.getPaddingLeft();
				top = this.getPaddingTop();
				right = left + this.bmplargesearch.getWidth();
				bottom = top + this.bmplargesearch.getHeight();
				break;
			case remote_large_info:
				bitmap = this.bmplargeinfo;
				left = this.getPaddingLeft();
				top = this.getPaddingTop() + mDrawable.getIntrinsicHeight()/2;
				right = left + this.bmplargeinfo.getWidth();
				bottom = top + this.bmplargeinfo.getHeight();
				break;
			case remote_large_readinglist:
				bitmap = this.bmplargereadinglist;
				left = this.getPaddingLeft() + mDrawable.getIntrinsicWidth()/2;
				top = this.getPaddingTop();
				right = left + this.bmplargereadinglist.getWidth();
				bottom = top + this.bmplargereadinglist.getHeight();
				break;
			case remote_large_play:
				bitmap = this.bmplargeplay;
				left = this.getPaddingLeft() + mDrawable.getIntrinsicWidth()/2 - this.bmplargeplay.getWidth()/2;
				top = this.getPaddingTop() + mDrawable.getIntrinsicHeight()/2 - this.bmplargeplay.getHeight()/2;
				right = left + this.bmplargeplay.getWidth();
				bottom = top + this.bmplargeplay.getHeight();
				break;
		}
		
		return new SubView(bitmap, new Rect(left, top, right, bottom), id);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// ACTION_MASK strips the pointer index, so multi-touch variants compare as their base
    	// action.
    	final int action = event.getAction() & MotionEvent.ACTION_MASK;

    	final float x = event.getX();
    	final float y = event.getY();

    	boolean bInvalidate = false;

    	// draw a invisible circle to check
      	int w = this.getWidth();
       	// The centre is taken as (w/2, w/2) on both axes, and the centre disc's radius is a
       	// quarter of the width, e.g. 50 when w is 200.
       	double radius = w/4;
 	   	double dx = (double)(x - w/2);
 	   	double dy = (double)(y - w/2);
 	   	double tdx = dx;
 	   	double tdy = dy;
 	   	// Swapping the values rotates the offset 90 degrees (dx = -y, dy = x), which together with
 	   	// the 45-degree turn below maps screen directions to the button quadrants.
 	   	dx = -tdy;
 	   	dy = tdx;
 	   	
 	   	// rotate by 45 degrees so the quadrants line up with the buttons
 	   	double rx = (dx - dy)/1.414;
 	   	double ry = (dx + dy)/1.414;
 	   	
 	   	// Uses dx and dy; rotation keeps length, so rx and ry would give the same distance.
 	   	double dr = Math.sqrt(dx * dx + dy * dy);
 	   	
 	   	boolean bIsCenter = (dr <= radius) ? true : false;
 	   	// Trace with w = 200: a touch at (100, 0) gives tdx 0 and tdy -100, so dx 100 and dy 0,
 	   	// and rx and ry are both about 70.7, which is top; a touch at (0, 100) gives dx 0 and dy
 	   	// -100, so rx is 70.7 and ry -70.7, which is left. A point exactly on a diagonal makes rx
 	   	// or ry 0 and hits no quadrant.
 	   	boolean bHitTop = ((rx > 0) && (ry > 0)) ? true : false;
 	   	boolean bHitBottom = ((rx < 0) && (ry < 0)) ? true : false;
 	   	boolean bHitLeft = ((rx > 0) && (ry < 0)) ? true : false;
 	   	boolean bHitRight = ((rx < 0) && (ry > 0)) ? true : false;

 	   	switch (action) 
    	{
       		case MotionEvent.ACTION_DOWN:
       			// The small remote shows no press highlight; only its release has an effect.
       			if (mIsLargeRemote)
       			{
	       			// The centre is tested first, so a touch inside the disc picks play even
	       			// though it also lies in a quadrant.
	       			if (bIsCenter)
	       			{
	       				mPressed = getSubView(remote_large_play);
	       			}
	       			else if (bHitTop)
	       			{
	       				mPressed = getSubView(remote_large_guide);
	       			}
	       			else if (bHitBottom)
	       			{
	       				mPressed = getSubView(remote_large_info);
	       			}
	       			else if (bHitLeft)
	       			{
	       				mPressed = getSubView(remote_large_search);
	       			}
	       			else if (bHitRight)
	       			{
	       				mPressed = getSubView(remote_large_readinglist);
	       			}
	       			if (mPressed != null)
       				{
	       				// resetState puts the SubView in the idle state, so the pressed highlight
	       				// draws without fading.
	       				mPressed.resetState();
	       				mState = PRESSED;
       					bInvalidate = true;
       				}
       			}
				break;
    	   
           	case MotionEvent.ACTION_UP:
           		mState = 0;
	   			mPressed = null;
	   			bInvalidate = true;
	   			
           		// Sent on every release, with the opposite remote size, before any button action
           		// runs.
           		mNavigator.onShowRemote(!mIsLargeRemote);

	   			if (mIsLargeRemote)
		   		{
		   			if (bIsCenter)
		   			{
		   				mNavigator.startPlayMode();
		   			}
		   			else if (bHitTop)
		   			{
		   				mNavigator.showChannelGuide();
		   			}
		   			else if (bHitBottom)
		   			{
		   				mNavigator.showChannelInfo();
		   			}
		   			else if (bHitLeft)
		   			{
		   				mNavigator.startSearch();
		   			}
		   			else if (bHitRight)
		   			{
		   				mNavigator.showReadingList();
		   			}
		   		}
	    	    break;
               	   
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			{
				// Cancel and outside events clear the highlight without calling the navigator.
				mState = 0;
	   			mPressed = null;
	   			bInvalidate = true;
			}
			break;
		}    	   		

 	   	// Invalidation waits until the base View has handled the event.
 	   	boolean bReturn = super.onTouchEvent(event);
 	   	
 	   	if (bInvalidate)
 	   		invalidate();
 	   	
 	   	return bReturn;
    }
    
	@Override
    protected void onDraw(Canvas canvas) 
	{
		boolean bInvalidate = false;

		// Alpha goes 10, 20 ... 250 over 25 frames; the 26th frame reaches 260, sets full opacity
		// and ends the fade.
		if (mState == FADDING_IN)
		{
			mAlpha += 10;
			
			if (mAlpha >= 255)
			{
				mState = 0;
				mDrawable.setAlpha(255);
			}
			else
			{
				bInvalidate = true;
				mDrawable.setAlpha(mAlpha);
			}
		}
		else if (mState == FADDING_OUT)
		{
			mAlpha -= 10;
			
			// On the last fade-out frame the drawable keeps the previous alpha of 5 while the view
			// is set to GONE.
			if (mAlpha <= 0)
			{
				mState = 0;
				setVisibility(View.GONE);
			}
			else
			{
				bInvalidate = true;
				mDrawable.setAlpha(mAlpha);
			}	
		}
		else
		{
			// In the idle or PRESSED state the remote is drawn fully opaque.
			mDrawable.setAlpha(255);
		}
		
		mDrawable.draw(canvas);
		
		// The pressed highlight is drawn over the remote, and the animated highlights over both.
		if (mPressed != null)
		{
			mPressed.draw(canvas);
		}
		
		if (mAnimStates != null)
		{
			SubView toBeRemoved = null;
			SubView toBeAdd = null;
			
			int count = mAnimStates.size();
			
			// Only one finished SubView and one new one are recorded per frame; if two finish in
			// the same frame, the earlier one is removed on a later frame, which the extra
			// invalidate brings about.
			for (int i = 0; i < count; i ++)
			{
				SubView v = mAnimStates.get(i);
				if (v.isFinished())
				{
					toBeRemoved = v;
				}
				else
				{
					// Checked before draw, so it sees the previous frame's alpha: the values 0,
					// 40, 80 and 120 fail, and on the fifth draw the value 160 starts the next
					// button.
					if (v.nextViewAvailable())
					{
						toBeAdd = getNextSubView(v.getID());
					}
					v.draw(canvas);
				}
			}
			
			if (toBeRemoved != null)
			{
				mAnimStates.remove(toBeRemoved);
				bInvalidate = true;
			}
			if (toBeAdd != null)
			{
				mAnimStates.add(toBeAdd);
			}
			// Redraws continue while any highlight remains; after play finishes the list is empty
			// and the loop stops.
			if (mAnimStates.size() > 0)
				bInvalidate = true;
		}
		
		if (bInvalidate)
			invalidate();
	}
     
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {   	
    	// Bounds are set before the size is decided, so the idle remote always sits at the
    	// top-left padding at its bitmap size, whatever the measured size turns out to be.
    	mDrawable.setBounds(new Rect(this.getPaddingLeft(), 
    			this.getPaddingTop(), 
    			this.getPaddingLeft() + this.mBitmapIdle.getWidth(), 
    			this.getPaddingTop() + this.mBitmapIdle.getHeight()));
    	
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
    
    /**
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the remote view, based on the spec
     */
    private int measureWidth(int measureSpec) 
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // Match parent was set, or we're forced to a given size.
            result = specSize;
        } else {
            // Be whatever we want based on the padding and the idle bitmap's size.
        	result = this.mBitmapIdle.getWidth() + this.getPaddingLeft() + this.getPaddingRight();

            // E.g. with a 200-px idle bitmap and 10 px of padding on each side, UNSPECIFIED gives
            // 220, AT_MOST 180 gives 180, and EXACTLY 300 gives 300.
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec.
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the remote view, based on the spec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Height follows the same rule as width, using top and bottom padding.
        if (specMode == MeasureSpec.EXACTLY) {
            // Match parent was set, or we're forced to a given size.
            result = specSize;
        } else {
            // Be whatever we want based on the padding and the idle bitmap's size.
        	result = this.mBitmapIdle.getHeight() + this.getPaddingTop() + this.getPaddingBottom();

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec.
                result = Math.min(result, specSize);
            }
        }

        return result;
	}
   
    /**
     * One button highlight: its own bitmap drawable at fixed bounds, with a fade that rises to
     * full and falls back to 0, after which it reports itself finished.
     */
    class SubView 
	{
		private int mSubState = 0;
		private int mSubAlpha = 0;
		private int mID = 0;
		private BitmapDrawable mSubDrawable = null;
		
		/**
		 * Lets each SubView trigger the next button only once.
		 */
		private boolean mNextViewStated = false;
			
		public SubView(Bitmap bitmap, Rect bounds, int ID) 
		{
			// Starts in FADDING_IN at alpha 0; the first draw sets the drawable to 40 before
			// painting it.
			mSubDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
			mSubDrawable.setBounds(bounds);
			
			mSubState = FADDING_IN;
			mID = ID;
		}
		
		@Override
		public String toString()
		{
			String id = "";
			
			switch(this.mID)
			{
				case remote_large_guide:
					id = "remote_large_guide";
					break;
				case remote_large_search:
					id = "remote_large_search";
					break;
				case remote_large_info:
					id = "remote_large_info";
					break;
				case remote_large_readinglist:
					id = "remote_large_readinglist";
					break;
				case remote_large_play:
					id = "remote_large_play";
					break;
			}
			
			return id;
		}
		
		public void resetState()
		{
			mSubState = 0;
		}
		
		public int getID()
		{
			return mID;
		}
		
		public void draw(Canvas canvas) 
		{
			if (mSubState == FADDING_IN)
			{
				// Alpha rises by 40 per frame: 40, 80 ... 240, then 280 clamps to 255 on the
				// seventh draw and the fade turns. It then falls 215 ... 15 and reaches 0 on the
				// fourteenth draw.
				mSubAlpha += 40;
				
				if (mSubAlpha >= 255)
				{
					mSubAlpha = 255;
					mSubState = FADDING_OUT;
				}
				mSubDrawable.setAlpha(mSubAlpha);
			}
			else if (mSubState == FADDING_OUT)
			{
				mSubAlpha -= 40;
				
				if (mSubAlpha <= 0)
				{
					mSubAlpha = 0;
					mSubState = 0;
				}
				mSubDrawable.setAlpha(mSubAlpha);
			}
			
			mSubDrawable.draw(canvas);
		}
		
		/**
		 * Returns true only once: the first time it is called while the SubView is fading in with
		 * alpha at 128 or more.
		 */
		public boolean nextViewAvailable()
		{
			boolean bNext = false;
			
			if (mSubState == FADDING_IN && 
				mSubAlpha >= 128 && 
				mNextViewStated == false)
			{
				mNextViewStated = true;
				bNext = true;
			}
			
			return bNext;
		}
		
		/**
		 * The idle state counts as finished, and onDraw then drops the SubView from mAnimStates.
		 */
		public boolean isFinished()
		{
			return (mSubState == 0);
		}
	}
}
