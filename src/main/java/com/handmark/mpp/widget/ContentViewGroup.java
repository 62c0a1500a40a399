package com.handmark.mpp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.handmark.mpp.debug.Diagnostics;

/**
 * Horizontally paged group: each adapter position is one screen the width of this view, and a
 * horizontal drag or fling moves to the previous or next screen. Only the current screen and its
 * neighbours exist as children; the others are built from the adapter when they come close.
 * When an OnGestureListener is set, swipes and pinches go to it instead of paging.
 */
public class ContentViewGroup extends ViewGroup {

	private static final String TAG = "mpp:ContentViewGroup";

	/**
	 * Fling speed, in dips per second, that moves one screen even for a short drag.
	 */
	private static final int SNAP_VELOCITY = 500;

	/**
	 * Told when a scroll has settled on a screen and when the group is tapped.
	 */
	public interface ViewChangeListener {
		public void onFinishedScroll(View newView);

		public void onLayoutClicked();
	}

	/**
	 * Receives the swipes and pinches of the group in place of paging. Directions are those the
	 * finger moves in.
	 */
	public interface OnGestureListener {
		public void onSwipeLeft();

		public void onSwipeRight();

		public void onSwipeUp();

		public void onSwipeDown();

		public void onScale(float scaleFactor);

		public void onEndScale();
	}

	private Adapter mScreenAdapter = null;
	private final SparseArray<View> mScreens = new SparseArray<View>();
	private int mCurrentScreen = 0;

	private ViewChangeListener mViewChangeListener = null;
	private OnGestureListener mGestureListener = null;

	private final Scroller mScroller;
	private boolean mScrolling = false;
	private VelocityTracker mVelocityTracker = null;
	private final ScaleGestureDetector mScaleDetector;
	private boolean mScaling = false;
	private final int mTouchSlop;
	private final int mSnapVelocity;
	private float mDownX = 0;
	private float mDownY = 0;
	private float mLastMotionX = 0;
	private boolean mDragging = false;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildScreens();
		}

		@Override
		public void onInvalidated() {
			rebuildScreens();
		}
	};

	private final Runnable mScrollStep = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (mScrolling) {
				mScrolling = false;
				populate(true);
				if (mViewChangeListener != null) {
					mViewChangeListener.onFinishedScroll(getCurrentScreenView());
				}
			}
		}
	};

	public ContentViewGroup(Context context) {
		this(context, null);
	}

	public ContentViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mSnapVelocity = (int) (SNAP_VELOCITY * context.getResources().getDisplayMetrics().density);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mGestureListener != null) {
					mGestureListener.onScale(detector.getScaleFactor());
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (mGestureListener != null) {
					mGestureListener.onEndScale();
				}
			}
		});
	}

	/**
	 * Replaces all screens with those of the adapter, keeping the current position where it still
	 * exists. Later changes reported by the adapter rebuild the screens the same way.
	 */
	public void setAdapter(Adapter adapter) {
		if (mScreenAdapter != null) {
			mScreenAdapter.unregisterDataSetObserver(mObserver);
		}
		mScreenAdapter = adapter;
		if (mScreenAdapter != null) {
			mScreenAdapter.registerDataSetObserver(mObserver);
		}
		rebuildScreens();
	}

	public void setViewChangeListener(ViewChangeListener listener) {
		mViewChangeListener = listener;
	}

	public void setOnGestureListener(OnGestureListener listener) {
		mGestureListener = listener;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public View getCurrentScreenView() {
		ensurePopulated();
		return getScreenView(mCurrentScreen);
	}

	public View getNextScreenView() {
		ensurePopulated();
		return getScreenView(mCurrentScreen + 1);
	}

	public View getPrevScreenView() {
		ensurePopulated();
		return getScreenView(mCurrentScreen - 1);
	}

	/**
	 * Jumps to a screen without animation and without telling the ViewChangeListener. Positions
	 * outside the adapter are clamped to it.
	 */
	public void setCurrentScreen(int screen) {
		stopScroll();
		mCurrentScreen = clampScreen(screen);
		populate(true);
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	/**
	 * Slides to a screen. getCurrentScreen gives the new screen at once; the ViewChangeListener is
	 * told when the slide ends.
	 */
	public void scrollToScreen(int screen) {
		stopScroll();
		mCurrentScreen = clampScreen(screen);
		// Screens on the way out stay until the slide ends, so the old screen is not blanked.
		populate(false);
		int dx = mCurrentScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 200, 800));
		mScrolling = true;
		postOnAnimation(mScrollStep);
	}

	private void stopScroll() {
		removeCallbacks(mScrollStep);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mScrolling = false;
	}

	private int clampScreen(int screen) {
		int count = (mScreenAdapter != null) ? mScreenAdapter.getCount() : 0;
		if (screen >= count) {
			screen = count - 1;
		}
		return (screen < 0) ? 0 : screen;
	}

	/**
	 * A screen removed by a caller (removeAllViews) is treated as not built.
	 */
	private View getScreenView(int screen) {
		View v = mScreens.get(screen);
		return (v != null && v.getParent() == this) ? v : null;
	}

	/**
	 * The new screens are built on first need (a screen change, a measure or a screen lookup), so
	 * a setCurrentScreen that follows builds only the screens around its target.
	 */
	private void rebuildScreens() {
		stopScroll();
		removeAllViews();
		mScreens.clear();
		mCurrentScreen = clampScreen(mCurrentScreen);
		scrollTo(mCurrentScreen * getWidth(), 0);
		requestLayout();
	}

	private void ensurePopulated() {
		if (mScreenAdapter != null && mCurrentScreen < mScreenAdapter.getCount() && getScreenView(mCurrentScreen) == null) {
			populate(true);
		}
	}

	/**
	 * Builds the current screen and its neighbours that do not exist yet. With trim, screens
	 * farther away are removed.
	 */
	private void populate(boolean trim) {
		if (trim) {
			for (int i = mScreens.size() - 1; i >= 0; i--) {
				int screen = mScreens.keyAt(i);
				if (Math.abs(screen - mCurrentScreen) > 1) {
					View v = mScreens.valueAt(i);
					mScreens.removeAt(i);
					if (v.getParent() == this) {
						removeView(v);
					}
				}
			}
		}
		if (mScreenAdapter == null) {
			return;
		}
		int count = mScreenAdapter.getCount();
		for (int screen = mCurrentScreen - 1; screen <= mCurrentScreen + 1; screen++) {
			if (screen >= 0 && screen < count && getScreenView(screen) == null) {
				View v = mScreenAdapter.getView(screen, null, this);
				if (v != null) {
					mScreens.put(screen, v);
					addView(v);
				} else {
					Diagnostics.w(TAG, "no view for screen " + screen);
				}
			}
		}
	}

	/**
	 * Each screen gets this view's width. Without an exact height, as in a list row, the group
	 * is as tall as its tallest screen.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ensurePopulated();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = (heightMode == MeasureSpec.EXACTLY)
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: heightMeasureSpec;
		int tallest = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = tallest;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(tallest, height);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < mScreens.size(); i++) {
			View v = mScreens.valueAt(i);
			if (v.getParent() == this) {
				int left = mScreens.keyAt(i) * width;
				v.layout(left, 0, left + width, height);
			}
		}
		if (!mScrolling && !mDragging) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A second finger hands the gesture to onTouchEvent, which feeds the scale detector.
		if (mGestureListener != null && ev.getPointerCount() > 1) {
			mScaling = true;
			return true;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				// A slide still under way is caught by the finger.
				mDragging = mScrolling;
				if (mDragging) {
					stopScroll();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				checkStartDrag(ev);
				break;
			case MotionEvent.ACTION_UP:
				if (!mDragging && isTap(ev)) {
					onTap();
				}
				mDragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		if (mGestureListener != null) {
			mScaleDetector.onTouchEvent(ev);
			if (ev.getPointerCount() > 1) {
				mScaling = true;
			}
		}

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopScroll();
				onDown(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging) {
					checkStartDrag(ev);
				}
				if (mDragging && mGestureListener == null) {
					int deltaX = (int) (mLastMotionX - ev.getX());
					mLastMotionX = ev.getX();
					int maxX = Math.max(0, (mScreenAdapter != null ? mScreenAdapter.getCount() - 1 : 0) * getWidth());
					int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
					scrollTo(newX, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				if (mGestureListener != null) {
					if (!mScaling) {
						onSwipe(ev);
					}
				} else if (mDragging) {
					if (velocityX > mSnapVelocity && mCurrentScreen > 0) {
						scrollToScreen(mCurrentScreen - 1);
					} else if (velocityX < -mSnapVelocity && mScreenAdapter != null && mCurrentScreen < mScreenAdapter.getCount() - 1) {
						scrollToScreen(mCurrentScreen + 1);
					} else {
						snapToDestination();
					}
				} else {
					if (isTap(ev)) {
						onTap();
					}
					// A slide stopped by the finger is finished.
					if (getScrollX() != mCurrentScreen * getWidth()) {
						snapToDestination();
					}
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging && mGestureListener == null) {
					snapToDestination();
				}
				endTouch();
				break;
		}
		return true;
	}

	private void onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastMotionX = mDownX;
		mScaling = false;
	}

	/**
	 * A move past the touch slop starts a drag: a horizontal one always, a vertical one only for
	 * a gesture listener, which then gets it as a swipe even over a list inside.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		if ((dx > mTouchSlop && dx > dy) || (mGestureListener != null && dy > mTouchSlop && dy > dx)) {
			mDragging = true;
			mLastMotionX = ev.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private boolean isTap(MotionEvent ev) {
		return Math.abs(ev.getX() - mDownX) <= mTouchSlop && Math.abs(ev.getY() - mDownY) <= mTouchSlop;
	}

	private void onTap() {
		if (mViewChangeListener != null) {
			mViewChangeListener.onLayoutClicked();
		}
	}

	private void onSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
			onTap();
		} else if (Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) {
				mGestureListener.onSwipeLeft();
			} else {
				mGestureListener.onSwipeRight();
			}
		} else if (dy < 0) {
			mGestureListener.onSwipeUp();
		} else {
			mGestureListener.onSwipeDown();
		}
	}

	/**
	 * Settles on the screen that covers most of the view.
	 */
	private void snapToDestination() {
		int width = getWidth();
		scrollToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurrentScreen);
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
