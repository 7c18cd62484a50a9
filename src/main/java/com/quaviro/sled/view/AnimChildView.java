/*
 * Drives a child view's entrance from one animation ratio. onAnimRatio maps any ratio at or above
 * the threshold onto 0..1 and applies the enabled effects: alpha, X/Y scale and a slide in from
 * one vertical and/or one horizontal edge. onResetAnimRatio puts the view in the matching fully
 * hidden start pose. The effects are chosen with setAlpha, setScaleX, setScaleY and
 * setTranslation. Slide distances use the size stored in onSizeChanged, so they are 0 until the
 * view has been laid out.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nineoldandroids.view.ViewHelper;

public class AnimChildView extends FrameLayout implements IAnimRatio {
	/**
	 * Bit flags combined into mTranslation: top and bottom move along Y, left and right along X.
	 */
	private static final int TRANSLATION_FROM_BOTTOM = 2;
	private static final int TRANSLATION_FROM_TOP = 1;
	private static final int TRANSLATION_FROM_LEFT = 4;
	private static final int TRANSLATION_FROM_RIGHT = 8;
	/**
	 * Bitmask of TRANSLATION_FROM_* flags; isTranslationFrom treats -1 as no translation, and the
	 * default 0 matches no flag either.
	 */
	private int mTranslation;
	private int mWidth;
	private int mHeight;
	/**
	 * Ratio below which onAnimRatio leaves the view untouched; setThreshold keeps it within 0..1.
	 */
	private float mThreshold;
	private boolean mAlpha;
	private boolean mScaleX;
	private boolean mScaleY;
	
	public AnimChildView(Context context) {
		super(context);
	}

	public AnimChildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithAttrs(attrs);
	}
	
	private void initWithAttrs(AttributeSet atts) {
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Stored for the slide distances: an offset of the full height or width puts the view just
		// outside its own bounds.
		mWidth = w;
		mHeight = h;
	}

	@Override
	public void onAnimRatio(float ratio) {
		// Ratios below the threshold return early, so the view keeps whatever pose it last had,
		// such as the reset pose.
		if(ratio < mThreshold)
			return;

		// Example: threshold 0.5 and ratio 0.75 give r = 0.5 and inverse = 0.5, so alpha and scale
		// are 0.5 and a bottom slide sits half the height below its place.
		float r = withThreshold(ratio);
		float inverse = 1 - r;
		if(mAlpha)
			ViewHelper.setAlpha(this, r);
		// Offsets shrink with inverse: at r = 1 every translation is 0, and at r = 0 it equals the
		// full size, matching onResetAnimRatio.
		if(isTranslationFrom(TRANSLATION_FROM_BOTTOM))
			ViewHelper.setTranslationY(this, mHeight * inverse);
		if(isTranslationFrom(TRANSLATION_FROM_TOP))
			ViewHelper.setTranslationY(this, -mHeight * inverse);
		if(isTranslationFrom(TRANSLATION_FROM_LEFT))
			ViewHelper.setTranslationX(this, -mWidth * inverse);
		if(isTranslationFrom(TRANSLATION_FROM_RIGHT))
			ViewHelper.setTranslationX(this, mWidth * inverse);
		if(mScaleX)
			ViewHelper.setScaleX(this, r);
		if(mScaleY)
			ViewHelper.setScaleY(this, r);
	}
	
	// Maps the ratio from [threshold, 1] onto [0, 1]
	private float withThreshold(float r) {
		// With threshold 0 this is the identity; a ratio equal to the threshold gives 0 and a
		// ratio of 1 gives 1.
		return (r - mThreshold) / (1 - mThreshold);
	}

	@Override
	public void onResetAnimRatio() {
		// Same branches as onAnimRatio evaluated at r = 0, so a later onAnimRatio moves the view
		// continuously out of this pose.
		if(mAlpha)
			ViewHelper.setAlpha(this, 0);
		if(isTranslationFrom(TRANSLATION_FROM_BOTTOM))
			ViewHelper.setTranslationY(this, mHeight);
		if(isTranslationFrom(TRANSLATION_FROM_TOP))
			ViewHelper.setTranslationY(this, -mHeight);
		if(isTranslationFrom(TRANSLATION_FROM_LEFT))
			ViewHelper.setTranslationX(this, -mWidth);
		if(isTranslationFrom(TRANSLATION_FROM_RIGHT))
			ViewHelper.setTranslationX(this, mWidth);
		if(mScaleX)
			ViewHelper.setScaleX(this, 0);
		if(mScaleY)
			ViewHelper.setScaleY(this, 0);
	}
	
	public void setTranslation(int translation) {
		mTranslation = translation;
		
		// Opposing edges would write the same axis twice, so such pairs throw; for example 1|2 = 3
		// is rejected, while 2|4 = 6 slides in from the bottom and from the left.
		if(isTranslationFrom(TRANSLATION_FROM_BOTTOM) && isTranslationFrom(TRANSLATION_FROM_TOP))
			throw new IllegalArgumentException("cannot translate from bottom and top");
		
		if(isTranslationFrom(TRANSLATION_FROM_LEFT) && isTranslationFrom(TRANSLATION_FROM_RIGHT))
			throw new IllegalArgumentException("cannot translate from left and right");
	}

	public void setThreshold(float Threshold) {
		// Values outside 0..1 throw and leave the previous threshold in place.
		if(Threshold < 0 || Threshold > 1)
			throw new IllegalArgumentException("threshold must be >= 0.0f and <= 1.0f");
		
		mThreshold = Threshold;
	}
	
	public void setAlpha(boolean Alpha) {
		mAlpha = Alpha;
	}
	
	public void setScaleX(boolean ScaleX) {
		mScaleX = ScaleX;
	}
	
	public void setScaleY(boolean ScaleY) {
		mScaleY = ScaleY;
	}
	
	private  boolean isTranslationFrom(int translationMask){
		// Every bit of the mask must be set; for example, mTranslation 6 reports bottom and left
		// but not top.
		return mTranslation != -1 && (mTranslation & translationMask) == translationMask; 
	}
}
