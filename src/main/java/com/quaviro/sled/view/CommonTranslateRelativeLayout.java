package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Wrapper of a tree-indicator level: show slides it in from the left while it fades in, hide
 * slides it out to the left while it fades out (the caller removes it).
 */
public class CommonTranslateRelativeLayout extends RelativeLayout {

	public CommonTranslateRelativeLayout(Context context) {
		super(context);
	}

	public CommonTranslateRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show(int durationMillis) {
		setVisibility(VISIBLE);
		startAnimation(create(-getWidth(), 0, 0f, 1f, durationMillis));
	}

	public void hide(int durationMillis) {
		startAnimation(create(0, -getWidth(), 1f, 0f, durationMillis));
	}

	protected Animation create(float fromX, float toX, float fromAlpha, float toAlpha, int durationMillis) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(fromX, toX, 0, 0));
		set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
		set.setDuration(durationMillis);
		return set;
	}
}
