/*
 * Full-size translucent overlay reading "Advertisement" that slides up after a set number of
 * screen views and slides away when tapped. The counters are static, so all instances share one
 * count. After resetViewCounters, the first showing waits for ads_interstitial_initial views, and
 * later showings wait for ads_interstitial_every views.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.goal.R;

public class AdInterstitialView extends View {

	private static int mViewCount = 0;
	private static boolean mFirstView = false;
	private static final String text = "Advertisement";

	OnClickListener mOnClickAd = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
			anim.setDuration(500);
			startAnimation(anim);
			setVisibility(INVISIBLE);
		}
		
	};

	/**
	 * Only the attribute-set constructor used for layout inflation wires the click handler and
	 * starts hidden.
	 */
	public AdInterstitialView(Context context) {
        super(context);
    }

    public AdInterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(mOnClickAd);
		setClickable(true);
		setVisibility(INVISIBLE);
    }

	public static void resetViewCounters() {
		mFirstView = true;
		mViewCount = 0;
	}
	
	/**
	 * Example with initial 3 and every 5: after a reset, views 1 and 2 show nothing, view 3 shows
	 * the ad and zeroes the count, then every 5th view shows it. First-screen views still count
	 * but never trigger the ad. Until resetViewCounters is first called, mFirstView is false, so
	 * the "every" threshold applies.
	 */
	public void incrementViewCount(boolean bFirstScreen) {
		boolean bShowAd = false;
		mViewCount++;
		if (!bFirstScreen) {
			if (mFirstView) {
				if (mViewCount >= AppSettings.getInstance().ads_interstitial_initial()) {
					mFirstView = false;
					bShowAd = true;
				}
			} else {
				if (mViewCount >= AppSettings.getInstance().ads_interstitial_every()) {
					bShowAd = true;
				}
			}
		}
		
		if (bShowAd) {
			setVisibility(VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
			anim.setDuration(500);
			startAnimation(anim);
			mViewCount = 0;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int mw = getMeasuredWidth();
		int mh = getMeasuredHeight();
		
		// Fills the whole view with black at alpha 200 of 255.
		canvas.drawARGB(200, 0, 0, 0);

		canvas.save();

		TextPaint tPaint = new TextPaint();
		int text_color = getContext().getResources().getColor(R.color.white);
		tPaint.setColor(text_color);
		tPaint.setTextSize(30);
		
		// Layout width equals the measured text width, keeping the text on one line; it is centred
		// by half the leftover space, using integer division.
		StaticLayout layout = new StaticLayout(text, tPaint, (int) Math.ceil(tPaint.measureText(text)), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		int height = layout.getHeight();
		int width = layout.getWidth();
		float dx = (mw - width) / 2;
		float dy = (mh - height) / 2;
		canvas.translate(dx, dy);
		layout.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the parent offers, regardless of the measure-spec mode.
		int mw = MeasureSpec.getSize(widthMeasureSpec);
		int mh = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mw, mh);
	}
}
