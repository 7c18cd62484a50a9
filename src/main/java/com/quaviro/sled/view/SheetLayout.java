/*
 * Puts a bottom sheet in its own full-screen application window through WindowManager. The view
 * attaches itself to the window on the first show() and removes itself when the hide slide ends. A
 * MaskView covers the area, and caller content sits in a frame pinned to the bottom that slides up
 * and down over 200 ms. Mask dismissal, the Back key and the hide animation all lead to the same
 * removal path in hide().
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quaviro.sled.util.R;

public class SheetLayout extends RelativeLayout {
	protected static final long durationMillis = 200;
	protected FrameLayout sheetContentLayout;
	protected MaskView maskView;
	protected WindowManager windowManager;
	protected GestureDetector gestureDetector;;
	
	public SheetLayout(Context context) {
		super(context);
		initialize();
	}
	
	public SheetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public SheetLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		// The mask is given this layout as its second argument and shares the sheet's duration.
		// Its onHide below routes mask dismissal into hide().
		maskView = new MaskView(getContext(), this);
		maskView.setCanCancel(true);
		maskView.setDurationMillis(durationMillis);
		maskView.setOnMaskListener(new MaskView.MaskListener() {
			@Override
			public void onShow() {
			}
			
			@Override
			public void onHide() {
				hide();
			}
		});
		
		// The frame holds the caller's content, spans the full width, takes only its content's
		// height and sits on the bottom edge. It stays GONE until show().
		sheetContentLayout = new FrameLayout(getContext());
		sheetContentLayout.setBackgroundResource(R.drawable.sheet_layout_bg);
		sheetContentLayout.setVisibility(View.GONE);
		LayoutParams rlp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		addView(sheetContentLayout, rlp);
		
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				hide();
				return super.onSingleTapUp(e);
			}
		});
		// Only ACTION_DOWN of Back hides the sheet and consumes the key. The matching ACTION_UP
		// and all other keys return false and pass on.
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						hide();
						return true;
					}
				}
				return false;
			}
		});
		// Key events go to the focused view, so without focus, including in touch mode, the Back
		// handler above would never run.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	/**
	 * Each call adds another child to the frame. Earlier content is not removed, so repeated calls
	 * stack views.
	 */
	public void setContentView(View contentView){
		sheetContentLayout.addView(contentView);
	}
	
	public void show(){
		// A view already attached has a parent, and adding it to the window manager again throws.
		// The check lets show() be called again while the sheet is still attached, for example
		// during its hide slide.
		if(getParent() == null){
	        // A transparent application-level window filling the screen from the top-left, so the
	        // mask can cover everything and the frame can align to the true bottom.
	        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
	        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
	        wlp.format = PixelFormat.TRANSPARENT;
	        wlp.gravity = Gravity.LEFT | Gravity.TOP;
	        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
	        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
    	    windowManager.addView(this, wlp);
		}
		maskView.show();
		sheetContentLayout.setVisibility(View.VISIBLE);
		// If a hide slide is still running, clearing it can fire its end callback, which would set
		// the frame GONE and remove this view from the window right after it was shown. Removing
		// the listener first prevents that.
		Animation running = sheetContentLayout.getAnimation();
		if(running != null){
			running.setAnimationListener(null);
		}
		sheetContentLayout.clearAnimation();
		// Starts one own height below its resting place and moves up to it.
		TranslateAnimation an = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		an.setDuration(durationMillis);
		sheetContentLayout.startAnimation(an);
	}
	
	public void hide(){
		maskView.hide();
		sheetContentLayout.clearAnimation();
		// Moves the frame from its resting place down by its own height.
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
				sheetContentLayout.setVisibility(View.GONE);
				// This view is removed from the window only while it is still attached. A second
				// end callback or an earlier removal then does nothing.
				if(getParent() != null){
					windowManager.removeView(SheetLayout.this);
				}
			}
		});
		sheetContentLayout.startAnimation(an);
	}
}
