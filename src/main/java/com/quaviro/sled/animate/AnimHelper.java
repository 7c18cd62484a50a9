/*
 * Builder for one animation run. with stores the animator, duration overrides the 1000 ms default,
 * and playOn makes a fresh Animator for the view, starts it and returns it so the caller can
 * cancel or listen.
 */
package com.quaviro.sled.animate;

import android.animation.Animator;
import android.view.View;

/**
 * Plays a prepared animation on a view: AnimHelper.with(new ShakeAnimator()).duration(1000).playOn(view).
 */
public class AnimHelper {

	protected final ShakeAnimator animator;
	protected long duration = 1000;

	protected AnimHelper(ShakeAnimator animator) {
		this.animator = animator;
	}

	public static AnimHelper with(ShakeAnimator animator) {
		return new AnimHelper(animator);
	}

	public AnimHelper duration(long duration) {
		this.duration = duration;
		return this;
	}

	public Animator playOn(View target) {
		Animator a = animator.createAnimator(target);
		a.setDuration(duration);
		a.start();
		return a;
	}
}
