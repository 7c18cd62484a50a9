package bingo.touch.newcore;

import android.view.animation.Animation;

/**
 * The animation of the page coming in and the one of the page going out, played together.
 */
public class PairAnimation {
	protected Animation inAnimation;
	protected Animation outAnimation;

	public PairAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}
}
