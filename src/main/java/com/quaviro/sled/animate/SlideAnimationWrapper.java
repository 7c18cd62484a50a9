/*
 * Animates a view's layout height between 0 and the height it had at its first layout, giving a
 * vertical expand and collapse. setViewBeforeLayout must be called first. It stores the view and,
 * on the first global layout, records the height and collapses the view to 0 if it should start
 * hidden. show and hide then run 300 ms ValueAnimators that write each animated value into
 * LayoutParams.height.
 */
package com.quaviro.sled.animate;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * 向下滑出的动画的辅助类
 * */
public class SlideAnimationWrapper {

	/**
	 * Height measured on the first layout pass; it stays 0 until that pass has run.
	 */
	protected int height = 0;
	protected View targetView;

    public void setViewBeforeLayout(final View view, final boolean isShow){
    	targetView = view;
        ViewTreeObserver vto = view.getViewTreeObserver();  
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
        	@Override  
            public void onGlobalLayout() { 
        		final View targetView = view;
        		// The listener removes itself so the height is captured once; a later pass on a
        		// collapsed view would otherwise record 0.
        		view.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
        		height = targetView.getHeight();
        		if(!isShow) {
        			ViewGroup.LayoutParams lp = targetView.getLayoutParams();
            		lp.height = 0;
            		targetView.setLayoutParams(lp);
        		}
        	}
        }); 
    }
    
    public void show() {
        final ViewGroup.LayoutParams lp = targetView.getLayoutParams();
        // Returns when the view already has its recorded height, as after a finished show; for
        // example, lp.height 240 against height 240.
        if(lp.height == height)
        	return;
        // height 为视图布局完成时记录的原始高度
        ValueAnimator va = ValueAnimator.ofInt(0, height).setDuration(300);
        va.start(); 
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                lp.height = value;
                targetView.setLayoutParams(lp);
            }
        });  
    }
    
    public void hide() {
    	final ViewGroup.LayoutParams lp = targetView.getLayoutParams();
    	// A view already collapsed to 0 is left as is.
    	if(lp.height == 0)
    		return;
        ValueAnimator va = ValueAnimator.ofInt(height, 0).setDuration(300);
        va.start(); 
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                lp.height = value;
                targetView.setLayoutParams(lp);
            }
        });  
    }
}
