/*
 * Vertical LinearLayout that wraps each child whose layout params request an animation in an
 * AnimChildView configured from those params. onAnim passes one ratio to every direct child
 * implementing IAnimRatio. The layout-param overrides give children PageView.LayoutParams, read
 * from XML attributes when inflated.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.authentication.R;

public class PageView extends LinearLayout{
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		
	}
	
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		// The cast requires PageView.LayoutParams; the wrapper, not the child, receives the params
		// and takes the child's slot.
		super.addView(wrapChild(child, (LayoutParams) params), index, params);
	}
	
	private View wrapChild(View child, LayoutParams lp){
		if(isAvable(lp))
		{
			AnimChildView animChild = new AnimChildView(getContext());
			animChild.setAlpha(lp.mAlpha);
			animChild.setTranslation(lp.mTranslation);
			animChild.setScaleX(lp.mScaleX);
			animChild.setScaleY(lp.mScaleY);
			animChild.setThreshold(lp.mThreshold);
			animChild.addView(child);
			return animChild;
		}
		return child;
	}
	
	public void onAnim(float ratio){
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(child instanceof IAnimRatio){
				((IAnimRatio) child).onAnimRatio(ratio);
			}
		}
	}
	
	private boolean isAvable(LayoutParams lp){
		// Threshold alone does not cause wrapping; translation counts only when it differs from
		// the -1 default.
		return lp.mAlpha || lp.mTranslation != -1 || lp.mScaleX || lp.mScaleY;
	}
	

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LinearLayout.LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		// Only width and height are copied from p, and with translation -1 and all flags false
		// such a child is not wrapped.
		return new LayoutParams(p.width, p.height);
	}
	
	public static class LayoutParams extends LinearLayout.LayoutParams{
		private int mTranslation;
		public boolean mScaleY;
		public boolean mScaleX;
		public boolean mAlpha;
		private float mThreshold;
		
		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageView);
			try{
				mAlpha = a.getBoolean(R.styleable.PageView_anim_alpha, false);
				mScaleX = a.getBoolean(R.styleable.PageView_anim_scaleX, false);
				mScaleY = a.getBoolean(R.styleable.PageView_anim_scaleY, false);
				// Missing attributes default to no animation: flags false, translation -1,
				// threshold 0.
				mTranslation = a.getInt(R.styleable.PageView_anim_translation, -1);
				mThreshold = a.getFloat(R.styleable.PageView_anim_threshold, 0f);
			}finally{
				// Recycled in finally so the TypedArray is released even if reading fails.
				a.recycle();
			}
		}
		public LayoutParams(int w, int h) {
			super(w, h);
			mTranslation = -1;
		}
	}
}
