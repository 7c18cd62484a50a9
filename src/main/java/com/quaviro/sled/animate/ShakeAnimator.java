package com.quaviro.sled.animate;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shakes a view sideways a few times (a "not allowed" nudge).
 */
public class ShakeAnimator {

	public Animator createAnimator(View target) {
		float d = 10 * target.getResources().getDisplayMetrics().density;
		return ObjectAnimator.ofFloat(target, "translationX", 0, d, -d, d, -d, d / 2, -d / 2, 0);
	}
}
