package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.quaviro.sled.util.Method;

/**
 * The "like" mark of a post: a red ♥ when praised, a grey ♡ when not. checkChange flips it (with
 * a small pop) and tells the listener; setChecked only shows a state.
 */
public class PraiseView extends TextView {

	protected boolean checked;
	protected Method.Action1<Boolean> onPraisCheckedListener;

	public PraiseView(Context context) {
		super(context);
		initialize();
	}

	public PraiseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		refresh();
	}

	protected void refresh() {
		setText(checked ? "\u2665" : "\u2661");
		setTextColor(checked ? Color.rgb(0xf0, 0x3c, 0x3c) : Color.GRAY);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		refresh();
	}

	public void checkChange() {
		setChecked(!checked);
		ScaleAnimation pop = new ScaleAnimation(1.4f, 1f, 1.4f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		pop.setDuration(200);
		startAnimation(pop);
		if (onPraisCheckedListener != null)
			onPraisCheckedListener.invoke(checked);
	}

	public void setOnPraisCheckedListener(Method.Action1<Boolean> listener) {
		onPraisCheckedListener = listener;
	}
}
