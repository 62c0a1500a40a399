package com.handmark.mpp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

/**
 * A shade that slides down from the top. The first child is the content and the last child, when
 * there are two or more, is the handle: a tap on the handle opens or closes the content. A closed
 * panel shows only the handle.
 */
public class SlidingPanel extends LinearLayout {

	public enum State {
		READY, ANIMATING
	}

	private static final int DURATION = 500;

	private boolean mOpen = false;
	private State mState = State.READY;
	private Interpolator mInterpolator = null;
	private ValueAnimator mAnimator = null;

	public SlidingPanel(Context context) {
		this(context, null);
	}

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View content = getContent();
		if (content != null) {
			content.setVisibility(mOpen ? View.VISIBLE : View.GONE);
		}
		if (getChildCount() > 1) {
			getChildAt(getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpen(!mOpen, true);
				}
			});
		}
	}

	private View getContent() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * ANIMATING while the content slides, READY otherwise.
	 */
	public State getState() {
		return mState;
	}

	public void setInterpolator(BounceInterpolator interpolator) {
		mInterpolator = interpolator;
	}

	/**
	 * Without animation the content is shown or hidden at once. With it, the content slides in
	 * from above its own top edge, or back out, in DURATION ms; a slide under way is stopped first.
	 */
	public void setOpen(boolean open, boolean animate) {
		mOpen = open;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		final View content = getContent();
		if (content == null) {
			return;
		}
		if (!animate) {
			content.setVisibility(open ? View.VISIBLE : View.GONE);
			return;
		}
		content.setVisibility(View.VISIBLE);
		mState = State.ANIMATING;
		mAnimator = ValueAnimator.ofFloat(open ? 0f : 1f, open ? 1f : 0f);
		mAnimator.setDuration(DURATION);
		if (mInterpolator != null) {
			mAnimator.setInterpolator(mInterpolator);
		}
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				// 1 is fully shown, 0 is moved up by the content's whole height.
				float shown = (Float) animation.getAnimatedValue();
				content.setTranslationY((shown - 1) * content.getHeight());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				content.setTranslationY(0);
				content.setVisibility(mOpen ? View.VISIBLE : View.GONE);
				mState = State.READY;
				mAnimator = null;
			}
		});
		mAnimator.start();
	}
}
