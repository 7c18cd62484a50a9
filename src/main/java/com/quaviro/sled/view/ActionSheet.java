/*
 * Shows a bottom action sheet of option buttons in its own full-screen application window, added
 * through WindowManager. initialize builds the fixed part once: a MaskView, and a bottom-aligned
 * vertical actionSheetView holding a ScrollView whose inner layout takes the option buttons. Each
 * show call attaches the window if needed, rebuilds the options and the optional cancel button,
 * shows the mask and slides the sheet up. hide hides the mask and slides the sheet down, and
 * removes the window only when that slide ends. The back key, the cancel button and the mask's
 * onHide callback all lead to hide.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class ActionSheet extends RelativeLayout {
	protected LinearLayout actionSheetWithoutCancelView;
	protected LinearLayout actionSheetView;
	protected Button cancelButton;

	/**
	 * In milliseconds; shared by the mask and by both slide animations.
	 */
	protected static final long durationMillis = 200;

	protected WindowManager windowManager;
	protected MaskView maskView;

	protected GestureDetector gestureDetector;
	
	protected ScrollView scrollView;

	public ActionSheet(Context context) {
		super(context);

		initialize();
	}

	public ActionSheet(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	public ActionSheet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize();
	}

	protected void initialize() {
		maskView = new MaskView(getContext(), this);
		maskView.setCanCancel(true);
		maskView.setDurationMillis(durationMillis);
		// When the mask reports it has hidden, the sheet runs its own hide, so the sheet and the
		// window go as well.
		maskView.setOnMaskListener(new MaskView.MaskListener() {

			@Override
			public void onShow() {
			}

			@Override
			public void onHide() {
				ActionSheet.this.hide();
			}
		});

		actionSheetView = new LinearLayout(getContext());
		actionSheetView.setOrientation(LinearLayout.VERTICAL);
		actionSheetView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// The sheet sits 13dp above the bottom edge, with 8dp on each side.
		rlp.topMargin = rlp.bottomMargin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 13);
		rlp.leftMargin = rlp.rightMargin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 8);
		addView(actionSheetView, rlp);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		scrollView = new ScrollView(getContext());
		actionSheetView.addView(scrollView, llp);

		actionSheetWithoutCancelView = new LinearLayout(getContext());
		actionSheetWithoutCancelView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(actionSheetWithoutCancelView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				hide();
				return super.onSingleTapUp(e);
			}
		});


		// Only the key-down of the back key hides the sheet and is reported as handled; every
		// other key passes on.
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					hide();
					handled = true;
				}

				return handled;
			}
		});

		// The view must be able to take focus, in touch mode too, for the key listener above to
		// receive the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	public void show(String []displayStrings, final Method.Action1<Integer> callback) {
		this.show(displayStrings, null, callback, null, true);
	}
	
	public void show(String []displayStrings, final Method.Action1<Integer> callback, boolean hasCancelButton) {
		this.show(displayStrings, null, callback, null, hasCancelButton);
	}

	/**
	 * displayStrings must not be null. callback gets the 0-based index of the tapped option, and
	 * the sheet stays open unless the callback hides it. hide may be null or shorter than
	 * displayStrings; options past its end stay visible.
	 */
	public void show(String []displayStrings, boolean []hide, final Method.Action1<Integer> callback, final Method.Func<Boolean> onCancelAction, boolean hasCancelButton) {
		// The window is added only when the view is not already attached, so calling show again on
		// an open sheet reuses the same window.
		if(getParent() == null) {
			WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
			wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION; 
			wlp.format = PixelFormat.TRANSPARENT;
			wlp.gravity = Gravity.TOP|Gravity.LEFT;       //调整悬浮窗口至左上角
			wlp.width = LayoutParams.MATCH_PARENT;
			wlp.height = LayoutParams.MATCH_PARENT;
		    windowManager.addView(this, wlp);  
		}
		
		// Clears the options from an earlier show.
		actionSheetWithoutCancelView.removeAllViews();
		// remove everything except the scroll view (e.g. a previous cancel button)
		int i = 0;
		// i advances only when a child is kept, because removing slot i shifts the next child into
		// it. This drops the cancel button of an earlier show and keeps the scroll view.
		while(i < actionSheetView.getChildCount()) {
			View childView = actionSheetView.getChildAt(i);
			if(childView != maskView && childView != scrollView) {
				actionSheetView.removeViewAt(i);
				continue;
			}
			i++;
		}
		
		maskView.show();

		actionSheetView.setVisibility(View.VISIBLE);

		final List<Button> buttons = new ArrayList<Button>();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Leaves a 1px gap between options.
		lp.topMargin = 1;
		for (i = 0; i < displayStrings.length; i++) {
			final int index = i;
			Button button = new Button(getContext());
			button.setBackgroundResource(R.drawable.actionsheet_button1);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			button.setText(displayStrings[index]);
			button.setTextColor(Color.argb(255, 0, 122, 255));
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					callback.invoke(index);
				}
			});
			// An option flagged in hide is GONE but is still added and still passed to
			// setItemStyle, so button positions match the indexes in displayStrings.
			if(hide != null && i < hide.length && hide[i] == true) {
				button.setVisibility(GONE);
			}
			actionSheetWithoutCancelView.addView(button, lp);
			buttons.add(button);
		}

		// All buttons, gone ones included, go to ViewUtil.setItemStyle along with four backgrounds
		// named single, top, center and bottom.
		ViewUtil.setItemStyle(buttons.toArray(new View[0]), new int[] { R.drawable.actionsheet_button_single, R.drawable.actionsheet_button_top, R.drawable.actionsheet_button_center, R.drawable.actionsheet_button_bottom });
		
		if(hasCancelButton) {
			int marginTop = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 13);
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, marginTop, 0, 0);
			Button button = new Button(getContext());
			button.setBackgroundResource(R.drawable.actionsheet_button_single);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			button.setTextColor(Color.argb(255, 0, 122, 255));
			button.setText("取消");
			// Cancel hides the sheet first, then runs onCancelAction if one was given. Its return
			// value changes nothing here.
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
					if(onCancelAction != null && onCancelAction.invoke()) {
						
					}
				}
			});
			cancelButton = button;
			actionSheetView.addView(button, lp);
		}

		// Stops any slide still running, such as a hide, then slides the sheet in from one sheet
		// height below: Y runs from 1 to 0 of its own height.
		actionSheetView.clearAnimation();
		TranslateAnimation an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		an.setDuration(durationMillis);
		actionSheetView.startAnimation(an);
	}

	/**
	 * Slides the sheet from 0 to 1 of its own height. The window is removed only when the slide
	 * ends, and the getParent check skips removal when the view is no longer attached.
	 */
	public void hide() {
		maskView.hide();
		
		actionSheetView.clearAnimation();
		TranslateAnimation an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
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
				actionSheetView.setVisibility(View.GONE);
				if(getParent() != null)
				{
					windowManager.removeView(ActionSheet.this);
				}
			}
		});
		actionSheetView.startAnimation(an);
	}
	
	/**
	 * Null until a show call with hasCancelButton true. After that it returns the last cancel
	 * button made, even if a later show left the cancel button out.
	 */
	public Button getCancelButton() {
		return cancelButton;
	}
}
