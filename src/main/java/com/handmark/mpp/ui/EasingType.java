package com.handmark.mpp.ui;

/**
 * Which end of an animation an easing curve shapes: the start (IN), the end (OUT) or both (INOUT).
 */
public class EasingType {

	public enum Type {
		IN, OUT, INOUT
	}
}
