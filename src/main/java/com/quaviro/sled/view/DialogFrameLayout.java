/*
 * A FrameLayout that shows itself as a full-screen transparent application window through
 * WindowManager instead of a dialog. The back key removes it again. show and hide check the parent
 * first, so repeated calls do not add or remove the window twice.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**-----------------------------------------------------------------------
 * 功能: 自定义FrameLayout替代Dialog和DialogFragment
 -----------------------------------------------------------------------*/
public class DialogFrameLayout extends FrameLayout {

	protected WindowManager windowManager;

	public DialogFrameLayout(Context context) {
		super(context);
		initialize();
	}

	public DialogFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DialogFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	protected void initialize() {
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		//设置返回键事件
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handle = false;
				// Acts only on key down of back, and returns true so the event is consumed.
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					handle = true;
					DialogFrameLayout.this.hide();
				}
				return handle;
			}
		});
		//获取焦点及触摸焦点[必须]
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void show() {
		// Adds the window only when not already attached, with top-left gravity and both
		// dimensions filling the screen.
		if(getParent() == null) {
			WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
			wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			wlp.format = PixelFormat.TRANSPARENT;
			wlp.gravity = Gravity.TOP | Gravity.LEFT;
			wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
			wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
			windowManager.addView(this, wlp);
		}
	}

	public void hide() {
		// Removes the window only while attached, so calling hide when not shown does nothing.
		if(getParent() != null) {
			windowManager.removeView(this);
		}
	}
}
