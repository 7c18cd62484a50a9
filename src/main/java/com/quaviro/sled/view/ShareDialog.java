/*
 * Shows a share panel over a mask and slides it up from the bottom edge. show() and hide() each
 * run a 200 ms vertical slide. The superclass show() runs before the slide-in, and the superclass
 * hide() runs only after the slide-out ends. Any dismissal through the mask or the cancel view
 * goes through hide(), so the panel always leaves with the same animation.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.quaviro.sled.common.R;

public class ShareDialog extends DialogFrameLayout {
	/**
	 * Used for both the mask and the panel slides, so the mask and the panel move in step.
	 */
	protected static final long durationMillis = 200;
	protected MaskView maskView;
	protected View contentLayout;
	public View publicLayout, privateLayout, blogLayout, groupLayout, cancelView;
	
	public ShareDialog(Context context) {
		super(context);
	}
	
	public ShareDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ShareDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected void initialize(){
		super.initialize();
		// The inflate has to come first, because the findViewById calls below search the children
		// it adds to this view.
		inflate(getContext(), R.layout.share_dialog, this);
		maskView = (MaskView)findViewById(R.id.mask_view);
		contentLayout = findViewById(R.id.content_layout);
		publicLayout = findViewById(R.id.public_layout);
		privateLayout = findViewById(R.id.private_layout);
		blogLayout = findViewById(R.id.blog_layout);
		groupLayout = findViewById(R.id.group_layout);
		cancelView = findViewById(R.id.cancel_view);
		
		maskView.setCanCancel(true);
		maskView.setDurationMillis(durationMillis);
		// When the mask reports that it is hiding, the panel's own hide() runs, so tapping the
		// mask dismisses the panel with the slide-out.
		maskView.setOnMaskListener(new MaskView.MaskListener() {
			@Override
			public void onShow() {
			}
			
			@Override
			public void onHide() {
				hide();
			}
		});
		
		// A click listener makes the panel clickable, so a tap inside the panel is consumed there
		// and does not reach the views beneath it.
		contentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		publicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		privateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		blogLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		groupLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}
	
	@Override
	public void show(){
		super.show();
		maskView.show();
		contentLayout.setVisibility(View.VISIBLE);
		// Clearing first drops any slide still in progress, so the new slide starts from a known
		// position.
		contentLayout.clearAnimation();
		// Y goes from 1 to 0 in units of the panel's own height, so it starts one full height
		// below its resting place and moves up into view.
		TranslateAnimation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		an.setDuration(durationMillis);
		contentLayout.startAnimation(an);
	}
	
	@Override
	public void hide(){
		maskView.hide();
		contentLayout.clearAnimation();
		// Reverse of the show slide: Y goes from 0 to 1 own height, which moves the panel down out
		// of view.
		TranslateAnimation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		an.setDuration(durationMillis);
		an.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				contentLayout.setVisibility(View.GONE);
				// The qualified super call reaches DialogFrameLayout's hide rather than this
				// override, which would start another slide. It runs only after the slide ends, so
				// the panel stays visible while it moves.
				ShareDialog.super.hide();
			}
		});
		contentLayout.startAnimation(an);
	}
}
