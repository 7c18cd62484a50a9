/*
 * Fades views with alpha animations: show makes a view visible and fades it from 0 to 1, while
 * hide fades from 1 to 0 and sets the view INVISIBLE only when HideAnimationListener sees the fade
 * end.
 */
package com.quaviro.sled.animate;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.quaviro.sled.empty.listener.EmptyAnimationListener;

public class AnimationUtil {
	
	public static void show(View view, long duration, Animation.AnimationListener animationListener) {
		view.clearAnimation();
		view.setVisibility(View.VISIBLE);
		AlphaAnimation showAnim = new AlphaAnimation(0f, 1f);
		showAnim.setDuration(duration);
		if(animationListener != null)
			showAnim.setAnimationListener(animationListener);
		view.startAnimation(showAnim);
	}
	
	public static void hide(View view, long duration, HideAnimationListener animationListener) {
		// An already invisible view is skipped, so no animation starts and no listener fires.
		if(view.getVisibility() == View.INVISIBLE)
			return;
		view.clearAnimation();
		AlphaAnimation showAnim = new AlphaAnimation(1f, 0f);
		showAnim.setDuration(duration);
		// Without a listener the view would snap back to full alpha after the fade, so a default
		// one is created to hide it.
		if(animationListener == null)
			animationListener = new HideAnimationListener();
		animationListener.setView(view);
		showAnim.setAnimationListener(animationListener);
		view.startAnimation(showAnim);
	}
	
	public static class HideAnimationListener extends EmptyAnimationListener {
		protected View view;
		@Override
		public void onAnimationEnd(Animation animation) {
			super.onAnimationEnd(animation);
			view.clearAnimation();
			view.setVisibility(View.INVISIBLE);
		}

		public void setView(View view) {
			this.view = view;
		}
	}
}
