package com.handmark.mpp.ui;

import android.view.animation.Interpolator;

/**
 * Bouncing ease: OUT settles on the end value with shrinking rebounds, IN mirrors that at the start
 * and INOUT does both, half the time each.
 */
public class BounceInterpolator implements Interpolator {

	private final EasingType.Type mType;

	public BounceInterpolator(EasingType.Type type) {
		mType = type;
	}

	public float getInterpolation(float t) {
		switch (mType) {
			case IN:
				return in(t);
			case INOUT:
				return (t < 0.5f) ? in(t * 2) * 0.5f : out(t * 2 - 1) * 0.5f + 0.5f;
			case OUT:
			default:
				return out(t);
		}
	}

	private static float in(float t) {
		return 1 - out(1 - t);
	}

	/**
	 * Four parabolic arcs that each touch 1; each rebound is a quarter of the height of the last.
	 */
	private static float out(float t) {
		if (t < 1 / 2.75f) {
			return 7.5625f * t * t;
		} else if (t < 2 / 2.75f) {
			t -= 1.5f / 2.75f;
			return 7.5625f * t * t + 0.75f;
		} else if (t < 2.5f / 2.75f) {
			t -= 2.25f / 2.75f;
			return 7.5625f * t * t + 0.9375f;
		}
		t -= 2.625f / 2.75f;
		return 7.5625f * t * t + 0.984375f;
	}
}
