package com.quaviro.sled.animate.flip;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Card-flip between the two children of a ViewFlipper: the shown child folds to an edge and the
 * other unfolds from it.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT;

		public FlipDirection theOtherDirection() {
			return this == LEFT_RIGHT ? RIGHT_LEFT : LEFT_RIGHT;
		}
	}

	public static final long DEFAULT_DURATION = 300;

	/** Flips to the next child (wrapping round) with a half-duration fold out and fold in. */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		float pivot = dir == FlipDirection.LEFT_RIGHT ? 0f : 1f;
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(DEFAULT_DURATION / 2);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(DEFAULT_DURATION / 2);
		in.setStartOffset(DEFAULT_DURATION / 2);
		in.setInterpolator(new DecelerateInterpolator());
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		if (viewAnimator.getDisplayedChild() >= viewAnimator.getChildCount() - 1)
			viewAnimator.setDisplayedChild(0);
		else
			viewAnimator.showNext();
	}
}
