package com.quaviro.sled.view;

/**
 * A child of PageView that follows the page swipe: ratio runs from 0 (page in place) towards 1
 * (page swiped away), negative on the other side.
 */
public interface IAnimRatio {
	void onAnimRatio(float ratio);

	/** Puts the child at its ratio-0 state. */
	void onResetAnimRatio();
}
