package com.quaviro.sled.empty.listener;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing, so users override only the callbacks they need.
 */
public class EmptyAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
