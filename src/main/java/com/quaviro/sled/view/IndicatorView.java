/*
 * Draws a centred row of dots, one per adapter item, with a separate indicator view laid over the
 * selected dot. setAdapter builds the dots and fetches the indicator, after which setIndex moves
 * the indicator to a dot, either sliding it over 200 ms with a ValueAnimator or placing it at
 * once, and reports the new index to a listener. onMeasure sizes the indicator to exactly the
 * current dot's size, and onLayout puts it over that dot whenever no slide is running.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ValueAnimator;

public class IndicatorView extends RelativeLayout{
	protected Adapter adapter;
	protected LinearLayout dotsLinearLayout;
	protected View indicatorView;
	protected int currentIndex;
	protected int itemCount;
	protected ValueAnimator animator;
	protected boolean animEnabled = true;
	protected OnIndexChangedListener onIndexChangedListener;
	
	public IndicatorView(Context context) {
		super(context);
		initialize();
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {
		dotsLinearLayout = new LinearLayout(getContext());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, 
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The value -1 is RelativeLayout.TRUE, which switches the centring rule on.
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		dotsLinearLayout.setLayoutParams(rlp);
		dotsLinearLayout.setGravity(Gravity.CENTER);
		addView(dotsLinearLayout);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(indicatorView != null && itemCount > 0) {
			View targetView = dotsLinearLayout.getChildAt(currentIndex);
			indicatorView.measure(MeasureSpec.makeMeasureSpec(targetView.getMeasuredWidth(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(targetView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(indicatorView != null && itemCount > 0) {
			if(animator != null && animator.isRunning()) {
				// While a slide runs, a layout pass gives the indicator zero size, and each
				// animator frame lays it out again at its moving position.
				indicatorView.layout(0, 0, 0, 0);
			} else {
				View targetView = dotsLinearLayout.getChildAt(currentIndex);
				// Dot positions are relative to the dots row, so the row's left and top edges are added to
				// place the indicator within this view.
				indicatorView.layout(targetView.getLeft() + dotsLinearLayout.getLeft(), targetView.getTop() + dotsLinearLayout.getTop(), 
						targetView.getRight() + dotsLinearLayout.getLeft(), targetView.getBottom() + dotsLinearLayout.getTop());
			}
		}
	}
	
	/**
	 * Needs setAdapter first, since the indicator and dots come from it, and the index is taken as
	 * a child index in the dots row. The listener is told at once, before any slide finishes.
	 */
	public void setIndex(int index) {
		this.currentIndex = index;
		final View targetView = dotsLinearLayout.getChildAt(currentIndex);
		final int toLeft = targetView.getLeft() + dotsLinearLayout.getLeft();
		if(animEnabled) {
			if(animator != null && animator.isRunning()) {
				// Ending the previous slide jumps it to its final frame, so the start position
				// read next is where that slide was heading.
				animator.end();
			}
			final int fromLeft = indicatorView.getLeft();
			animator = ValueAnimator.ofFloat(0, 1).setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float ratio = (Float)valueAnimator.getAnimatedValue();
					// The left edge is interpolated; for example, fromLeft 20, toLeft 80 and ratio
					// 0.5 give x = 20 + 60 * 0.5 = 50.
					int x = (int)(fromLeft + (toLeft - fromLeft) * ratio);
					indicatorView.layout(x, targetView.getTop() + dotsLinearLayout.getTop(), x + targetView.getWidth(), targetView.getBottom() + dotsLinearLayout.getTop());
				}
			});
			animator.start();
		} else {
			if(animator != null && animator.isRunning()) {
				animator.cancel();
			}
			indicatorView.layout(toLeft, targetView.getTop() + dotsLinearLayout.getTop(), toLeft + targetView.getWidth(), targetView.getBottom() + dotsLinearLayout.getTop());
		}
		if(onIndexChangedListener != null) {
			onIndexChangedListener.onChanged(this, currentIndex);
		}
	}
	
	/**
	 * Turns animation off only for this one call, then restores the earlier setting.
	 */
	public void setIndexWithoutAnimator(int index) {
		boolean rawAnimEnabled = animEnabled;
		setAnimEnabled(false);
		setIndex(index);
		setAnimEnabled(rawAnimEnabled);
	}
	
	public int getIndex() {
		return currentIndex;
	}
	
	/**
	 * Rebuilds every dot, swaps the old indicator for the adapter's new one and resets the index
	 * to 0; bringToFront keeps the indicator drawn above the dots row.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		itemCount = adapter.getCount();
		dotsLinearLayout.removeAllViews();
		removeView(indicatorView);
		for(int i = 0; i < itemCount; i ++) {
			dotsLinearLayout.addView(adapter.getView(i, null, dotsLinearLayout));
		}
		indicatorView = adapter.getIndicatorView();
		addView(indicatorView);
		indicatorView.bringToFront();
		currentIndex = 0;
	}
	
	public void setAnimEnabled(boolean animEnabled) {
		this.animEnabled = animEnabled;
	}
	
	public void setOnIndexChangedListener(OnIndexChangedListener l) {
		this.onIndexChangedListener = l;
	}
	
	public Adapter getAdapter() {
		return this.adapter;
	}
	
	public static abstract class Adapter extends BaseAdapter {
		public abstract View getIndicatorView();
	}
	
	public interface OnIndexChangedListener {
		void onChanged(IndicatorView indicatorView, int newIndex);
	}
}
