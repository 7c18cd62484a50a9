/*
 * Full-screen overlay added straight to the window manager and animated by a MaskView that wraps
 * it. show() attaches the view if it is detached, then starts the mask's show animation. hide()
 * starts the hide animation, and the listener's onHide detaches the view afterwards. Both post
 * their work through runOnUiThread, so getContext() must be an Activity or the cast fails.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class MaskDialog extends RelativeLayout {
	
	protected MaskView maskView;
	protected WindowManager windowManager;
	/**
	 * Animation length in milliseconds, handed to MaskView.
	 */
	protected static final long durationMillis = 200L; 
	
	public MaskDialog(Context context) {
		super(context);
		
		initialize();
	}
	
	public MaskDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}
	
	public MaskDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	protected void initialize() {
		maskView = new MaskView(getContext(), this);
		maskView.setDurationMillis(durationMillis);
		
		// The view is detached only in onHide, so the hide animation plays while the view is still
		// in the window. The parent check stops a second onHide from removing a view that is
		// already gone.
		maskView.setOnMaskListener(new MaskView.MaskListener() {
			
			@Override
			public void onShow() {
			}
			
			@Override
			public void onHide() {
				if(getParent() != null) {
					windowManager.removeView(MaskDialog.this);
				}
			}
		});
		
		windowManager = (WindowManager) getContext().getSystemService("window");
		
		// Back hides the overlay on ACTION_DOWN and consumes it; the matching ACTION_UP and all
		// other keys pass through.
		setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				
				if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN ) {	
		            hide();
		            consumed = true;
		        }
				
				return consumed;
			}
		});
		
		// The view must be focusable in touch mode to receive key events, otherwise the Back
		// listener above never fires.
		setFocusable(true);  
		setFocusableInTouchMode(true);
	}
	
	public void show() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// This check means repeated show() calls add the view to the window only once,
				// while the mask animation still replays.
				if(getParent() == null) {
					WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
					wlp.type = 2;  
					wlp.format = -2;  
					wlp.gravity = Gravity.TOP | Gravity.LEFT;
					wlp.width  = LayoutParams.MATCH_PARENT; 
					wlp.height = LayoutParams.MATCH_PARENT;  
					windowManager.addView(MaskDialog.this,wlp);
				}
				
				maskView.show();
			}
		});
	}
	
	public void hide() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				maskView.hide();
			}
		});
		
	}
	
}
